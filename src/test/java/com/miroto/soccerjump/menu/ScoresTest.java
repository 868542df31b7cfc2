/*
 * Robolectric tests for the local and global score screens. Each test runs with a score server
 * that Phone starts before it and stops after it. Local tests write the score file before building
 * a Phone, which reads it at startup. Global tests wait on waitingForHighestScore through
 * Phone.await, or feed replies straight into receiveHttpResponse, then check the fields that were
 * filled in. Drawing is checked by rendering one frame and looking for coloured pixels in bands of
 * bitmap rows.
 */
package com.miroto.soccerjump.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.miroto.soccerjump.Phone;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStreamWriter;
import java.util.function.IntPredicate;

/**
 * Native graphics mode makes the canvas really draw, so the pixels read back from the posted
 * bitmap are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoresTest {
	/**
	 * Set again before every test; the connection-error test stops it early so that requests fail.
	 */
	HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = Phone.startScoreServer();
	}

	@After
	public void stopServer() {
		Phone.stopScoreServer(server);
	}

	/**
	 * MODE_PRIVATE replaces whatever the file held. It must be called before new Phone() when the
	 * test relies on the scores being read at startup.
	 */
	static void writeLocalScores(String text) throws Exception {
		try (OutputStreamWriter out = new OutputStreamWriter(
				RuntimeEnvironment.getApplication().openFileOutput("localScores", Context.MODE_PRIVATE), "UTF8")) {
			out.write(text);
		}
	}

	/** Draws one screen of the menu on a black screen and returns what was shown. */
	static Bitmap draw(Phone phone, Runnable screen) {
		// A black background first, so that the colour tests below can only match what the screen
		// itself drew.
		phone.app.rend.startFrame(null);
		phone.app.rend.canvas.drawColor(Color.BLACK);
		screen.run();
		phone.app.rend.endFrame();
		return phone.holder.copyPosted();
	}

	/** Whether a pixel of that kind lies in the given band of rows. */
	static boolean shows(Bitmap shot, IntPredicate kind, int top, int bottom) {
		// Scans rows from top (inclusive) to bottom (exclusive) across the full width, and stops
		// at the first matching pixel.
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < shot.getWidth(); x++)
				if (kind.test(shot.getPixel(x, y)))
					return true;
		return false;
	}

	// text, also under the frame's tinted glass; the "YOU" row; the "updating" image
	static final IntPredicate LIGHT = p -> Color.red(p) > 180 && Color.green(p) > 180 && Color.blue(p) > 180;
	/**
	 * Red and green high with blue low, the colour of the player's "YOU" row.
	 */
	static final IntPredicate GOLD = p -> Color.red(p) > 150 && Color.green(p) > 120 && Color.blue(p) < 100;
	/**
	 * Red near full, green within 8 of 0x8c and blue near zero; this narrow test keeps it apart
	 * from GOLD and LIGHT.
	 */
	static final IntPredicate ORANGE = p -> Color.red(p) > 240 && Math.abs(Color.green(p) - 0x8c) < 8 && Color.blue(p) < 10;

	@Test
	public void localScoresAreReadAtStartAndTheTopTenDrawn() throws Exception {
		// File layout: the player name on the first line, then three lines per entry. With these
		// 12 entries, P0 scores 1000 and P11 scores 989.
		StringBuilder file = new StringBuilder("Bob\n");
		for (int i = 0; i < 12; i++)
			file.append("P" + i + "\n" + (1000 - i) + "\n" + i + "\n");
		writeLocalScores(file.toString());
		Phone phone = new Phone();
		LocalScoreScreen local = phone.app.localScoreScreen;
		assertEquals("Bob", phone.app.gameScreen.playerName);
		assertEquals(12, local.scores.size());
		// All 12 read entries are kept, and the last one gets rank 12.
		assertEquals(12, local.scores.get(11).rank);
		Bitmap shot = draw(phone, () -> local.doDraw(phone.app.rend.canvas));
		// rows 20 apart from y 100 (virtual): the tenth is drawn, the eleventh is not
		assertTrue(shows(shot, LIGHT, 420, 450));
		assertFalse(shows(shot, LIGHT, 450, 480));
	}

	@Test
	public void globalScoresShowThePlayerBelowTheTopListAfterADottedRow() throws Exception {
		Phone phone = new Phone();
		GlobalScoreScreen global = phone.app.globalScoreScreen;
		phone.app.gameScreen.playerName = "Zed";
		// Scores run from 10000 down to 8910. Zed's 50 is below all of them, so Zed ranks 111,
		// outside the 100-row top list.
		for (int i = 0; i < 110; i++)
			global.addScore("P" + i, null, 10000 - i * 10, 5);
		global.addScore("Zed", null, 50, 1);
		Phone.await(() -> !global.waitingForHighestScore);
		global.requestScores(false);
		// the blinking "updating" image until the reply
		assertTrue(shows(draw(phone, () -> global.doDraw(phone.app.rend.canvas)), ORANGE, 400, 420));
		Phone.await(() -> !global.waitingForHighestScore);
		// 100 rows, although 111 scores are stored.
		assertEquals(100, global.numScores);
		assertEquals(111, global.bestRank);
		assertEquals("Zed", global.scoresAroundPlayerMax[0].lastElement().name);
		// the view scrolls to the player's row, marked "YOU"
		assertEquals(global.scrollTargetY, global.curScrollY);
		Bitmap shot = draw(phone, () -> global.doDraw(phone.app.rend.canvas));
		assertFalse(shows(shot, ORANGE, 400, 420));
		// Gold inside the list area means the scrolled view shows the player's row.
		assertTrue(shows(shot, GOLD, 165, 555));
	}

	@Test
	public void countryScoresKeepToTheNetworksCountry() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Must be set before the Phone is built, because the country screen reads it when it is
		// constructed.
		shadowOf(tm).setNetworkCountryIso("de");
		Phone phone = new Phone();
		GlobalScoreScreen country = phone.app.countryScoreScreen;
		assertEquals("GERMANY", country.country);
		phone.app.gameScreen.playerName = "Anna";
		phone.app.globalScoreScreen.addScore("Anna", null, 300, 3);
		// Changing countryCode between the two adds sends them under different countries, so the
		// "de" list holds Anna alone.
		country.countryCode = "fr";
		phone.app.globalScoreScreen.addScore("Paul", null, 900, 9);
		country.countryCode = "de";
		country.requestScores(false);
		Phone.await(() -> !country.waitingForHighestScore);
		assertEquals(1, country.numScores);
		assertEquals("Anna", country.scores[0][0].name);
		assertEquals(1, country.bestRank);
	}

	@Test
	public void withoutTheServerTheListShowsTheConnectionError() throws Exception {
		// Stops the server at once, so the Phone's first request fails and httpErrorText gets set.
		server.stop(0);
		Phone phone = new Phone();
		GlobalScoreScreen global = phone.app.globalScoreScreen;
		Phone.await(() -> global.httpErrorText != null);
		assertEquals(0, global.numScores);
		// the error is written in the list, in the font's white
		assertTrue(shows(draw(phone, () -> global.doDraw(phone.app.rend.canvas)), LIGHT, 330, 400));
	}

	@Test
	public void localListKeepsTheBestFirstTiesBelowAndAtMost15() throws Exception {
		LocalScoreScreen local = new Phone().app.localScoreScreen;
		// B ties A at 100 and lands below A. C, at 200, goes on top.
		local.addScore("A", null, 100, 1);
		local.addScore("B", null, 100, 1);
		local.addScore("C", null, 200, 1);
		assertEquals("C A B", local.scores.get(0).name + " " + local.scores.get(1).name + " " + local.scores.get(2).name);
		// The X scores run from 50 down to 31. After C, A and B, only X0 to X11 fit into 15 rows.
		for (int i = 0; i < 20; i++)
			local.addScore("X" + i, null, 50 - i, 1);
		assertEquals(15, local.scores.size());
		// Top pushes X11 off the end, leaving X10 as the fifteenth row.
		local.addScore("Top", null, 1000, 1);
		assertEquals(15, local.scores.size());
		assertEquals("Top", local.scores.get(0).name);
		assertEquals("X10", local.scores.get(14).name);
		for (int i = 0; i < 15; i++)
			assertEquals(i + 1, local.scores.get(i).rank);
	}

	@Test
	public void aBrokenLocalFileKeepsTheEntriesBeforeTheBreak() throws Exception {
		LocalScoreScreen local = new Phone().app.localScoreScreen;
		// B's score "2x0" is not a number, so reading stops there and only A is kept. C is lost
		// even though it is well formed.
		writeLocalScores("Bob\nA\n300\n3\nB\n2x0\n2\nC\n100\n1\n");
		local.readScores();
		assertEquals(1, local.scores.size());
		// B lacks its third line; the partial entry is dropped.
		writeLocalScores("Bob\nA\n300\n3\nB\n200\n");
		local.readScores();
		assertEquals(1, local.scores.size());
		assertEquals("A", local.scores.get(0).name);
		RuntimeEnvironment.getApplication().deleteFile("localScores");
		// With no file at all, the list is left empty.
		local.readScores();
		assertTrue(local.scores.isEmpty());
	}

	static String records(int count, int playerAt, String deviceID) {
		// Each record is five lines: name, deviceID, rank i + 1, score 5000 - i and 3. A playerAt
		// of -1 leaves out "Me".
		StringBuilder reply = new StringBuilder("getScores\nok\n");
		for (int i = 0; i < count; i++)
			reply.append(i == playerAt ? "Me" : "P" + i).append("\n").append(deviceID).append("\n")
					.append(i + 1).append("\n").append(5000 - i).append("\n3\n");
		return reply.toString();
	}

	@Test
	public void repliesFillTheListDropBrokenRecordsAndKeepErrors() throws Exception {
		Phone phone = new Phone();
		GlobalScoreScreen global = phone.app.globalScoreScreen;
		phone.app.gameScreen.playerName = "Me";
		draw(phone, () -> global.doDraw(phone.app.rend.canvas));
		Phone.await(() -> !global.waitingForHighestScore);
		// A status other than "ok" keeps the whole reply as the error text and fills no rows.
		global.receiveHttpResponse("getScores\nbusy\n");
		assertEquals("getScores\nbusy\n", global.httpErrorText);
		assertEquals(0, global.numScores);
		// the player's row before any top list: every record is kept, and the list still draws
		global.receiveHttpResponse("getHighestScore\nok\nMe\n" + phone.app.getDeviceID() + "\n8\n80\n1\nY\nD8\n9\n70\n1\n");
		assertEquals(2, global.scoresAroundPlayerMax[0].size());
		draw(phone, () -> global.doDraw(phone.app.rend.canvas));
		// B lacks its last line, so only A counts.
		global.receiveHttpResponse("getScores\nok\nA\nD1\n1\n500\n5\nB\nD2\n2\n400\n");
		assertEquals(1, global.numScores);
		// the view scrolls to the player's row, found at index 30
		global.receiveHttpResponse(records(60, 30, phone.app.getDeviceID()));
		assertEquals(60, global.numScores);
		assertEquals(31, global.bestRank);
		assertEquals(global.scrollTargetY, global.curScrollY);
		// Rows are 20 apart, so the player's row at index 30 spans 600 to 620. The 260-pixel view
		// (13 rows) must cover that span.
		assertTrue(global.scrollTargetY <= 30 * 20 && global.scrollTargetY + 260 >= 31 * 20);
	}

	void flick(GlobalScoreScreen global, int fromY, int toY) throws InterruptedException {
		// One move halfway, then a 50 ms pause before the release. This gives the gesture a speed,
		// so the list flies on after the finger lifts.
		global.onTouch(MotionEvent.ACTION_DOWN, 100, fromY);
		global.onTouch(MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2);
		Thread.sleep(50);
		global.onTouch(MotionEvent.ACTION_UP, 100, toY);
	}

	@Test
	public void dragScrollsAndAFlickFliesOnWithinTheList() throws Exception {
		Phone phone = new Phone();
		GlobalScoreScreen global = phone.app.globalScoreScreen;
		draw(phone, () -> global.doDraw(phone.app.rend.canvas));
		global.receiveHttpResponse(records(60, -1, "other"));
		global.onTouch(MotionEvent.ACTION_DOWN, 100, 300);
		global.onTouch(MotionEvent.ACTION_MOVE, 100, 290);
		global.onTouch(MotionEvent.ACTION_MOVE, 100, 270);
		// Dragging from 300 up to 270 scrolls the list by 30.
		assertEquals(30, global.curScrollY);
		global.onTouch(MotionEvent.ACTION_UP, 100, 270);
		// 60 rows, 13 in view: at most (60 - 13) * 20 + 20
		flick(global, 350, 100);
		// (60 - 13) * 20 + 20 = 960, the furthest a downward flick may go.
		assertEquals(960, global.scrollTargetY);
		flick(global, 100, 350);
		assertEquals(0, global.scrollTargetY);
		// a list shorter than the view stays at the top
		global.receiveHttpResponse(records(2, -1, "other"));
		flick(global, 350, 100);
		assertEquals(0, global.scrollTargetY);
	}

	@Test
	public void countryNamesComeFromTheTable() throws Exception {
		Phone phone = new Phone();
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Each case is a network ISO code, the expected countryCode and the expected country name.
		// An empty ISO code gives "XX".
		String[][] cases = { { "gb", "GB", "UNITED KINGDOM" }, { "zz", "ZZ", "UNKNOWN" }, { "", "XX", "UNKNOWN" } };
		for (String[] c : cases) {
			shadowOf(tm).setNetworkCountryIso(c[0]);
			// A new screen for each case, since the country is read when the screen is
			// constructed.
			GlobalScoreScreen country = new GlobalScoreScreen(phone.app, true);
			assertEquals(c[1], country.countryCode);
			assertEquals(c[2], country.country);
		}
	}
}
