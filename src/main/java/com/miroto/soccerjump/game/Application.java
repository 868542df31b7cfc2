package com.miroto.soccerjump.game;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

import com.admob.android.ads.AdView;
import com.miroto.soccerjump.engine.AndroidActivity;
import com.miroto.soccerjump.engine.AndroidView;
import com.miroto.soccerjump.engine.HttpPoster;
import com.miroto.soccerjump.engine.Renderer;
import com.miroto.soccerjump.engine.SoundManager;
import com.miroto.soccerjump.menu.GlobalScoreScreen;
import com.miroto.soccerjump.menu.LocalScoreScreen;
import com.miroto.soccerjump.menu.MainMenu;
import com.miroto.soccerjump.menu.PostScoreScreen;
import com.miroto.soccerjump.menu.SelectModeScreen;
import com.miroto.soccerjump.menu.TitleScreen;

/**
 * Game loop thread that also receives touch and accelerometer callbacks. The constructor publishes
 * itself as the shared instance, so getInstance() returns the most recently constructed
 * Application and null before the first one.
 */
public class Application extends Thread implements View.OnTouchListener, SensorListener {
	private static Application instance;
	public static Application getInstance() { return instance; }

	/*
	 * State-tracking constants
	 */
	public static final int STATE_LOSE = 1;		// player lost
	public static final int STATE_PAUSE = 2;	// paused
	public static final int STATE_READY = 3;	// starting a new game...
	public static final int STATE_RUNNING = 4;	// game running
	public static final int STATE_WIN = 5;		// player has beaten the game
	public static final int STATE_MAIN_MENU = 6;	// user is viewing the main menu
	public static final int STATE_VIEW_GLOBAL_SCORE = 7;	// user is viewing global high scores
	public static final int STATE_VIEW_LOCAL_SCORE = 8;	// user is viewing local high scores
	public int adYOff = 25;

	public boolean soundOn = true;
	
	public static final int GM_SOCCER_JUMP = 0;
	public static final int GM_SPLATTER_JUMP = GM_SOCCER_JUMP + 1;
	public static final int NUM_GAME_MODES = 2;

	/**
	 * Indexed by the GM_* constants, so it must keep exactly NUM_GAME_MODES entries in the same
	 * order.
	 */
	public static final String gameModeDir[] =
	{
		"",
		"splatterJump/",
	};
	public int gameMode = GM_SOCCER_JUMP;

	protected static final long WAKE_LOCK_DELAY = 20000;
	protected long lastWakeLock;

	public double elapsed;
	public float fps;

	// Game thread
	private boolean mRun = false;

	float accelX = 0.0f;
	private float accelY = 0.0f;
	private float accelZ = 0.0f;

	public boolean isDevVersion = false; 
	
	public int virtualScreenHeight = 1;
	public int virtualScreenWidth = 1;
	public RectF mScratchRect;
	public SurfaceHolder mSurfaceHolder;
	public GameScreen gameScreen;
	public MainMenu mainMenu;
	public TitleScreen titleScreen;
	public GlobalScoreScreen globalScoreScreen;
	public GlobalScoreScreen countryScoreScreen;
	public LocalScoreScreen localScoreScreen;
	public PostScoreScreen postScoreScreen;
	public SelectModeScreen selectModeScreen;
	public long mLastTime;
	public Renderer rend;
	public Context mContext;
	public SoundManager soundManager;
	public HttpPoster httpPoster;
	private String deviceID;
	public AndroidActivity activity;
	public float minFps;
	private double minFpsTime;
	private float[] fpsSample = new float[3];
	private int curFpsSample = 0;
	public volatile boolean threadSuspended;
	public AdView mAd;

	public Application(Context context, AndroidView view, SurfaceHolder surfaceHolder) {
		instance = this;

		// get handles to some important objects
		mSurfaceHolder = surfaceHolder;

		mContext = context;

		rend = new Renderer(context, this);
		gameScreen = new GameScreen(this, rend);
		mainMenu = new MainMenu(this);
		titleScreen = new TitleScreen(this);
		globalScoreScreen = new GlobalScoreScreen(this, false);
		countryScoreScreen = new GlobalScoreScreen(this, true);
		localScoreScreen = new LocalScoreScreen(this);
		postScoreScreen = new PostScoreScreen(this);
		selectModeScreen = new SelectModeScreen(this);
		httpPoster = new HttpPoster("http://scores.example/highScore.php");
		// Local scores are loaded before the global and country requests are issued, so the player
		// name read from the file is already set on gameScreen.
		localScoreScreen.readScores();
		globalScoreScreen.requestScores(false);
		countryScoreScreen.requestScores(false);
		gameScreen.doInitialScoresRequest();

		soundManager = new SoundManager(context);
		
		appState = STATE_MAIN_MENU;
		
		// listen for touches
		view.setOnTouchListener(this);
		
		// register our interest in hearing about sensor updates
		SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// registerListener returns false when there is no accelerometer. In that case the listener
		// is removed and accelX/Y/Z stay at 0.
		boolean accelSupported = sensorMgr.registerListener(this,
				SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_GAME);
		if (!accelSupported) {
			sensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
		}
		minFps = 0;
		minFpsTime = 0;
	}

