/*
 * Tests the main menu on a Phone by calling onTouch directly and drawing menu frames with settle
 * until the sideways-scrolling camera rests on a screen. setUp marks the intro as over and settles
 * the camera before each test. The tests cover the name dialog, the swipe threshold, the sound
 * button, the mode switch and the start band.
 */
package com.miroto.soccerjump.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.miroto.soccerjump.Phone;
import com.miroto.soccerjump.game.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
	Phone phone;
	Application app;
	MainMenu menu;

	@Before
	public void setUp() {
		phone = new Phone();
		app = phone.app;
		menu = app.mainMenu;
		// the intro slide is over
		menu.firstDrawnTime = 1;
		app.titleScreen.readyToScroll = true;
		settle();
	}

	void tap(int x, int y) {
		menu.onTouch(MotionEvent.ACTION_DOWN, x, y);
		menu.onTouch(MotionEvent.ACTION_UP, x, y);
	}

	void swipe(int fromX, int toX) {
		// Two moves and a release at y=300; only the x distance differs between swipes.
		menu.onTouch(MotionEvent.ACTION_DOWN, fromX, 300);
		menu.onTouch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300);
		menu.onTouch(MotionEvent.ACTION_MOVE, toX, 300);
		menu.onTouch(MotionEvent.ACTION_UP, toX, 300);
	}

	/** Draws menu frames until the camera has come to rest; returns the screen it rests on. */
	int settle() {
		// A large step of 0.2 s per frame, so 30 frames are expected to be enough for the camera
		// to stop.
		app.elapsed = 0.2;
		for (int i = 0; i < 30; i++) {
			app.rend.startFrame(null);
			menu.doDraw(app.rend.canvas);
			app.rend.endFrame();
		}
		// A camPosX between two screens means the camera had not stopped; otherwise the screen
		// index is camPosX / screenWidth.
		assertEquals(0, menu.camPosX % menu.screenWidth, 0);
		return (int) menu.camPosX / menu.screenWidth;
	}

	@Test
	public void firstStartAsksForANameOfThreeToTwelveCharacters() {
		// With readyToScroll cleared, idling the looper is expected to bring up the name dialog.
		app.titleScreen.readyToScroll = false;
		Phone.idleMainLooper();
		NameDialog dialog = (NameDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Button ok = dialog.getButton(Dialog.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());
		// Two characters are too few, and "anonymous" is refused even though its length is
		// allowed.
		dialog.input.setText("ab");
		assertFalse(ok.isEnabled());
		dialog.input.setText("anonymous");
		assertFalse(ok.isEnabled());
		dialog.input.setText("Alice in Wonderland");
		// Input is cut to 12 characters, so "Alice in Wonderland" keeps "Alice in Won".
		assertEquals("Alice in Won", dialog.input.getText().toString());
		dialog.input.setText("Alice");
		assertTrue(ok.isEnabled());
		ok.performClick();
		Phone.idleMainLooper();
		assertEquals("Alice", app.gameScreen.playerName);
		// OK sets the player's name, lets the title scroll again and closes the dialog.
		assertTrue(app.titleScreen.readyToScroll);
		assertFalse(dialog.isShowing());

		// tapping the name on the title screen opens the dialog again
		app.rend.startFrame(null);
		app.titleScreen.doDraw();
		app.titleScreen.onTouch(MotionEvent.ACTION_UP, 100, 190);
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void swipeOfMoreThan40MovesOneScreen() {
		// The menu rests on screen 1 at first.
		assertEquals(1, settle());
		// A swipe of 100 moves one screen, while 250 to 210, a swipe of exactly 40, does not.
		swipe(250, 150);
		assertEquals(2, settle());
		swipe(250, 210);
		assertEquals(2, settle());
		swipe(150, 250);
		swipe(150, 250);
		// From screen 2, three swipes right end on 0, so the third goes no further.
		swipe(150, 250);
		assertEquals(0, settle());
		// Six swipes left from 0 stop at 4, so the last two move nothing.
		for (int i = 0; i < 6; i++)
			swipe(250, 150);
		assertEquals(4, settle());
	}

	@Test
	public void soundButtonFlipsTheSound() {
		// The button toggles at (30, 500); a tap at y=470 in the same column misses it.
		tap(30, 500);
		assertFalse(app.soundOn);
		tap(30, 470);
		assertFalse(app.soundOn);
		tap(30, 500);
		assertTrue(app.soundOn);
	}

	@Test
	public void modeImageSwitchesTheModeAndItsArt() {
		swipe(150, 250);
		assertEquals(0, settle());
		// Cleared first, so the checks below show that a mode change sets both flags again.
		app.globalScoreScreen.waitingForHighestScore = false;
		app.countryScoreScreen.waitingForHighestScore = false;
		// a drag of more than 8 is no tap
		menu.onTouch(MotionEvent.ACTION_DOWN, 140, 160);
		menu.onTouch(MotionEvent.ACTION_UP, 149, 160);
		assertEquals(0, app.gameMode);
		// nor is a tap beside the image
		tap(30, 160);
		assertEquals(0, app.gameMode);
		tap(140, 160);
		assertEquals(1, app.gameMode);
		assertTrue(app.globalScoreScreen.waitingForHighestScore);
		assertTrue(app.countryScoreScreen.waitingForHighestScore);
		app.rend.startFrame(null);
		// mode 1's light background from assets/splatterJump/
		int pixel = app.rend.getSprite(app.gameScreen.backGameImage1).bitmap.getPixel(5, 5);
		// The low byte of an ARGB pixel is blue; above 0xc0 means the light picture was loaded.
		assertTrue(Integer.toHexString(pixel), (pixel & 0xff) > 0xc0);
		tap(140, 160);
		assertEquals(0, app.gameMode);
	}

	@Test
	public void startBandStartsAGameAndHidesTheAd() {
		Phone.idleMainLooper();
		assertEquals(View.VISIBLE, app.mAd.getVisibility());
		// Taps at x=70 and at y=440 miss the start band; only the tap at (160, 500) starts a game
		// and hides the ad.
		tap(70, 500);
		assertEquals(View.VISIBLE, app.mAd.getVisibility());
		tap(160, 440);
		assertEquals(View.VISIBLE, app.mAd.getVisibility());
		tap(160, 500);
		assertEquals(View.INVISIBLE, app.mAd.getVisibility());
	}
}
