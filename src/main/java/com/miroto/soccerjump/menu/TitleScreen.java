/*
 * Title page of the main menu: logo, blinking player name and a tap target to change it. Its
 * constructor loads the menu background halves that MainMenu.drawBackground uses. The first doDraw
 * shows a loading text; later frames show the name. While the name is still "anonymous" it opens
 * the first-start name dialog once, and it sets readyToScroll once a real name exists, which
 * starts the main menu's intro scroll. It also receives HTTP results through HttpPosterListener.
 */
package com.miroto.soccerjump.menu;

import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import com.miroto.soccerjump.engine.HttpPosterListener;
import com.miroto.soccerjump.engine.Renderer;
import com.miroto.soccerjump.game.Application;

import java.util.StringTokenizer;
import java.util.Vector;

public class TitleScreen implements HttpPosterListener {
	Application app;
	Renderer rend;
	boolean readyToScroll = false;
	private long drawStartTime = 0;
	Vector<Score> scores;
	public class Score {
		int score;
		int floors;
		int rank;
		String name;
		String message;
	}
	int gameLogo, loadingText, tapToChange;

	public TitleScreen(Application app) {
		scores = new Vector<Score>();
		this.app = app;
		this.rend = app.rend;
		scoresRequested = false;
		
		gameLogo = rend.loadSprite("game_logo");
		loadingText = rend.loadSprite("loading_text");
		tapToChange = rend.loadSprite("tap_to_change");
		
		// Stored on gameScreen for MainMenu.drawBackground to draw.
		app.gameScreen.backMenuImageLeft = rend.loadSprite("menu_back_left");
		app.gameScreen.backMenuImageRight = rend.loadSprite("menu_back_right");
	}

	int nameX, nameY;

	public boolean onTouch(int action, int x, int y) {
		switch(action) {
		case(MotionEvent.ACTION_UP):
			// Hit box is 350 px wide and 90 px tall, starting 20 px above nameY.
			if(y > nameY - 20 && x > nameX && x < nameX + 350 && y < nameY - 20 + 90) {
				Log.v("", "Displaying alert dialog...");
				NameDialog dl = new NameDialog(app.mContext, app, "Please enter a player name.");
				dl.setOwnerActivity(app.activity);
				dl.show();
				showNameDialog = true;
			}
		}
		return true;
	}

	Paint paint = null;

	boolean scoresRequested;
	boolean firstDraw = true;

	boolean showNameDialog = false;
	String httpErrorText = null;
	
	boolean dialogAlreadyShown = false;

	public void doDraw() {
		// drawStartTime restarts every 2 s; the name is visible for 800 ms of each 1100 ms.
		if(System.currentTimeMillis() - drawStartTime > 2000) drawStartTime = System.currentTimeMillis();
		long deltaTimeDrawStart = System.currentTimeMillis() - drawStartTime;
		
		app.rend.drawSprite(null, gameLogo, (app.virtualScreenWidth - app.rend.getWidth(gameLogo)) / 2, 50);

		// The first frame draws the background and a loading text instead of the name block.
		if(firstDraw) {
			app.mainMenu.drawBackground(app.rend.canvas, (int) app.mainMenu.camPosX);
			app.rend.drawSprite(null, loadingText, (app.virtualScreenWidth - app.rend.getWidth(loadingText)) / 2, 280);
		}
		else {

			nameX = 30;
			nameY = 170;
			rend.setTextStyle(1);
			int strLen = rend.getTextWidthNative("Player Name:", paint);
			rend.drawTextNative(null, "Player Name:", (app.virtualScreenWidth - strLen) / 2, nameY, paint);
			if(deltaTimeDrawStart % 1100 < 800) {
				strLen = rend.getTextWidthNative(app.gameScreen.playerName, paint);
				rend.drawTextNative(null, app.gameScreen.playerName, (app.virtualScreenWidth - strLen) / 2, nameY + 34, paint);
			}
			rend.setTextStyle(0);
			app.rend.drawSprite(null, tapToChange, 140, nameY + 79);
		}
		if(showNameDialog) {

			showNameDialog = false;
		}
		if(!dialogAlreadyShown) {
			if(app.gameScreen.playerName.equals("anonymous")) {
				// The dialog is built on the activity's UI thread; dialogAlreadyShown keeps this
				// to once per screen instance.
				app.activity.runOnUiThread(new Runnable() {
					public void run() {				
						NameDialog dl = new NameDialog(app.mContext, app, "First start:\nPlease enter a player name for online high score tracking.");
						dl.setOwnerActivity(app.activity);
						dl.show();
					}});
				dialogAlreadyShown = true;
			}
		}

		// Any name other than "anonymous" releases the main menu's intro scroll.
		if(!app.gameScreen.playerName.equals("anonymous")) {
			readyToScroll = true;
		}

		firstDraw = false;

	}

	@Override
	public void handleHttpError(String errorStr) {
		httpErrorText = errorStr;
	}

	@Override
	public void receiveHttpResponse(String response) {
		synchronized(scores) {
			scores.clear();
			try {
				StringTokenizer st = new StringTokenizer(response, "\n");
				// Only the first line is checked: anything other than "ok" keeps the whole
				// response as error text; scores are cleared either way.
				if(st.hasMoreTokens() && !st.nextToken().equals("ok")) {
					// server did not confirm the request
					httpErrorText = response;
				}
			}
			catch(Exception e) {
			}
		}
	}
	
}
