/*
 * Looks up members of a class by reflection, for framework members that only some devices have.
 */
package com.sonyericsson.dlna.common;

public class MemberAccessor {

    /**
     * Gets the constants of an enum nested in a class.
     *
     * @param ownerClass the class that declares the enum
     * @param enumName simple name of the nested enum
     * @return the enum constants (an array of the enum's type), or null when the class has no
     *         such enum
     */
    public static Object[] getEnumObjectArray(final Class<?> ownerClass, final String enumName) {
        try {
            for (Class<?> nested : ownerClass.getDeclaredClasses()) {
                if (nested.isEnum() && nested.getSimpleName().equals(enumName)) {
                    return nested.getEnumConstants();
                }
            }
        } catch (SecurityException e) {
        }
        return null;
    }
}
