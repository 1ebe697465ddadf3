package com.sonyericsson.dlna.pushplayer.service.event;

import android.os.Bundle;

/**
 * Class for inheriting MethodRequest. This class using setup everything of function.
 */
class SetupRequest extends MethodRequest<Object> {

    private Bundle mRequest;

    /**
     * constructor
     * 
     * @param servant
     *            instance of servant
     * @param request
     *            Bundle data
     */
    public SetupRequest(final Servant servant, final Bundle request) {
        super(servant);
        // The Bundle is held by reference, so changes made to it before the request runs are seen
        // by the servant.
        this.mRequest = request;
    }

    @Override
    public void execute() {
        mServant.setup(mRequest);
    }
}
