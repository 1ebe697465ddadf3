/*
 * Abstract factory for the two wrapper interfaces. It keeps one process-wide instance, chosen by
 * class name and created through reflection, so the named class needs an accessible no-argument
 * constructor. getFactory reuses that instance while the requested name matches and replaces it
 * otherwise.
 */
package com.sonyericsson.dlna.server.wrapper;

import android.content.Context;

public abstract class DlnaServerFactory {

    abstract public IDlnaDmsServiceEx createIDlnaDmsServiceEx();

    abstract public DlnaDmsServiceUtilEx createDlnaDmsServiceUtilEx();

    private static DlnaServerFactory instance = null;
    /**
     * Set before the new instance is built and updated only when the instance is replaced.
     */
    protected static Context mContext = null;

    public static DlnaServerFactory getFactory(Context context, String factoryWithClass) {
            try {
                if (null == instance || !instance.getClass().getName().equals(factoryWithClass)) {
                    mContext = context;
                    instance = (DlnaServerFactory)Class.forName(factoryWithClass).newInstance();
                }
            } catch (Exception e) {
                // the previous instance is kept if the class can't be loaded
            }
        // Returns null if the very first load fails.
        return instance;
    }
}
