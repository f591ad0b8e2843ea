/*
 * Shows toast messages from any thread by posting their creation and display to the main looper
 * through one lazily made shared Handler. The last toast is kept in a static field so the next
 * request cancels it first and replaces it. The int overloads look the text up as a string
 * resource through the application context.
 */
package com.briribex.android.signhere.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.briribex.android.signhere.base.DottedSignApplication;

public class ToastUtil {
    private static Toast mToast;
    private static Handler mHandler;

    private ToastUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Synchronized so that concurrent first callers end up sharing one Handler.
     */
    public static synchronized Handler getMainThreadHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    public static void showToast(final String text, final int duration) {
        // Cancel runs on the calling thread, before the new toast is posted.
        if (mToast != null)
            mToast.cancel();
        getMainThreadHandler().post(() -> {
            mToast = Toast.makeText(DottedSignApplication.getContext(), text, duration);
            mToast.show();
        });
    }

    public static void showToast(String s) {
        showToast(s, Toast.LENGTH_SHORT);
    }

    public static void showToast(int res) {
        showToast(DottedSignApplication.getContext().getResources().getString(res));
    }

    public static void showToast(int res, boolean isShortDuration) {
        showToast(DottedSignApplication.getContext().getResources().getString(res), isShortDuration ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    }

    public static void showToastDebug(int res) {
    }

    public static void showToastDebug(String s) {
    }
}
