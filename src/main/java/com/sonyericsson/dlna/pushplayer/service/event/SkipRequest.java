package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using skip everything of function.
 */
class SkipRequest extends MethodRequest<Object> {
    int mTrack;

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     * @param track
     *            trackNo
     */
    public SkipRequest(final Servant servant, final int track) {
        super(servant);
        // The track number is stored at creation and passed unchanged to the servant's skip on the
        // scheduler thread.
        this.mTrack = track;
    }

    @Override
    public void execute() {
        mServant.skip(mTrack);
    }
}
