package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using terminate everything of function.
 */
class TerminateRequest extends MethodRequest<Object> {

    boolean mIsDestroy;

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     * @param isDestroy
     *            isDestroy
     */
    public TerminateRequest(final Servant servant, final boolean isDestroy) {
        super(servant);
        // Marks this as the last request: the scheduler loop stops right after terminate runs, and
        // later invokes are dropped.
        mIsFinal = true;
        this.mIsDestroy = isDestroy;
    }

    @Override
    public void execute() {
        mServant.terminate(mIsDestroy);
    }
}
