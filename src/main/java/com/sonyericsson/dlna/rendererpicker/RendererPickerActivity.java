/*
 * Hosts a renderer list fragment declared in the layout and forwards new intents and service
 * disconnection to it. Both the back key and a tap on the surrounding layout cancel the picker.
 * The only state is the fragment reference looked up in onCreate, so onNewIntent and
 * onServiceDisconnected depend on onCreate having run first.
 */
package com.sonyericsson.dlna.rendererpicker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.dlna.R;

/**
 * <p>
 * The Activity for showing renderer list.
 * </p>
 */
public class RendererPickerActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "SemcDlna: RendererPickerActivity: ";

    private static final boolean DEBUG = true;
    private static final boolean FUNCTION = DEBUG;

    private RendererPickerFragment mRendererFragment = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (FUNCTION) {
            Log.v(TAG, "onCreate/in");
        }
        setContentView(R.layout.renderer_list_activity);
        // The fragment is looked up once here, and the forwarding methods below reuse this
        // reference without querying the fragment manager again.
        mRendererFragment = (RendererPickerFragment)getFragmentManager()
                .findFragmentById(R.id.renderer_frag);
        // Clicks on the outer layout reach onClick, which cancels the picker the same way the back
        // key does.
        findViewById(R.id.renderer_layout).setOnClickListener(this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (FUNCTION) {
            Log.v(TAG, "onConfigurationChanged/in");
        }
        // Padding, top margin and height are read again from dimension resources, so they take the
        // values for the new configuration without the activity being recreated.
        View view = findViewById(R.id.renderer_layout);
        view.setPadding(
                (int)getResources().getDimension(R.dimen.renderer_list_padding_left),
                view.getPaddingTop(),
                (int)getResources().getDimension(R.dimen.renderer_list_padding_right),
                view.getPaddingBottom());
        view = findViewById(R.id.renderer_frag);
        ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).topMargin =
                (int)getResources().getDimension(R.dimen.renderer_list_marginTop);
        // setLayoutParams is called after the params are changed so the view requests a new layout
        // with the new margin and height.
        view.setLayoutParams(view.getLayoutParams());
        view.getLayoutParams().height =
                (int)getResources().getDimension(R.dimen.renderer_list_height);
        view.setLayoutParams(view.getLayoutParams());
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (DEBUG) {
            Log.v(TAG, "onRestart");
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        if (FUNCTION) {
            Log.v(TAG, "onNewIntent/in");
        }
        super.onNewIntent(intent);
        // Storing the intent makes later getIntent calls return it before the fragment handles it.
        setIntent(intent);
        mRendererFragment.onNewIntent(intent);
    }
    @Override
    public void onBackPressed() {
        if (FUNCTION) {
            Log.v(TAG, "onBackPressed/in");
        }
        // Always reports RESULT_CANCELED with an empty intent instead of running the default back
        // handling.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /*
     * Call when service disconnected.
     */
    public void onServiceDisconnected(final ComponentName name) {
        mRendererFragment.onServiceDisconnected(name);
    }

    @Override
    public void onClick(final View v) {
        onBackPressed();
    }
}
