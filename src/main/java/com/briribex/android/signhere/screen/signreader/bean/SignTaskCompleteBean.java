/*
 * Carries whether a sign task has finished, plus an optional message of any type.
 */
package com.briribex.android.signhere.screen.signreader.bean;

public class SignTaskCompleteBean {
    private boolean isComplete;

    /**
     * Remains null when the one-argument constructor is used; readers must cast it to whatever
     * type was stored.
     */
    private Object msg;

    public SignTaskCompleteBean(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public Object getMsg() {
        return msg;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public void setComplete(boolean complete) {
        isComplete = complete;
    }

    public void setMsg(Object msg) {
        this.msg = msg;
    }

    public SignTaskCompleteBean(boolean isComplete, Object msg) {
        this.isComplete = isComplete;
        this.msg = msg;
    }
}
