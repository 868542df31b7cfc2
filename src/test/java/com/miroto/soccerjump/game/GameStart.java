/*
 * Runs the whole app under Robolectric for a manual session. launch builds AndroidActivity, adds
 * an accelerometer if the shadow sensor manager has none, and gives the view a
 * BitmapSurfaceHolder, so the game's own thread draws the frames. Each script line becomes one
 * step: it waits, touches, tilts, presses a key, fills in or confirms the latest dialog, saves the
 * last posted frame, or pauses, resumes or restarts the activity. After each step one status line
 * is printed.
 */
package com.miroto.soccerjump.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.miroto.soccerjump.BitmapSurfaceHolder;
import com.miroto.soccerjump.R;
import com.miroto.soccerjump.engine.AndroidActivity;
import com.miroto.soccerjump.engine.AndroidView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the game as a phone would: Robolectric launches AndroidActivity, and this class plays the
 * screen (a 480x800 surface), the touch panel, the accelerometer and the keys, following a small
 * script named by -Dscript (see README). Not part of the test suite: run it with -Dtest=GameStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
	/**
	 * Indexed directly by app.appState, so its order must follow the Application state numbers
	 * from 0 to 8.
	 */
	static final String[] STATES = { "?", "LOSE", "PAUSE", "READY", "RUNNING", "WIN", "MAIN_MENU",
			"VIEW_GLOBAL_SCORE", "VIEW_LOCAL_SCORE" };

	ActivityController<AndroidActivity> controller;
	AndroidActivity activity;
	AndroidView view;
	BitmapSurfaceHolder holder;
	Application app;
	SensorManager sensorManager;

	@Test
	public void start() throws Exception {
		// Android log output goes to the console, next to the step lines.
		ShadowLog.stream = System.out;
		String script = System.getProperty("script", "");
		// With no -Dscript, the session waits 4 s and saves target/start.png.
		List<String> steps = script.isEmpty() ? Arrays.asList("wait 4", "shot start")
				: Files.readAllLines(new File(script).toPath());
		// -Dcountry sets the network country the telephony shadow reports, before the activity is
		// launched.
		String country = System.getProperty("country", "");
		if (!country.isEmpty()) {
			TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(tm).setNetworkCountryIso(country);
		}
		launch();
		for (String line : steps) {
			line = line.trim();
			// Blank lines and lines starting with # are skipped.
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			step(line);
			System.out.println("> " + line + " | state=" + STATES[app.appState] + " mode=" + app.gameMode
					+ " name=" + app.gameScreen.playerName + " score=" + app.gameScreen.curPoints
					+ " sound=" + (app.soundOn ? "on" : "off") + " tilt=" + app.accelX);
		}
		controller.pause().stop().destroy();
	}

	/** Starts the activity and gives its view a surface, as the system and the screen do. */
	void launch() throws InterruptedException {
		controller = Robolectric.buildActivity(AndroidActivity.class);
		// The sensor service comes from the built activity before setup, so the accelerometer
		// exists before the activity's lifecycle runs.
		sensorManager = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		activity = controller.setup().get();
		view = activity.findViewById(R.id.lunar);
		app = Application.getInstance();
		holder = new BitmapSurfaceHolder(480, 800);
		app.mSurfaceHolder = holder;
		// Unlike Phone, this calls surfaceCreated, so the game runs on its own thread.
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		// Half a second lets the first frames be posted before the first step.
		idle(0.5);
	}

	void step(String line) throws Exception {
		// Splits off the command word. The rest stays whole in arg for wait, tilt, type and shot,
		// and is split again into a for touches and keys.
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] a = arg.split("\\s+");
		switch (w[0]) {
		case "wait":
			idle(Double.parseDouble(arg));
			break;
		case "down":
			touch(MotionEvent.ACTION_DOWN, a);
			break;
		case "move":
			touch(MotionEvent.ACTION_MOVE, a);
			break;
		case "up":
			touch(MotionEvent.ACTION_UP, a);
			break;
		case "tilt":
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// The tilt value becomes the x acceleration, with 9.81 on z.
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
					new float[] { Float.parseFloat(arg), 0, 9.81f }).build());
			break;
		case "key":
			// Numeric key codes pass through unchanged; names get the KEYCODE_ prefix, so "key
			// down space" sends KEYCODE_SPACE.
			String code = a[1].matches("\\d+") ? a[1] : "KEYCODE_" + a[1].toUpperCase();
			int action = a[0].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
			activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.keyCodeFromString(code)));
			break;
		case "type":
			// Writes the text into the first EditText found in the latest dialog's view tree.
			findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(arg);
			break;
		case "ok":
			View ok = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE);
			// A disabled OK is only reported, not clicked, so the script goes on.
			if (ok.isEnabled())
				ok.performClick();
			else
				System.out.println("OK is disabled");
			idle(0.1);
			break;
		case "shot":
			// For example, "shot menu" writes target/menu.png from a copy of the last posted
			// frame.
			File file = new File("target/" + arg + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				holder.copyPosted().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + file);
			break;
		case "pause":
			controller.pause();
			break;
		case "resume":
			controller.resume();
			break;
		case "restart":
			// restart ends the activity and runs launch again, with a new activity, holder and
			// sensor lookup.
			controller.pause().stop().destroy();
			launch();
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + line);
		}
	}

	void touch(int action, String[] xy) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the last argument is the meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
	}

	/** Lets real time pass for the game thread while the main looper runs what is posted to it. */
	void idle(double seconds) throws InterruptedException {
		// The loop runs at least once, so "wait 0" still idles the looper one time.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Depth-first search of the view tree; it returns null if there is no EditText.
	 */
	static EditText findEditText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}
}
