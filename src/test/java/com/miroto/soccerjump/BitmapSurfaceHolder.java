/*
 * Gives drawing code a surface backed by two bitmaps. Every lockCanvas wraps the same drawing
 * bitmap. unlockCanvasAndPost copies that bitmap into the posted bitmap under the object's lock,
 * keeps a copy of the very first frame, and counts frames so another thread can poll progress. The
 * remaining SurfaceHolder methods do nothing.
 */
package com.miroto.soccerjump;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Plays the phone's screen, which Robolectric lacks: each lockCanvas hands out a Canvas on one
 * bitmap, and each unlockCanvasAndPost copies it to the posted frame.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
	public final Bitmap bitmap;
	public final Bitmap posted;
	public Bitmap firstPosted;
	/**
	 * Volatile so that a test thread polling the count without the lock sees increments made by
	 * the drawing thread.
	 */
	public volatile int framesPosted;

	public BitmapSurfaceHolder(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		posted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public Canvas lockCanvas() {
		return new Canvas(bitmap);
	}

	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	public synchronized void unlockCanvasAndPost(Canvas canvas) {
		// Readers work from the separate posted bitmap, so drawing into bitmap for the next frame
		// never shows up in what copyPosted returns.
		new Canvas(posted).drawBitmap(bitmap, 0, 0, null);
		// The post-increment compares the old count, so only the first post stores firstPosted.
		if (framesPosted++ == 0)
			firstPosted = copyPosted();
	}

	/**
	 * Synchronized with unlockCanvasAndPost so a copy is never taken while posted is being
	 * overwritten; the false makes the copy immutable.
	 */
	public synchronized Bitmap copyPosted() {
		return posted.copy(Bitmap.Config.ARGB_8888, false);
	}

	public Rect getSurfaceFrame() {
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	public void addCallback(Callback callback) {}
	public void removeCallback(Callback callback) {}
	public boolean isCreating() { return false; }
	public void setType(int type) {}
	public void setFixedSize(int width, int height) {}
	public void setSizeFromLayout() {}
	public void setFormat(int format) {}
	public void setKeepScreenOn(boolean screenOn) {}
	public Surface getSurface() { return null; }
}
