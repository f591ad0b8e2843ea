package com.briribex.kmpdfreader.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.briribex.kmpdfkit.document.KMPDFDocument;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.PicUtils;

import java.io.File;
import java.io.IOException;

/**
 * 1. Provides the utilities for KMPDFDocument;
 */
public class KMDocumentUtils {
    /**
     * Resolves a path to a file Uri. With deleteIfExists false, a missing file gives null and an
     * existing file is returned untouched. With true, the path always ends up as an empty file,
     * with missing parent directories created first. Returns null only when creating the file
     * throws.
     */
    private static Uri getFromPath(String path, boolean deleteIfExists) {
        File file = new File(path);
        if (!file.exists()) {
            // target file doesn't exist and mustn't be created, return null;
            if (!deleteIfExists) {
                return null;
            }

            // create parent dir
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            // create new file
            try {
                // createNewFile returns false if the file already exists, and that result is
                // ignored. Only an IOException makes this branch return null.
                file.createNewFile();
            } catch (IOException ioException) {
                return null;
            }
        } else if (deleteIfExists) {
            // target file existed and need to be deleted, set file to empty;
            file.delete();

            try {
                // Recreates an empty file at the same path, so the document written later starts
                // from an empty file and not from the old content.
                file = new File(path);
                file.createNewFile();
            } catch (IOException ioException) {
                return null;
            }
        }
        // fromFile wraps the File directly, so the result is a file-scheme Uri, which
        // ContentResolver.openFileDescriptor in the Uri overloads accepts.
        return DocumentFile.fromFile(file).getUri();
    }

    /**
     * Create a PDF document based on the specified images.
     *
     * @param context  Context
     * @param pdfPath  The path of document which will be created.
     * @param picPaths The images path which will be insert into the document.
     * @param pageSize The all of the pages of document will use this size.
     * @return If successful, return true, otherwise false.
     * @throws Exception When file open failed, will throw exception.
     * @see KMPDFDocument, KMPDFPage.
     */
    public static boolean createDocumentByImages(Context context, String pdfPath, String[] picPaths, KMPDFPage.PageSize pageSize) throws Exception {
        return createDocumentByImages(context, pdfPath, picPaths, pageSize.w, pageSize.h);
    }

    /**
     * Create a PDF document based on the specified images.
     *
     * @param context   Context
     * @param pdfPath   The path of document which will be created.
     * @param picPaths  The images path which will be insert into the document.
     * @param pageSize  The all of the pages of document will use this size.
     * @param imageMode The image will use this mode to insert to page of document,
     *                  . PSOPDFDocumentImageModeScaleAspectFit : will scale the image proportionally for display on page
     *                  . PSOPDFDocumentImageModeScaleAspectFill : will center and cut to display on page
     *                  . PSOPDFDocumentImageModeScaleFill : will scale according to the page size
     *                  . PSOPDFDocumentImageModeCenter : will display the image on the center of the page in the true size;
     * @return If successful, return true, otherwise false.
     * @throws Exception When file open failed, will throw exception.
     * @see KMPDFDocument, KMPDFPage.
     */
    public static boolean createDocumentByImages(Context context, String pdfPath, String[] picPaths,
                                                 KMPDFPage.PageSize pageSize, KMPDFDocument.PSOPDFDocumentImageMode imageMode) throws Exception {
        return createDocumentByImages(context, pdfPath, picPaths, pageSize.w, pageSize.h, imageMode);
    }

    /**
     * Create a PDF document based on the specified images.
     *
     * @param context  Context
     * @param pdfPath  The path of document which will be created.
     * @param picPaths The images path which will be insert into the document. The all of the pages of document will use A4 size.
     * @return If successful, return true, otherwise false.
     * @throws Exception When file open failed, will throw exception.
     * @see KMPDFDocument, KMPDFPage.
     */
    public static boolean createDocumentByImages(Context context, String pdfPath, String[] picPaths) throws Exception {
        // The default page size is A4. The image mode defaults to ScaleAspectFit through the (w,
        // h) overload.
        return createDocumentByImages(context, pdfPath, picPaths, KMPDFPage.PageSize.A4.w, KMPDFPage.PageSize.A4.h);
    }

