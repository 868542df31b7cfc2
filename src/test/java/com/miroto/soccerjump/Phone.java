package com.miroto.soccerjump;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;

import com.miroto.soccerjump.engine.AndroidActivity;
import com.miroto.soccerjump.engine.AndroidView;
import com.miroto.soccerjump.game.Application;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import scoreserver.ScoreServer;

/**
 * Starts AndroidActivity as the system does and gives its game a 480x800 screen. The game thread
 * is not started: the work of its first frame is done here, and tests drive the game through its
 * own steps from then on.
 */
public class Phone {
	public final ActivityController<AndroidActivity> controller;
	public final AndroidActivity activity;
	public final AndroidView view;
	public final Application app;
	public final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(480, 800);

	public Phone() {
		controller = Robolectric.buildActivity(AndroidActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.lunar);
		app = Application.getInstance();
		app.mSurfaceHolder = holder;
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		app.virtualScreenWidth = app.rend.getSurfaceWidth();
		app.virtualScreenHeight = app.rend.getSurfaceHeight();
		app.rend.doInit();
		app.rend.startFrame(null);
		app.titleScreen.doDraw();
		app.rend.endFrame();
		app.gameScreen.doInit();
	}

	/** Starts the score server on this machine; the proxy settings lead the game's requests to it. */
	public static HttpServer startScoreServer() throws IOException {
		HttpServer server = ScoreServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	public static void stopScoreServer(HttpServer server) {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		if (!done.getAsBoolean())
			throw new AssertionError("not done in time");
	}

	public static void idleMainLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Object get(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	public static void set(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
