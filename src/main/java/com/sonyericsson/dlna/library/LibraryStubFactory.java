/*
 * Creates a factory by reflection from a class name, which needs a no-argument constructor.
 */
package com.sonyericsson.dlna.library;

abstract class LibraryStubFactory {

    /**
     * Returns null for a null name or a missing, inaccessible or non-instantiable class; a class
     * of another type makes the cast throw.
     */
    static LibraryStubFactory getFactory(String className) {
        LibraryStubFactory factory = null;
        if (null != className) {
            try {
                Class<?> classObject = Class.forName(className);
                Object instance = classObject.newInstance();
                factory = (LibraryStubFactory) instance;
            } catch (IllegalAccessException iae) {
            } catch (InstantiationException ie) {
            } catch (ClassNotFoundException cnfe) {
            }
        }
        return factory;
    }
}
