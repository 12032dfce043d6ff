package com.linecorp.pion.promotion.util;

public class Validator {
    /**
     * Takes names and values in pairs; gives the name of the first value that is null or an empty
     * string, or null when every value is present.
     */
    public static String includeNullObjectOrEmptyStringKeysAndObjects(Object... keysAndObjects) {
        for (int i = 0; i + 1 < keysAndObjects.length; i += 2) {
            if (includeNullObjectOrEmptyString(keysAndObjects[i + 1])) {
                return String.valueOf(keysAndObjects[i]);
            }
        }
        return null;
    }

    public static boolean includeNullObjectOrEmptyString(Object... objects) {
        for (Object object : objects) {
            if (object == null || "".equals(object)) {
                return true;
            }
        }
        return false;
    }
}
