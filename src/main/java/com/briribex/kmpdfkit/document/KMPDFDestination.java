package com.briribex.kmpdfkit.document;

/**
 * A place in a document that a link or a GoTo action leads to: a page, a point on it (page
 * space) and a zoom.
 */
public class KMPDFDestination {
    private int pageIndex;
    private float position_x;
    private float position_y;
    private float zoom;

    public KMPDFDestination(int pageIndex, float position_x, float position_y, float zoom) {
        this.pageIndex = pageIndex;
        this.position_x = position_x;
        this.position_y = position_y;
        this.zoom = zoom;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public float getPosition_x() {
        return position_x;
    }

    public float getPosition_y() {
        return position_y;
    }

    public float getZoom() {
        return zoom;
    }
}
