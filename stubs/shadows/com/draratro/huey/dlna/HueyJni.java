/*
 * Stand-in part: what the JNI glue of the native library huey does to Java objects, for the
 * huey stand-in's shadows: set a (private) field of an object that native code fills, and call a
 * method of a registered callback object by name, as GetMethodID/Call*Method do.
 */
package com.draratro.huey.dlna;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
final class HueyJni {
    private HueyJni() {
    }

    static <T> T set(T obj, String field, Object value) {
        try {
            Field f = obj.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(obj, value);
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("huey stand-in: cannot set " + field, e);
        }
    }

    /** Calls the callback's method of that name and argument count; returns its result. */
    static Object call(Object callback, String name, Object... args) {
        for (Class<?> c = callback.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(callback, args);
                    } catch (InvocationTargetException e) {
                        Throwable t = e.getCause();
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException) t;
                        }
                        throw new IllegalStateException(t);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("huey stand-in: no " + name + " on " + callback.getClass());
    }

    static int callInt(Object callback, String name, Object... args) {
        Object r = call(callback, name, args);
        return r instanceof Integer ? (Integer) r : 0;
    }
}
