/*
 * Shows the results after a game: player name, score, and the player's best global score and rank
 * for the current mode, plus retry and menu buttons. doDraw lays out the button and name positions
 * each frame, and onTouch hit-tests against those stored positions. Tapping the name opens
 * NameDialog with the soft keyboard forced open. Retry restarts the game in the running state; the
 * menu button clears the game and returns to the main menu state.
 */
package com.miroto.soccerjump.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.miroto.soccerjump.engine.Renderer;
import com.miroto.soccerjump.game.Application;

public class PostScoreScreen {
	Application app;
	Renderer rend;
	public int score;
	public int floors;
	boolean scoresRequested;

	public PostScoreScreen(Application app) {
		this.app = app;
		this.rend = app.rend;
		
		score = 0;
		floors = 0;
		scoresRequested = false;
	}

	int button0X, button0Y;
	int button1X, button1Y;
	int button2X, button2Y;
	int nameX, nameY;
	String httpErrorText = null;
	

	public boolean onTouch(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_UP:
				// Raw touch coordinates are divided by the renderer scale to reach virtual-screen
				// units.
				int x = (int)( event.getX() / rend.screenScaleX);
				int y = (int)( event.getY()  / rend.screenScaleX);

				// Name hit box spans 250 px to the right of nameX and 50 px downward from the name
				// text line.
				if(y > nameY - 30 && x > nameX && x < nameX + 250 && y < nameY - 30 + 50) {
					NameDialog dl = new NameDialog(app.mContext, app, "Changing your name will take effect starting with the next game.");
					dl.show();

					InputMethodManager inputManager = (InputMethodManager)
					app.mContext.getSystemService(Context.INPUT_METHOD_SERVICE); 
					// Forces the soft keyboard open for the dialog's text field.
					inputManager.showSoftInputFromInputMethod(dl.input.getWindowToken(), InputMethodManager.SHOW_FORCED);
				}
				else if(y > button1Y && x > button1X && x < button1X + app.gameScreen.postScoreWidth && y < button1Y + app.gameScreen.postScoreHeight) {
					app.gameScreen.doStart();
					app.setState(Application.STATE_RUNNING);
				}
				else if(y > button2Y && x > button2X && x < button2X + app.gameScreen.postScoreWidth && y < button2Y + app.gameScreen.postScoreHeight) {
					app.gameScreen.doClear();
					app.setState(Application.STATE_MAIN_MENU);
				}
		}
		return true;
	}
	
	Paint paint = null;
	String dotStr = ".";
	private long drawStartTime = 0;
	
	
	public void doDraw(Canvas canvas) {
		app.rend.drawSprite(null, app.gameScreen.backImage, 0, 0);
		int backBottomWidth = app.rend.getSprite(app.gameScreen.backImageBottom).width;
		int backBottomHeight = app.rend.getSprite(app.gameScreen.backImageBottom).height;
		// The bottom background image starts 480 - its height from the top and is stretched down
		// to virtualScreenHeight to fill taller screens.
		app.rend.drawSprite(null, app.gameScreen.backImageBottom, 0, 480 - backBottomHeight, backBottomWidth, app.virtualScreenHeight - (480 - backBottomHeight));

		app.rend.drawSprite(null, app.gameScreen.backImage, 280, 0);
		app.rend.drawSprite(null, app.gameScreen.backImageBottom, 280, 480 - backBottomHeight, backBottomWidth, app.virtualScreenHeight - (480 - backBottomHeight));

		// drawStartTime restarts every 2 s; the status text is shown for 800 ms of each 1100 ms.
		if(System.currentTimeMillis() - drawStartTime > 2000) drawStartTime = System.currentTimeMillis();
		long deltaTimeDrawStart = System.currentTimeMillis() - drawStartTime;

		button0X = 20;
		button0Y = app.virtualScreenHeight - 220;

		button1X = 20;
		button1Y = app.virtualScreenHeight - 150;

		button2X = app.virtualScreenWidth - app.gameScreen.startGameWidth - 20;
		button2Y = app.virtualScreenHeight - 85;

		nameX = 30;
		// Name text line is at 35 + localScoresHeight + 50; nameY is 30 lower because the hit test
		// subtracts 30.
		nameY = app.gameScreen.localScoresHeight + 35 + 50 + 30; // score line + scores group 

		app.rend.drawSprite(canvas, app.gameScreen.backImage, 0, 0);
		app.rend.drawSprite(canvas, app.gameScreen.backImage, 280, 0);

		int x = (app.virtualScreenWidth - app.gameScreen.localScoresWidth) / 2;
		int y = 35;
		app.rend.drawSprite(canvas, app.gameScreen.gameDoneImage, x, y);
		y += app.gameScreen.localScoresHeight + 50;
		
		x = 30;
		
		
		app.rend.drawText(canvas, "Your Name:", x, y, paint);
		app.rend.drawText(canvas, app.gameScreen.playerName, 145, y, paint);
		
		y += 30;
		
		app.rend.drawText(canvas, "Your Score:", x, y, paint);
		app.rend.drawInt(canvas, score, 145, y, paint);
		
		int xScores = 14;
		
		y += 50;
		
		if(app.globalScoreScreen.waitingForHighestScore) {
			if(deltaTimeDrawStart % 1100 < 800) 
				app.rend.drawText(canvas, "updating scores...", xScores + 50, y, null);
		}
		else {
			// Takes the first entry for this device among the scores around the player in the
			// current mode and shows its score and rank; nothing is shown if no entry matches.
			int numScoresMax = app.globalScoreScreen.scoresAroundPlayerMax[app.gameMode].size();
			for(int i = 0; i < numScoresMax; i++) {
				GlobalScoreScreen.Score score = app.globalScoreScreen.scoresAroundPlayerMax[app.gameMode].get(i);
				if(score.deviceID.equals(app.getDeviceID())) {
					app.rend.drawText(canvas, "Best Score:", x, y, paint);
					app.rend.drawInt(canvas, score.score, 145, y, paint);
					y += 30;

					app.rend.drawText(canvas, "Best Rank:", x, y, paint);
					app.rend.drawInt(canvas, score.rank, 145, y, paint);
					break;
				}

			}
		}
		
		app.rend.drawSprite(canvas, app.gameScreen.retryImage, button1X, button1Y);

		app.rend.drawSprite(canvas, app.gameScreen.menuImage, button2X, button2Y);

	}

}
