package com.briribex.android.signhere.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Looks up members in the class hierarchy, including private ones, which Class.getMethod and
 * getField would skip.
 */
public class ReflectionUtils {

  /**
   * Gets the desired method on the desired class.
   *
   * @param obj        The object with the method to return.
   * @param methodName The desired method's name.
   * @param parameters The desired method's parameters.
   * @return The desired method.
   */
  public static Method getDeclaredMethod(Object obj, String methodName, Class<?>... parameters) {

    Method method;
    // Stops before Object, so methods declared only on Object are never found; a null obj throws
    // NullPointerException.
    for (Class<?> clazz = obj.getClass(); clazz != Object.class; clazz = clazz
        .getSuperclass()) {
      try {
        // Parameter types must match exactly; a subtype argument class does not match.
        method = clazz.getDeclaredMethod(methodName, parameters);
        return method;
      } catch (Exception e) {
        // not declared here, try the superclass
      }
    }
    return null;
  }

  /**
   * Invokes a method on the desired object.
   *
   * @param obj        The object with the method to invoke.
   * @param methodName The name of the method to invoke.
   * @param parameters The method's parameters' types.
   * @param values     The method's parameters' values.
   * @return The object returned by the method chosen.
   */
  public static Object invokeMethod(Object obj, String methodName,
                                    Class<?>[] parameters, Object[] values) {
    Method method;
    method = getDeclaredMethod(obj, methodName, parameters);
    if (method != null) {
      // Needed to call private or protected methods found on the object's class or its
      // superclasses.
      method.setAccessible(true);
      try {

        // Returns null when the lookup fails or invocation throws, so a null result is
        // indistinguishable from a void or null-returning method.
        return method.invoke(obj, values);

      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Gets the desired field on the desired object.
   *
   * @param obj       The object with the field to return.
   * @param fieldName The name of the field to return.
   * @return The desired field.
   */
  public static Field getDeclaredField(Object obj, String fieldName) {
    Field field;

    // Searches subclass first, so a field hidden by a subclass field of the same name is the one
    // returned.
    for (Class<?> clazz = obj.getClass(); clazz != Object.class; clazz = clazz
        .getSuperclass()) {
      try {
        field = clazz.getDeclaredField(fieldName);
        return field;
      } catch (Exception e) {
        // not declared here, try the superclass
      }
    }
    return null;
  }

  /**
   * Sets a value to a desired object's field.
   *
   * @param obj       The object with the field to set.
   * @param fieldName The name of the field to set.
   * @param value     The value to set.
   */
  public static void setFieldValue(Object obj, String fieldName, Object value) {
    Field field;

    // getDeclaredField returns null for an unknown name, so the next line then throws
    // NullPointerException.
    field = getDeclaredField(obj, fieldName);
    field.setAccessible(true);

    try {
      field.set(obj, value);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * Gets the value of the field chosen on the desired object.
   *
   * @param obj       The object with the field to get.
   * @param fieldName The name of the field to get.
   * @return The value of the desired field.
   */
  public static Object getFieldValue(Object obj, String fieldName) {
    // An unknown field name causes a NullPointerException on the next line, not a null return.
    Field field = getDeclaredField(obj, fieldName);
    field.setAccessible(true);
    try {
      return field.get(obj);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
