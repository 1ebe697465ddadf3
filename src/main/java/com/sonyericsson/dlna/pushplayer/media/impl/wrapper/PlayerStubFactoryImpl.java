/*
 * Builds this package's wrappers around the library's player objects and info records. Every
 * method follows one pattern: it fetches or creates the library object inside a try and wraps it
 * only if it is non-null. So a null result and a thrown exception both end in a null return, and
 * callers never see an exception.
 */
package com.sonyericsson.dlna.pushplayer.media.impl.wrapper;

import android.content.Context;

import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.DlnaDmcRc;
import com.draratro.huey.dlna.IUpnpServiceCp;
import com.draratro.huey.dlna.MediaInfo;
import com.draratro.huey.dlna.PositionInfo;
import com.draratro.huey.dlna.TransportInfo;
import com.sonyericsson.dlna.common.stub.PlayerStubFactory;

public class PlayerStubFactoryImpl extends PlayerStubFactory {
    @Override
    public DlnaDmcPlayerEx createDlnaDmcPlayerEx(Context context, IUpnpServiceCp service, String udn) {
    	DlnaDmcPlayerEx objEx = null;
    	try {
    		// create may return null or throw, and either way the method returns null.
    		DlnaDmcPlayer obj = DlnaDmcPlayer.create(context, service, udn);
    		if (obj != null) {
    			objEx = new DlnaDmcPlayerExImpl(obj); 
    		}
    	} catch (Exception ex) {
    		/* ignore */
    	}

        return objEx;
    }

	@Override
	public TransportInfoEx createTransportInfoEx(DlnaDmcPlayer obj) {
	   	TransportInfoEx objEx = null;
    	try {
    		// The passed player is not checked. A null one throws NullPointerException inside the
    		// try, and the method then returns null.
    		TransportInfo subObj = obj.getTransportInfo();
    		if (subObj != null) {
    			objEx = new TransportInfoExImpl(subObj); 
    		}
    	} catch (Exception ex) {
    		// This is the only method here that prints the failure. The others drop it silently.
    		ex.printStackTrace();
    	}

        return objEx;
	}
   
    @Override
    public DlnaDmcRcEx createDlnaDmcRcEx(Context context, IUpnpServiceCp service, String udn) {    	
    	DlnaDmcRcEx objEx = null;
    	try {
    		DlnaDmcRc obj = DlnaDmcRc.create(context, service, udn);
    		if (obj != null) {
    			objEx = new DlnaDmcRcExImpl(obj); 
    		}
    	} catch (Exception ex) {
    		/* ignore */
    	}
    	
        return objEx;
    }
    
    @Override
    public	PositionInfoEx createPositionInfoEx(DlnaDmcPlayer obj) {    	
    	PositionInfoEx objEx = null;
    	try {
    	    // Same pattern: a missing position or a throwing call gives null.
    	    PositionInfo subObj = obj.getCurrentPosition();
    		if (subObj != null) {
    			objEx = new PositionInfoExImpl(subObj); 
    		}
    	} catch (Exception ex) {
    		/* ignore */
    	}
    	
        return objEx;
    }
    @Override
    public	MediaInfoEx createMediaInfoEx(DlnaDmcPlayer obj) {    	
    	MediaInfoEx objEx = null;
    	try {
    	    MediaInfo subObj = obj.getMediaInfo();
    		if (subObj != null) {
    			objEx = new MediaInfoExImpl(subObj); 
    		}
    	} catch (Exception ex) {
    		/* ignore */
    	}
    	
        return objEx;
    }
}
