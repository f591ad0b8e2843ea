package com.briribex.kmpdfkit.annotation.form;

/**
 * One choice of a combo box or list box.
 */
public class KMWidgetItem {
    public String text;
}
