/*
 * Lists image scaling modes, each tagged with a fixed int id from 0 to 7 so the mode can be
 * exchanged as a plain number.
 */
package com.briribex.kmpdfkit.annotation;

public enum KMImageScaleType {
    PSO_SCALETYPE_fitXY(0),
    PSO_SCALETYPE_fitCenter(1),
    PSO_SCALETYPE_fitStart(2),
    PSO_SCALETYPE_fitEnd(3),
    PSO_SCALETYPE_center(4),
    PSO_SCALETYPE_centerCrop(5),
    PSO_SCALETYPE_centerInside(6),
    PSO_SCALETYPE_matrix(7),
    ;

    public final int id;

    KMImageScaleType(int id) {
        this.id = id;
    }

    /**
     * Linear scan over the constants; an id that matches none, such as -1 or 8, yields
     * PSO_SCALETYPE_fitCenter rather than null.
     */
    public static KMImageScaleType valueOf(int id) {
        for (KMImageScaleType type : KMImageScaleType.values()) {
            if (type.id == id) {
                return type;
            }
        }
        return KMImageScaleType.PSO_SCALETYPE_fitCenter;
    }
}
