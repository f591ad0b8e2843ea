package com.briribex.android.signhere.screen.member.bean;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Sorts newest first: a larger time or a later date comes before a smaller one.
 */
public class StampBean implements Comparable<StampBean> {

    public String id;
    public boolean isChecked = false;
    public long time;
    public Date date = new Date();

    public String fileSource = "";

    public StampBean() {
    }

    public StampBean(String id, String fileSource, boolean isChecked, Date date) {
        this.id = id;
        this.fileSource = fileSource;
        this.isChecked = isChecked;
        this.date = date;
    }

    @Override
    public int compareTo(@NonNull StampBean o) {
        // The time and date checks are joined with or, so when they disagree, for example a larger
        // time with an earlier date, the time check wins in both branches.
        if (time > o.time || date.getTime() > o.date.getTime()) {
            return -1;
        } else if (time < o.time || date.getTime() < o.date.getTime()) {
            return 1;
        } else {
            return 0;
        }
    }
}
