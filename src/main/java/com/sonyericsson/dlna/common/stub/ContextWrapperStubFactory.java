/*
 * Abstract factory for ContextWrapper stubs. The concrete class is picked at run time by its name,
 * and DEFAULT_CLASS_NAME names this package's own implementation.
 */
package com.sonyericsson.dlna.common.stub;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * ContextWrapperのスタブクラスの生成を抽象化するファクトリ
 *
 */
public abstract class ContextWrapperStubFactory {

    public static final String DEFAULT_CLASS_NAME = ContextWrapperStubFactoryImpl.class.getName();

    /**
     * Loads the named class by reflection and calls its no-argument constructor. A class that is
     * missing, cannot be accessed or cannot be instantiated gives null, so callers must check the
     * result. A class that is not a ContextWrapperStubFactory throws ClassCastException.
     */
    public static ContextWrapperStubFactory getFactory(String className) {
        ContextWrapperStubFactory factory = null;
        try {
            Class<?> clazz = Class.forName(className);
            Object obj = clazz.newInstance();
            factory = (ContextWrapperStubFactory)obj;
        } catch (IllegalAccessException e) {
            factory = null;
        } catch (InstantiationException e) {
            factory = null;
        } catch (ClassNotFoundException e) {
            factory = null;
        }
        return factory;
    }

    /**
     * Android標準サービスを利用する場合に指定します
     *
     * @param context 対象のContext
     */
    public abstract ContextWrapper getContextWrapper(Context context);
}
