/*
 * Default concrete factory; THIS_CLASS_NAME holds its qualified name for getFactory.
 */
package com.sonyericsson.dlna.library;

class LibraryStubFactoryImpl extends LibraryStubFactory {

    static final String THIS_CLASS_NAME = "com.sonyericsson.dlna.library.LibraryStubFactoryImpl";

}
