package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using endOfMedia everything of function.
 */
class EndOfMediaRequest extends MethodRequest<Object> {

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     */
    public EndOfMediaRequest(final Servant servant) {
        super(servant);
    }

    /**
     * Runs later on the scheduler thread and forwards end of media to the servant.
     */
    @Override
    public void execute() {
        mServant.endOfMedia();
    }
}