	/**
	 * Pauses the physics update/animation.
	 */
	public void pauseThread() {
		// The run loop only checks this flag at the top of each frame, so the frame already in
		// progress still completes.
		threadSuspended = true;
	}

	/**
	 * Unpauses the physics update & animation.
	 */
	public synchronized void unpauseThread() {
		// notify() must be called while holding this object's monitor, which is why this method is
		// synchronized and pauseThread is not.
		threadSuspended = false;
		notify();
	}

	/**
	 * Restores game state from the indicated Bundle. Typically called when
	 * the Activity is being restored after having been previously
	 * destroyed.
	 * 
	 * @param state
	 *            Bundle containing the game state
	 */
	public synchronized void restoreState(Bundle state) {
		setState(STATE_PAUSE);
	}

	int appState;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.hardware.SensorListener#onAccuracyChanged(int, int)
	 */
	public void onAccuracyChanged(int sensor, int accuracy) 
	{
		if (sensor == SensorManager.SENSOR_ACCELEROMETER)
		{
			switch (accuracy)
			{
			case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
			case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
			case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
			case SensorManager.SENSOR_STATUS_UNRELIABLE:
				break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.hardware.SensorListener#onSensorChanged(int, float[])
	 */
	public void onSensorChanged(int sensor, float[] values)
	{
		if (sensor == SensorManager.SENSOR_ACCELEROMETER)
		{
			accelX = values[0];
			accelY = values[1];
			accelZ = values[2];
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Converts screen pixels to virtual coordinates. For example, with screenScaleX of 1.5, a
		// touch at x=300 reaches the screens as x=200.
		int x = (int) (event.getX() / rend.screenScaleX);
		int y = (int) (event.getY() / rend.screenScaleY);
		if (appState == STATE_MAIN_MENU)
			mainMenu.onTouch(event.getAction(), x, y);
		else if (appState == STATE_VIEW_GLOBAL_SCORE)
			globalScoreScreen.onTouch(event.getAction(), x, y);
		else if (appState == STATE_VIEW_LOCAL_SCORE)
			localScoreScreen.onTouch(event.getAction(), x, y);
		else if (appState != STATE_LOSE && appState != STATE_WIN)
			gameScreen.onTouch(event.getAction(), x, y);
		else
			mainMenu.onTouch(event.getAction(), x, y);
		return true;
	}
	
	public boolean doKeyDown(int keyCode, KeyEvent msg) 
	{
		boolean handled = false;
		boolean isStart = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_SPACE);

		if (isStart && (appState == STATE_READY || appState == STATE_MAIN_MENU))
		{
			gameScreen.doStart();
			handled = true;
		}
		else if (appState == STATE_RUNNING)
		{
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE)
			{
				handled = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_Q)
			{
				handled = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_W)
			{
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Handles a key-up event.
	 * 
	 * @param keyCode the key that was released
	 * @param msg the original event object
	 * @return true if the key was handled and consumed, or else false
	 */
	public boolean doKeyUp(int keyCode, KeyEvent msg) {
		boolean handled = false;

		if (appState == STATE_RUNNING)
		{
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_Q)
			{
				handled = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_W)
			{
				handled = true;
			}
		}

		// Releasing center or space toggles pause. From RUNNING it pauses; from any other state
		// unpause() forces RUNNING.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE)
		{
			if (appState == STATE_RUNNING)
				pause();
			else
				unpause();
			handled = true;
		}
		
		return handled;
	}

	/**
	 * Typically called when the Activity is being suspended.
	 * 
	 * @return the given Bundle, unchanged
	 */
	public Bundle saveState(Bundle map) {
		return map;
	}

	/**
	 * Used to signal the thread whether it should be running or not.
	 * Passing true allows the thread to run; passing false will shut it
	 * down if it's already running. Calling start() after this was most
	 * recently called with false will result in an immediate shutdown.
	 * 
	 * @param b true to run, false to shut down
	 */
	public void setRunning(boolean b) {
		mRun = b;
	}

	/**
	 * Sets the game mode. That is, whether we are running, paused, in the
	 * failure state, in the victory state, etc.
	 * 
	 * @see #setState(int, CharSequence)
	 * @param mode one of the STATE_* constants
	 */
	public void setState(int mode) {
		setState(mode, null);
	}


	/**
	 * Sets the state (running, paused, etc).
	 * 
	 * @param state
	 *            one of the STATE_* constants
	 * @param message
	 *            ignored
	 */
	public void setState(int state, CharSequence message) {
		appState = state;
	}

	/* Callback invoked when the surface dimensions change. */
	public void setSurfaceSize(int width, int height) {
		virtualScreenWidth = width;
		virtualScreenHeight = height;
	}

	/**
	 * Pauses the physics update & animation.
	 */
	public void pause() {
		switch (appState)
		{
		case STATE_READY:
		case STATE_MAIN_MENU:
			break;
		case STATE_RUNNING:
			setState(STATE_PAUSE);
			break;
		}
	}
	
	public void unpause()
	{
		// Move the real time clock up to now
		mLastTime = System.currentTimeMillis();
		setState(STATE_RUNNING);
	}
	
	public void onResume()
	{
		threadSuspended = false;
	}

	@Override
	public void run()
	{
		// mRun is checked once per frame, so setRunning(false) takes effect only after the current
		// frame finishes.
		while (mRun)
		{
			if (threadSuspended)
			{
				try
				{
					// Polls every 300 ms instead of waiting on the monitor. Any exception,
					// including an interrupt, is ignored and the loop carries on.
					while (threadSuspended)
						Thread.sleep(300);
				}
				catch (Exception e)
				{
				}
			}
			// On the first pass the renderer is initialised and the title screen is drawn as a
			// single frame before gameScreen.doInit() runs.
			if (gameScreen.initDone == false)
			{
				virtualScreenWidth = rend.getSurfaceWidth();
				virtualScreenHeight = rend.getSurfaceHeight();
				rend.doInit();
				rend.startFrame(null);
				titleScreen.doDraw();
				rend.endFrame();
				gameScreen.doInit();
			}

			long now = System.currentTimeMillis();
			int elapsedMS = (int) (now - mLastTime);

			elapsed = (now - mLastTime) / 1000.0;
			// Clamps the step to between 0.001 and 0.2 seconds, so a 1 s stall advances the game
			// by only 0.2 s.
			if (elapsed == 0.0)
				elapsed = 0.001f;
			if (elapsed > 0.2f)
				elapsed = 0.2f;

			// fpsSample is a three-slot ring of per-frame rates (an elapsed of 0.02 s gives 50).
			// curFpsSample wraps back to 0 through the modulo.
			fpsSample[curFpsSample] = (float) (1.0 / elapsed);
			int j = curFpsSample;
			fps = 0;
			for (int i = 0; i < fpsSample.length; i++)
			{
				if (j < 0)
					j = fpsSample.length-1;
				fps += fpsSample[j];
				j--;
			}
			fps /= fpsSample.length;
			curFpsSample = (curFpsSample + 1) % fpsSample.length;
			
			mLastTime = now;

			// minFps holds the lowest rate seen and is reset to the current rate every 3 seconds.
			if ((now - minFpsTime) > 3000 || fps < minFps)
			{
				minFps = fps;
				minFpsTime = now;
			}

			try {
				virtualScreenWidth = rend.getSurfaceWidth();
				virtualScreenHeight = rend.getSurfaceHeight();
				rend.startFrame(null);
				// A null canvas ends run() and therefore the thread. The finally block still calls
				// endFrame().
				if (rend.canvas == null) return;
				if (gameScreen.initDone)
				{

					// Only RUNNING advances the game. PAUSE and READY still draw gameScreen, but
					// it stays frozen.
					if (appState == STATE_RUNNING)
					{
						gameScreen.update();
					}
					if (appState == STATE_MAIN_MENU)
						mainMenu.doDraw(rend.canvas);
					else if (appState == STATE_LOSE || appState == STATE_WIN)
						mainMenu.doDraw(rend.canvas);
					else if (appState == STATE_VIEW_GLOBAL_SCORE)
						globalScoreScreen.doDraw(rend.canvas);
					else if (appState == STATE_VIEW_LOCAL_SCORE)
						localScoreScreen.doDraw(rend.canvas);
					else {
						gameScreen.doDraw(rend.canvas);
					}
				}
			} catch (Exception ex) {
				Log.e("SketchJump", "Exception: " + ex);
				ex.printStackTrace();
			} finally {
				rend.endFrame();
			}
			// Caps the loop at about 50 fps. For example, if 12 ms have passed since the previous
			// frame, it sleeps for 8 ms.
			if (elapsedMS < 20 && elapsedMS > 0)
			{
				try 
				{
					Thread.sleep(20-elapsedMS);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	public String getDeviceID()
	{
		// The ID is looked up once and cached. A null or empty ID from the telephony service is
		// replaced by a fixed string.
		if (deviceID == null)
		{
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			if (deviceID == null || deviceID.length() <= 0)
				deviceID = "WOLF-DEV";
		}
		return deviceID;
	}

	public void showAd()
	{
		// fade-in may only be called from Activity thread
	    activity.runOnUiThread(new Runnable() {
	        public void run() {
	    		mAd.setVisibility(View.VISIBLE);
	    		AlphaAnimation a = new AlphaAnimation(0, 1);
	    		a.setDuration(400);
	    		a.setFillAfter(true);
	    		a.setInterpolator(new AccelerateInterpolator());
	    		mAd.startAnimation(a);
	        }
	    });
	}
	
	public void hideAd()
	{
		// no fade-out, ad must go away instantly
		mAd.setVisibility(View.INVISIBLE);
	}


}
