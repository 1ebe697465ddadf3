/*
 * Creates each device object through the library's static create method and wraps it in the
 * matching Ex implementation. When create returns null, the method returns null instead of a
 * wrapper.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import android.content.Context;

import com.draratro.huey.dlna.DlnaDmcParty;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.DlnaDmcRc;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.sonyericsson.dlna.common.stub.DlnaDmcPartyEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcPartyExImpl;
import com.sonyericsson.dlna.common.stub.DlnaDmcPlayerEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcPlayerExImpl;
import com.sonyericsson.dlna.common.stub.DlnaDmcRcEx;
import com.sonyericsson.dlna.common.stub.DlnaDmcRcExImpl;

/**
 * Implementation class for the {@link PushServiceStubFactory}.
 */
class PushServiceStubFactoryImpl extends PushServiceStubFactory {


    @Override
    public DlnaDmcPlayerEx getDlnaDmcPlayer(Context context, IUpnpServiceCp service, String renderer) {
        DlnaDmcPlayerEx stub = null;
        // The renderer string is the device UDN, passed unchanged to create.
        DlnaDmcPlayer obj = DlnaDmcPlayer.create(context, service, renderer);
        // Only a non-null object is wrapped, so callers get null instead of a wrapper around
        // nothing.
        if (obj != null) {
            stub = new DlnaDmcPlayerExImpl(obj);
        }
        return stub;
    }

    @Override
    public DlnaDmcRcEx getDlnaDmcRc(Context context, IUpnpServiceCp service, String renderer) {
        DlnaDmcRcEx stub = null;
        // Same create-then-wrap steps as the player, for the remote control object.
        DlnaDmcRc obj = DlnaDmcRc.create(context, service, renderer);
        if (obj != null) {
            stub = new DlnaDmcRcExImpl(obj);
        }
        return stub;
    }

    @Override
    public DlnaDmcPartyEx getDlnaDmcParty(Context context, IUpnpServiceCp service, String renderer) {
        DlnaDmcPartyEx stub = null;
        // Same steps again for the party object, with the same null result on failure.
        DlnaDmcParty obj = DlnaDmcParty.create(context, service, renderer);
        if (obj != null) {
            stub = new DlnaDmcPartyExImpl(obj);
        }
        return stub;
    }
}
