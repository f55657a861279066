/*
 * Marks fields whose values are copied into and out of an Android Bundle by reflection. The nested
 * helper finds, in the object's class chain, the class equal to baseClass and handles only the
 * annotated fields declared there, keying each value by that class's name and the field name.
 * saveFields and restoreFields walk the chain the same way and build the same keys, so a bundle
 * written by one is read by the other when both get the same baseClass. A field that fails is
 * logged and skipped, and the rest are still processed.
 */
package com.pelvarel.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Runtime retention is required: without it getAnnotation in the helper would return null and no
 * field would be saved or restored.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface SaveInstanceState
{
  /**
   * @return False, in case you don't want to save/restore this field.
   */
  public boolean enabled() default true;

  /**
   * Holds no state; all data lives in the caller's object and Bundle.
   */
  static class InstanceStateHelper
  {
    /**
     * Resolves to "SaveInstanceState.InstanceStateHelper", since a nested class's simple name
     * omits its outer class.
     */
    private static final String TAG = SaveInstanceState.class.getSimpleName() + '.' + InstanceStateHelper.class.getSimpleName();

    /**
     * Copies each enabled annotated field of baseClass into instanceState and returns that same
     * bundle; baseClass must be non-null, as equals is called on it.
     */
    public static Bundle saveFields(Class<?> baseClass, Object object, Bundle instanceState)
    {
      if (instanceState == null || object == null)
        return (instanceState);
      // Climbs from the runtime class up to baseClass; if object is not of that class or a
      // subclass, the climb ends at null and nothing is written.
      Class<?> classToProcess = object.getClass();
      while (classToProcess != null && !baseClass.equals(classToProcess))
        classToProcess = classToProcess.getSuperclass();
      if (classToProcess == null)
        return (instanceState);
      // Only fields declared in baseClass itself are visited, so annotated fields of its
      // superclasses or subclasses are ignored.
      for (Field field : classToProcess.getDeclaredFields())
      {
        SaveInstanceState annotation = field.getAnnotation(SaveInstanceState.class);
        // enabled() = false opts a field out while keeping the annotation on it.
        if (annotation != null && annotation.enabled())
        {
          // For example, field count declared in com.example.Foo gets the key
          // "com.example.Foo.count".
          String key = classToProcess.getName() + '.' + field.getName();
          try
          {
            // Lets private fields be read.
            field.setAccessible(true);
            // Branch order matters: String is tested before CharSequence and Parcelable before
            // Serializable, so a type that passes both, such as String, takes the first, more
            // specific put.
            Class<?> type = field.getType();
            if (type.isPrimitive())
            {
              // Each primitive is matched exactly, because isAssignableFrom between primitive
              // classes holds only for the same type.
              if (boolean.class.isAssignableFrom(type))
                instanceState.putBoolean(key, field.getBoolean(object));
              else if (byte.class.isAssignableFrom(type))
                instanceState.putByte(key, field.getByte(object));
              else if (char.class.isAssignableFrom(type))
                instanceState.putChar(key, field.getChar(object));
              else if (short.class.isAssignableFrom(type))
                instanceState.putShort(key, field.getShort(object));
              else if (int.class.isAssignableFrom(type))
                instanceState.putInt(key, field.getInt(object));
              else if (long.class.isAssignableFrom(type))
                instanceState.putLong(key, field.getLong(object));
              else if (float.class.isAssignableFrom(type))
                instanceState.putFloat(key, field.getFloat(object));
              else if (double.class.isAssignableFrom(type))
                instanceState.putDouble(key, field.getDouble(object));
              else
                throw new RuntimeException("Unsupported primitive field type = " + type + " : field = " + key);
            }
            else if (type.isArray())
            {
              // Array covariance widens the last two tests: a String[] field passes CharSequence[]
              // and an array of any Parcelable type passes Parcelable[]; arrays such as Integer[]
              // or int[][] fall through to the exception.
              if (boolean[].class.isAssignableFrom(type))
                instanceState.putBooleanArray(key, (boolean[])field.get(object));
              else if (byte[].class.isAssignableFrom(type))
                instanceState.putByteArray(key, (byte[])field.get(object));
              else if (char[].class.isAssignableFrom(type))
                instanceState.putCharArray(key, (char[])field.get(object));
              else if (short[].class.isAssignableFrom(type))
                instanceState.putShortArray(key, (short[])field.get(object));
              else if (int[].class.isAssignableFrom(type))
                instanceState.putIntArray(key, (int[])field.get(object));
              else if (long[].class.isAssignableFrom(type))
                instanceState.putLongArray(key, (long[])field.get(object));
              else if (float[].class.isAssignableFrom(type))
                instanceState.putFloatArray(key, (float[])field.get(object));
              else if (double[].class.isAssignableFrom(type))
                instanceState.putDoubleArray(key, (double[])field.get(object));
              else if (CharSequence[].class.isAssignableFrom(type))
                instanceState.putCharSequenceArray(key, (CharSequence[])field.get(object));
              else if (Parcelable[].class.isAssignableFrom(type))
                instanceState.putParcelableArray(key, (Parcelable[])field.get(object));
              else
                throw new RuntimeException("Unsupported array field type = " + type + " : field = " + key);
            }
            else if (String.class.isAssignableFrom(type))
              instanceState.putString(key, String.class.cast(field.get(object)));
            else if (CharSequence.class.isAssignableFrom(type))
              instanceState.putCharSequence(key, CharSequence.class.cast(field.get(object)));
            else if (Parcelable.class.isAssignableFrom(type))
              instanceState.putParcelable(key, Parcelable.class.cast(field.get(object)));
            else if (Serializable.class.isAssignableFrom(type))
              instanceState.putSerializable(key, Serializable.class.cast(field.get(object)));
            else
              throw new RuntimeException("Unsupported reference field type = " + type + " : field = " + key);
          }
          catch (IllegalArgumentException e)
          {
            // IllegalArgumentException is itself a RuntimeException, so all three catches log
            // alike; the unsupported-type exceptions thrown above land in the last one, and the
            // loop goes on to the next field.
            StitcherLogger.e(TAG, InstanceStateHelper.class.getSimpleName() + ".save( " + key + " ): " + e.getMessage(), e);
          }
          catch (IllegalAccessException e)
          {
            StitcherLogger.e(TAG, InstanceStateHelper.class.getSimpleName() +  ".save( " + key + " ): " + e.getMessage(), e);
          }
          catch (RuntimeException e)
          {
            StitcherLogger.e(TAG, InstanceStateHelper.class.getSimpleName() +  ".save( " + key + " ): " + e.getMessage(), e);
          }
        }
      }
      // The same bundle is returned, null included, so calls can be chained.
      return (instanceState);
    }
  
    /**
     * Writes bundle values back into the annotated fields of baseClass, reading the keys
     * saveFields built; pass the same baseClass that was used when saving.
     */
    public static Bundle restoreFields(Class<?> baseClass, Object object, Bundle instanceState)
    {
      if (instanceState == null || object == null)
        return (instanceState);
      // Same climb as in saveFields; an object outside baseClass's hierarchy leaves every field
      // untouched.
      Class<?> classToProcess = object.getClass();
      while (classToProcess != null && !baseClass.equals(classToProcess))
        classToProcess = classToProcess.getSuperclass();
      if (classToProcess == null)
        return (instanceState);
      for (Field field : classToProcess.getDeclaredFields())
      {
        SaveInstanceState annotation = field.getAnnotation(SaveInstanceState.class);
        if (annotation != null && annotation.enabled())
        {
          String key = classToProcess.getName() + '.' + field.getName();
          try
          {
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type.isPrimitive())
            {
              // A key missing from the bundle still writes: Bundle getters give false or zero for
              // primitives and null for references, so the field is reset rather than kept.
              if (boolean.class.isAssignableFrom(type))
                field.setBoolean(object, instanceState.getBoolean(key));
              else if (byte.class.isAssignableFrom(type))
                field.setByte(object, instanceState.getByte(key));
              else if (char.class.isAssignableFrom(type))
                field.setChar(object, instanceState.getChar(key));
              else if (short.class.isAssignableFrom(type))
                field.setShort(object, instanceState.getShort(key));
              else if (int.class.isAssignableFrom(type))
                field.setInt(object, instanceState.getInt(key));
              else if (long.class.isAssignableFrom(type))
                field.setLong(object, instanceState.getLong(key));
              else if (float.class.isAssignableFrom(type))
                field.setFloat(object, instanceState.getFloat(key));
              else if (double.class.isAssignableFrom(type))
                field.setDouble(object, instanceState.getDouble(key));
              else
                throw new RuntimeException("Unsupported primitive field type = " + type + " : field = " + key);
            }
            else if (type.isArray())
            {
              // These getters return null when the key is absent or holds another type, and that
              // null is stored into the field.
              if (boolean[].class.isAssignableFrom(type))
                field.set(object, instanceState.getBooleanArray(key));
              else if (byte[].class.isAssignableFrom(type))
                field.set(object, instanceState.getByteArray(key));
              else if (char[].class.isAssignableFrom(type))
                field.set(object, instanceState.getCharArray(key));
              else if (short[].class.isAssignableFrom(type))
                field.set(object, instanceState.getShortArray(key));
              else if (int[].class.isAssignableFrom(type))
                field.set(object, instanceState.getIntArray(key));
              else if (long[].class.isAssignableFrom(type))
                field.set(object, instanceState.getLongArray(key));
              else if (float[].class.isAssignableFrom(type))
                field.set(object, instanceState.getFloatArray(key));
              else if (double[].class.isAssignableFrom(type))
                field.set(object, instanceState.getDoubleArray(key));
              else if (CharSequence[].class.isAssignableFrom(type))
                field.set(object, instanceState.getCharSequenceArray(key));
              else if (Parcelable[].class.isAssignableFrom(type))
              {
                // A parceled bundle gives back a plain Parcelable[], so it is copied into the field's array type.
                Parcelable[] values = instanceState.getParcelableArray(key);
                // For example, a MyItem[] field saved with three items may come back as a
                // Parcelable[] of length three; copyOf builds a MyItem[3] so field.set accepts it,
                // and an element of another type throws ArrayStoreException, caught below.
                field.set(object, (values == null) ? null : Arrays.copyOf(values, values.length, type.asSubclass(Parcelable[].class)));
              }
              else
                throw new RuntimeException("Unsupported array field type = " + type + " : field = " + key);
            }
            else if (String.class.isAssignableFrom(type))
              field.set(object, instanceState.getString(key));
            else if (CharSequence.class.isAssignableFrom(type))
              field.set(object, instanceState.getCharSequence(key));
            else if (Parcelable.class.isAssignableFrom(type))
              field.set(object, instanceState.getParcelable(key));
            else if (Serializable.class.isAssignableFrom(type))
              field.set(object, instanceState.getSerializable(key));
            else
              throw new RuntimeException("Unsupported reference field type = " + type + " : field = " + key);
          }
          catch (IllegalArgumentException e)
          {
            // A field whose set fails keeps the value it had before, while the remaining fields
            // are still restored.
            StitcherLogger.e(TAG, InstanceStateHelper.class.getSimpleName() +  ".load( " + key + " ): " + e.getMessage(), e);
          }
          catch (IllegalAccessException e)
          {
            StitcherLogger.e(TAG, InstanceStateHelper.class.getSimpleName() +  ".load( " + key + " ): " + e.getMessage(), e);
          }
          catch (RuntimeException e)
          {
            StitcherLogger.e(TAG, InstanceStateHelper.class.getSimpleName() +  ".load( " + key + " ): " + e.getMessage(), e);
          }
        }
      }
      // Returns the bundle unchanged; only the object's fields are written.
      return (instanceState);      
    }
    
  }
}
