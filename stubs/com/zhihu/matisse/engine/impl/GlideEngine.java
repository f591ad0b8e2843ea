/* Stand-in for Matisse's com.zhihu.matisse.engine.impl.GlideEngine (see Matisse); the system's chooser loads its own thumbnails. */
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
