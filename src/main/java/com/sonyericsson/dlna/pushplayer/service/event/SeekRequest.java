package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using Seek everything of function.
 */
class SeekRequest extends MethodRequest<Object> {
    int mPosition;

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     * @param position
     *            audio seek position.
     */
    public SeekRequest(final Servant servant, final int position) {
        super(servant);
        // The position is stored at creation and passed unchanged to the servant's seek on the
        // scheduler thread.
        this.mPosition = position;
    }

    @Override
    public void execute() {
        mServant.seek(mPosition);
    }
}