    /**
     * Create a PDF document based on the specified images.
     *
     * @param context  Context
     * @param pdfPath  The path of document which will be created.
     * @param picPaths The images path which will be insert into the document.
     * @param w        The all of the pages of document will use this width.
     * @param h        The all of the pages of document will use this height.
     * @return If successful, return true, otherwise false.
     * @throws Exception When file open failed, will throw exception.
     * @see KMPDFDocument, KMPDFPage.
     */
    public static boolean createDocumentByImages(Context context, String pdfPath, String[] picPaths, int w, int h) throws Exception {
        return createDocumentByImages(context, pdfPath, picPaths, w, h, KMPDFDocument.PSOPDFDocumentImageMode.PSOPDFDocumentImageModeScaleAspectFit);
    }

    /**
     * Create a PDF document based on the specified images.
     *
     * @param context   Context
     * @param pdfPath   The path of document which will be created.
     * @param picPaths  The images path which will be insert into the document.
     * @param w         The all of the pages of document will use this width.
     * @param h         The all of the pages of document will use this height.
     * @param imageMode The image will use this mode to insert to page of document,
     *                  . PSOPDFDocumentImageModeScaleAspectFit : will scale the image proportionally for display on page
     *                  . PSOPDFDocumentImageModeScaleAspectFill : will center and cut to display on page
     *                  . PSOPDFDocumentImageModeScaleFill : will scale according to the page size
     *                  . PSOPDFDocumentImageModeCenter : will display the image on the center of the page in the true size;
     * @return If successful, return true, otherwise false.
     * @throws Exception When file open failed, will throw exception.
     * @see KMPDFDocument, KMPDFPage.
     */
    public static boolean createDocumentByImages(Context context, String pdfPath, String[] picPaths,
                                                 int w, int h, KMPDFDocument.PSOPDFDocumentImageMode imageMode) throws Exception {
        // get document's uri
        Uri pdfUri = getFromPath(pdfPath, true);
        // The output file is already emptied at this point, before any image path is checked. A
        // missing image below still leaves an empty file at pdfPath.
        if (pdfUri == null) {
            return false;
        }

        // get images' uri
        Uri[] picuris = new Uri[picPaths.length];
        for (int i = 0; i < picPaths.length; ++i) {
            // Image files must already exist. The false flag means they are never created or
            // emptied here.
            picuris[i] = getFromPath(picPaths[i], false);

            // One missing image ends the call with false before any page is built.
            if (picuris[i] == null) {
                return false;
            }
        }
        return createDocumentByImages(context, pdfUri, picuris, w, h, imageMode);
    }


    /**
     * Create a PDF document based on the specified images.
     *
     * @param context  Context
     * @param pdfUri   The uri of document which will be created.
     * @param picPaths The images uri which will be insert into the document.
     * @param pageSize The all of the pages of document will use this size.
     * @return If successful, return true, otherwise false.
     * @throws Exception When file open failed, will throw exception.
     * @see KMPDFDocument, KMPDFPage.
     */
    public static boolean createDocumentByImages(Context context, Uri pdfUri, Uri[] picPaths, KMPDFPage.PageSize pageSize) throws Exception {
        return createDocumentByImages(context, pdfUri, picPaths, pageSize.w, pageSize.h);
    }

    /**
     * Create a PDF document based on the specified images.
     *
     * @param context   Context
     * @param pdfUri    The uri of document which will be created.
     * @param picPaths  The images uri which will be insert into the document.
     * @param pageSize  The all of the pages of document will use this size.
     * @param imageMode The image will use this mode to insert to page of document,
     *                  . PSOPDFDocumentImageModeScaleAspectFit : will scale the image proportionally for display on page
     *                  . PSOPDFDocumentImageModeScaleAspectFill : will center and cut to display on page
     *                  . PSOPDFDocumentImageModeScaleFill : will scale according to the page size
     *                  . PSOPDFDocumentImageModeCenter : will display the image on the center of the page in the true size;
     * @return If successful, return true, otherwise false.
     * @throws Exception When file open failed, will throw exception.
     * @see KMPDFDocument, KMPDFPage.
     */
    public static boolean createDocumentByImages(Context context, Uri pdfUri, Uri[] picPaths,
                                                 KMPDFPage.PageSize pageSize, KMPDFDocument.PSOPDFDocumentImageMode imageMode) throws Exception {
        return createDocumentByImages(context, pdfUri, picPaths, pageSize.w, pageSize.h, imageMode);
    }

