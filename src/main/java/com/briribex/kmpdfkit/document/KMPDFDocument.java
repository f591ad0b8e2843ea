package com.briribex.kmpdfkit.document;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.documentfile.provider.DocumentFile;

import com.briribex.kmpdfkit.common.KMDocumentException;
import com.briribex.kmpdfkit.document.signature.KMSigner;
import com.briribex.kmpdfkit.page.KMPDFPage;
import com.briribex.kmpdfkit.utils.KMFileUtils;
import com.briribex.kmpdfkit.watermark.KMWatermark;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An object that provides and loading PDF document, which has access to all pages of a PDF file.
 */
public class KMPDFDocument {

    //-1: not set
    private int majorVersion = -1;
    private int minorVersion = -1;

    private int fd;
    private Context context;
    private Uri uri;
    private String absolutePath;
    private String fileName;
    private String password;
    private long originalFileSize = 0;
    private boolean shouleReloadDocument = false;
    private boolean isCanWrite;

    private KMDocumentPermissionInfo kmDocumentPermissionInfo;
    private KMPDFInfo kmpdfInfo;
    private ConcurrentHashMap<Integer, KMPDFPage> pages;
    private List<KMPDFBookmark> bookmarks;
    private ArrayList<KMWatermark> watermarks = new ArrayList<>();
    private SparseArray<KMSigner> signers;
    private Integer signerCount;
    private KMPDFOutline outlineRoot;
    private long fileAccessPtr;
    private long docPtr;
    /**
     * The options to save changed KMPDFDocument.
     */
    public enum PSOPDFDocumentSaveType {
        /*!
         @constant kPDFDocumentSaveIncremental
         Requests changes be written in incremental fashion, which is faster than saving all objects.
         */
        kPDFDocumentSaveIncremental(1),

        /*!
         @constant kPDFDocumentSaveNoIncremental
         Requests changes be written in nonincremental fashion, which is slower but makes for smaller files.
         */

        kPDFDocumentSaveNoIncremental(2),
        /*!
         @constant kPDFDocumentSaveRemoveSecurity
         Requests changes be written in nonincremental fashion and removes encryption security.
         */
        kPDFDocumentSaveRemoveSecurity(3);
        private int id;
        PSOPDFDocumentSaveType(int id) {
            this.id = id;
        }
    }

    /**
     * Enumeration of document errors.
     * id -2 is no read permission.
     */
    public enum PSOPDFDocumentError {
        /** KMPDFDocument object has no read permission. */
        kPDFDocumentErrorNoReadPermission(-2),
        /** KMPDFDocument object is not verify license. */
        KPDFDocumentNotVerifyLicense(-1),
        /** KMPDFDocument object was loaded successfully. */
        kPDFDocumentErrorSuccess(0),
        /** KMPDFDocument object was loaded with unknown error. */
        kPDFDocumentErrorUnknown(1),
        /** KMPDFDocument object file was not found */
        kPDFDocumentErrorFile(2),
        /** document file format didn't support */
        kPDFDocumentErrorFormat(3),
        /** KMPDFDocument object file was encrypted and the password was not provided or was incorrect. */
        kPDFDocumentErrorPassword(4),
        /** KMPDFDocument object file cannot be decrypted for security reasons. */
        kPDFDocumentErrorSecurity(5),
        /** KMPDFDocument object file contains no pages.  */
        kPDFDocumentErrorPage(6);
        private int id;
        PSOPDFDocumentError(int id) {
            this.id = id;
        }
        public static PSOPDFDocumentError toEnum(int id) {
            for (PSOPDFDocumentError type : PSOPDFDocumentError.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            // Unknown codes fall back to kPDFDocumentErrorUnknown.
            return PSOPDFDocumentError.kPDFDocumentErrorUnknown;
        }
    }

    public enum PSOPDFDocumentPermissions {
        kPDFDocumentPermissionsNone(0),
        kPDFDocumentPermissionsUser(1),
        kPDFDocumentPermissionsOwner(2);
        public int id;
        PSOPDFDocumentPermissions(int id) {
            this.id = id;
        }

        public static PSOPDFDocumentPermissions toEnum(int id) {
            for (PSOPDFDocumentPermissions type : PSOPDFDocumentPermissions.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            // Unknown native values fall back to no permissions.
            return PSOPDFDocumentPermissions.kPDFDocumentPermissionsNone;
        }
    }

    /**
     * The layout modes of an image placed on an inserted page.
     */
    public enum PSOPDFDocumentImageMode {
        PSOPDFDocumentImageModeScaleToFill(0),
        PSOPDFDocumentImageModeScaleAspectFit(1),
        PSOPDFDocumentImageModeScaleAspectFill(2),
        PSOPDFDocumentImageModeCenter(3),
        PSOPDFDocumentImageModeTop(4),
        PSOPDFDocumentImageModeBottom(5),
        PSOPDFDocumentImageModeLeft(6),
        PSOPDFDocumentImageModeRight(7),
        PSOPDFDocumentImageModeTopLeft(8),
        PSOPDFDocumentImageModeTopRight(9),
        PSOPDFDocumentImageModeBottomLeft(10),
        PSOPDFDocumentImageModeBottomRight(11);;
        public int id;

        PSOPDFDocumentImageMode(int id) {
            this.id = id;
        }

        public static PSOPDFDocumentImageMode valueOf(int id) {
            for (PSOPDFDocumentImageMode mode : PSOPDFDocumentImageMode.values()) {
                if (mode.id == id) {
                    return mode;
                }
            }
            // Unknown ids fall back to scale-to-fill.
            return PSOPDFDocumentImageModeScaleToFill;
        }
    }

    /**
     * Create KMPDFDocument instance.
     * @param context The context object.
     */
    public KMPDFDocument(Context context) {
        this.context = context;
    }

    /**
     * Create KMPDFDocument instance.
     * @param context The context object.
     * @return KMPDFDocument The KMPDFDocument instance
     */
    public static KMPDFDocument createDocument(Context context) {
        // A native pointer of 0 means creation failed, and null is returned instead of an unusable
        // object.
        long docPtr = nativeCreateDocument();
        if(docPtr == 0) {
            return null;
        }

        KMPDFDocument doc = new KMPDFDocument(context);
        doc.docPtr = docPtr;
        // A new empty document starts with an empty page cache, so pageAtIndex can store pages
        // into it.
        doc.pages = new ConcurrentHashMap<Integer, KMPDFPage>(0);
        return doc;
    }


    /**
     * Viewing document from a content uri .
     * @param uri The content URI of the document that will be opened
     * @param password If the document is encrypted with a password, the password is required to view the document
     * @param isCanWrite Whether the document has writing permission, if the document can be saved, true is set,otherwise false is set.
     * @return PSOPDFDocumentError Returns the error code of the PDF document loading process
     */
    private PSOPDFDocumentError loadByUri(final Uri uri, String password, final boolean isCanWrite) {
        DocumentFile documentFile = DocumentFile.fromSingleUri(this.context, uri);
        this.fileName = documentFile.getName();
        this.absolutePath = KMFileUtils.toPath(this.context, uri);
        this.uri = uri;
        this.isCanWrite = isCanWrite;

        try {
            // The file is opened read-only here. The descriptor is detached and its ownership
            // passes to the native loader.
            ParcelFileDescriptor parcelFileDescriptor = this.context.getContentResolver().openFileDescriptor(this.uri, "r");
            if (parcelFileDescriptor == null) {
                return PSOPDFDocumentError.kPDFDocumentErrorNoReadPermission;
            }
            PSOPDFDocumentError loadError = open(parcelFileDescriptor.detachFd(), password);
            return loadError;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            return PSOPDFDocumentError.kPDFDocumentErrorNoReadPermission;
        }

        return PSOPDFDocumentError.kPDFDocumentErrorFile;

    }

