// Stand-in for the camera device and its display, which the host (Robolectric) does not have.
package com.briribex.android.signhere.run;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for the camera device behind CameraView's engine (Robolectric's camera shadows, with
 * one back camera and its recording profile), for the display that gives a preview its surface,
 * and for what the lens sees: a picture taken is the JPEG in a file. Named in
 * robolectric.properties as the camera's shadow.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    private static File lens;
    private static final Set<GLSurfaceView> shown = Collections.newSetFromMap(new WeakHashMap<>());

    @RealObject private Camera camera;

    /** Gives the host one back camera, with the low-quality recording profile that devices list. */
    public static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
            ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_LOW, 2, 2, 192000, 15, 176, 144, 3, 12200, 8000, 1));
    }

    /** Points the camera at the picture in a file (a JPEG): the pictures taken from then on are it. */
    public static void point(File jpeg) { lens = jpeg; }

    /** Takes a picture, as CameraView's engine asks (the form with a postview callback, which ShadowCamera leaves out). */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) throws IOException {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(lens == null ? new byte[0] : Files.readAllBytes(lens.toPath()), camera);
    }

    /**
     * Gives each laid-out GLSurfaceView under the root its surface, as the display and the view's
     * GL thread would: its renderer learns that the surface was created, then its size.
     */
    public static void showSurfaces(View root) throws ReflectiveOperationException {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) showSurfaces(((ViewGroup) root).getChildAt(i));
        }
        if (!(root instanceof GLSurfaceView) || root.getWidth() == 0 || !root.isShown() || !shown.add((GLSurfaceView) root)) return;
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(root);
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, root.getWidth(), root.getHeight());
    }
}
