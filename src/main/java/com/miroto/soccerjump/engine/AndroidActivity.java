package com.miroto.soccerjump.engine;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.admob.android.ads.AdView;
import com.miroto.soccerjump.R;

/**
 * Hosts the game's SurfaceView and the ad view, and passes lifecycle events to the game thread and
 * the sound manager.
 */
public class AndroidActivity extends Activity {
	private AndroidView view;   
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // keep the screen on and run full screen
        Window win = getWindow();
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    	| WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // The same value is passed as both flags and mask, so only these two window bits change.
        win.setFlags(flags, flags);
                
    	// we want full screen for in-game
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView; Android throws if they are
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		// so we can make use of the volume controls
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // we use an xml file to hold our SurfaceView
        setContentView(R.layout.lunar_layout);
        // tie to the SurfaceView that can be active or menu
        view = (AndroidView)findViewById(R.id.lunar);
        // tie to the ad view in the xml file
        AdView ad = (AdView)findViewById(R.id.ad);
        ad.setAdListener(new MyAdListener());
        
        // by giving a hook to our app, we can call back to draw to the view, also
        // get all kinds of information from app after user has returned from other activities such as the Admob activity
        view.gameApp.activity = this;
        // The game thread shows and hides the ad through this reference, so it must be set before
        // showAd is called.
        view.gameApp.mAd = ad;
        
        // for now always show ad at start
        view.gameApp.showAd();
     }
    
	@Override 
	protected void onDestroy() 
	{ 
		// by always giving these back to the system, we avoid hanging apps
		if (view.gameApp.soundManager != null) {
			view.gameApp.soundManager.cleanup();
		}
		
    	// Volume keys go back to the ringer stream once the game is gone.
    	setVolumeControlStream(AudioManager.STREAM_RING);
		
		super.onDestroy(); 
	}           

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // keys the game does not handle go on to the default handling, so BACK still leaves
        return view.gameApp.doKeyDown(keyCode, msg) || super.onKeyDown(keyCode, msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return view.gameApp.doKeyUp(keyCode, msg) || super.onKeyUp(keyCode, msg);
    }

    @Override
    protected void onPause() {
    	if (view.gameApp.soundManager != null) {
    		view.gameApp.soundManager.stopAll();
    	}
        // when we leave the game, always give up the sound system by code
        setVolumeControlStream(AudioManager.STREAM_RING);
        super.onPause();
        // Sound is stopped before the view suspends the game thread.
        view.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // make sure we always got the sound
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The game resumes only after the Activity itself has resumed.
		view.onResume();
    }    
}
