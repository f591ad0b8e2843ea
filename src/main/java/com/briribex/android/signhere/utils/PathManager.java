/*
 * Builds the app's storage locations as File objects under the app's internal files dir, its
 * external cache dir, or the external storage root, and creates most of them on demand. One shared
 * instance, created lazily by the holder class, is reached through getInstance. It holds only a
 * constant folder name, so calls need no particular order. Most download and image folders put a
 * fresh random UUID in their path, so each call yields a new directory rather than reusing one. A
 * few cache locations are reset on each call, and the share method turns a file into a content Uri
 * through FileProvider.
 */
package com.briribex.android.signhere.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.briribex.android.signhere.base.DottedSignApplication;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

public class PathManager {
    /**
     * Folder name placed under the external storage root by getProjectRootDir.
     */
    private final String APP_STORAGE_NAME = "DottedSign";

    /**
     * Holder class: the JVM initializes it, and so builds the single instance, only on the first
     * getInstance call, with class initialization making that creation thread safe.
     */
    private static final class SingleTon {
        private static final PathManager instance = new PathManager();
    }

    private PathManager() {
    }

    public static PathManager getInstance() {
        return SingleTon.instance;
    }

    /**
     * Returns a content Uri whose authority is packageName + ".fileprovider"; any exception, such
     * as a file outside the provider's configured paths, is printed and null is returned, so
     * callers must check for null.
     */
    public Uri getShareUriBySystem(Context context, File fileToUpload){
        Uri fileProviderUri = null;
        try {
            fileProviderUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileToUpload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileProviderUri;
    }

    public String getSDCardPathByEnvironment() {
        String sdcardPath = null ;
        // When external storage is not mounted, this falls back to "/", so getProjectRootDir then
        // builds "/DottedSign".
        boolean sdcardExist = android.os.Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
        if (sdcardExist) {
            sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }else{
            sdcardPath = "/";
        }
        return sdcardPath;
    }

    public File getProjectRootDir() {
        // The boolean from mkdirs is not checked, so the File is returned whether or not creation
        // succeeded.
        File projDir = new File(getSDCardPathByEnvironment(), APP_STORAGE_NAME);
        if (!projDir.exists())
            projDir.mkdirs();
        return projDir;
    }

    private String getUUID() {
        return UUID.randomUUID().toString();
    }

    public File getNotDraftDownloadDir(String root, boolean check) {
        // A new UUID per call means each call points to a different
        // Download/<uuid>/<root>/Original folder; with check false the path is only built, not
        // created.
        String docId = getUUID();
        File file = new File(DottedSignApplication.getContext().getFilesDir(), String.format("Download/%s/%s/%s/", docId, root, "Original"));
        if (!file.exists() && check)
            file.mkdirs();
        return file;
    }

    public File getDraftDownloadDir(String root, boolean isFull) {
        // This creates a fresh Download/<uuid>/<root>/Original folder and returns its sibling Full
        // or Original; for isFull false that sibling is the same Original folder.
        File notDraftDir = getNotDraftDownloadDir(root, true);
        String path = isFull ? "Full" : "Original";
        File file = new File(notDraftDir.getParentFile(), path);
        if (!file.exists())
            file.mkdirs();
        return file;
    }

    public File getTemplateDownloadDir(String root) {
        String uuid = getUUID();
        // The layout is Download/Template/<uuid>/<root>, putting the fixed category before the
        // UUID, unlike document downloads; attachments below follow the same shape under Attach.
        File file = new File(DottedSignApplication.getContext().getFilesDir(), String.format("Download/%s/%s/%s/", "Template", uuid, root));
        if (!file.exists())
            file.mkdirs();
        return file;
    }

    public File getAttachDownloadDir(String root) {
        String uuid = getUUID();
        File file = new File(DottedSignApplication.getContext().getFilesDir(), String.format("Download/%s/%s/%s/", "Attach", uuid, root));
        if (!file.exists())
            file.mkdirs();
        return file;
    }

    public File getDownloadXFDFDir(String root, boolean isRefresh) {
        String uuid = getUUID();
        // The folder sits under the external cache dir. With a fresh UUID the path normally does
        // not exist yet, so the else branch is the usual path; isRefresh only matters when the
        // folder is already there.
        File file = new File(DottedSignApplication.getContext().getExternalCacheDir(), String.format(Locale.US, "Download/%s/%s/%s", uuid, root, "xfdf"));
        if (file.exists()){
            if (isRefresh) {
                KMFileUtil.deleteFile(file, true);
                file.mkdirs();
            }
        } else {
            file.mkdirs();
        }
        return file;
    }

    public File getSignedImgDir() {
        String uuid = getUUID();
        File cache = new File(DottedSignApplication.getContext().getExternalCacheDir(), String.format("SignedImg/%s", uuid));
        if(!cache.exists())
            cache.mkdirs();
        return cache;
    }

    public String getStampImgDir() {
        String uuid = getUUID();
        // Unlike getSignedImgDir, this returns the absolute path string rather than a File.
        File cache = new File(DottedSignApplication.getContext().getExternalCacheDir(), String.format("StampImg/%s", uuid));
        if(!cache.exists())
            cache.mkdirs();
        return cache.getAbsolutePath();
    }

    public File getFilesCacheDir(){
        File file = new File(DottedSignApplication.getContext().getExternalCacheDir(), "files");
        if(!file.exists())
            file.mkdirs();
        return file;
    }

    public File getPDFToImageCacheDir() {
        // getFilesCacheDir creates the parent files folder first, so mkdirs here adds just the
        // PDFToImgs level.
        File pdfToImgsDir = new File(getInstance().getFilesCacheDir(), "PDFToImgs");
        if (!pdfToImgsDir.exists())
            pdfToImgsDir.mkdirs();
        return pdfToImgsDir;
    }

    public File getBitmapCacheDir() {
        File cache = new File(DottedSignApplication.getContext().getExternalCacheDir(), "images");
        if(!cache.exists())
            cache.mkdirs();
        return cache;
    }

    public File getCropCacheFile() {
        // The file name is fixed, so any leftover crop is handed to KMFileUtil.deleteFile; the
        // file itself is not created, only its path returned.
        File cropCacheFile = new File(getBitmapCacheDir(), "dottedsign_crop_temp.png");
        if(cropCacheFile.exists())
            KMFileUtil.deleteFile(cropCacheFile);
        return cropCacheFile;
    }

    public File getAttachmentsCacheDir() {
        // This only builds the path: unlike its neighbours it never calls mkdirs, so writers must
        // create the folder themselves.
        File attachmentsCacheDir = new File(DottedSignApplication.getContext().getFilesDir(), "attachments");
        return attachmentsCacheDir;
    }

    public File getSelfSignCacheDir() {
        File file = new File(DottedSignApplication.getContext().getFilesDir(), "self_sign");
        // Any existing self_sign folder goes to KMFileUtil.deleteFile before mkdirs, so each call
        // resets it and files from an earlier call may be gone.
        if (file.exists())
            KMFileUtil.deleteFile(file, true);
        file.mkdirs();
        return file;
    }

    public File getRotatedBitmapCacheDir(){
        File file = new File(DottedSignApplication.getContext().getFilesDir(), "rotated_bitmap");
        // mkdirs runs unconditionally; when the folder already exists it just returns false.
        file.mkdirs();
        return file;
    }

    public File getTemporaryFileSaveDir(){
        File file = new File(DottedSignApplication.getContext().getFilesDir(), "temporary");
        file.mkdirs();
        return file;
    }

}
