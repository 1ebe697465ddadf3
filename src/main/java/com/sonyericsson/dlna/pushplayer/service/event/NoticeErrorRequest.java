package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using NoticeError everything of function.
 */
class NoticeErrorRequest extends MethodRequest<Object> {
    /**
     * Arguments are captured when the request is created, so the servant sees these values when it
     * runs later on the scheduler thread.
     */
    int mErrorCode;

    int mErrorLevel;

    int mListNo;

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     * @param errorCode
     *            ErrorCode
     * @param errorLevel
     *            ErrorLevel
     * @param listNo
     *            listNo
     */
    public NoticeErrorRequest(final Servant servant, final int errorCode, final int errorLevel,
            final int listNo) {
        super(servant);
        this.mErrorCode = errorCode;
        this.mErrorLevel = errorLevel;
        this.mListNo = listNo;
    }

    @Override
    public void execute() {
        // Runs on the scheduler thread with the values captured at creation.
        mServant.noticeError(mErrorCode, mErrorLevel, mListNo);
    }
}