    /**
     * Viewing document from a file path.
     *
     * @param uri  The content URI of the document that will be opened, this param can be null
     * @param absolutePath The absolute path of the document that will be opened
     * @param password If the document is encrypted with a password, the password is required to view the document
     * @return PSOPDFDocumentError Returns the error code of the PDF document loading process
     */
    private PSOPDFDocumentError loadByAbsolutePath(Uri uri, String absolutePath, String password) {
        if (TextUtils.isEmpty(absolutePath)) {
            return PSOPDFDocumentError.kPDFDocumentErrorFile;
        }
        DocumentFile documentFile = DocumentFile.fromFile(new File(absolutePath));
        this.fileName = documentFile.getName();
        this.absolutePath = absolutePath;

        // Without a uri, the uri is built from the path. A given uri that is not writable is
        // replaced by one built from the path, so saving goes to the local file.
        if (uri == null) {
            uri = KMFileUtils.toUri(absolutePath);
            this.uri = uri;
            this.isCanWrite = KMFileUtils.isCanWrite(this.context, uri);
        } else {
            if (KMFileUtils.isCanWrite(this.context, uri)) {
                this.uri = uri;
                this.isCanWrite = true;
            } else {
                uri = KMFileUtils.toUri(absolutePath);
                this.uri = uri;
                this.isCanWrite = KMFileUtils.isCanWrite(this.context, uri);
            }
        }

        try {
            ParcelFileDescriptor parcelFileDescriptor = this.context.getContentResolver().openFileDescriptor(this.uri, "r");
            if (parcelFileDescriptor == null) {
                return PSOPDFDocumentError.kPDFDocumentErrorNoReadPermission;
            }
            PSOPDFDocumentError loadError = open(parcelFileDescriptor.detachFd(), password);
            return loadError;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            return PSOPDFDocumentError.kPDFDocumentErrorNoReadPermission;
        }

        return PSOPDFDocumentError.kPDFDocumentErrorFile;
    }

    /**
     * Open the PDF document
     * @param path The path of PDF document
     * @return PSOPDFDocumentError The error code
     */
    public PSOPDFDocumentError open(String path) {
        return open(path, null);
    }

    /**
     * Open the document from a file.
     * @param path The path of PDF document
     * @param password If the document is encrypted with a password, the password is required to view the document
     * @return PSOPDFDocumentError The error code
     */
    public PSOPDFDocumentError open(String path, String password) {
        synchronized (KMPDFPage.lockObj) {
            return loadByAbsolutePath(null, path, password);
        }
    }

    /**
     * Open the document from a file descriptor.
     * @param fd The file descriptor of PDF document.
     * @return PSOPDFDocumentError The error code
     */
    private PSOPDFDocumentError open(int fd) {
        return open(fd, null);
    }

    /**
     * Open the document from a file descriptor with password.
     * @param fd The file descriptor of PDF document.
     * @param password If using an empty password for open, null can be specified.
     * @return PSOPDFDocumentError
     */
    private PSOPDFDocumentError open(int fd, String password) {
        synchronized (KMPDFPage.lockObj) {
            // Opening is refused only when a native document already exists and is still locked. A
            // document that was closed (docPtr is 0) can be opened again through this object.
            if (docPtr != 0 && isLocked()) {
                throw new IllegalStateException("Can't open the document twice!");
            }
            if (docPtr != 0) {
                close();
            }
            // Native result codes are mapped to the error enum. Any code not listed there is
            // reported as kPDFDocumentErrorUnknown.
            PSOPDFDocumentError openError = PSOPDFDocumentError.toEnum(nativeLoadDocument(fd, password));
            // open document successfully,create catalog
            if (openError == PSOPDFDocumentError.kPDFDocumentErrorSuccess) {
                // initialize pages
                int pageCount = getPageCount();
                // The page map is sized to the page count, and every page is loaded eagerly. The
                // bookmarks are then loaded as well, so later lookups hit the caches.
                pages = new ConcurrentHashMap<Integer, KMPDFPage>(pageCount);
                for (int i = 0; i < pageCount; i++) {
                    pageAtIndex(i);
                }

                getBookmarks();

                // hasRepaired is checked after loading. A document the native side had to repair
                // is never treated as writable, even if its uri allows writing.
                if (hasRepaired()) {
                    // The file was repaired excute this method then can't writable.
                    isCanWrite = false;
                }
                // keep the password only when one was given
                if (!TextUtils.isEmpty(password)) {
                    this.password = password;
                }
                // A successful open clears the reload flag that non-incremental saves set.
                shouleReloadDocument = false;
            }
            return openError;
        }
    }

    /**
     * Open the document from a file descriptor without preload.
     * @param descriptor The file descriptor of PDF document.
     * @param password If the document is encrypted with a password, the password is required to view the document
     * @return PSOPDFDocumentError
     */
    public PSOPDFDocumentError openWithoutPreload(ParcelFileDescriptor descriptor, String password) {
        synchronized (KMPDFPage.lockObj) {
            if (docPtr != 0 && isLocked()) {
                throw new IllegalStateException("Can't open the document twice!");
            }
            // Same as the descriptor open above, but without eagerly creating page objects or
            // loading bookmarks. The page map starts empty and is filled on demand by pageAtIndex.
            PSOPDFDocumentError openError = PSOPDFDocumentError.toEnum(nativeLoadDocument(descriptor.detachFd(), password));
            // open document successfully,create catalog
            if (openError == PSOPDFDocumentError.kPDFDocumentErrorSuccess) {
                // initialize pages
                int pageCount = getPageCount();
                pages = new ConcurrentHashMap<Integer, KMPDFPage>(pageCount);

                if (hasRepaired()) {
                    // The file was repaired excute this method then can't writable.
                    isCanWrite = false;
                }
                // keep the password only when one was given
                if (!TextUtils.isEmpty(password)) {
                    this.password = password;
                }
                shouleReloadDocument = false;
            }
            return openError;
        }
    }

    /**
     * To judge whether the uri of PDF document have writing permissions. If you can write, then you can save your changes to the uri.
     * @return boolean Returns true if the uri have writing permissions, otherwise false.
     */
    public boolean isCanWrite() {
        return this.isCanWrite;
    }

    /**
     * Open the document from a content uri.
     * @param uri The uri of PDF document
     * @return the document error after loading
     */
    public PSOPDFDocumentError open(Uri uri) {
        return open(uri, null);
    }

    /**
     * Open the document from a content uri.
     * @param uri The uri of PDF document, the uri can be read from google drive or onedrive
     * @param password If the document is encrypted with a password, the password is required to view the document
     * @return The error after loading
     */
    public PSOPDFDocumentError open(final Uri uri, String password) {
        synchronized (KMPDFPage.lockObj) {
            if (uri == null) {
                return PSOPDFDocumentError.kPDFDocumentErrorFile;
            }

            DocumentFile documentFile = DocumentFile.fromSingleUri(this.context, uri);

            // Google Drive
            if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
                return loadByUri(uri, password, false);
            }

            boolean isCanWrite = false;

            // onedrive
            if ("com.microsoft.skydrive.content.StorageAccessProvider".equals(uri.getAuthority())) {
                // For this provider, write access is taken from the granted uri permission rather
                // than from KMFileUtils.
                isCanWrite = this.context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
            } else {
                isCanWrite = KMFileUtils.isCanWrite(this.context, uri);
            }

            // The uri that can be written mean that the uri can be used for saving
            if (isCanWrite) {
                String path = KMFileUtils.toPath(this.context, uri);

                // No file path can be resolved for this uri. A virtual document is opened
                // read-only, and any other writable uri is opened through the content uri with
                // writing allowed.
                if (TextUtils.isEmpty(path)) {

                    if (documentFile.isVirtual()) {
                        return loadByUri(uri, password, false);
                    }

                    return loadByUri(uri, password, true);
                }

                File f = new File(path);

                // A path that is writable as a plain file is preferred. Opening by path keeps the
                // given uri when it is writable.
                if (KMFileUtils.isCanWrite(f)) {
                    return loadByAbsolutePath(uri, path, password);
                } else {
                    return loadByUri(uri, password, true);
                }
            }

            // A uri that is not writable can still map to a writable local file. In that case the
            // document is opened through the file path instead.
            String path = KMFileUtils.toPath(this.context, uri);
            if(!TextUtils.isEmpty(path)) {
                File f = new File(path);
                if (KMFileUtils.isCanWrite(f)) {
                    return loadByAbsolutePath(uri, path, password);
                }
            }

            // Reach this point when:
            // 1. The uri is not writable
            // 2. The uri path refers to a nonexistent file or a file that is not writable.
            return loadByUri(uri, password, false);
        }

    }

    /**
     * Reloads the document at the path of the document property.
     * @return the document error after loading
     */
    public PSOPDFDocumentError reload() {
        return reload(this.password);
    }

