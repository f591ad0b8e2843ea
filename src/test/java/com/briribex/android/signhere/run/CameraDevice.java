// Stand-in for the camera device, which the host (Robolectric) does not have.
package com.briribex.android.signhere.run;

import android.graphics.BitmapFactory;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Stands in for the camera device behind CameraView: a shot is the picture in a file (a JPEG),
 * handed to the view as its engine hands over a picture taken, so that the view's listeners get
 * it as a {@code PictureResult}.
 */
public final class CameraDevice {
    private CameraDevice() { }

    /** Gives the host one back camera (Robolectric's camera shadows), which CameraView's engine opens. */
    public static void install() {
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    public static void shoot(CameraView camera, File jpeg) throws Exception {
        Constructor<PictureResult.Stub> make = PictureResult.Stub.class.getDeclaredConstructor();
        make.setAccessible(true);
        PictureResult.Stub shot = make.newInstance();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), bounds);
        shot.size = new Size(bounds.outWidth, bounds.outHeight);
        shot.data = Files.readAllBytes(jpeg.toPath());
        shot.format = PictureFormat.JPEG;
        shot.facing = Facing.BACK;
        Field callbacks = CameraView.class.getDeclaredField("mCameraCallbacks");
        callbacks.setAccessible(true);
        Object engineCallbacks = callbacks.get(camera);
        java.lang.reflect.Method dispatch = engineCallbacks.getClass().getMethod("dispatchOnPictureTaken", PictureResult.Stub.class);
        dispatch.setAccessible(true);
        dispatch.invoke(engineCallbacks, shot);
    }
}
