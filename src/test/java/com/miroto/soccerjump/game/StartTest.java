package com.miroto.soccerjump.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;

import com.admob.android.ads.AdView;
import com.miroto.soccerjump.BitmapSurfaceHolder;
import com.miroto.soccerjump.Phone;
import com.miroto.soccerjump.R;
import com.miroto.soccerjump.engine.AndroidActivity;
import com.miroto.soccerjump.engine.AndroidView;
import com.miroto.soccerjump.engine.Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void surfaceStartsTheThreadWhichDrawsTheTitleThenTheMenu() throws Exception {
		AndroidActivity activity = Robolectric.buildActivity(AndroidActivity.class).setup().get();
		AndroidView view = activity.findViewById(R.id.lunar);
		Application app = Application.getInstance();
		BitmapSurfaceHolder holder = new BitmapSurfaceHolder(480, 800);
		app.mSurfaceHolder = holder;
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		long end = System.currentTimeMillis() + 30000;
		while (holder.framesPosted < 5 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		app.setRunning(false);
		assertTrue(app.gameScreen.initDone);
		// first frame: the black loading text at (70, 280), virtual
		assertNear(Color.BLACK, holder.firstPosted.getPixel(115, 435));
		// then the menu: the green start button at the bottom
		assertNear(0xff228b22, holder.copyPosted().getPixel(145, 690));
	}

	@Test
	public void activityStartsTheGameAndLoadsEverything() throws Exception {
		AndroidActivity activity = Robolectric.buildActivity(AndroidActivity.class).setup().get();
		AndroidView view = activity.findViewById(R.id.lunar);
		AdView ad = activity.findViewById(R.id.ad);
		assertNotNull(view);
		Application app = Application.getInstance();
		assertEquals(Application.STATE_MAIN_MENU, app.appState);
		assertEquals(ad, app.mAd);

		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ad.getVisibility());

		app.rend.doInit();
		app.gameScreen.doInit();
		assertTrue(app.gameScreen.initDone);
		for (int mode = 0; mode < 2; mode++) {
			// every sprite of the mode at its PNG's size; frame strips cut by animInfo.txt
			Set<String> loaded = new TreeSet<>();
			for (Renderer.Sprite sprite : ((Vector<Renderer.Sprite>[]) Phone.get(app.rend, "sprites"))[mode]) {
				String name = (String) Phone.get(sprite, "name");
				// glyphs cut from a font sheet, and the font sheets: checked below by width
				if (name == null || name.contains("font_"))
					continue;
				loaded.add(name.substring(name.indexOf('/') + 1) + ".png");
				int[] size = sizeOf(name);
				assertEquals(name, size[0], sprite.width);
				assertEquals(name, size[1], sprite.height);
				assertEquals(name, size[0] / sprite.getNumFrames(0), (int) sprite.frameWidth);
			}
			Set<String> files = new TreeSet<>();
			for (String file : app.mContext.getAssets().list(mode == 0 ? "" : "splatterJump")) {
				file = file.replace("splatterJump/", "");
				if (file.endsWith(".png") && !file.contains("/") && !file.startsWith("font_"))
					files.add(file);
			}
			assertEquals(files, loaded);
			// glyphs from the font sheet: "W" is wider than the 8 px a missing glyph counts
			app.gameMode = mode;
			app.rend.startFrame(null);
			assertTrue(app.rend.getTextWidth("W", null) > 8);
		}
		// a sprite without its file fails the load instead of taking the last one's picture
		assertThrows(RuntimeException.class, () -> app.rend.loadSprite("no_such_sprite"));
		for (int sound = 1; sound <= 7; sound++)
			app.soundManager.play(sound);
	}

	/** Sprites are decoded as RGB_565, so colours come back a little off. */
	static void assertNear(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 8);
	}

	private int[] sizeOf(String name) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(Application.getInstance().mContext.getAssets().open(name + ".png"), null, o);
		return new int[] { o.outWidth, o.outHeight };
	}
}
