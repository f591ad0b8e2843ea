/* Stand-in for Matisse's com.zhihu.matisse.engine.ImageEngine (see Matisse): the picker's image loader. */
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
