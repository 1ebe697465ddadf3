package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using started everything of function.
 */
class StartedRequest extends MethodRequest<Object> {

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     */
    public StartedRequest(final Servant servant) {
        super(servant);
    }

    @Override
    public void execute() {
        // Runs later on the scheduler thread and forwards started to the servant.
        mServant.started();
    }
}
