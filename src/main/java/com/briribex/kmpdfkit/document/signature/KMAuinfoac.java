/*
 * Holds three strings, nid, method_type and url, which are set only by the constructor and read
 * back through getters; KMExtInfo keeps arrays of them.
 */
package com.briribex.kmpdfkit.document.signature;

public class KMAuinfoac {
    private String nid;
    private String method_type;
    private String url;

    public KMAuinfoac(String nid, String method_type, String url) {
        this.nid = nid;
        this.method_type = method_type;
        this.url = url;
    }

    public String getMethod_type() {
        return method_type;
    }

    public String getNid() {
        return nid;
    }

    public String getUrl() {
        return url;
    }
}
