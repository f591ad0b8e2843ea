/*
 * Wraps a native handle for one signature-info record and uses JNI to fetch its certificate and
 * its indexed child records, caching each result. A handle of 0 marks the object invalid, and most
 * getters then return null or 0. getSignInfoByIndex relies on its own index check calling
 * getSignInfoCount, which creates the child cache. close closes the cached certificate and
 * children, then zeroes the handle. The verification methods pass the handle, and strings with
 * empty turned into null, to native code.
 */
package com.briribex.kmpdfkit.document.signature;

import android.text.TextUtils;
import android.util.SparseArray;

public class KMSignInfo {
    /**
     * This is the native handle: 0 means the record was closed or never obtained, and isValid
     * tests only this value.
     */
    public long signInfoPtr;
    private PSOX509 psox509;
    /**
     * The count is boxed so that null can mean it has not been fetched yet.
     */
    private Integer signInfoCount;
    /**
     * Child records are keyed by index; the map is allocated the first time the count is read.
     */
    private SparseArray<KMSignInfo> signInfos;

    public KMSignInfo(long signInfoPtr) {
        this.signInfoPtr = signInfoPtr;
    }

    public boolean close() {
        if (psox509 != null) {
            psox509.close();
        }
        if (signInfos != null) {
            int size = signInfos.size();
            for (int i = 0; i < size; i++) {
                KMSignInfo signInfo = signInfos.valueAt(i);
                if (signInfo != null) {
                    signInfo.close();
                }
            }
        }
        // Zeroing the handle makes isValid false, so the getters stop passing a stale pointer to
        // native code.
        this.signInfoPtr = 0;

        return true;
    }

    public PSOX509 getSignCert() {
        if (!isValid()) {
            return null;
        }
        if (this.psox509 == null) {
            this.psox509 = nativeGetSigCert(this.signInfoPtr);
        }
        return this.psox509;
    }

    public KMSignInfo getSignInfoByIndex(int index) {
        if (!isValid()) {
            return null;
        }
        // This call also fills signInfoCount and allocates signInfos on first use; for a count of
        // 3, only indexes 0 to 2 pass.
        if (index >= this.getSignInfoCount() || index < 0) {
            return null;
        }
        if (signInfos == null) {
            return null;
        }

        KMSignInfo signInfo = signInfos.get(index);

        // A cached child that was closed earlier is not reused. A fresh handle is fetched and
        // appended, and it replaces the old entry under the same index.
        if (signInfo != null && signInfo.isValid()) {
            return signInfo;
        }

        long ptr = nativeGetTokenInfoByIndex(this.signInfoPtr, index);
        if (ptr == 0) {
            return null;
        }

        signInfo = new KMSignInfo(ptr);
        signInfos.append(index, signInfo);

        return signInfo;
    }

    public int getSignInfoCount() {
        if (!isValid()) {
            return 0;
        }

        if (this.signInfoCount == null) {
            this.signInfoCount = nativeGetTokenInfoNum(this.signInfoPtr);
            signInfos = new SparseArray<>(signInfoCount);
        }

        return this.signInfoCount;
    }

    public boolean isValid() {
        return this.signInfoPtr != 0;
    }

    public boolean verifySign(KMSigner signer) {
        return nativeVerifySig(this.signInfoPtr, signer.signerPtr);
    }

    public boolean verifyTimestamp(String cacert, String ca) {
        // Empty strings are turned into null, so native code sees one form for absent certificate
        // data.
        String cacertData = TextUtils.isEmpty(cacert) ? null : cacert;
        String caData = TextUtils.isEmpty(ca) ? null : ca;
        return nativeVerifyTimestamp(this.signInfoPtr, cacertData, caData);
    }

    private native PSOX509 nativeGetSigCert(long signPtr);
    private native long nativeGetTokenInfoByIndex(long signPtr, int index);
    private native int nativeGetTokenInfoNum(long signPtr);
    private native boolean nativeVerifySig(long signInfoPtr, long signerPtr);
    private native boolean nativeVerifyTimestamp(long signInfoPtr, String cacert, String ca);
}
