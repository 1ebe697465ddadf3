package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using Pause everything of function.
 */
class PauseRequest extends MethodRequest<Object> {

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     */
    public PauseRequest(final Servant servant) {
        super(servant);
    }

    @Override
    public void execute() {
        // Runs later on the scheduler thread and forwards pause to the servant.
        mServant.pause();
    }
}
