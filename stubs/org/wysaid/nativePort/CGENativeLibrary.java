// Stand-in for gpuimage-plus's native bridge (org.wysaid.nativePort.CGENativeLibrary, not served
// here): keeps the callback through which filter configs load their texture images. The plain
// ImageGLSurfaceView stand-in renders no filter, so nothing asks it for images.
package org.wysaid.nativePort;

import android.graphics.Bitmap;

public class CGENativeLibrary {

    public interface LoadImageCallback {
        Bitmap loadImage(String name, Object arg);

        void loadImageOK(Bitmap bmp, Object arg);
    }

    private static LoadImageCallback loadImageCallback;
    private static Object callbackArg;

    public static void setLoadImageCallback(LoadImageCallback callback, Object arg) {
        loadImageCallback = callback;
        callbackArg = arg;
    }
}
