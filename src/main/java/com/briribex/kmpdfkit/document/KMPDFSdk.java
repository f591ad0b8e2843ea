/*
 * Loads the native "kmpdf" library when the class is first used and keeps the custom font
 * directory path in a shared static buffer. init reads two manifest meta-data strings, copies
 * bundled font assets into app storage through checkFontPaths, and passes both strings and the
 * font directory to native initialization. nativeVerity runs a chain of license checks and returns
 * the first failing status code or VERIFY_SUCCESS. destroy releases the native state and takes the
 * same class lock as init.
 */
package com.briribex.kmpdfkit.document;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.briribex.kmpdfkit.common.KMDocumentException;
import com.briribex.kmpdfkit.utils.KMFileUtils;
import com.briribex.kmpdfkit.utils.KMTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Base64Codec;
import unnamed.RsaCipher;

/**
 * @usage PDF SDK 是否验证和初始化操作
 */
public class KMPDFSdk {
    //[O] Verify the success.
    public static final int VERIFY_SUCCESS = 1000;
    //[X]Not verified
    public static final int NO_VERIFY = 0;
    //License is empty
    public static final int EMPTY_LICENSE = 1001;
    //License error
    public static final int ERROR_LICENSE = 1002;
    //License information is error,such as deciphering failure, encryption failure, etc.
    public static final int ERROR_MESSAGE = 1003;
    //License information format is incorrect
    public static final int MESSAGE_ERROR_TYPE = 1004;
    //License is outdated
    public static final int MESSAGE_EXPIRED = 1005;
    //APPLIACTIONID is error
    public static final int MESSAGE_ERROR_APPLICATIONID = 1006;
    //MODULE is error.
    public static final int MESSAGE_ERROR_MODULE = 1007;

    /**
     * Meta-data key whose string value getKMPDFKitLicense puts in slot 0 of its result.
     */
    private static final String licenseKey = "kmpdfkit_license";
    /**
     * Meta-data key whose string value getKMPDFKitLicense puts in slot 1 of its result.
     */
    private static final String rsaMsgKey = "kmpdfkit_message";

    /**
     * Created empty in the static block and filled only by checkFontPaths once the font directory
     * exists.
     */
    private static StringBuffer fontPathSB;

    static {
        System.loadLibrary("kmpdf");
        fontPathSB = new StringBuffer();
    }

    /**
     * Returns "" until checkFontPaths has stored a path; if directory creation fails, the buffer
     * keeps whatever it held before.
     */
    public static String getCostomFontPath() {
        if (fontPathSB == null) return "";
        return fontPathSB.toString();
    }

    private static native boolean nativeInitPermission(String verifyMessage);

