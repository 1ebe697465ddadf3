/*
 * Relays an activity's construction and lifecycle callbacks to a single static InstanceReceiver,
 * so outside code can observe or alter every subclass instance. Each lifecycle hook first does the
 * platform work by calling super, then forwards to the receiver only when one is set. With no
 * receiver, the class behaves as a plain Activity. Exceptions from the receiver are swallowed in
 * the lifecycle hooks, but not in the constructor or in addActivity.
 */
package com.sonyericsson.dlna.pushplayer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class PlayerBaseActivity extends Activity {
    private static final String TAG = "SemcDlnaPlayer";
    private static final String SUB_TAG = "PlayerBaseActivity :";
    /**
     * Shared by all subclass instances; while it is null, no callbacks are made.
     */
    private static InstanceReceiver sInstanceReceiver = null;
    
    /**
     * Runs before the platform attaches a context, so the receiver gets an instance whose Context
     * methods are not usable yet, along with its concrete class name.
     */
    public PlayerBaseActivity(){
        if (sInstanceReceiver != null) {
            sInstanceReceiver.onInstanceCreated(this, this.getClass().getName());
        }
    }
    
    public interface InstanceReceiver {
        public void onInstanceCreated(PlayerBaseActivity context, String className);
        public Context onAttachBaseContext(PlayerBaseActivity context, Context base);
        public void addActivity(PlayerBaseActivity activity, String className);
        public void onCreate(PlayerBaseActivity activity, Bundle savedInstanceState);
        public void onStart(PlayerBaseActivity activity);
        public void onResume(PlayerBaseActivity activity);
        public void onPostResume(PlayerBaseActivity activity);
        public void onStop(PlayerBaseActivity activity);
        public void onDestroy(PlayerBaseActivity activity);
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        // Starts as base so that if the receiver throws, the unmodified context is attached.
        Context context = base;
        try {
            if (sInstanceReceiver != null) {
                context = sInstanceReceiver.onAttachBaseContext(this, base);
            }
        } catch (Exception e) {
            
        }
        // The activity is registered with addActivity only after its base context is attached.
        super.attachBaseContext(context);

        if (sInstanceReceiver != null) {
            sInstanceReceiver.addActivity(this, this.getClass().getName());
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super runs first, so the receiver sees the activity after the platform's own creation
        // work; the same order holds in the other hooks.
        super.onCreate(savedInstanceState);
        try {
            if (sInstanceReceiver != null) {
                sInstanceReceiver.onCreate(this, savedInstanceState);
            }
        } catch (Exception e) {
            
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            if (sInstanceReceiver != null) {
                sInstanceReceiver.onStart(this);
            }
        } catch (Exception e) {
            
        }
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        try {
            if (sInstanceReceiver != null) {
                sInstanceReceiver.onPostResume(this);
            }
        } catch (Exception e) {
            
        }
    }
        
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (sInstanceReceiver != null) {
                sInstanceReceiver.onResume(this);
            }
        } catch (Exception e) {
            
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (sInstanceReceiver != null) {
                sInstanceReceiver.onStop(this);
            }
        } catch (Exception e) {
            
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (sInstanceReceiver != null) {
                sInstanceReceiver.onDestroy(this);
            }
        } catch (Exception e) {
            
        }
    }
}
