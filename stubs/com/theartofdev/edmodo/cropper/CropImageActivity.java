// Stand-in for the image cropper library's crop screen (com.theartofdev.edmodo:android-image-cropper):
// shows the source picture in a CropImageView and writes the cropped part to the output uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private CropImageView cropView;
    private CropImage.Options options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        options = getIntent().getParcelableExtra(CropImage.EXTRA_OPTIONS);
        if (options == null) {
            options = new CropImage.Options();
        }

        cropView = new CropImageView(this);
        cropView.setGuidelines(options.guidelines);
        cropView.setCropShape(options.cropShape);
        cropView.setFixedAspectRatio(options.fixAspectRatio);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> crop());
        LinearLayout bar = new LinearLayout(this);
        bar.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(crop, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);

        try (InputStream in = getContentResolver().openInputStream(source)) {
            // Decodes the whole picture at full size, unlike the library, which samples large
            // pictures down before showing them.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IllegalArgumentException("Not a picture: " + source);
            }
            cropView.setImageBitmap(bitmap);
        } catch (Exception e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
        }
    }

    private void crop() {
        Uri output = options.outputUri != null ? options.outputUri
                : Uri.fromFile(new File(getCacheDir(), "cropped_" + System.currentTimeMillis()));
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            // Crops and writes on the main thread before finishing, unlike the library, which
            // crops in a background task.
            cropView.getCroppedImage().compress(options.outputFormat, 90, out);
            finishWith(RESULT_OK, output, null);
        } catch (Exception e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
        }
    }

    private void finishWith(int resultCode, Uri uri, Exception error) {
        setResult(resultCode, new Intent().putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(uri, error)));
        finish();
    }
}
