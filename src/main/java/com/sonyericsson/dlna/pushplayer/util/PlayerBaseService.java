/*
 * Lets a static InstanceReceiver observe each service subclass as it is constructed and substitute
 * the Context attached to it, keyed by the concrete class name; with no receiver set, the base
 * context is attached unchanged.
 */
package com.sonyericsson.dlna.pushplayer.util;

import android.app.Service;
import android.content.Context;

public abstract class PlayerBaseService extends Service {
    private static final String TAG = "SemcDlnaPlayer";
    private static final String SUB_TAG = "PlayerBaseService :";
    private static InstanceReceiver sInstanceReceiver = null;
    
    
    public PlayerBaseService(){
        if (sInstanceReceiver != null) {
            sInstanceReceiver.onInstanceCreated(this, this.getClass().getName());
        }
    }
    
    public interface InstanceReceiver {
        public void onInstanceCreated(PlayerBaseService context, String className);
        public Context onAttachBaseContext(PlayerBaseService context, Context base, String className);
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        // If the receiver throws, base is still attached, since the assignment never happened.
        Context context = base;
        try {
            if (sInstanceReceiver != null) {
                context = sInstanceReceiver.onAttachBaseContext(this, base, this.getClass().getName());
            }
        } catch (Exception e) {
            
        }
        super.attachBaseContext(context);
    }
    
}
