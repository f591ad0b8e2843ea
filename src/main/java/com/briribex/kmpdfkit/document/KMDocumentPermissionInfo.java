/*
 * Holds seven document permission flags, set once by the constructor; the fields are private and
 * there are no setters, so they can only be read afterwards.
 */
package com.briribex.kmpdfkit.document;

/**
 * The access permissions of a document.
 */
public class KMDocumentPermissionInfo {
    private boolean allowsPrinting;
    private boolean allowsHighQualityPrinting;
    private boolean allowsCopying;
    private boolean allowsDocumentChanges;
    private boolean allowsDocumentAssembly;
    private boolean allowsCommenting;
    private boolean allowsFormFieldEntry;

    /**
     * The arguments are all booleans in the same order as the getters, so swapping two of them
     * still compiles and silently mixes up permissions.
     */
    public KMDocumentPermissionInfo(boolean allowsPrinting, boolean allowsHighQualityPrinting, boolean allowsCopying,
                                    boolean allowsDocumentChanges, boolean allowsDocumentAssembly,
                                    boolean allowsCommenting, boolean allowsFormFieldEntry) {
        this.allowsPrinting = allowsPrinting;
        this.allowsHighQualityPrinting = allowsHighQualityPrinting;
        this.allowsCopying = allowsCopying;
        this.allowsDocumentChanges = allowsDocumentChanges;
        this.allowsDocumentAssembly = allowsDocumentAssembly;
        this.allowsCommenting = allowsCommenting;
        this.allowsFormFieldEntry = allowsFormFieldEntry;
    }

    public boolean isAllowsPrinting() {
        return allowsPrinting;
    }

    /**
     * Stored as given, independently of allowsPrinting; this class does not tie the two together.
     */
    public boolean isAllowsHighQualityPrinting() {
        return allowsHighQualityPrinting;
    }

    public boolean isAllowsCopying() {
        return allowsCopying;
    }

    /**
     * Stored separately from commenting and form field entry, so each of the three can differ.
     */
    public boolean isAllowsDocumentChanges() {
        return allowsDocumentChanges;
    }

    public boolean isAllowsDocumentAssembly() {
        return allowsDocumentAssembly;
    }

    public boolean isAllowsCommenting() {
        return allowsCommenting;
    }

    public boolean isAllowsFormFieldEntry() {
        return allowsFormFieldEntry;
    }
}
