/*
 * Describes one row of a comparison table. Each constructor picks the row kind by setting at most
 * one of isTextType, isTwoTextType and isRightTextType: the first leaves all three false, the
 * second sets isTwoTextType, and the third sets isRightTextType or isTextType depending on its
 * flag.
 */
package com.briribex.android.signhere.screen.member.bean;

public class IAPComparisonTableItem {

    /**
     * Both subtitles start as empty strings, so a constructor that does not take a subtitle leaves
     * it empty rather than null.
     */
    public String title, subTitle = "", subTitleRight = "";
    /**
     * isFreeChecked starts as true, and only the first constructor sets it.
     */
    public boolean isFreeChecked = true, isTextType, isTwoTextType, isRightTextType;

    public IAPComparisonTableItem(String title, boolean isFreeChecked) {
        this.title = title;
        isTextType = false;
        isTwoTextType = false;
        isRightTextType = false;
        this.isFreeChecked = isFreeChecked;
    }

    public IAPComparisonTableItem(String title, String subTitle, String subTitleRight) {
        isTextType = false;
        isTwoTextType = true;
        isRightTextType = false;
        this.subTitle = subTitle;
        this.subTitleRight = subTitleRight;
        this.title = title;
    }

    public IAPComparisonTableItem(String title, String subTitle, boolean isRightTextType) {
        if (isRightTextType) {
            this.isRightTextType = true;
            this.isTextType = false;
        } else {
            this.isRightTextType = false;
            this.isTextType = true;
        }
        this.isTwoTextType = false;
        this.subTitle = subTitle;
        this.title = title;
    }

}
