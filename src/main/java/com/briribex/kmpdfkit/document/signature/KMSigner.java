/*
 * Wraps a native signer handle and hands out its KMSignInfo records by index through JNI, caching
 * each one. Fetching index 0 also reads that record's certificate and takes a display name from
 * its subject, so getName stays null until getSignInfoByIndex(0) has succeeded with a usable
 * subject. close closes every cached record before releasing the native handle. It clears the
 * handle only when the release reports success. getSigningTime returns the string given at
 * construction.
 */
package com.briribex.kmpdfkit.document.signature;

import android.text.TextUtils;
import android.util.SparseArray;

public class KMSigner {
    public long signerPtr;
    private String name;
    private String signingTime;
    /**
     * Null means the count has not been read yet. The first read also sizes the record cache.
     */
    private Integer signInfoCount;
    private SparseArray<KMSignInfo> signInfos;

    public KMSigner(long handle, String signingTime) {
        this.signerPtr = handle;
        this.signingTime = signingTime;
    }

    public boolean close() {
        if (signInfos != null) {
            int size = signInfos.size();
            for (int i = 0; i < size; i++) {
                KMSignInfo signInfo = signInfos.valueAt(i);
                if (signInfo != null) {
                    signInfo.close();
                }
            }
        }
        boolean success = nativeRelease(this.signerPtr);
        // If the release fails, the handle is kept, so isValid stays true and close can be tried
        // again.
        if (success) {
            this.signerPtr = 0;
        }
        return success;
    }

    public String getName() {
        return name;
    }

    public KMSignInfo getSignInfoByIndex(int index) {
        if (!isValid()) {
            return null;
        }
        if (index >= this.getSignInfoCount() || index < 0) {
            return null;
        }

        if (signInfos == null) {
            return null;
        }
        KMSignInfo signInfo = signInfos.get(index);
        // A cached record that is still valid returns here, before the name-extraction block runs,
        // so the name is only read when index 0 is fetched fresh.
        if (signInfo != null && signInfo.isValid()) {
            return signInfo;
        }

        long ptr = nativeGetSigInfoById(this.signerPtr, index);
        if (ptr == 0) {
            return null;
        }

        signInfo = new KMSignInfo(ptr);
        signInfos.append(index, signInfo);

        // Only the first record sets the name, and each failed step below leaves the previous name
        // unchanged.
        if (index == 0) {
            PSOX509 psox509 = signInfo.getSignCert();
            if (psox509 != null && psox509.isValid()) {
                KMCertInfo certInfo = psox509.getCertInfo();
                if (certInfo != null) {
                    String subjectName = certInfo.getSubjectName();
                    if (TextUtils.isEmpty(subjectName)) {
                        return signInfo;
                    }
                    // For example, the subject "C=US, CN=Test User, O=Org" splits into "C=US", "
                    // CN=Test User" and " O=Org". The second part matches, indexOf gives 1, adding
                    // 3 gives 4, and the name becomes "Test User".
                    String[] array = subjectName.split(",");
                    for (String cn : array) {
                        if (!TextUtils.isEmpty(cn)) {
                            // The first part that contains either marker ends the loop, even if no
                            // text follows the marker. The lowercase form is searched for first.
                            if (cn.contains("cn=") || cn.contains("CN=")) {
                                int nameStart = cn.indexOf("cn=");
                                if (nameStart < 0) {
                                    nameStart = cn.indexOf("CN=");
                                }
                                if (nameStart >= 0) {
                                    nameStart += 3;
                                    this.name = cn.substring(nameStart);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        return signInfo;
    }

    public int getSignInfoCount() {
        if (!isValid()) {
            return 0;
        }

        // The native count is cached once; it is not refreshed later.
        if (this.signInfoCount == null) {
            this.signInfoCount = nativeGetSigInfoCount(this.signerPtr);
            signInfos = new SparseArray<>(this.signInfoCount);
        }

        return this.signInfoCount;
    }

    public String getSigningTime() {
        return signingTime;
    }

    public boolean isValid() {
        return this.signerPtr != 0;
    }

    private native long nativeGetSigInfoById(long ptr, int index);
    private native int nativeGetSigInfoCount(long ptr);
    private native boolean nativeRelease(long ptr);
}
