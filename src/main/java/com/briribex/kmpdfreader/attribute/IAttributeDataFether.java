/*
 * Typed key-value storage where each value is addressed by a module name plus a key name, for five
 * value kinds.
 */
package com.briribex.kmpdfreader.attribute;

public interface IAttributeDataFether {
    /**
     * Each getter takes a default for the caller to fall back on when no value is stored.
     */
    int getIntValue(String moudleName, String name, int defValue);
    void setIntValue(String moudleName, String name, int value);

    float getFloatValue(String moudleName, String name, float defValue);
    void setFloatValue(String moudleName, String name, float value);

    long getLongValue(String moudleName, String name, long defValue);
    void setLongValue(String moudleName, String name, long value);

    boolean getBooleanValue(String moudleName, String name, boolean defValue);
    void setBooleanValue(String moudleName, String name, boolean value);

    String getString(String moudleName, String name, String defValue);
    void setString(String moudleName, String name, String value);
}
