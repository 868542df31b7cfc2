/*
 * Drives GameScreen through a Phone whose game thread never runs. frames() moves both game clocks
 * by 20 ms and then updates and draws one frame, so the results depend on real time only where
 * Thread.sleep covers the delay after death. Each test builds one situation by writing private
 * fields such as position, speed and the actor pool through reflection. It then runs a frame or
 * more and reads the fields back.
 */
package com.miroto.soccerjump.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.miroto.soccerjump.Phone;
import com.miroto.soccerjump.engine.ParticleSystem;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreenTest {
	Phone phone;
	Application app;
	GameScreen gs;

	@Before
	public void setUp() {
		phone = new Phone();
		app = phone.app;
		gs = app.gameScreen;
	}

	/** Frames of the running game, 20 ms each, as the game thread runs them. */
	void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Both clocks move by the same 20 ms: elapsed is in seconds and mLastTime in
			// milliseconds.
			app.elapsed = 0.02;
			app.mLastTime += 20;
			app.rend.startFrame(null);
			gs.update();
			gs.doDraw(app.rend.canvas);
			app.rend.endFrame();
		}
	}

	void startWithoutHowToPlay() {
		gs.doStart();
		// A tap at (160, 470) lies in the band that closes how-to-play, as
		// howToPlayHoldsThePlayerUntilTappedInItsBand shows.
		gs.onTouch(MotionEvent.ACTION_UP, 160, 470);
	}

	Actor[] actors() throws Exception {
		return (Actor[]) Phone.get(gs, "actors");
	}

	void key(int action, int code) {
		phone.activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	@Test
	public void howToPlayHoldsThePlayerUntilTappedInItsBand() {
		app.mainMenu.onTouch(MotionEvent.ACTION_DOWN, 160, 500);
		app.mainMenu.onTouch(MotionEvent.ACTION_UP, 160, 500);
		assertEquals(Application.STATE_RUNNING, app.appState);
		// A running game hides the ad.
		assertEquals(View.INVISIBLE, app.mAd.getVisibility());
		frames(20);
		// With how-to-play up, curPoints reaches 20 in 20 frames and then stays at 20 until the
		// right tap.
		assertEquals(20, gs.curPoints);
		// A tap at x=50 and one at y=510 both fall outside the band and leave how-to-play up.
		gs.onTouch(MotionEvent.ACTION_UP, 50, 470);
		gs.onTouch(MotionEvent.ACTION_UP, 160, 510);
		frames(20);
		assertEquals(20, gs.curPoints);
		gs.onTouch(MotionEvent.ACTION_UP, 160, 470);
		frames(20);
		assertTrue(gs.curPoints > 20);
	}

	@Test
	public void aBestLocalScoreOf700SkipsHowToPlay() {
		// With a local best of 700, points grow past 20 without any tap.
		app.localScoreScreen.addScore("Bob", null, 700, 10);
		gs.doStart();
		frames(20);
		assertTrue(gs.curPoints > 20);
	}

	@Test
	public void tiltSteersThePlayerWhoClimbsUntilAFallEndsTheGame() throws Exception {
		startWithoutHowToPlay();
		float startX = (Float) Phone.get(gs, "playerX");
		// x acceleration 2 with gravity on z; within 10 frames the player's x must grow by more
		// than 20.
		app.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 2, 0, 9.8f });
		frames(10);
		assertTrue((Float) Phone.get(gs, "playerX") > startX + 20);
		// The phone is level again, so the remaining frames measure climbing, not steering.
		app.onSensorChanged(SensorManager.SENSOR_ACCELEROMETER, new float[] { 0, 0, 9.8f });
		frames(100);
		assertTrue(gs.curPoints > 100);
		int platforms = 0, levels = 0;
		// The string lists the type numbers this test counts as platforms; of the live ones,
		// exactly one must be TYPE_LEVEL.
		for (Actor actor : actors())
			if (actor.inUse && "9999 1 4 3 2".contains("" + actor.type)) {
				platforms++;
				if (actor.type == Actor.TYPE_LEVEL)
					levels++;
			}
		assertTrue(platforms > 10);
		assertEquals(1, levels);

		// nothing below the player any more: it falls past the death line and explodes
		for (Actor actor : actors())
			actor.inUse = false;
		// The pool is emptied and the player is put at y=3000, so there is nothing to land on.
		Phone.set(gs, "curMaxY", 1000000);
		Phone.set(gs, "playerY", 3000f);
		// Capped at 300 frames (6 s of game time), so a player who never dies fails the assert
		// instead of hanging.
		for (int i = 0; i < 300 && gs.playerState != GameScreen.PLAYER_STATE_DEAD; i++)
			frames(1);
		assertEquals(GameScreen.PLAYER_STATE_DEAD, gs.playerState);
		// the score is the greatest height reached
		assertTrue(gs.curPoints > 2900);
		frames(1);
		// The frames before and after the sleep bracket 1.9 s of real time; STATE_LOSE is expected
		// only after that.
		Thread.sleep(1900);
		frames(1);
		assertEquals(Application.STATE_LOSE, app.appState);
		// The ad's visibility is checked only after the main looper has run what was posted to it.
		Phone.idleMainLooper();
		assertEquals(View.VISIBLE, app.mAd.getVisibility());
	}

	@Test
	public void landingDependsOnThePlatformType() throws Exception {
		startWithoutHowToPlay();
		frames(1);
		// Each type is staged alone: a 60x14 platform at (150, 300), with the player at y=316 just
		// above it and falling with mDY -300.
		int[] types = { 9999, 1, 4, 3, 11, 14, Actor.TYPE_LEVEL };
		for (int type : types) {
			for (Actor actor : actors())
				actor.inUse = false;
			Phone.set(gs, "curMaxY", 1000000);
			Actor plat = gs.spawnActor(type, 150, 300, gs.springImage, false);
			plat.width = 60;
			plat.height = 14;
			// Only 11 and 14 must not count as platforms; instead of catching the player, they set
			// mDY to 1.8 and 2.6 times the jump speed.
			assertEquals("type " + type, type != 11 && type != 14, plat.isPlatform());
			Phone.set(gs, "playerX", 150f);
			Phone.set(gs, "playerY", 316f);
			Phone.set(gs, "mDY", -300f);
			Phone.set(gs, "mPlayerOnGround", false);
			frames(1);
			float mDY = (Float) Phone.get(gs, "mDY");
			boolean onGround = (Boolean) Phone.get(gs, "mPlayerOnGround");
			String what = "type " + type;
			if (type == 11) {
				assertEquals(what, GameScreen.PHYS_JUMP_INIT_SPEED * 1.8f, mDY, 0.01);
			} else if (type == 14) {
				assertEquals(what, GameScreen.PHYS_JUMP_INIT_SPEED * 2.6f, mDY, 0.01);
			} else if (type == Actor.TYPE_LEVEL) {
				// in mode 0 a level platform above 50 catches only a dying player
				assertFalse(what, onGround);
				assertTrue(what, mDY < 0);
			} else {
				assertTrue(what, onGround);
				assertEquals(what, 0, mDY, 0);
			}
			// a breaking platform goes at the first landing and leaves a broken one in its place
			int breaking = 0, broken = 0;
			for (Actor actor : actors()) {
				breaking += actor.inUse && actor.type == 3 ? 1 : 0;
				broken += actor.inUse && actor.type == Actor.TYPE_WRECKAGE ? 1 : 0;
			}
			// Type 3 must be gone after the frame, with exactly one TYPE_WRECKAGE actor left in
			// the pool.
			assertEquals(what, type == 3 ? 1 : 0, broken);
			assertEquals(what, 0, breaking);
		}
	}

	@Test
	public void scaledDrawsLeaveTheScreenScaleAndDrawsWithoutACanvasAreSkipped() {
		app.rend.setScale(2, 2);
		frames(2);
		// The screen scale must stay at 1.5 both ways after two frames drawn with setScale(2, 2).
		assertEquals(1.5f, app.rend.screenScaleX, 0);
		assertEquals(1.5f, app.rend.screenScaleY, 0);
		app.rend.setScale(1, 1);
		// With no canvas, both drawSprite overloads must return without throwing; the test has no
		// assert beyond that.
		app.rend.canvas = null;
		app.rend.drawSprite(null, gs.critterImage, 10, 10, 45f);
		app.rend.drawSprite(null, gs.critterImage, 10, 10, 0f, 0f, 1f, 1f);
	}

	@Test
	public void collideRectRectGivesHitTimeAndSide() {
		// CollisionResult is an inner class, so it is created through the GameScreen instance.
		GameScreen.CollisionResult res = gs.new CollisionResult();
		// A (0..10, 10..20) falls 20 onto B (0..10, 0..5): contact after a quarter of the move,
		// on B's top
		gs.collideRectRect(res, 0, 10, 10, 20, 0, 0, 0, -20, 0, 10, 0, 5, 0, 0, 0, 0);
		assertTrue(res.collision);
		// The gap from A's bottom at 10 to B's top at 5 is 5, and over a move of 20 that gives t =
		// 5 / 20 = 0.25.
		assertEquals(0.25f, res.t, 1e-6);
		assertEquals(1, res.normalY, 0);
		assertEquals(0, res.rot, 0);
		// A (0..10) moves 20 right into B (15..25): contact 5 px into the move, on B's left side
		gs.collideRectRect(res, 0, 10, 0, 10, 0, 0, 20, 0, 15, 25, 0, 10, 0, 0, 0, 0);
		assertTrue(res.collision);
		assertEquals(0.25f, res.t, 1e-6);
		assertEquals(-1, res.normalX, 0);
		// B's left side gives rot 270 and normal (-1, 0); its top gave rot 0 and normal (0, 1).
		assertEquals(270, res.rot, 0);
		// too short a move, and a move away, hit nothing
		gs.collideRectRect(res, 0, 10, 0, 10, 0, 0, 4, 0, 15, 25, 0, 10, 0, 0, 0, 0);
		// A's right edge at 10 moving 4 reaches 14, 1 short of B's left edge at 15.
		assertFalse(res.collision);
		gs.collideRectRect(res, 0, 10, 0, 10, 0, 0, -20, 0, 15, 25, 0, 10, 0, 0, 0, 0);
		assertFalse(res.collision);
		// and boxes apart on a still axis never meet
		gs.collideRectRect(res, 0, 10, 0, 10, 0, 0, 20, 0, 15, 25, 30, 40, 0, 0, 0, 0);
		// The y ranges 0..10 and 30..40 never overlap, and nothing moves in y.
		assertFalse(res.collision);
	}

	@Test
	public void animationsLoopPingPongOrStop() {
		Actor actor = new Actor(gs);
		actor.image = gs.bombExplosionImage; // 4 frames
		// The test advances mLastTime by 100 ms per step, so c[1] counts frame steps. A loop at
		// step 5 shows 5 mod 4 = 1, and the ping-pong cases fit the order 0 1 2 3 3 2 1 0.
		int[][] cases = {
				// loop type, frames since start, frame shown
				{ Actor.ANIM_LOOP, 5, 1 }, { Actor.ANIM_PING_PONG, 5, 2 }, { Actor.ANIM_PING_PONG, 7, 0 },
				{ Actor.ANIM_PING_PONG_ONCE, 6, 1 }, { Actor.ANIM_PING_PONG_ONCE, 9, 0 }, { Actor.ANIM_ONCE, 5, 3 } };
		for (int[] c : cases) {
			// Reset for each case because each case adds to mLastTime.
			app.mLastTime = 1000;
			actor.inUse = true;
			actor.deleteAfterAnim = true;
			actor.playAnim(0, 10, c[0]);
			app.mLastTime += c[1] * 100;
			actor.updateAnim();
			assertEquals("type " + c[0] + " at " + c[1], c[2], actor.curFrame);
			// ANIM_ONCE ends every time, and ANIM_PING_PONG_ONCE ends from step 8, one full swing;
			// with deleteAfterAnim set, the actor must also leave use.
			boolean ended = c[0] == Actor.ANIM_ONCE || c[0] == Actor.ANIM_PING_PONG_ONCE && c[1] >= 8;
			assertEquals(!ended, actor.animate);
			assertEquals(!ended, actor.inUse);
		}
	}

	@Test
	public void spaceStartsAGameAndTogglesPauseWhileOtherKeysGoOn() {
		// From the menu, space down starts a game and space up pauses it.
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
		assertEquals(Application.STATE_RUNNING, app.appState);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE);
		assertEquals(Application.STATE_PAUSE, app.appState);
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(Application.STATE_RUNNING, app.appState);
		// the game clock goes on from now, so the next frame's step is not negative
		assertTrue(app.mLastTime <= System.currentTimeMillis());
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Back finishes the activity.
		assertTrue(phone.activity.isFinishing());
	}

	@Test
	public void pauseStopsTheSoundsAndSuspendsTheGameUntilResume() throws Exception {
		// A looping sound gets a non-zero stream id; after pause, every slot of streamIDs must be
		// 0.
		assertTrue(app.soundManager.playLooped(4) != 0);
		phone.controller.pause();
		for (int stream : (int[]) Phone.get(app.soundManager, "streamIDs"))
			assertEquals(0, stream);
		assertTrue(app.threadSuspended);
		// While paused, the volume keys control the ring stream; after resume they control music,
		// and destroy sets ring again.
		assertEquals(AudioManager.STREAM_RING, phone.activity.getVolumeControlStream());
		phone.controller.resume();
		assertFalse(app.threadSuspended);
		assertEquals(AudioManager.STREAM_MUSIC, phone.activity.getVolumeControlStream());
		phone.controller.pause().stop().destroy();
		assertEquals(AudioManager.STREAM_RING, phone.activity.getVolumeControlStream());
	}

	/**
	 * Ends the running game with the given score: a dead player, one frame, 1.9 s of real time,
	 * then the frame that should reach STATE_LOSE.
	 */
	void endWith(int points) throws Exception {
		gs.curPoints = points;
		gs.playerState = GameScreen.PLAYER_STATE_DEAD;
		frames(1);
		Thread.sleep(1900);
		frames(1);
	}

	@Test
	public void aNewBestIsSentStoredLocallyAndListedAgain() throws Exception {
		// Phone.startScoreServer sets the proxy settings, so the game's score requests reach the
		// local server.
		HttpServer server = Phone.startScoreServer();
		try {
			gs.playerName = "Alice";
			startWithoutHowToPlay();
			endWith(1234);
			assertEquals(Application.STATE_LOSE, app.appState);
			assertEquals("Alice", app.localScoreScreen.scores.get(0).name);
			assertEquals(1234, app.localScoreScreen.scores.get(0).getScore());
			try (InputStream in = app.mContext.openFileInput("localScores")) {
				// The file must begin with the name on two lines and then the score, each followed
				// by a newline.
				assertTrue(new String(in.readAllBytes(), "UTF8").startsWith("Alice\nAlice\n1234\n"));
			}
			// Waits until the global score screen has its answer from the local server and the
			// score is ranked first.
			Phone.await(() -> !app.globalScoreScreen.waitingForHighestScore && app.globalScoreScreen.bestRank == 1);

			// a new game from the menu; a lower score is no new best
			app.mainMenu.onTouch(MotionEvent.ACTION_DOWN, 160, 500);
			// This tap is the same one that started a game in the first test; the later touch at
			// 470 closes how-to-play.
			app.mainMenu.onTouch(MotionEvent.ACTION_UP, 160, 500);
			assertEquals(Application.STATE_RUNNING, app.appState);
			gs.onTouch(MotionEvent.ACTION_UP, 160, 470);
			endWith(500);
			// 500 is below the stored 1234, so the list keeps its single entry.
			assertEquals(1, app.localScoreScreen.scores.size());
		} finally {
			Phone.stopScoreServer(server);
		}
	}

	/**
	 * Returns the first enemy actor in use, or null if there is none.
	 */
	Actor critter() throws Exception {
		for (Actor actor : actors())
			if (actor.inUse && actor.type == Actor.TYPE_ENEMY)
				return actor;
		return null;
	}

	@Test
	public void inMode1ASwipeCutsACritterIntoFourPartsAndBlood() throws Exception {
		app.gameMode = 1;
		startWithoutHowToPlay();
		frames(1);
		// the first critter stands on a platform past nextEnemyY (300..310)
		Actor critter = critter();
		assertNotNull(critter);
		assertTrue(critter.posY > 300);
		int x = (int) critter.posX;
		// Game y grows upward and screen y downward, so the critter's screen middle is
		// virtualScreenHeight - (posY - camPosY) - height / 2.
		int y = (int) (app.virtualScreenHeight - (critter.posY - gs.camPosY) - critter.height / 2);
		// The swipe runs along one line from 30 left of the critter to 30 past its right edge,
		// crossing it.
		gs.onTouch(MotionEvent.ACTION_DOWN, x - 30, y);
		gs.onTouch(MotionEvent.ACTION_MOVE, x + critter.width + 30, y);
		assertNull(critter());
		int parts = 0;
		for (Actor actor : actors())
			if (actor.inUse && actor.type == Actor.TYPE_WRECKAGE && actor.gravity)
				parts++;
		// The cut must leave four wreckage parts that fall under gravity.
		assertEquals(4, parts);
		assertTrue(((ParticleSystem) Phone.get(gs, "bloodPS3")).isActive());
		// the knife, its trail, the parts and the blood are drawn
		frames(5);
		gs.onTouch(MotionEvent.ACTION_UP, x + critter.width + 30, y);
	}

	@Test
	public void crittersKillUnlessShieldedAndStayOutOfMode0() throws Exception {
		startWithoutHowToPlay();
		frames(1);
		// Mode 0 has spawned no critter.
		assertNull(critter());
		for (Actor actor : actors())
			actor.inUse = false;
		Phone.set(gs, "curMaxY", 1000000);
		// The enemy is 20 above the player, who is rising at 300, so they meet in the next frame.
		gs.spawnActor(Actor.TYPE_ENEMY, 150, 400, gs.critterImage, false);
		Phone.set(gs, "playerX", 150f);
		Phone.set(gs, "playerY", 380f);
		Phone.set(gs, "mDY", 300f);
		Phone.set(gs, "mPlayerOnGround", false);
		gs.playerHasShield = true;
		frames(1);
		// The first hit uses up the shield and the player lives; the hit in the second frame
		// kills.
		assertFalse(gs.playerHasShield);
		assertEquals(GameScreen.PLAYER_STATE_NORMAL, gs.playerState);
		frames(1);
		assertEquals(GameScreen.PLAYER_STATE_DEAD, gs.playerState);
	}
}
