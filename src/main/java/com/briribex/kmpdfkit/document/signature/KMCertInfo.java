/*
 * Holds a certificate's descriptive fields as plain strings, plus a KMExtInfo for extension data.
 * All of them are supplied at construction and exposed only through getters; there are no setters.
 * PSOX509 hands out one of these through getCertInfo, and KMSigner reads getSubjectName from it to
 * choose a display name. No value is parsed or checked here, so dates and digests stay in whatever
 * text form the caller passed.
 */
package com.briribex.kmpdfkit.document.signature;

public class KMCertInfo {
    private String ver;
    private String sn;
    private String key_type;
    private String signatureAlgOid;
    private String signatureAlgType;
    private String issuer;
    /**
     * This holds comma-separated name parts. KMSigner splits it on commas and takes the text after
     * the first cn= or CN= as the signer's name.
     */
    private String subjectName;
    /**
     * The validity bounds are kept as strings, not dates, so any comparison or formatting is left
     * to the caller.
     */
    private String validDate_begin;
    private String validDate_end;
    private String public_key;
    private String x509Value;
    private String sha1_digest;
    private String md5_digest;
    private KMExtInfo ext_info;

    /**
     * The constructor takes fourteen positional arguments, thirteen of them String, so the
     * compiler cannot catch two swapped strings and callers must match this order exactly. Nothing
     * is checked, so any field may end up null.
     */
    public KMCertInfo(String ver,
                      String sn,
                      String key_type,
                      String signatureAlgOid,
                      String signatureAlgType,
                      String issuer,
                      String subjectName,
                      String validDate_begin,
                      String validDate_end,
                      String public_key,
                      String x509Value,
                      String sha1_digest,
                      String md5_digest,
                      KMExtInfo ext_info) {
        this.ver = ver;
        this.sn = sn;
        this.key_type = key_type;
        this.signatureAlgOid = signatureAlgOid;
        this.signatureAlgType = signatureAlgType;
        this.issuer = issuer;
        this.subjectName = subjectName;
        this.validDate_begin = validDate_begin;
        this.validDate_end = validDate_end;
        this.public_key = public_key;
        this.x509Value = x509Value;
        this.sha1_digest = sha1_digest;
        this.md5_digest = md5_digest;
        this.ext_info = ext_info;
    }

    /**
     * This may return null, because the constructor accepts null; check it before reading
     * extension values.
     */
    public KMExtInfo getExt_info() {
        return ext_info;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getKey_type() {
        return key_type;
    }

    public String getMd5_digest() {
        return md5_digest;
    }

    public String getPublic_key() {
        return public_key;
    }

    public String getSha1_digest() {
        return sha1_digest;
    }

    public String getSignatureAlgOid() {
        return signatureAlgOid;
    }

    public String getSignatureAlgType() {
        return signatureAlgType;
    }

    public String getSn() {
        return sn;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getValidDate_begin() {
        return validDate_begin;
    }

    public String getValidDate_end() {
        return validDate_end;
    }

    public String getVer() {
        return ver;
    }

    public String getX509Value() {
        return x509Value;
    }
}
