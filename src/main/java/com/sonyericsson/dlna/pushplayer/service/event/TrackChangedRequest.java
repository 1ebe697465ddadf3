package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using trackChanged everything of function.
 */
class TrackChangedRequest extends MethodRequest<Object> {
    int mListNo;

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     * @param listNo
     *            ListNo
     */
    public TrackChangedRequest(final Servant servant, final int listNo) {
        super(servant);
        // The list number is stored at creation and passed unchanged to the servant's
        // trackChanged.
        this.mListNo = listNo;
    }

    @Override
    public void execute() {
        mServant.trackChanged(mListNo);
    }
}
