package com.briribex.android.signhere.run;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host adaptation for Robolectric: on SDK 35 MediaStore.Images.Media.getBitmap decodes through
 * ImageDecoder, which Robolectric's default graphics answer with a blank 100 x 100 image. Here it
 * decodes the stream with BitmapFactory, as getBitmap did before SDK 29, so that ML Kit's
 * InputImage.fromFilePath (the image host API) reads the real pixels.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreBitmap {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
