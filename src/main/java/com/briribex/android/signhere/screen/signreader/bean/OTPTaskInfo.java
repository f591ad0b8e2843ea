/*
 * Holds the OTP step data of a sign task: two reminder flags, a deadline, whether OTP verification
 * is needed, and a message. The constructor sets every value and each has a setter, so an instance
 * can be updated in place after it is created.
 */
package com.briribex.android.signhere.screen.signreader.bean;

public class OTPTaskInfo {
    private boolean forget_remind;
    private boolean expire_remind;
    private long deadline;
    private boolean need_otp_verify;
    private String message;

    /**
     * Arguments go to the fields in the same order, stored as given without checks; the unit of
     * deadline is not fixed here.
     */
    public OTPTaskInfo(boolean forget_remind, boolean expire_remind, long deadline, boolean need_otp_verify, String message) {
        this.forget_remind = forget_remind;
        this.expire_remind = expire_remind;
        this.deadline = deadline;
        this.need_otp_verify = need_otp_verify;
        this.message = message;
    }

    public long getDeadline() {
        return deadline;
    }

    public String getMessage() {
        return message;
    }

    public boolean isExpire_remind() {
        return expire_remind;
    }

    public boolean isForget_remind() {
        return forget_remind;
    }

    public boolean isNeed_otp_verify() {
        return need_otp_verify;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public void setExpire_remind(boolean expire_remind) {
        this.expire_remind = expire_remind;
    }

    public void setForget_remind(boolean forget_remind) {
        this.forget_remind = forget_remind;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNeed_otp_verify(boolean need_otp_verify) {
        this.need_otp_verify = need_otp_verify;
    }
}
