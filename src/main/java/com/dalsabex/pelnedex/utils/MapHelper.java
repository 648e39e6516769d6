/*
 * Reads a value from nested Maps by a dot-separated path such as "user.profile.age", going one
 * level down per segment, and returns it as the requested class. A boxed Integer, Float, Double or
 * Long found under a different one of these four requested types is converted through its string
 * form, so 3.0 read as Integer gives 3. Missing keys, or a path running through something that is
 * not a Map, give null in the first overload and the default in the second. A value whose type
 * cannot be cast gives null in both.
 */
package com.dalsabex.pelnedex.utils;

import java.util.Map;

public class MapHelper {
    /**
     * Only the first dot is split at each level, and the recursion handles the rest: "a.b.c" looks
     * up "a" and then "b.c".
     */
    private final static String keySeparator = ".";

    public static <T> T getValueWithKey(Map content, String keyPath, Class<T> clazz) {
        if (keyPath == null) {
            return null;
        }
        Object value = null;
        if (keyPath.contains(keySeparator)) {
            String firstPath = keyPath.substring(0, keyPath.indexOf(keySeparator));
            // If the first segment is missing or is not a Map, value stays null and the lookup
            // ends in the NullPointerException branch below.
            if (content.containsKey(firstPath) && content.get(firstPath) instanceof Map) {
                String remainderPath = keyPath.substring(keyPath.indexOf(keySeparator) + 1, keyPath.length());
                value = MapHelper.getValueWithKey((Map) content.get(firstPath), remainderPath, clazz);
            }
        } else {
            value = content.get(keyPath);
        }
        try {
            final Object convertedValue;
            // and try to cast value here, system will throw cast exception if fails
            if (value.getClass() != clazz && (value.getClass() == Integer.class || value.getClass() == Float.class || value.getClass() == Double.class || value.getClass() == Long.class)) {
                String number = numberString(value, clazz);
                if (clazz == Integer.class) {
                    convertedValue = Integer.valueOf(number);
                } else if (clazz == Float.class) {
                    convertedValue = Float.valueOf(number);
                } else if (clazz == Double.class) {
                    convertedValue = Double.valueOf(number);
                } else if (clazz == Long.class) {
                    convertedValue = Long.valueOf(number);
                } else {
                    // The target is not one of the four number types, for example an Integer
                    // requested as String, so the value is passed on unchanged and the cast below
                    // fails.
                    convertedValue = value;
                }
            } else {
                convertedValue = value;
            }
            return clazz.cast(convertedValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        } catch (NullPointerException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * A null keyPath returns the default cast to clazz. The default must be null or an instance of
     * clazz, because a ClassCastException here is not caught.
     */
    public static <T> T getValueWithKey(Map content, String keyPath, Class<T> clazz, Object defaultValue) {
        if (keyPath == null) {
            return clazz.cast(defaultValue);
        }
        Object value = null;
        if (keyPath.contains(keySeparator)) {
            String firstPath = keyPath.substring(0, keyPath.indexOf(keySeparator));
            if (content.containsKey(firstPath) && content.get(firstPath) instanceof Map) {
                String remainderPath = keyPath.substring(keyPath.indexOf(keySeparator) + 1, keyPath.length());
                // The recursive call is the overload with no default, so a missing nested key
                // returns null here. The default is then applied at this level through the
                // NullPointerException branch.
                value = MapHelper.getValueWithKey((Map) content.get(firstPath), remainderPath, clazz);
            }
        } else {
            value = content.get(keyPath);
        }
        try {
            final Object convertedValue;
            // and try to cast value here, system will throw cast exception if fails
            if (value.getClass() != clazz && (value.getClass() == Integer.class || value.getClass() == Float.class || value.getClass() == Double.class || value.getClass() == Long.class)) {
                String number = numberString(value, clazz);
                if (clazz == Integer.class) {
                    convertedValue = Integer.valueOf(number);
                } else if (clazz == Float.class) {
                    convertedValue = Float.valueOf(number);
                } else if (clazz == Double.class) {
                    convertedValue = Double.valueOf(number);
                } else if (clazz == Long.class) {
                    convertedValue = Long.valueOf(number);
                } else {
                    convertedValue = value;
                }
            } else {
                convertedValue = value;
            }
            return clazz.cast(convertedValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
            // A failed cast returns null, not the default.
            return null;
        } catch (NullPointerException e2) {
            e2.printStackTrace();
            return clazz.cast(defaultValue);
        }
    }

    /**
     * Builds the string that the valueOf calls parse. For an Integer or Long target, a Double or
     * Float holding a whole number in long range becomes its long digits, so 42.0 gives "42".
     * Anything else uses String.valueOf, so an Integer 7 requested as Double gives "7", which is
     * parsed to 7.0.
     */
    private static String numberString(Object value, Class<?> clazz) {
        double d = ((Number) value).doubleValue();
        // Long.MAX_VALUE becomes 2^63 as a double, so the strict < keeps out values that
        // longValue() would clamp.
        if ((clazz == Integer.class || clazz == Long.class) && (value instanceof Double || value instanceof Float)
                && d == Math.rint(d) && d >= Long.MIN_VALUE && d < Long.MAX_VALUE) {
            return String.valueOf(((Number) value).longValue());
        }
        return String.valueOf(value);
    }
}