    /**
     * Reloads the document at the path or the uri of the document property.
     * @param password If the document is encrypted with a password, the password is required to view the document,
     *                 It can be null if the document isn't encrypted
     * @return the document error after loading
     */
    public PSOPDFDocumentError reload(String password) {
        synchronized (KMPDFPage.lockObj) {

            ParcelFileDescriptor readerFd;
            try {
                // Reload always reopens from the stored uri, never from absolutePath. The stored
                // uri must therefore have been set by an earlier open.
                readerFd = this.context.getContentResolver().openFileDescriptor(this.uri, "r");
                if (readerFd == null) {
                    return PSOPDFDocumentError.kPDFDocumentErrorNoReadPermission;
                }
            } catch (FileNotFoundException e) {
                return PSOPDFDocumentError.kPDFDocumentErrorFile;
            } catch (SecurityException e) {
                // Here a SecurityException maps to kPDFDocumentErrorSecurity, not to the
                // no-read-permission code that the load methods use.
                return PSOPDFDocumentError.kPDFDocumentErrorSecurity;
            }

            // reload() with no argument passes the stored password, so an encrypted document can
            // be reopened without asking for it again.
            return open(readerFd.detachFd(), password);
        }
    }

    /**
     * Determines whether the document has a password.
     * @return Returns true if the document has a password, otherwise false.
     */
    public boolean isEncrypted() {
        // An unopened or closed document always reports false, null, -1 or 0 from its accessors.
        if (!isValid()) {
            return false;
        }
        return nativeIsEncrypted(this.docPtr);
    }

    /**
     * Gets the password of the document.
     * @return If the document is encrypted, the password of the document is returned,
     *         otherwise, a null pointer is returned.
     */
    public String getPassword() {
        if (!isValid()) {
            return null;
        }
        // A password that is null falls back to the one reported by the native side. That value is
        // then cached.
        if (this.password == null) {
            this.password = nativeGetPassword(docPtr);
            return this.password;
        } else {
            return this.password;
        }
    }

    /**
     * Returns the version of PDF makeup of document.
     * If the document makeup of 1.6, then major is 1, minor is 6.
     */
    public int getMajorVersion() {
        if (!isValid()) {
            return -1;
        }
        // -1 means the version has not been read yet. The value is read from the native document
        // once and cached until close().
        if (majorVersion != -1) {
            return majorVersion;
        } else {
            majorVersion = nativeGetMajorVersion(this.docPtr);
        }
        return this.majorVersion;
    }

    /**
     * Returns the version of PDF makeup of document.
     * If the document makeup of 1.6, then major is 1, minor is 6.
     */
    public int getMinorVersion() {
        if (!isValid()) {
            return -1;
        }
        if (minorVersion != -1) {
            return minorVersion;
        } else {
            minorVersion = nativeGetMinorVersion(this.docPtr);
        }

        return this.minorVersion;
    }

    /**
     * Gets the label of the intended page.
     * @param pageIndex A zero-based index that identifies the page
     */
    public String getPageLabel(int pageIndex) {
        if (!isValid()) {
            return null;
        }
        return nativeGetPageLabel(this.docPtr, pageIndex);
    }

    /**
     * Retrieves the number of signatures in the document.
     * @return Returns the number of signatures in the document.
     */
    public int getSignatureCount() {
        if (!isValid()) {
            return 0;
        }
        // The signature count is read once and cached until close(). The signer cache is sized to
        // match it at the same moment.
        if (signerCount == null) {
            //Obtain signature quantity from native
            signerCount = nativeGetSignatureCount(this.docPtr);
            //Array initialized based on actual numbers
            signers = new SparseArray<>(signerCount);
        }
        return signerCount;
    }

