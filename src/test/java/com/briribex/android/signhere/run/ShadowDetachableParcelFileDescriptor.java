package com.briribex.android.signhere.run;

import android.os.ParcelFileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host adaptation for Robolectric, whose ParcelFileDescriptor runs the platform's detachFd(); that
 * needs a libcore method the JVM's FileDescriptor lacks. Here detachFd() hands out the descriptor
 * of the file behind it, as the PDF engine (reading and writing it during the call) needs.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
