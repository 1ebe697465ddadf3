package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using stopped everything of function.
 */
class StoppedRequest extends MethodRequest<Object> {

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     */
    public StoppedRequest(final Servant servant) {
        super(servant);
    }

    @Override
    public void execute() {
        // Runs later on the scheduler thread and forwards stopped to the servant.
        mServant.stopped();
    }
}
