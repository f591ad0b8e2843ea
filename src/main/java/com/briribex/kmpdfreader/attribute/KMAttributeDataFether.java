/*
 * Implements the attribute storage contract on Android SharedPreferences. The module name selects
 * the preferences file and the key name selects the entry. Each call opens the preferences through
 * the Context. Reads return the stored value or the caller's default, and writes commit one key at
 * a time.
 */
package com.briribex.kmpdfreader.attribute;

import android.content.Context;
import android.content.SharedPreferences;

public class KMAttributeDataFether implements IAttributeDataFether {
    /**
     * Used only to open preferences on each call; no preferences object is cached between calls.
     */
    private Context context;

    public KMAttributeDataFether(Context context) {
        this.context = context;
    }

    /**
     * Returns defValue when the key is absent. SharedPreferences throws ClassCastException if the
     * key holds a value of another type.
     */
    @Override
    public int getIntValue(String moudleName, String name, int defValue) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        return SharedPreferences.getInt(name, defValue);
    }

    @Override
    public void setIntValue(String moudleName, String name, int value) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        // commit() writes synchronously and returns a success flag, which is dropped here. Each
        // setter therefore does one blocking write per value.
        SharedPreferences.edit().putInt(name, value).commit();
    }

    @Override
    public float getFloatValue(String moudleName, String name, float defValue) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        return SharedPreferences.getFloat(name, defValue);
    }

    @Override
    public void setFloatValue(String moudleName, String name, float value) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        SharedPreferences.edit().putFloat(name, value).commit();
    }

    @Override
    public long getLongValue(String moudleName, String name, long defValue) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        return SharedPreferences.getLong(name, defValue);
    }

    @Override
    public void setLongValue(String moudleName, String name, long value) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        SharedPreferences.edit().putLong(name, value).commit();
    }

    @Override
    public boolean getBooleanValue(String moudleName, String name, boolean defValue) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        return SharedPreferences.getBoolean(name, defValue);
    }

    @Override
    public void setBooleanValue(String moudleName, String name, boolean value) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        SharedPreferences.edit().putBoolean(name, value).commit();
    }

    /**
     * defValue may be null, in which case an absent key yields null.
     */
    @Override
    public String getString(String moudleName, String name, String defValue) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        return SharedPreferences.getString(name, defValue);
    }

    @Override
    public void setString(String moudleName, String name, String value) {
        SharedPreferences SharedPreferences = this.context.getSharedPreferences(moudleName, Context.MODE_PRIVATE);
        SharedPreferences.edit().putString(name, value).commit();
    }
}