    /**
     * Create a PDF document based on the specified images.
     *
     * @param context  Context
     * @param pdfUri   The uri of document which will be created.
     * @param picPaths The images uri which will be insert into the document.
     * @param w        The all of the pages of document will use this width.
     * @param h        The all of the pages of document will use this height.
     * @return If successful, return true, otherwise false.
     * @throws Exception When file open failed, will throw exception.
     * @see KMPDFDocument, KMPDFPage.
     */
    public static boolean createDocumentByImages(Context context, Uri pdfUri,
                                                 Uri[] picPaths, int w, int h) throws Exception {
        return createDocumentByImages(context, pdfUri, picPaths, w, h, KMPDFDocument.PSOPDFDocumentImageMode.PSOPDFDocumentImageModeScaleAspectFit);
    }

    /**
     * Create a PDF document based on the specified images.
     *
     * @param context   Context
     * @param pdfUri    The uri of document which will be created.
     * @param picPaths  The images uri which will be insert into the document.
     * @param w         The all of the pages of document will use this width.
     * @param h         The all of the pages of document will use this height.
     * @param imageMode The image will use this mode to insert to page of document,
     *                  . PSOPDFDocumentImageModeScaleAspectFit : will scale the image proportionally for display on page
     *                  . PSOPDFDocumentImageModeScaleAspectFill : will center and cut to display on page
     *                  . PSOPDFDocumentImageModeScaleFill : will scale according to the page size
     *                  . PSOPDFDocumentImageModeCenter : will display the image on the center of the page in the true size;
     * @return If successful, return true, otherwise false.
     * @throws Exception When file open failed, will throw exception.
     * @see KMPDFDocument, KMPDFPage.
     */
    public static boolean createDocumentByImages(Context context, Uri pdfUri, Uri[] picPaths,
                                                 int w, int h, KMPDFDocument.PSOPDFDocumentImageMode imageMode) throws Exception {
        int fd;
        // open document as writable;
        ContentResolver resolver = context.getContentResolver();

        // The output is opened read-write. The ParcelFileDescriptor keeps its raw descriptor, which
        // save() below writes through, and is closed once the save is done.
        ParcelFileDescriptor documentDescriptor = resolver.openFileDescriptor(pdfUri, "rw");

        fd = documentDescriptor.getFd();
        // Only a positive descriptor is accepted, so 0 is rejected as well.
        if (fd <= 0) {
            throw new Exception("documentFd is invalid");
        }

        try {
            // create a empty PDF document;
            KMPDFDocument document = KMPDFDocument.createDocument(context);

            // Page i gets image i, so pages follow the order of picPaths. An empty array still saves a
            // document with no pages.
            for (int i = 0; i < picPaths.length; ++i) {
                // convert image to jpg format;
                Uri convertedUri = PicUtils.ImgToJPG(context, picPaths[i]);

                // A failed conversion throws instead of returning false, unlike the path checks in the
                // path overload.
                if (convertedUri == null) {
                    throw new Exception("tmpUri is null");
                }

                // Each image gets its own read-only descriptor, detached: the page insert takes it
                // over.
                ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(convertedUri, "r");

                int imageFd = fileDescriptor.detachFd();
                if (imageFd <= 0) {
                    throw new Exception("fd is invalid");
                }

                // insert the new page with the image into document
                document.insertPageWithImage(i, w, h, imageFd, imageMode);
            }

            // save document;
            if (!document.save(fd, KMPDFDocument.PSOPDFDocumentSaveType.kPDFDocumentSaveIncremental)) {
                // A false from save is turned into an exception. So this overload either returns true
                // or throws, and never returns false.
                throw new Exception("document save faild");
            }
            return true;
        } finally {
            documentDescriptor.close();
        }
    }
}
