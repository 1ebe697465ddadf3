/*
 * Looks up methods by reflection and calls them, whatever their access level. The getMethod and
 * getSuperMethod variants find a declared method by name and parameter types and make it
 * accessible. invoker calls it on a receiver. Every reflective exception is rethrown as an
 * unchecked RuntimeException, so callers need no checked-exception handling.
 */
package com.sonyericsson.dlna.common;

import java.lang.reflect.Method;

public class MethodAccessor {

    public static Method getMethod(final String className, final String methodName, final Class... parameterType) {

        try {

            Class<?> targetClass = Class.forName(className);
            Method method = targetClass.getDeclaredMethod(methodName, parameterType);
            // getDeclaredMethod finds private and protected methods too, but only those declared
            // on this exact class, not inherited ones; setAccessible lifts the access check for
            // later invoke calls.
            method.setAccessible(true);

            return method;

        } catch (Exception e) {

            // ClassNotFoundException, NoSuchMethodException and SecurityException all come out as
            // a RuntimeException that wraps the original cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets a declared method of the instance's class, whatever its access
     * level, and makes it accessible.
     */
    public static Method getMethod(final Object classInstance, final String methodName,
            final Class... parameterType) {

        try {

            Method method = classInstance.getClass().getDeclaredMethod(methodName, parameterType);
            method.setAccessible(true);

            return method;

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    public static Method getSuperMethod(final Object classInstance, final String methodName,
            final Class... parameterType) {

        try {

            // Only the direct superclass is searched, which reaches a declared method that a
            // subclass overrides or does not inherit through getDeclaredMethod.
            Method method = classInstance.getClass().getSuperclass().getDeclaredMethod(methodName,
                    parameterType);
            method.setAccessible(true);

            return method;

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }

    public static Object invoker(final Method method, final Object reccieverClass,
            final Object... parameterInstance) {

        try {
            // Pass null as the receiver for a static method; an exception thrown by the target
            // method arrives as an InvocationTargetException wrapped in the RuntimeException.
            return method.invoke(reccieverClass, parameterInstance);

        } catch (Exception e) {

            throw new RuntimeException(e);
        }
    }
}
