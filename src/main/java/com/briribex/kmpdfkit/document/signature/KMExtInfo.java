/*
 * Holds a certificate's extension values: mostly single strings, plus an array of KMAuinfoac
 * entries and a string array for crl_distribute. Everything is fixed by the constructor and read
 * through getters, and KMCertInfo carries one instance.
 */
package com.briribex.kmpdfkit.document.signature;

public class KMExtInfo {
    private String basicConstraints;
    private String key_usage;
    private String certificate_strategy;
    /**
     * Each entry bundles a nid, method_type and url. The array may be empty or null, since nothing
     * here checks it.
     */
    private KMAuinfoac[] authorized_infor_access;
    private String[] crl_distribute;
    private String user_key_identifier;
    private String auth_key_identifier;
    private String netscape_type;

    /**
     * Both arrays are stored by reference, not copied, so later changes the caller makes to them
     * show through the getters.
     */
    public KMExtInfo(String basicConstraints,
                     String key_usage,
                     String certificate_strategy,
                     KMAuinfoac[] authorized_infor_access,
                     String[] crl_distribute,
                     String user_key_identifier,
                     String auth_key_identifier,
                     String netscape_type) {
        this.basicConstraints = basicConstraints;
        this.key_usage = key_usage;
        this.certificate_strategy = certificate_strategy;
        this.authorized_infor_access = authorized_infor_access;
        this.crl_distribute = crl_distribute;
        this.user_key_identifier = user_key_identifier;
        this.auth_key_identifier = auth_key_identifier;
        this.netscape_type = netscape_type;
    }

    public String getAuth_key_identifier() {
        return auth_key_identifier;
    }

    /**
     * This returns the stored array itself, so a caller writing into it changes this object's
     * state.
     */
    public KMAuinfoac[] getAuthorized_infor_access() {
        return authorized_infor_access;
    }

    public String getBasicConstraints() {
        return basicConstraints;
    }

    public String getCertificate_strategy() {
        return certificate_strategy;
    }

    public String[] getCrl_distribute() {
        return crl_distribute;
    }

    public String getKey_usage() {
        return key_usage;
    }

    public String getNetscape_type() {
        return netscape_type;
    }

    public String getUser_key_identifier() {
        return user_key_identifier;
    }
}
