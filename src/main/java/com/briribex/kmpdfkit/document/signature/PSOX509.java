/*
 * Wraps a native certificate handle together with its KMCertInfo and a CRLTYPE chosen from an
 * integer code. Trust checks, OCSP request building, OCSP response verification and chain lookup
 * all pass the handle to JNI, and empty CA strings are first turned into null. The chain array is
 * fetched once and then cached. close only zeroes the handle, after which isValid is false and
 * getChains returns null unless a chain was already cached.
 */
package com.briribex.kmpdfkit.document.signature;

import android.text.TextUtils;

public class PSOX509 {
    private long psox509Ptr;
    /**
     * This is only the initial value; the constructor always overwrites it.
     */
    private CRLTYPE crltype = CRLTYPE.NO_VERIFY;
    private PSOX509[] chains;
    private KMCertInfo certInfo;

    public PSOX509(long handle, int crlType, KMCertInfo cert) {
        this.psox509Ptr = handle;
        // Codes 0, 1 and 2 map to NO_VERIFY, OCSP and CRL. Any other code, such as 7, falls back
        // to NO_VERIFY.
        this.crltype = CRLTYPE.valueOf(crlType);
        this.certInfo = cert;
    }

    /**
     * This overload checks trust with a KMSigner's handle; the overload below takes a KMSignInfo
     * handle and uses the timestamp check.
     */
    public boolean checkTrusted(KMSigner signer, String cacert, String ca) {
        cacert = TextUtils.isEmpty(cacert) ? null : cacert;
        ca = TextUtils.isEmpty(ca) ? null : ca;
        return nativeCheckTrustedForSigner(this.psox509Ptr, signer.signerPtr, cacert, ca);
    }

    public boolean close() {
        this.psox509Ptr = 0;
        return true;
    }

    public KMCertInfo getCertInfo() {
        return certInfo;
    }

    public String getCertOCSPUrl() {
        return nativeGetCertOcspUrl(this.psox509Ptr);
    }

    public PSOX509[] getChains() {
        // A cached array is returned even if the handle has since been zeroed. A null result from
        // native code is not cached, so the next call tries again.
        if (this.chains != null) {
            return this.chains;
        }

        if (this.psox509Ptr == 0) {
            return null;
        }

        PSOX509[] chains = nativeGetChains(this.psox509Ptr);
        this.chains = chains;

        return this.chains;
    }

    public CRLTYPE getCrlType() {
        return crltype;
    }

    public byte[] getOCSPRequest() {
        return nativeGetOCSPRequest(this.psox509Ptr);
    }

    public boolean isValid() {
        return this.psox509Ptr != 0;
    }

    public boolean verifyOCSPResponse(byte[] ocspResonseData, String cacert, String ca) {
        // Empty response bytes are rejected here, so native code never receives a null or empty
        // array.
        if (ocspResonseData == null || ocspResonseData.length <= 0) {
            return false;
        }
        cacert = TextUtils.isEmpty(cacert) ? null : cacert;
        ca = TextUtils.isEmpty(ca) ? null : ca;
        return nativeVerifyOCSPResponse(this.psox509Ptr, ocspResonseData, cacert, ca);
    }

    public boolean checkTrusted(KMSignInfo signInfo, String cacert, String ca) {
        cacert = TextUtils.isEmpty(cacert) ? null : cacert;
        ca = TextUtils.isEmpty(ca) ? null : ca;
        return nativeCheckTrustedForTimestamp(this.psox509Ptr, signInfo.signInfoPtr, cacert, ca);
    }

    private native boolean nativeCheckTrustedForSigner(long ptr, long signerPtr, String cacert, String ca);
    private native boolean nativeCheckTrustedForTimestamp(long ptr, long signInfoPtr, String cacert, String ca);
    private native String nativeGetCertOcspUrl(long ptr);
    private native PSOX509[] nativeGetChains(long ptr);
    private native byte[] nativeGetOCSPRequest(long ptr);
    private native boolean nativeVerifyOCSPResponse(long ptr, byte[] ocspResponseData, String cacert, String ca);

    public enum CRLTYPE {
        NO_VERIFY(0), OCSP(1), CRL(2);

        /**
         * This code is matched against the constructor's crlType argument.
         */
        public int id;

        CRLTYPE(int i) {
            this.id = i;
        }

        /**
         * A linear scan over the three constants. An unknown id yields NO_VERIFY instead of
         * throwing, unlike the built-in valueOf(String).
         */
        public static CRLTYPE valueOf(int type) {
            CRLTYPE[] crltypes = CRLTYPE.values();
            for (CRLTYPE t : crltypes) {
                if (type == t.id) {
                    return t;
                }
            }
            return NO_VERIFY;
        }
    }
}
