/*
 * Default factory that wraps the given Context in a plain ContextWrapper.
 */
package com.sonyericsson.dlna.common.stub;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * ContextWrapperのスタブクラスのファクトリの実装
 *
 */
class ContextWrapperStubFactoryImpl extends ContextWrapperStubFactory {

    @Override
    public ContextWrapper getContextWrapper(Context context) {
        ContextWrapper cw = null;
        // A null context gives null, not a wrapper around null.
        if (context != null) {
            cw = new ContextWrapper(context);
        }

        return cw;
    }
}