    /**
     * Checks run in a fixed order and the first failure wins: empty input 1001, signature 1002,
     * decryption 1003, JSON parsing 1004, package name 1006, time window 1005, modules 1007. For
     * example, a message with the wrong applicationId that is also expired returns 1006, because
     * the package check comes before the time check.
     */
    private static int nativeVerity(Context context, String licenseAndMsgStr, String modulesArrJsonStr) {
        if (TextUtils.isEmpty(licenseAndMsgStr) || TextUtils.isEmpty(modulesArrJsonStr)) {
            return EMPTY_LICENSE;
        }

        // check signature
        if (!RsaCipher.verifySignature(modulesArrJsonStr, licenseAndMsgStr)) {
            return ERROR_LICENSE;
        }

        String msgJson = "";
        try {
            // Both the message and the embedded key string are Base64-decoded before chunked
            // decryption; any exception here, including an unsupported charset, maps to
            // ERROR_MESSAGE.
            byte[] bytes = RsaCipher.decryptChunks(Base64Codec.decode(modulesArrJsonStr), Base64Codec.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCfqXgH2qLcUl2GON/36Kn5O3iZ\nej+D3N5/LQ+USj3tniIxelTy2M4q369PlKc5hvNflvtwwT66KSELSJyCG0szlDRq\nLsuRoIkepxWWaziMZcv/PUz19F9vSMrQq7ZgK6KIibjYgwjp7zMK3SPv7sAaRSon\nht+A67C4XixAmvV7YQIDAQAB"));
            msgJson = new String(bytes, "utf-8");
        } catch (Exception e) {
            return ERROR_MESSAGE;
        }
        String modules = "";
        String startTime = "";
        String endTime = "";
        String applicationId = "";

        try {
            // optString yields "" for absent keys, so a missing field never raises JSONException;
            // only text that is not a JSON object gives MESSAGE_ERROR_TYPE, and an absent
            // applicationId then fails the package-name check.
            JSONObject msgJsonObj = new JSONObject(msgJson);
            //PDFSDK Module
            modules = msgJsonObj.optString("modules");
            //Validity Period
            startTime = msgJsonObj.optString("starttime");
            endTime = msgJsonObj.optString("endtime");
            //Application id
            applicationId = msgJsonObj.optString("applicationId");
        } catch (JSONException e) {
            return MESSAGE_ERROR_TYPE;
        }

        if (!applicationId.equals(context.getPackageName())) {
            return MESSAGE_ERROR_APPLICATIONID;
        }
        if (!KMTimeUtil.inTimeArea(startTime, endTime)) {
            return MESSAGE_EXPIRED;
        }

        // The modules string goes to the native side; a false result means the requested modules
        // were not granted.
        if (!nativeInitPermission(modules)) {
            return MESSAGE_ERROR_MODULE;
        }
        return VERIFY_SUCCESS;
    }

    //Copies the custom font files from assets/fonts into the user font dir.
    public static String checkFontPaths(Context context) {
        // The directory sits under the app's internal files directory, so no storage permission is
        // involved.
        String dirPath = context.getFilesDir().getAbsolutePath() + File.separator + "UserFontDir";
        File fileDir = new File(dirPath);
        if (!fileDir.exists()) {
            boolean mkdir = fileDir.mkdirs();
            // If creation fails, the path is returned without being stored, so getCostomFontPath
            // does not report it.
            if (!mkdir) {
                return dirPath;
            }
        }

        // Clearing before appending keeps repeated calls from joining several paths into one
        // string.
        fontPathSB.delete(0, fontPathSB.length());
        fontPathSB.append(dirPath);

        //from assets/fonts/ to dirPath
        AssetManager am = context.getAssets();
        try {
            // Every asset under fonts is rewritten on each call, and an empty list copies nothing;
            // an IOException or KMDocumentException stops the remaining copies, yet dirPath is
            // still returned.
            String[] list = am.list("fonts");
            for (String name : list) {
                File file = new File(dirPath, name);
                InputStream open = am.open("fonts" + File.separator + name);
                OutputStream outputStream = new FileOutputStream(file);
                KMFileUtils.copyByStream(open, outputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KMDocumentException e) {
            e.printStackTrace();
        }
        return dirPath;
    }

    private static String[] getKMPDFKitLicense(Context context) {
        // A slot stays null when its key is absent or the package lookup fails, and init then
        // returns without initializing.
        String[] lienceStrArr = new String[2];
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != appInfo && null != appInfo.metaData) {
                if (appInfo.metaData.containsKey(licenseKey)) {
                    lienceStrArr[0] = (String) appInfo.metaData.get(licenseKey);
                }
                if (appInfo.metaData.containsKey(rsaMsgKey)) {
                    lienceStrArr[1] = (String) appInfo.metaData.get(rsaMsgKey);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lienceStrArr;
    }

    /**
     * Reads the license from the manifest meta-data and initializes the SDK.
     */
    public static synchronized void init(Context context) {
        // Synchronized on the class, so init and destroy never run at the same time.
        if (context == null) {
            return;
        }
        String[] kmpdfKitLicenses = getKMPDFKitLicense(context);
        if (null == kmpdfKitLicenses || kmpdfKitLicenses.length != 2 || TextUtils.isEmpty(kmpdfKitLicenses[0]) || TextUtils.isEmpty(kmpdfKitLicenses[1])) {
            return;
        }

        // checkFontPaths is evaluated as an argument, so fonts are copied before nativeInit
        // receives the directory.
        nativeInit(context, kmpdfKitLicenses[0], kmpdfKitLicenses[1], checkFontPaths(context));
    }

    private static native void nativeInit(Context context, String license, String msg, String ttfDir);

    private static native void nativeDestroy();

    public static synchronized void destroy() {
        nativeDestroy();
    }


}
