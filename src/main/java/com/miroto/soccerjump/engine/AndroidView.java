package com.miroto.soccerjump.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.miroto.soccerjump.game.Application;

/**
 * SurfaceView whose surface lifecycle starts, suspends and resumes the game thread.
 */
public class AndroidView extends SurfaceView implements SurfaceHolder.Callback
{
	
	Renderer mRenderer;
	/** The game application and main game thread */
	Application gameApp;

	// constructor when we create this view, called by Android OS
	public AndroidView(Context context, AttributeSet attrs ) {
		super(context, attrs);
        // register as a listener to surface events
        SurfaceHolder holder = getHolder();           
        holder.addCallback(this);
        // The Application is created before any surface exists; surfaceCreated starts its thread
        // once the surface is ready.
        gameApp = new Application(getContext(), this, holder);
	}

	/* Callback invoked when the surface dimensions change. */
	@Override
	public void surfaceChanged(SurfaceHolder holder2, int format, int width, int height) {
		// make sure we have a good size for base dimensions, re-set scale
		gameApp.rend.onSurfaceChanged(null, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder2) {		
		Log.i("", "surfaceCreated():...");
		
		// make sure main game thread is active from now on
		gameApp.setRunning(true);
		
		try {
			// first time, we open the thread
			if (gameApp.getState() == Thread.State.NEW) {
				// A Thread can be started only once, so later surface recreations just clear the
				// suspend flag.
				gameApp.start();
			}
			else {
				gameApp.threadSuspended = false;
			}
		}
		catch (Exception e) {
			System.out.println("EXCEPTION: surfaceCreated(): " + e );
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("", "surfaceDestroyed():...");
		// since we destroy surface, we also suspend the thread
		// to avoid doing operations on graphics that does not exist
		gameApp.threadSuspended = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent msg) {
		// Returns true so every touch is consumed here; the event itself is not read.
		return true;
	}

	public void onPause() {
		Log.i("", "onPause():...");
		// Only suspends the thread; it stays alive, and onResume later hands control back through
		// gameApp.onResume.
		gameApp.threadSuspended = true;
	}

	public void onResume() {
		Log.i("", "onResume():...");
		gameApp.onResume();
	}
}
