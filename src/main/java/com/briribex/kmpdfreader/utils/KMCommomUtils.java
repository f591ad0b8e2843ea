package com.briribex.kmpdfreader.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 公共处理杂项操作类
 */
public class KMCommomUtils {
    /**
     * A launch reports success or failure through the pair of methods for its kind, website or
     * email.
     */
    public interface OnUriActionCallback {
        void onGotoWebsiteSucc();
        void onGotoWebsiteFailed();
        void onGotoEmailSucc();
        void onGotoEmailFailed();
    }

    /**
     * 前往链接
     */
    public static void gotoWebsite(Context context, String url, OnUriActionCallback callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Failure is reported when no activity resolves the intent or when startActivity throws.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                if (callback != null) {
                    callback.onGotoWebsiteSucc();
                }
            } catch (Exception ignored) {
                if (callback != null) {
                    callback.onGotoWebsiteFailed();
                }
            }
        } else {
            if (callback != null) {
                callback.onGotoWebsiteFailed();
            }
        }
    }

    /**
     * 启动邮件
     */
    public static void gotoEmail(Context context, String uri, OnUriActionCallback callback) {
        // ACTION_SENDTO with the given uri; it uses the same resolve-then-start logic as
        // gotoWebsite.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            try {
                context.startActivity(intent);
                if (callback != null) {
                    callback.onGotoEmailSucc();
                }
            } catch (Exception ignored) {
                if (callback != null) {
                    callback.onGotoEmailFailed();
                }
            }
        } else {
            if (callback != null) {
                callback.onGotoEmailFailed();
            }
        }
    }

    /**
     * 触发超链接
     */
    public static void doUriAction(Context context, String uri, OnUriActionCallback callback) {
        // uri must not be null, since startsWith is called on it directly.
        if (uri.startsWith("mailto:")) {
            gotoEmail(context, uri, callback);
        } else {
            if (!(uri.startsWith("http://") || uri.startsWith("https://"))) {
                uri = "http://" + uri;
            }
            gotoWebsite(context, uri, callback);
        }
    }
}
