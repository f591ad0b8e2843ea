// Stand-in for gpuimage-plus's filter view (org.wysaid.view.ImageGLSurfaceView, the GPU filter
// renderer, not served here): a plain image view that shows the picture as given. It keeps the
// filter config it is handed but renders no filter, and the result bitmap is the picture shown.
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageGLSurfaceView extends AppCompatImageView {

    public enum DisplayMode { DISPLAY_SCALE_TO_FILL, DISPLAY_ASPECT_FILL, DISPLAY_ASPECT_FIT }

    public interface OnSurfaceCreatedCallback {
        void surfaceCreated();
    }

    public interface QueryResultBitmapCallback {
        void get(Bitmap bmp);
    }

    private Bitmap image;
    private String filterConfig;

    public ImageGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** There is no GL surface to wait for: the callback runs once the view is attached. */
    public void setSurfaceCreatedCallback(OnSurfaceCreatedCallback callback) {
        post(callback::surfaceCreated);
    }

    public void setDisplayMode(DisplayMode mode) {
        setScaleType(mode == DisplayMode.DISPLAY_SCALE_TO_FILL ? ScaleType.FIT_XY
                : mode == DisplayMode.DISPLAY_ASPECT_FILL ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    /** As the library's view, which draws on its own thread: callable from any thread, shown on the view's. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        image = bm;
        post(() -> super.setImageBitmap(bm));
    }

    public void setFilterWithConfig(String config) {
        filterConfig = config;
    }

    public String getFilterConfig() {
        return filterConfig;
    }

    /** Hands back a copy of the picture shown, on the main thread. */
    public void getResultBitmap(QueryResultBitmapCallback callback) {
        post(() -> callback.get(image == null ? null : image.copy(Bitmap.Config.ARGB_8888, false)));
    }
}
