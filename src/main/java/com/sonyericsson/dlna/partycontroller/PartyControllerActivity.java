/*
 * Hosts PartyFragment full-screen, with a party logo and title in the action bar. Key events go to
 * the fragment first and reach the default handling only if it does not consume them. Pressing
 * back, tapping the home icon or clicking the fragment container all end the activity with
 * RESULT_CANCELED.
 */
package com.sonyericsson.dlna.partycontroller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.library.LibraryUtil;

public class PartyControllerActivity extends Activity implements View.OnClickListener {
	
	private final static String FTAG = "PartyFragment";

	private final static String TAG = "SemcDlna: PartyControllerActivity: ";
	
	private final static boolean DEBUG = true;
	
	private final static boolean FUNCTION = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (DEBUG || FUNCTION){
			Log.v(TAG, "onCreate/in");
		}
		
	    initiateActionbar();
		
		setContentView(R.layout.party_fragments);
		
		View v = findViewById(R.id.fragment_container);
		// A click on the container goes to onClick, which closes the activity.
		v.setOnClickListener(this);
		if (savedInstanceState == null) {
		Fragment pf = new PartyFragment();
	    FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    // The tag FTAG is what dispatchKeyEvent later uses to find this fragment.
	    transaction.add(R.id.fragment_container, pf, FTAG).commit();
		}
	    if (DEBUG || FUNCTION){
	    	Log.v(TAG, "onCreate/out");
	    }
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (DEBUG || FUNCTION){
			Log.v(TAG, "onConfigurationChanged/in");
		}
		// On tablets the container height is re-read from the dimension resource after each
		// configuration change, because the resource value can differ per configuration.
		if(LibraryUtil.isCurrentDeviceTablet()){
			View v = findViewById(R.id.fragment_container);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = (int)getResources().getDimension(R.dimen.party_renderer_list_height);
			v.setLayoutParams(lp);
		}
	}
	
	private void initiateActionbar(){
		ActionBar actionBar = getActionBar();
	    if (actionBar != null) {
	        // DISPLAY_HOME_AS_UP makes the icon deliver android.R.id.home, which
	        // onOptionsItemSelected routes to onBackPressed.
	        int options = ActionBar.DISPLAY_HOME_AS_UP |
	                ActionBar.DISPLAY_SHOW_HOME |
	                ActionBar.DISPLAY_SHOW_TITLE |
	                ActionBar.DISPLAY_USE_LOGO;
	        actionBar.setDisplayOptions(options);
	        Drawable mPartyIcon = getResources().getDrawable(
					R.drawable.party_streaming_list_icn);
			actionBar.setLogo(mPartyIcon);
			actionBar.setTitle(R.string.dlna_strings_party_main_title_txt);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    boolean ret;
	    switch (item.getItemId()) {
	        case android.R.id.home: {
	            onBackPressed();
	            ret = true;
	            break;
	        }
	        default: {
	            ret = super.onOptionsItemSelected(item);
	            break;
	        }
	    }
	    return ret;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (DEBUG || FUNCTION){
			Log.v(TAG, "dispatchKeyEvent/in");
		}
		boolean handled = false;
		PartyFragment pf = (PartyFragment)getFragmentManager().findFragmentByTag(FTAG);
		if(pf!=null){
			if (DEBUG){
				Log.v(TAG, "pf.handleKeyEvent");
			}
			// The fragment sees the key first; a null fragment or an unhandled key falls through
			// to the default dispatch.
			handled = pf.handleKeyEvent(event);
		}
		if(handled==false){	
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (DEBUG || FUNCTION){
			Log.v(TAG, "onDestroy/in");
		}
		
		if (DEBUG || FUNCTION){
			Log.v(TAG, "onDestroy/out");
		}
	}

	@Override
	public void onBackPressed(){
		if (DEBUG || FUNCTION){
			Log.v(TAG, "onBackPressed/in");
		}
		
        // Every exit path ends here, so the caller always receives RESULT_CANCELED.
        this.setResult(RESULT_CANCELED);
        finish();
		
		if (DEBUG || FUNCTION){
			Log.v(TAG, "onBackPressed/out");		
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (DEBUG || FUNCTION){
			Log.v(TAG, "onResume");		
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (DEBUG || FUNCTION){
			Log.v(TAG, "onPause");		
		}
	}
	
	@Override
	public void onClick(View v) {
		if (DEBUG || FUNCTION){
			Log.v(TAG, "onClick");
		}
		onBackPressed();
	}
	
	
}
