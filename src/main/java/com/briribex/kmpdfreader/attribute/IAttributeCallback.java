/*
 * Contract for objects that read their attribute values and write them back.
 */
package com.briribex.kmpdfreader.attribute;

public interface IAttributeCallback {

    /**
     * 读取属性
     */
    void onload();

    /**
     * 写入属性
     */
    void onstore();
}