    /**
     * Use the index to get the specified KMSigner.
     * @return KMSigner Returns the KMSigner corresponding to the widget index.
     */
    public KMSigner getKMSignerByIndex(int index) {
        if (!isValid()) {
            return null;
        }
        if (index >= getSignatureCount() || index < 0) {
            return null;
        }
        if (signers == null) {
            return null;
        }
        // A cached signer is reused only while it is still valid. An invalid one is fetched again
        // from the native side.
        KMSigner currentSigner = signers.get(index);
        if (currentSigner != null && currentSigner.isValid()) {
            return currentSigner;
        }
        // Signer objects can only be created when a positive descriptor is held. Otherwise this
        // returns null even for an index in range.
        if (this.fd > 0) {
            currentSigner = nativeGetSignatureObject(this.docPtr, index, this.fd);
            if (currentSigner != null && currentSigner.isValid()) {
                signers.append(index, currentSigner);
                return signers.get(index);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the number of pages in the document that has pages.
     */
    public int getPageCount() {
        if (!isValid()) {
            return 0;
        }
        return nativeGetPageCount(this.docPtr);
    }

    /**
     * Gets the page at the specified index
     * @param pageIndex The page’s zero-based index.
     */
    public KMPDFPage pageAtIndex(int pageIndex) {
        if (!isValid()) {
            return null;
        }
        KMPDFPage page = null;
        if (this.pages != null) {
            page = this.pages.get(pageIndex);
        }

        // A missing or invalidated page is fetched from the native document under the shared lock
        // and cached by its index. With no native document, null is returned.
        if (page == null || !page.isValid()) {

            if (this.docPtr != 0) {
                synchronized (KMPDFPage.lockObj) {
                    page = nativeGetPage(this.docPtr, pageIndex);
                    if (page != null) {
                        this.pages.put(pageIndex, page);
                    }
                }
            }

        }

        return page;
    }

    /**
     * Gets the access permissions of the document.
     * @return Returns the access permissions for the document.
     */
    public PSOPDFDocumentPermissions getPermissions() {
        if (!isValid()) {
            return PSOPDFDocumentPermissions.kPDFDocumentPermissionsNone;
        }
        int permissions = nativeGetPermissions(this.docPtr);
        return PSOPDFDocumentPermissions.toEnum(permissions);
    }

    /**
     * Get the permission information of the document.
     * @return KMDocumentPermissionInfo
     */
    public KMDocumentPermissionInfo getPermissionsInfo() {
        if (!isValid()) {
            return null;
        }
        // The permission info is read once and cached. setPermissionsInfo replaces it only after a
        // successful native update.
        if (kmDocumentPermissionInfo != null) {
            return kmDocumentPermissionInfo;
        } else {
            kmDocumentPermissionInfo = nativeGetPermissionsInfo(this.docPtr);
            return kmDocumentPermissionInfo;
        }
    }

    /**
     * Returns the size of the intended page in user space units.
     * @param pageIndex A zero-based index that identifies the page.
     */
    public RectF getPageSize(int pageIndex) {
        if (!isValid()) {
            return null;
        }
        return nativeGetPageSize(this.docPtr, pageIndex);
    }

    /**
     * Gets the outline data of the current document.
     * @return KMPDFOutline
     */
    public KMPDFOutline getOutlineRoot() {
        if (!isValid()) {
            return null;
        }
        // The outline root is cached after the first read. newOutlineRoot releases the old root
        // before replacing it.
        if (this.outlineRoot != null) {
            return this.outlineRoot;
        } else {
            this.outlineRoot = nativeGetOutlineRoot(this.docPtr);
            return this.outlineRoot;
        }
    }

    /**
     * Delete the currently saved PDFOutline object and create a new object.
     * @return KMPDFOutline
     */
    public KMPDFOutline newOutlineRoot() {
        if (!isValid()) {
            return null;
        }
        if (outlineRoot != null) {
            outlineRoot.release();
        }
        this.outlineRoot = nativeNewOutlineRoot(this.docPtr);
        return this.outlineRoot;
    }


    /**
     * Return the page index of the document
     * @param page The page
     * @return the page index
     */
    public int indexOfPage(KMPDFPage page) {
        if (page == null || !isValid()) {
            return -1;
        }
        return nativeGetPageInex(this.docPtr, page);
    }

    /**
     *  Get the filename of the document
     * @return the filename of document
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * Get the absolute path of the document
     * @return The absolute path of the document
     */
    public String getAbsolutePath() {
        return this.absolutePath;
    }

    public Uri getUri() {
        return this.uri;
    }

    public boolean isValid() {
        boolean isValid = (this.docPtr != 0);
        return isValid;
    }

    /**
     * Gets the PDF document information dictionary
     * @return KMPDFInfo
     */
    public KMPDFInfo getInfo() {
        if (!isValid()) {
            return null;
        }
        if (kmpdfInfo != null) {
            return kmpdfInfo;
        } else {
            kmpdfInfo = nativeGetInfo(this.docPtr);
            return kmpdfInfo;
        }
    }

    /**
     * To judge whether a document is damaged.
     * @return Returns true if it is, otherwise it returns false.
     */
    public boolean hasRepaired() {
        if (!isValid()) {
            return false;
        }
        return nativeHasRepaired(this.docPtr);
    }

    /**
     * Check to determine if the PDF document is locked.
     * @return Returns true if locked, otherwise false.
     */
    public boolean isLocked() {
        if (!isValid()) {
            return false;
        }
        return nativeIsLocked(this.docPtr);
    }

    public boolean hasChanges() {
        if (!isValid()) {
            return false;
        }
        boolean isDrity = false;
        // The dirty check runs under the shared page lock.
        synchronized (KMPDFPage.lockObj) {
            isDrity = nativeIsDirty(this.docPtr);
        }
        return isDrity;
    }

    /**
     * Specifies the password used to encrypt the contents of the document upon the next save.
     * @param userPassowrd The user password that of the document
     * @return Returns a boolean indicating whether the specified user password was set.
     */
    public boolean setUserPassword(String userPassowrd) {
        if (!isValid()) {
            return false;
        }
        boolean isSuccess = nativeSetUserPassword(docPtr, userPassowrd);
        return isSuccess;
    }

    /**
     * Specifies the owner password of the document upon the next save.
     * @param ownerPassword The owner password of the document
     * @return Returns a boolean indicating whether the specified owner password was set.
     */
    public boolean setOwnerPassword(String ownerPassword) {
        if (!isValid()) {
            return false;
        }
        return nativeSetOwnerPassword(docPtr, ownerPassword);
    }

    /**
     * Sets access permissions for the document upon the next save.
     * @return Returns a boolean indicating whether document permission settings are successful.
     */
    public boolean setPermissionsInfo(KMDocumentPermissionInfo kmDocumentPermissionInfo) {
        if (!isValid() || kmDocumentPermissionInfo == null) {
            return false;
        }
        boolean isSuccess = nativeSetPermissionsInfo(docPtr, kmDocumentPermissionInfo.isAllowsPrinting(), kmDocumentPermissionInfo.isAllowsHighQualityPrinting(), kmDocumentPermissionInfo.isAllowsCopying(), kmDocumentPermissionInfo.isAllowsDocumentChanges(),
                kmDocumentPermissionInfo.isAllowsDocumentAssembly(), kmDocumentPermissionInfo.isAllowsCommenting(), kmDocumentPermissionInfo.isAllowsFormFieldEntry());
        if (isSuccess) {
            this.kmDocumentPermissionInfo = kmDocumentPermissionInfo;
        }
        return isSuccess;
    }

    /**
     * Get the bookmarks of the document
     * @return The list of bookmarks.
     */
    public List<KMPDFBookmark> getBookmarks() {
        if (!isValid()) {
            return null;
        }
        // Double-checked loading: the null test is repeated inside the lock, so concurrent callers
        // load the bookmarks only once. A null native result yields an empty list, not null.
        if (bookmarks == null) {
            synchronized (KMPDFPage.lockObj) {
                if (bookmarks != null) {
                    return bookmarks;
                }
                if (docPtr != 0) {
                    KMPDFBookmark[] list = nativeGetBookmarks(docPtr);
                    if (list == null) {
                        bookmarks =  Collections.synchronizedList(new ArrayList<KMPDFBookmark>());
                    } else {
                        bookmarks = Collections.synchronizedList(new ArrayList<KMPDFBookmark>(Arrays.asList(list)));
                    }
                }
            }
        }
        return bookmarks;
    }


    /**
     * Release all of bookmarks.
     */
    public void releaseAllBookmarks() {
        synchronized (KMPDFPage.lockObj) {
            // The list is set to null after release, so the next getBookmarks reloads it from the
            // native side.
            if (bookmarks != null && bookmarks.size() > 0) {
                for (KMPDFBookmark bookmark:
                        bookmarks) {
                    bookmark.release();
                }
                bookmarks.clear();
                bookmarks = null;
            }
        }

    }

    /**
     * Remove all of Outlines.
     */
    public void releaseAllOutlines() {
        synchronized (KMPDFPage.lockObj) {
            if (outlineRoot != null) {
                outlineRoot.release();
                outlineRoot = null;
            }
        }
    }

    /**
     * Get the count of the watermark
     *
     * @return Returns the watermark count of the document
     */
    public int getWatermarkCount() {
        if (!isValid()) {
            return 0;
        }
        int count = nativeGetWatermarkCount(this.docPtr);
        return count;
    }

    /**
     * Get the specified watermark
     *
     * @param index The index of watermark
     * @return Returns the watermark object is specified
     */
    public KMWatermark getWatermark(int index) {
        if (!isValid()) {
            return null;
        }
        // The index must lie within 0 to count-1. Each returned watermark is also kept for release
        // on close or after page edits.
        if (index < 0 || index >= getWatermarkCount()) {
            return null;
        }
        KMWatermark watermark = nativeGetWatermark(this.docPtr, index);
        if (watermark != null) {
            watermarks.add(watermark);
        } else {
            return null;
        }

        return watermark;
    }

    /**
     * Create a watermark.
     * When use this method, you will create one using parameters.
     *
     * @param type The type of watermark.
     * @return Returns the watermark
     */
    public KMWatermark createWatermark(KMWatermark.Type type) {
        if (!isValid()) {
            return null;
        }
        KMWatermark watermark = nativeCreateWatermark(this.docPtr, type.id);
        if (watermark != null) {
            // Created watermarks are tracked so that releaseAllWatermarks frees them.
            watermarks.add(watermark);
        } else {
            return null;
        }
        return watermark;
    }

    /**
     * Get the context of KMPDFDocument
     *
     * @return Returns the context of KMPDFDocument
     */
    public Context getContext() {
        return context;
    }

    /**
     * Release all of watermarks.
     */
    public void releaseAllWatermarks() {
        synchronized (KMPDFPage.lockObj) {
            if (watermarks != null && watermarks.size() > 0) {
                for (KMWatermark watermark :
                        watermarks) {
                    if (watermark != null) {
                        watermark.release();
                    }
                }
                watermarks.clear();
            }
        }
    }

    /**
     * Release all of pages.
     */
    public void releaseAllPages() {
        synchronized (KMPDFPage.lockObj) {
            if (pages != null && pages.size() > 0) {
                // Cached pages are closed, not just dropped, before the map is cleared.
                for (Map.Entry<Integer, KMPDFPage> item : pages.entrySet()) {
                    KMPDFPage pdfPage = item.getValue();
                    if (pdfPage != null) {
                        pdfPage.close();
                    }
                }
                pages.clear();
            }
        }
    }

    /**
     * Release all of signers.
     */
    public void releaseAllSigners() {
        synchronized (KMPDFPage.lockObj) {
            if (signers != null && signers.size() > 0) {
                int len = signers.size();
                // The size is read once. Only signers that are still valid are closed before the
                // cache is cleared.
                for (int i = 0; i < len; i++) {
                    KMSigner kmSigner = signers.valueAt(i);
                    if (kmSigner != null && kmSigner.isValid()) {
                        kmSigner.close();
                    }
                }
                signers.clear();
            }
        }

    }

    /**
     * Add a bookmark to the document.
     *
     * @param bookmark The bookmark object to add to the document.
     * @return Returns true if the bookmark is added, otherwise false.
     */
    public boolean addBookmark(KMPDFBookmark bookmark) {
        if (!isValid()) {
            return false;
        }
        if (bookmark == null) {
            return false;
        }

        long ptr = nativeAddBookmark(this.docPtr, bookmark.getPageIndex(), bookmark.getTitle(), bookmark.getDate());
        if (ptr == 0) {
            return false;
        }
        // The bookmark is bound to this document's native pointers only after the native add
        // succeeds.
        bookmark.documentPtr = this.docPtr;
        bookmark.bookmarkPtr = ptr;

        // The new bookmark is appended to the cache only if the cache was already loaded.
        // Otherwise getBookmarks will pick it up from the native side.
        if (this.bookmarks != null) {
            this.bookmarks.add(bookmark);
        }

        return true;
    }

    /**
     * Remove the bookmark in specified page
     * @param pageIndex The specified page index, zero based
     * @return Returns true if the bookmark in specified page exist,otherwise false
     */
    public boolean removeBookmark(int pageIndex) {
        if (!isValid()) {
            return false;
        }

        if (pageIndex < 0) {
            return false;
        }

        // The native removal decides the result. Only the first cached bookmark on that page is
        // removed from the list and released.
        if (nativeRemoveBookmark(this.docPtr, pageIndex)) {
            // remove bookmark from bookmarks
            if (this.bookmarks != null && this.bookmarks.size() > 0) {
                int count = this.bookmarks.size();
                int i = 0;
                while (i < count && this.bookmarks.get(i).getPageIndex()!= pageIndex) {
                    i++;
                }
                if (i < count) {
                    KMPDFBookmark bookmark = this.bookmarks.remove(i);
                    if (bookmark != null) {
                        bookmark.release();
                    }
                }
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Check whether the specified page contains a bookmark.
     * @param pageIndex The specified page index, zero based
     * @return Returns true if the specified page contains a bookmark.
     */
    public boolean hasBookmark(int pageIndex) {
        if (!isValid()) {
            return false;
        }
        // find the index of bookmark in bookmarks
        if (this.bookmarks != null) {
            for (KMPDFBookmark item :
                    this.bookmarks) {
                if (item.getPageIndex() == pageIndex) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks whether the document can save incrementally. If the PDF document can be incrementally saved
     *
     * @return Returns true if the document can save incrementally, otherwise false.
     */
    public boolean canSaveIncrementally() {
        if (!isValid()) {
            return false;
        }

        return nativeCanSaveIncrementally(this.docPtr);
    }

    /**
     * Saves the document to iterable file.
     * If the incremented method can be used to save, the incremented method can be used to save. Otherwise, the current file is copied to a temporary file, and then the file is copied back after saving.
     *
     * @return Returns true if the document is saved successfully, otherwise false.
     */
    public boolean save() throws KMDocumentException {
        synchronized (KMPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            // The no-argument save always asks for an incremental save. It falls back to the
            // temporary-copy route when an incremental save is not possible.
            return save(PSOPDFDocumentSaveType.kPDFDocumentSaveIncremental);
        }

    }

    /**
     * Saves the document back to its own uri with the given save type.
     *
     * @param saveType The type of saving.
     * @return Returns true if the document is saved successfully, otherwise false.
     * @throws KMDocumentException CANNOT_WRITE when the document is not writable,
     * FILE_NOT_FOUND when the uri cannot be opened, INVALID_PARAMETER for an unknown save type.
     */
    public boolean save(PSOPDFDocumentSaveType saveType) throws KMDocumentException {
        synchronized (KMPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            // Writability is decided when the document is opened. Documents that needed repair are
            // always opened read-only.
            if (!this.isCanWrite) {
                throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
            }
            try {
                // An incremental save writes straight into the document uri through a read-write
                // descriptor. Every other save type, or an incremental save the document does not
                // allow, goes through a temporary copy that is then copied back over the uri.
                switch (saveType) {
                    case kPDFDocumentSaveIncremental:
                        if (canSaveIncrementally()) {
                            try {
                                ParcelFileDescriptor writerFd = this.context.getContentResolver().openFileDescriptor(this.uri, "rw");
                                if (writerFd == null) {
                                    throw new KMDocumentException(KMDocumentException.ErrType.FILE_NOT_FOUND);
                                }
                                // getFd keeps ownership with the ParcelFileDescriptor, which is
                                // closed after the save.
                                try {
                                    return save(writerFd.getFd(), saveType);
                                } finally {
                                    try {
                                        writerFd.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                throw new KMDocumentException(KMDocumentException.ErrType.FILE_NOT_FOUND);
                            }
                        }
                        // incremental saving is not possible, rewrite the file through a temporary copy
                        return saveByTempFile(saveType);
                    case kPDFDocumentSaveNoIncremental:
                    case kPDFDocumentSaveRemoveSecurity:
                        return saveByTempFile(saveType);
                    default:
                        throw new KMDocumentException(KMDocumentException.ErrType.INVALID_PARAMETER);
                }
            } catch (SecurityException e) {
                throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
            }
        }
    }

    /**
     * Saves the document into a temporary file in the cache directory and copies it back to the document uri.
     */
    private boolean saveByTempFile(PSOPDFDocumentSaveType saveType) throws KMDocumentException {
        String cacheDir = this.context.getCacheDir().getAbsolutePath();
        // The temporary name combines the current time in milliseconds with the file name. This
        // keeps repeated saves of the same document from reusing a cache file.
        File tempFile = KMFileUtils.createWritableFile(cacheDir, String.format("save-%d-%s", System.currentTimeMillis(), this.fileName));
        if (tempFile == null) {
            return false;
        }
        Uri tempUri = DocumentFile.fromFile(tempFile).getUri();
        boolean isSaved;
        try {
            // saveAs closes this document on success, because it is a non-incremental save. The
            // copy back to the uri below does not need the native document.
            isSaved = saveAs(tempUri, saveType == PSOPDFDocumentSaveType.kPDFDocumentSaveRemoveSecurity);
        } catch (KMDocumentException e) {
            // On an exception the partial temporary file is deleted before the exception is
            // rethrown. On a plain false return the file is left in place.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            throw e;
        }
        if (!isSaved) {
            return false;
        }
        // The temporary file is deleted whether or not the copy back succeeds.
        boolean isCopied = KMFileUtils.copyByUri(this.context, tempUri, this.uri);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        return isCopied;
    }

    /**
     * Copies the document into a temporary file, saves it incrementally there and copies it back to the document uri.
     */
    private boolean saveAsCopyByIncreamental() throws KMDocumentException {
        File tempFile = KMFileUtils.createWritableFile(this.context.getCacheDir().getAbsolutePath(),
                String.format("save-%d-%s", System.currentTimeMillis(), this.fileName));
        if (tempFile == null) {
            return false;
        }
        Uri tempUri = DocumentFile.fromFile(tempFile).getUri();
        boolean isCopied;
        try {
            // The current file is copied out first, so that the incremental save appends to an
            // exact copy of it.
            isCopied = KMFileUtils.copyByUri(this.context, this.uri, tempUri);
        } catch (KMDocumentException e) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            throw e;
        }
        if (!isCopied) {
            return false;
        }
        ParcelFileDescriptor writerFd = null;
        boolean isSaved;
        try {
            writerFd = this.context.getContentResolver().openFileDescriptor(tempUri, "rw");
            // getFd keeps ownership with the ParcelFileDescriptor, which is closed in the finally
            // block below. This differs from the detachFd calls used elsewhere in this class.
            isSaved = save(writerFd.getFd(), PSOPDFDocumentSaveType.kPDFDocumentSaveIncremental);
        } catch (FileNotFoundException e) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            throw new KMDocumentException(KMDocumentException.ErrType.FILE_NOT_FOUND);
        } catch (SecurityException e) {
            if (tempFile.exists()) {
                tempFile.delete();
            }
            throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
        } finally {
            if (writerFd != null) {
                try {
                    writerFd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!isSaved) {
            return false;
        }
        boolean isCopiedBack = KMFileUtils.copyByUri(this.context, tempUri, this.uri);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        return isCopiedBack;
    }

    /**
     * Saves the document to specify file with given path and option.
     *
     * @param filePath The save path of PDF file
     * @param removeSecurity true when document permissions should be removed and saved in the document.
     * @param byFilePath Whether to be use file path way.
     * @throws KMDocumentException
     * FILE_NOT_FOUND means that the file path is wrong.<br/>
     * CANNOT_WRITE means that no have permission to write.
     * {@link KMDocumentException}
     *
     */
    public boolean saveAs(String filePath, boolean removeSecurity, boolean byFilePath) throws KMDocumentException {
        if (byFilePath) {
            synchronized (KMPDFPage.lockObj) {
                if (!isValid()) {
                    return false;
                }
                // The target file is checked or created before writing. Saving over the document's
                // own path is rejected.
                boolean isFilePathValid = KMFileUtils.checkAndCreateWritableFile(filePath);
                if (isFilePathValid == false) {
                    throw new KMDocumentException(KMDocumentException.ErrType.INVALID_PARAMETER);
                }
                // check that given path is equals to this.absolutePath
                if (TextUtils.equals(filePath, this.absolutePath)) {
                    throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_SAVEAS_CURRENTFILE);
                }

                // This path writes through the native file-path save and never uses the
                // incremental mode.
                return save(filePath, removeSecurity ? PSOPDFDocumentSaveType.kPDFDocumentSaveRemoveSecurity
                        : PSOPDFDocumentSaveType.kPDFDocumentSaveNoIncremental);
            }
        } else {
            // With byFilePath false, the descriptor-based saveAs is used, and it closes the
            // document on success.
            return saveAs(filePath, removeSecurity);
        }
    }

    /**
     * Saves the document to specify file with given path.
     *
     * @param filePath The save path of PDF file
     * @param removeSecurity true when document permissions should be removed and saved in the document.
     * @return Returns true if the document is saved successfully, otherwise false.
     * @throws KMDocumentException
     */
    public boolean saveAs(String filePath, boolean removeSecurity) throws KMDocumentException {
        synchronized (KMPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            boolean checkFilePath = KMFileUtils.checkAndCreateWritableFile(filePath);
            if (!checkFilePath) {
                throw new KMDocumentException(KMDocumentException.ErrType.INVALID_PARAMETER);
            }
            if (TextUtils.equals(filePath, this.absolutePath)) {
                throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_SAVEAS_CURRENTFILE);
            }
            boolean result = false;
            ParcelFileDescriptor writerFd = null;
            // local file
            File file = new File(filePath);
            DocumentFile docFile = DocumentFile.fromFile(file);
            try {
                writerFd = this.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                if (removeSecurity) {
                    result = save(writerFd.getFd(), PSOPDFDocumentSaveType.kPDFDocumentSaveRemoveSecurity);
                } else {
                    result = save(writerFd.getFd(), PSOPDFDocumentSaveType.kPDFDocumentSaveNoIncremental);
                }

            } catch (FileNotFoundException e) {
                throw new KMDocumentException(KMDocumentException.ErrType.FILE_NOT_FOUND);
            } catch (SecurityException e) {
                throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
            } finally {
                if (writerFd != null) {
                    try {
                        writerFd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
    }

    /**
     * Saves the document to specify file with compression and optimization.
     *
     * @param filePath The save path of PDF file
     * @return Returns true if the document is saved successfully, otherwise false.
     * @throws KMDocumentException
     */
    public boolean saveAsCompressOptimize(String filePath) throws KMDocumentException {
        synchronized (KMPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            boolean checkFilePath = KMFileUtils.checkAndCreateWritableFile(filePath);
            if (!checkFilePath) {
                throw new KMDocumentException(KMDocumentException.ErrType.INVALID_PARAMETER);
            }
            if (TextUtils.equals(filePath, this.absolutePath)) {
                throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_SAVEAS_CURRENTFILE);
            }
            boolean result = false;
            ParcelFileDescriptor writerFd = null;
            // local file
            File file = new File(filePath);
            DocumentFile docFile = DocumentFile.fromFile(file);
            try {
                writerFd = this.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                result = nativeSaveAsCompressOptimize(this.docPtr, writerFd.getFd());
                if (result) {
                    // A successful compress/optimize save also closes the document and requires a
                    // reload before further use.
                    shouleReloadDocument = true;
                    this.close();
                }
            } catch (FileNotFoundException e) {
                throw new KMDocumentException(KMDocumentException.ErrType.FILE_NOT_FOUND);
            } catch (SecurityException e) {
                throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
            } finally {
                if (writerFd != null) {
                    try {
                        writerFd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }
    }

    /**
     * Saves the document to specify uri with parameters.
     *
     * @param uri The target uri.
     * @param removeSecurity true when document permissions should be removed and saved in the document.
     * @return Returns true if the document is saved successfully, otherwise false.
     * @throws KMDocumentException
     * FILE_NOT_FOUND means that the file path is wrong.<br/>
     * INVALID_PARAMETER means that the uri to be saved is invalid.<br/>
     * CANNOT_WRITE means that no have permission to write.
     * {@link KMDocumentException}
     */
    public boolean saveAs(Uri uri, boolean removeSecurity) throws KMDocumentException {
        synchronized (KMPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            if (uri == null) {
                throw new KMDocumentException(KMDocumentException.ErrType.INVALID_PARAMETER);
            }
            // This compares uri contents.
            if (uri.equals(this.uri)) {
                throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_SAVEAS_CURRENTFILE);
            }
            boolean result = false;

            ParcelFileDescriptor writerFd = null;
            Uri targetUri = uri;

            // When the target uri is not writable, it is replaced by the uri of an existing,
            // writable local file at the same path. Otherwise CANNOT_WRITE is thrown.
            boolean isCanAccess = KMFileUtils.isCanWrite(this.context, uri);
            if (!isCanAccess) {
                String path = KMFileUtils.toPath(this.context, uri);
                if (TextUtils.isEmpty(path)) {
                    throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
                }
                File file = new File(path);
                if (!file.exists() || !KMFileUtils.isCanWrite(file)) {
                    throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
                } else {
                    DocumentFile docFile = DocumentFile.fromFile(file);
                    targetUri = docFile.getUri();
                }
            }

            try {
                writerFd = this.context.getContentResolver().openFileDescriptor(targetUri, "rw");
                if (removeSecurity) {
                    result = save(writerFd.getFd(), PSOPDFDocumentSaveType.kPDFDocumentSaveRemoveSecurity);
                } else {
                    result = save(writerFd.getFd(), PSOPDFDocumentSaveType.kPDFDocumentSaveNoIncremental);
                }
            } catch (FileNotFoundException e) {
                throw new KMDocumentException(KMDocumentException.ErrType.FILE_NOT_FOUND);
            } catch (SecurityException e) {
                throw new KMDocumentException(KMDocumentException.ErrType.CANNOT_WRITE);
            } finally {
                if (writerFd != null) {
                    try {
                        writerFd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }
    }

    /**
     * Saves the document with specified fd.
     *
     * @param fd The target fd.
     * @param saveType The type of saving.
     * @return Returns true if the document is saved successfully, otherwise false.
     */
    public boolean save(int fd, PSOPDFDocumentSaveType saveType) {
        synchronized (KMPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            boolean isSuccess = nativeSaveAsCopy(this.docPtr, fd, saveType.id);
            // A non-incremental save closes this document and flags it for reload. After that,
            // isValid() is false until one of the open or reload methods succeeds. An incremental
            // save leaves the document open.
            if (isSuccess && saveType != PSOPDFDocumentSaveType.kPDFDocumentSaveIncremental) {
                shouleReloadDocument = true;
                this.close();
            }
            return isSuccess;
        }
    }

    /**
     * Saves the document to the specified file path.
     *
     * @param filePath The target file path.
     * @param saveType The type of saving.
     * @return Returns true if the document is saved successfully, otherwise false.
     */
    private boolean save(String filePath, PSOPDFDocumentSaveType saveType) {
        synchronized (KMPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            boolean isSuccess = nativeSaveAsByFilePath(this.docPtr, filePath, saveType.id);
            // Unlike the descriptor variant, this path only raises the reload flag. It does not
            // close the document.
            if (isSuccess && saveType != PSOPDFDocumentSaveType.kPDFDocumentSaveIncremental) {
                shouleReloadDocument = true;
            }
            return isSuccess;
        }
    }

    /**
     * Return a boolean flag to determine if the document should be reloaded.
     *
     * @return Returns a boolean flag to determine if the document should be reloaded.
     */
    public boolean shouleReloadDocument() {
        return shouleReloadDocument;
    }

    /**
     * Close the document.
     */
    public void close() {
        synchronized (KMPDFPage.lockObj) {

            releaseAllOutlines();

            releaseAllBookmarks();

            releaseAllWatermarks();

            releaseAllPages();

            releaseAllSigners();

            // All cached wrappers are released before the native document is closed, because they
            // hold pointers into it. The cached values are then reset so the next open reads them
            // fresh.
            nativeClose(this.docPtr);
            // clean up
            kmDocumentPermissionInfo = null;
            kmpdfInfo = null;
            majorVersion = -1;
            minorVersion = -1;
            signerCount = null;
            originalFileSize = 0;

            this.fd = 0;
            // With docPtr set to 0, isValid() returns false and every accessor returns its empty
            // default.
            docPtr = 0;
        }

    }

    /**
     * Import pages from source document.
     * @param srcDoc The source document where the pages come from
     * @param startIndex The index of the source document at which to insert the first of the incoming pages. The the start index is zero-based.
     * @param endIndex The index of the source document at which to insert the last of the incoming pages. The the end index is zero-based.
     * @param insertIndex The index in the destination document at which the prage is inserted. The the insert index is zero-based.
     */
    public boolean importPages(KMPDFDocument srcDoc, int startIndex, int endIndex, int insertIndex) {
        if (!isValid()) {
            return false;
        }
        if (srcDoc == null) {
            return false;
        }
        // insertIndex may equal the page count, which appends the imported pages after the last
        // page.
        if (insertIndex > getPageCount()) {
            return false;
        }
        // An equal start and end imports one page. For example, 3 to 3 becomes "4-4".
        if (startIndex > endIndex) {
            return false;
        }

        // Page numbers are passed to the native side as a one-based range string. For example,
        // startIndex 0 and endIndex 4 become "1-5".
        boolean isSuccess = nativeImportPages(docPtr, srcDoc, String.format("%d-%d", startIndex + 1, endIndex + 1), insertIndex);
        if (isSuccess) {
            releaseAllOutlines();
            releaseAllBookmarks();
            releaseAllWatermarks();
            releaseAllPages();
        }
        return isSuccess;
    }

    /**
     * Import pages from source document.
     * @param srcDoc the source document where the pages come from
     * @param pageIndex the indexs of pages in source document, and the the index is zero-based
     * @param insertIndex the index of the destination document to insert these pages begin
     */
    public boolean importPages(KMPDFDocument srcDoc, int[] pageIndex, int insertIndex) {
        if (!isValid()) {
            return false;
        }
        if (srcDoc == null) {
            return false;
        }
        if (insertIndex > getPageCount()) {
            return false;
        }

        if (pageIndex == null || pageIndex.length <= 0) {
            return false;
        }


        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int pageNum : pageIndex) {
            if (i  != 0) {
                sb.append(",");
            }
            i++;
            // Each zero-based index is written one-based, so {0, 2, 5} becomes "1,3,6". The comma
            // goes before every entry except the first.
            sb.append(pageNum + 1);
        }

        boolean isSuccess = nativeImportPages(docPtr, srcDoc, sb.toString(), insertIndex);
        if (isSuccess) {
            releaseAllOutlines();
            releaseAllBookmarks();
            releaseAllWatermarks();
            releaseAllPages();
        }
        return isSuccess;
    }

    /**
     * Remove pages from the PDF document
     * @param pageIndex the index of page to remove, and the index is zero-based
     */
    public boolean removePages(int[] pageIndex) {
        boolean isSuccess = false;
        if (pageIndex == null || pageIndex.length <= 0) {
            return isSuccess;
        }

        if (!isValid()) {
            return false;
        }

        // The array is sorted in place, so the caller's array is reordered. Pages are then removed
        // from the highest index down. Removing a lower page first would shift the later pages,
        // and their indices would no longer match.
        Arrays.sort(pageIndex);
        int len = pageIndex.length;
        for (int i = len - 1; i >= 0 ; i--) {
            isSuccess = nativeRemovePage(this.docPtr, pageIndex[i]);
            // The loop stops at the first failed removal. Pages already removed stay removed, and
            // the cached objects below are still released, because the page layout may have
            // changed.
            if (!isSuccess) {
                break;
            }
        }
        // After any page removal, the cached outlines, bookmarks, watermarks and page objects may
        // refer to stale positions. They are all dropped so the next access fetches them again
        // from the native document.
        releaseAllOutlines();
        releaseAllBookmarks();
        releaseAllWatermarks();
        releaseAllPages();
        return isSuccess;
    }

    /**
     * Insert a blank page into the PDF document.
     * @param pageIndex the page index, before which the new bank page will be inserted.
     * @param width page width, unit point
     * @param height page height, unit point
     */
    public KMPDFPage insertBlankPage(int pageIndex, float width, float height) {
        if (!isValid()) {
            return null;
        }

        if (this.docPtr == 0) {
            return null;
        }

        boolean isSuccess = nativeInsertPage(this.docPtr, pageIndex, width, height);
        KMPDFPage page = null;
        if (isSuccess) {
            // The new page is fetched before the caches are released. It is returned as a fresh
            // object, not a cached one.
            page = nativeGetPage(this.docPtr, pageIndex);
            if (page != null) {
                releaseAllOutlines();
                releaseAllBookmarks();
                releaseAllWatermarks();
                releaseAllPages();
            } else {
                return null;
            }

        } else {
            return null;
        }

        return page;

    }

    /**
     * Insert a page included image into the PDF document.
     * @param pageIndex the page index, before which the new bank page will be inserted.
     * @param width page width, unit point
     * @param height page height, unit point
     * @param imageId is insert image object id
     * @param mode image render mode
     */
    public KMPDFPage insertPageWithImage(int pageIndex, float width, float height, int imageId, PSOPDFDocumentImageMode mode) {
        if (!isValid()) {
            return null;
        }

        if (this.docPtr == 0) {
            return null;
        }

        boolean isSuccess = nativeInsertPageWithImage(this.docPtr, pageIndex, width, height, imageId, mode.id);
        KMPDFPage page = null;
        if (isSuccess) {
            page = nativeGetPage(this.docPtr, pageIndex);
            if (page != null) {
                releaseAllOutlines();
                releaseAllBookmarks();
                releaseAllWatermarks();
                releaseAllPages();
            } else {
                return null;
            }

        } else {
            return null;
        }

        return page;

    }

    /**
     * Insert a page included image into the PDF document.
     * @param pageIndex the page index, before which the new bank page will be inserted.
     * @param width page width, unit point
     * @param height page height, unit point
     * @param imageId is insert image object id
     */
    public KMPDFPage insertPageWithImage(int pageIndex, float width, float height, int imageId) {
        // The default image mode is aspect fit.
        return insertPageWithImage(pageIndex, width, height, imageId, PSOPDFDocumentImageMode.PSOPDFDocumentImageModeScaleAspectFit);
    }

    /**
     * Insert a page included image into the PDF document.
     * @param pageIndex the page index, before which the new bank page will be inserted.
     * @param width page width, unit point
     * @param height page height, unit point
     * @param imagePath is the image path for insert
     * @param mode image render mode
     */
    public KMPDFPage insertPageWithImagePath(int pageIndex, float width, float height, String imagePath, PSOPDFDocumentImageMode mode) {
        if (!isValid()) {
            return null;
        }

        if (this.docPtr == 0) {
            return null;
        }

        boolean isSuccess = nativeInsertPageWidthImagePath(this.docPtr, pageIndex, width, height, imagePath, mode.id);
        KMPDFPage page = null;
        if (isSuccess) {
            page = nativeGetPage(this.docPtr, pageIndex);
            if (page != null) {
                releaseAllOutlines();
                releaseAllBookmarks();
                releaseAllWatermarks();
                releaseAllPages();
            } else {
                return null;
            }

        } else {
            return null;
        }

        return page;

    }

    /**
     * Insert a page included image into the PDF document.
     * @param pageIndex the page index, before which the new bank page will be inserted.
     * @param width page width, unit point
     * @param height page height, unit point
     * @param imagePath is the image path for insert
     */
    public KMPDFPage insertPageWithImagePath(int pageIndex, float width, float height, String imagePath) {
        // The default image mode is aspect fit.
        return insertPageWithImagePath(pageIndex, width, height, imagePath, PSOPDFDocumentImageMode.PSOPDFDocumentImageModeScaleAspectFit);
    }

    /**
     * Move a page within the document from one position to another.
     * This method will remove the specified page from the document and insert it at the specified new location.
     * @param fromIndex The index of the page to move, which need to be moved.
     * @param toIndex The final index of the page that will move to  in its final location
     */
    public boolean movePage(int fromIndex, int toIndex) {
        if (!isValid()) {
            return false;
        }
        // Moving a page to its own index is treated as success without a native call.
        if (fromIndex == toIndex) {
            return true;
        }

        boolean isSuccess = nativeMovePage(this.docPtr, fromIndex, toIndex);
        if (isSuccess) {
            releaseAllOutlines();
            releaseAllBookmarks();
            releaseAllWatermarks();
            releaseAllPages();
        }
        return isSuccess;

    }

    /**
     * Exchanges the position of two pages within a document.
     * @param index1 The index of the page that will be exchange to index2
     * @param index2 The index of the page that will be exchange to index1
     */
    public boolean exchangePage(int index1, int index2) {
        if (!isValid()) {
            return false;
        }
        // Swapping a page with itself succeeds without touching the document.
        if (index1 == index2) {
            return true;
        }
        boolean isSuccess = nativeExchangePage(this.docPtr, index1, index2);
        if (isSuccess) {
            releaseAllOutlines();
            releaseAllBookmarks();
            releaseAllWatermarks();
            releaseAllPages();
        }
        return isSuccess;
    }

    /**
     * Remove all the displayable annotation objects in the document.
     */
    public boolean removeAllAnnotations() {
        if (!isValid()) {
            return false;
        }

        int count = getPageCount();
        boolean isSuccess = false;
        // The loop stops at the first page that fails. Pages before it stay modified.
        for (int i = 0; i < count; i++) {
            KMPDFPage page = pageAtIndex(i);
            isSuccess = page.removeAllAnnotations();
            if (!isSuccess) {
                return false;
            }
        }
        return true;
    }


    /**
     * Remove all sign stamps and signatures from every page.
     */
    public boolean removeAllSignStamps() {
        if (!isValid()) {
            return false;
        }
        int count = getPageCount();
        for (int i = 0; i < count; i++) {
            KMPDFPage page = pageAtIndex(i);
            if (page == null) {
                return false;
            }
            // Both sign stamps and signatures are removed per page. A null page or any failure
            // stops the loop and returns false.
            boolean isSuccess = page.removeAllSignStamps() && page.removeAllSign();
            if (!isSuccess) {
                return false;
            }
        }

        return true;

    }

    /**
     * Reset all form objects within the document.
     */
    public boolean resetAllForm() {
        if (!isValid()) {
            return false;
        }
        // The whole reset runs under the shared page lock, so pages cannot be released between
        // being fetched and being reset.
        synchronized (KMPDFPage.lockObj) {
            int count = getPageCount();
            for (int i = 0; i < count; i++) {
                KMPDFPage page = pageAtIndex(i);
                if (page == null) {
                    return false;
                } else {
                    boolean isSuccess = page.resetAllForm();
                    if (!isSuccess) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Flatten all of the content objects.
     */
    public boolean flattenAllPages(KMPDFPage.KMPDFFlattenOption flattenOption) {
        if (!isValid()) {
            return false;
        }
        boolean isSuccess = false;
        int count = getPageCount();
        for (int i = 0; i < count; i++) {
            KMPDFPage page = pageAtIndex(i);
            isSuccess = page.flatten(flattenOption);
            if (!isSuccess) {
                return false;
            }
        }
        return true;
    }

    /**
     * Export the widgets into file
     * @param path export file path
     */
    private boolean exportWidgets(String path, String flattenOption) {
        if (!isValid()) {
            return false;
        }

        boolean isSuccess = nativeExportWidgets(docPtr, path, flattenOption);
        return isSuccess;
    }

    /**
     * Export the widget annotations into file
     * @param path export file path
     * @param password document password
     */
    public boolean exportAnnotations(String path, String password) {
        if (!isValid()) {
            return false;
        }
        boolean isSuccess = nativeExportAnnotations(docPtr, path, password);
        return isSuccess;
    }

    /**
     * Import the widgets into document
     * @param path import file path
     * @param password document password
     */
    public boolean importAnnotations(String path, String password) {
        if (!isValid()) {
            return false;
        }
        boolean isSuccess = nativeImportAnnotations(docPtr, path, password);
        // After importing, the annotation wrappers cached in already-loaded pages are released, so
        // they are read again from the native document.
        if (isSuccess && pages != null && pages.size() > 0) {
            for (Map.Entry<Integer, KMPDFPage> item : pages.entrySet()) {
                KMPDFPage pdfPage = item.getValue();
                if (pdfPage != null) {
                    pdfPage.releaseAllAnnotations();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Export the form fields into a file.
     *
     * @param filePath target file
     * @param fromPassword document password
     * @param formFieldNames the names of the form fields to export
     */
    public boolean exportCustomWidgets(String filePath, String fromPassword, String[] formFieldNames) {
        if (!isValid()) {
            return false;
        }
        boolean isSuccess = nativeExportCustomWidgets(docPtr, filePath, fromPassword, formFieldNames);
        return isSuccess;
    }

    /**
     * Import the widgets into document
     * @param path import file path
     * @param password document password
     */
    public boolean importCustomWidgets(String path, String password) {
        if (!isValid()) {
            return false;
        }
        boolean isSuccess = nativeImportCustomWidgets(docPtr, path, password);
        if (isSuccess && pages != null && pages.size() > 0) {
            for (Map.Entry<Integer, KMPDFPage> item : pages.entrySet()) {
                KMPDFPage pdfPage = item.getValue();
                if (pdfPage != null) {
                    pdfPage.releaseAllAnnotations();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Render the rectangle of page.
     * @param bitmap The bitmap paramter of rendering, the user set the bitmap size to support scaling of renderings.
     * @param pageIndex the index of the page to render.
     * @param clipRectX The x-coordinate of the upper-left corner of rectangle within the page.
     * @param clipRectY The y-coordinate of the upper-left corner of rectangle within the page.
     * @param clipRectWidth The width of the rectangle.
     * @param clipRectHeight The height of the rectangle.
     * @param rotation The rotate paramter.
     * @param renderFlag The flag of rendering.
     * @param isRenderAnnotations is render annotations.
     * @param isRenderFormField is render forms.
     */
    public boolean renderPageAtIndex(Bitmap bitmap, int pageIndex, int bitmapWidth, int bitmapXPos, int bitmapYPos, int clipRectX, int clipRectY, int clipRectWidth,
                                     int clipRectHeight, int rotation, int renderFlag, boolean isRenderAnnotations, boolean isRenderFormField) {
        synchronized (KMPDFPage.lockObj) {
            if (!isValid()) {
                return false;
            }
            KMPDFPage page = pageAtIndex(pageIndex);
            if (page == null || !page.isValid()) {
                return false;
            }
            RectF size = page.getSize();
            if (size == null) {
                return false;
            }
            // The scale is the bitmap width divided by the page width. For example, a 1224 px
            // bitmap for a 612 pt wide page gives 2.0.
            float scale = bitmapWidth / size.width();
            return page.renderPage(bitmap, scale, bitmapWidth, bitmapXPos, bitmapYPos, clipRectX, clipRectY, clipRectWidth, clipRectHeight, rotation, renderFlag, isRenderAnnotations, isRenderFormField);
        }
    }

    private native static long nativeCreateDocument();

    private native int nativeLoadDocument(int fd, String password);

    private native boolean nativeSaveAsCopy(long docPtr, int fd, int saveType);

    private native boolean nativeSaveAsByFilePath(long docPtr, String filePath, int saveType);

    private native boolean nativeClose(long docPtr);

    private native KMPDFPage nativeGetPage(long docId, int pageNo);

    private native int nativeGetPageCount(long docPtr);

    private native int nativeGetPageInex(long docId, KMPDFPage page);

    private native RectF nativeGetPageSize(long docId, int pageNo);

    private native String nativeGetPageLabel(long docId, int pageNo);

    private native boolean nativeSetOwnerPassword(long docId, String ownerPwd);

    private native boolean nativeSetUserPassword(long docId, String userPwd);

    private native String nativeGetPassword(long docId);

    private native int nativeGetPermissions(long docId);

    private native int nativeGetSignatureCount(long docId);

    private native int nativeGetMajorVersion(long docId);

    private native int nativeGetMinorVersion(long docId);

    private native KMSigner nativeGetSignatureObject(long docId, int idx, int fd);

    private native KMPDFOutline nativeGetOutlineRoot(long docId);

    private native boolean nativeImportPages(long destDocId, KMPDFDocument srcDoc, String pageNo, int destIndex);

    private native KMPDFOutline nativeNewOutlineRoot(long docId);

    private native boolean nativeIsEncrypted(long docId);

    private native boolean nativeIsLocked(long docPtr);

    private native boolean nativeIsDirty(long docPtr);

    private native boolean nativeCanSaveIncrementally(long docId);

    private native boolean nativeHasRepaired(long docId);

    private native KMPDFInfo nativeGetInfo(long docId);

    private native KMDocumentPermissionInfo nativeGetPermissionsInfo(long docId);

    private native boolean nativeSetPermissionsInfo(long docId, boolean allowsPrinting, boolean allowsHighQualityPrinting, boolean allowsCopying, boolean allowsDocumentChanges
            , boolean allowsDocumentAssembly, boolean allowsCommenting, boolean allowsFormFieldEntry);

    private native int nativeGetWatermarkCount(long docId);

    private native KMWatermark nativeGetWatermark(long docId, int idx);

    private native KMWatermark nativeCreateWatermark(long docId, int watermarkType);

    private native KMPDFBookmark[] nativeGetBookmarks(long docPtr);

    private native boolean nativeRemoveBookmark(long docPtr, int pageIndex);
    private native long nativeAddBookmark(long docPtr, int pageIndex, String title, String date);

    private native boolean nativeSaveAsCompressOptimize(long docPtr, int fd);
    private native boolean nativeInsertPage(long docId, int pageIndex, float width, float height);
    private native boolean nativeInsertPageWithImage(long docId, int pageIndex, float width, float height, int imageId, int mode);
    private native boolean nativeInsertPageWidthImagePath(long docId, int pageIndex, float width, float height, String imagePath, int mode);
    private native boolean nativeRemovePage(long docId, int pageIndex);
    private native boolean nativeMovePage(long docId, int fromIndex, int toIndex);
    private native boolean nativeExchangePage(long docId, int index1, int index2);
    private native boolean nativeExportWidgets(long docId, String path, String password);
    private native boolean nativeExportAnnotations(long docId, String path, String password);
    private native boolean nativeImportAnnotations(long docId, String path, String password);
    private native boolean nativeExportCustomWidgets(long docId, String path, String password, String[] formFieldNames);
    private native boolean nativeImportCustomWidgets(long docId, String path, String password);
}
