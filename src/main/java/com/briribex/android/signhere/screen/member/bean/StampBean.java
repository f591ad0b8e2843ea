package com.briribex.android.signhere.screen.member.bean;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Sorts newest first: a larger time comes first, and for equal times a later date comes first.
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
        // The time check decides first; the date only orders stamps whose times are equal.
        if (time > o.time || (time == o.time && date.getTime() > o.date.getTime())) {
            return -1;
        } else if (time < o.time || (time == o.time && date.getTime() < o.date.getTime())) {
            return 1;
        } else {
            return 0;
        }
    }
}
