/*
 * Concrete factory that lazily creates and caches one wrapper of each kind, so repeated create
 * calls return the same object.
 */
package com.sonyericsson.dlna.server.wrapper;

public class DlnaServerFactoryImpl extends DlnaServerFactory {
    /**
     * Each factory instance has its own cache, so a replacement factory starts with fresh
     * wrappers.
     */
    private DlnaDmsServiceUtilEx mUtilInstance = null;
    private IDlnaDmsServiceEx mIServieInstance = null;

    @Override
    public DlnaDmsServiceUtilEx createDlnaDmsServiceUtilEx() {
        if (null == mUtilInstance) {
            mUtilInstance = new DlnaDmsServiceUtilExImpl();
        }
        return mUtilInstance;
    }

    @Override
    public IDlnaDmsServiceEx createIDlnaDmsServiceEx() {
        if (null == mIServieInstance) {
            mIServieInstance = new IDlnaDmsServiceExImpl();
        }
        return mIServieInstance;
    }
}
