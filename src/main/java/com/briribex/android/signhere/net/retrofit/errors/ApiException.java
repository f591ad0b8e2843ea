package com.briribex.android.signhere.net.retrofit.errors;

import android.text.TextUtils;

import com.briribex.android.signhere.R;
import com.briribex.android.signhere.base.DottedSignApplication;
import com.briribex.android.signhere.utils.ToastUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * A failed server call: the server's error code (the HTTP status when the body names none, 0 when
 * the server was not reached) and its message. The server answers errors with a JSON body
 * {"code": 400054, "message": "..."}.
 */
public class ApiException extends RuntimeException {

    private final int errorCode;

    public ApiException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The server error behind a throwable: an ApiException as it is, an HTTP error read from its
     * body, anything else as code 0 with its message.
     */
    public static ApiException toApiException(Throwable throwable) {
        if (throwable instanceof ApiException) {
            return (ApiException) throwable;
        }
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            int code = httpException.code();
            String message = httpException.getMessage();
            ResponseBody body = httpException.response() == null ? null : httpException.response().errorBody();
            try {
                if (body != null) {
                    JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
                    if (json.has("code")) code = json.get("code").getAsInt();
                    if (json.has("message")) message = json.get("message").getAsString();
                }
            } catch (Exception ignored) {
                // A body that is not the error JSON leaves the HTTP status and message.
            }
            return new ApiException(code, message);
        }
        ApiException exception = new ApiException(0, throwable.getMessage());
        exception.initCause(throwable);
        return exception;
    }

    public static ApiException fromThrowable(Throwable throwable) {
        return toApiException(throwable);
    }

    /**
     * Shows what went wrong: the app's text for the error code, else the server's message, else a
     * general one.
     */
    public static void showError(Throwable throwable) {
        ToastUtil.showToast(messageOf(throwable));
    }

    /**
     * Shows the caller's text for a failure, or the network text when the server was not reached.
     */
    public static void showError(Throwable throwable, String message) {
        if (isNetworkError(throwable) || TextUtils.isEmpty(message)) {
            showError(throwable);
        } else {
            ToastUtil.showToast(message);
        }
    }

    public static void handleError(Throwable throwable) {
        showError(throwable);
    }

    public static void showDefaultError(Throwable throwable) {
        throwable.printStackTrace();
        ToastUtil.showToast(R.string.net_error_default);
    }

    /** The server was not reached (the failure may come wrapped as code 0). */
    private static boolean isNetworkError(Throwable throwable) {
        return throwable instanceof IOException || throwable.getCause() instanceof IOException;
    }

    private static String messageOf(Throwable throwable) {
        DottedSignApplication context = DottedSignApplication.getInstance();
        if (isNetworkError(throwable)) {
            return context.getString(R.string.net_error_no_network);
        }
        ApiException exception = toApiException(throwable);
        String message = ApiErrorMessages.getMessage(context, exception.getErrorCode());
        if (TextUtils.isEmpty(message)) message = exception.getMessage();
        return TextUtils.isEmpty(message) ? context.getString(R.string.net_error_default) : message;
    }
}
