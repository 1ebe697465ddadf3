package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using transitionComplete everything of function.
 */
class TransitionCompleteRequest extends MethodRequest<Object> {
    int mState;

    int mListNo;

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     * @param state
     *            State
     * @param listNo
     *            ListNo No value is -1
     */
    public TransitionCompleteRequest(final Servant servant, final int state, final int listNo) {
        super(servant);
        this.mState = state;
        // The states pass -1 as listNo when the intent carries no list number; it is forwarded
        // unchanged.
        this.mListNo = listNo;
    }

    @Override
    public void execute() {
        mServant.transitionComplete(mState, mListNo);
    }
}
