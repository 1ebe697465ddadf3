package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for inheriting MethodRequest. This class using play everything of function.
 */
class PlayRequest extends MethodRequest<Object> {

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     */
    public PlayRequest(final Servant servant) {
        super(servant);
    }

    @Override
    public void execute() {
        // Runs later on the scheduler thread and forwards play to the servant.
        mServant.play();
    }
}
