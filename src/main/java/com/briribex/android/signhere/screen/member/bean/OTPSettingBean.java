/*
 * Holds one-time-password settings: whether codes go by email, by phone or both, the phone code
 * and number, a country name, a reminder flag and how many days before expiry to remind. The
 * fields are read and written through plain getters and setters that do not validate anything.
 */
package com.briribex.android.signhere.screen.member.bean;

public class OTPSettingBean {

    private String country_name, phone_code, phone_number;
    private boolean forget_remind, otp_via_email, otp_via_phone;
    /**
     * Stored exactly as given, with no range check on the day count.
     */
    private int remind_days_before_expire;

    /**
     * country_name is not a constructor parameter, so it stays null until setCountry_name is
     * called.
     */
    public OTPSettingBean(boolean forget_remind, int remind_days_before_expire, String phone_number,
                          boolean otp_via_email, boolean otp_via_phone, String phone_code) {
        this.forget_remind = forget_remind;
        this.remind_days_before_expire = remind_days_before_expire;
        this.phone_number = phone_number;
        this.otp_via_email = otp_via_email;
        this.otp_via_phone = otp_via_phone;
        this.phone_code = phone_code;
    }

    public String getCountry_name() {
        return country_name;
    }

    public String getPhone_code() {
        return phone_code;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public int getRemind_days_before_expire() {
        return remind_days_before_expire;
    }

    public boolean isForget_remind() {
        return forget_remind;
    }

    public boolean isOtp_via_email() {
        return otp_via_email;
    }

    public boolean isOtp_via_phone() {
        return otp_via_phone;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public void setForget_remind(boolean forget_remind) {
        this.forget_remind = forget_remind;
    }

    public void setOtp_via_email(boolean otp_via_email) {
        this.otp_via_email = otp_via_email;
    }

    public void setOtp_via_phone(boolean otp_via_phone) {
        this.otp_via_phone = otp_via_phone;
    }

    public void setPhone_code(String phone_code) {
        this.phone_code = phone_code;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public void setRemind_days_before_expire(int remind_days_before_expire) {
        this.remind_days_before_expire = remind_days_before_expire;
    }
}
