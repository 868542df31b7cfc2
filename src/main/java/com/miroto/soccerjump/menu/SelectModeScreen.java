/*
 * Mode selection page: draws a heading and the image for the current game mode. A tap on that
 * image cycles the mode and tells both online score pages to refresh. The hit test uses the image
 * position stored by the last doDraw.
 */
package com.miroto.soccerjump.menu;

import android.graphics.Paint;
import android.view.MotionEvent;

import com.miroto.soccerjump.engine.Renderer;
import com.miroto.soccerjump.game.Application;

public class SelectModeScreen {
	Application app;
	Renderer rend;

	boolean readyToScroll = false;

	private long drawStartTime = 0;

	private int touchX;
	private int touchY;

	private int modeImageX;
	private int modeImageY;

	private boolean modeImageTouched = false;

	public SelectModeScreen(Application app) {
		this.app = app;
		this.rend = app.rend;
	}

	int nameX, nameY;

	public boolean onTouch(int action, int x, int y) {
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			// The down event must land inside the mode image drawn last frame; otherwise the
			// release is ignored.
			if(y > modeImageY && x > modeImageX && x < modeImageX + app.rend.getWidth(app.gameScreen.mode1Image) && y < modeImageY + app.rend.getHeight(app.gameScreen.mode1Image)) {
				touchX = x;
				touchY = y;
				modeImageTouched = true;
			}
			else {
				modeImageTouched = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Movement beyond 8 px on either axis means the touch was a drag, so no mode change
			// happens.
			if(Math.abs(x - touchX) > 8 || Math.abs(y - touchY) > 8) return true;

			if(modeImageTouched) {
				// Cycles modes and wraps the last one back to 0; both score pages are notified so
				// they show the new mode.
				app.gameMode = (app.gameMode + 1) % Application.NUM_GAME_MODES;
				app.globalScoreScreen.onGameModeChanged();
				app.countryScoreScreen.onGameModeChanged();
			}
			break;
		}

		return true; 
	}

	Paint paint = null;

	boolean firstDraw = true;

	boolean dialogAlreadyShown = false;

	public void doDraw() {
		if(System.currentTimeMillis() - drawStartTime > 2000) drawStartTime = System.currentTimeMillis();
		
		int y = 28;
		
		int x = 20;
		app.rend.drawSprite(null, app.gameScreen.selectModeImage, x, app.adYOff + y);
		
		// mode1Image is shown for GM_SOCCER_JUMP and mode0Image for every other mode, centred 20
		// px left of middle at y 90.
		if(app.gameMode == Application.GM_SOCCER_JUMP) {
			modeImageX = (app.virtualScreenWidth - app.rend.getWidth(app.gameScreen.mode1Image)) / 2 - 20;
			modeImageY = 90;
			app.rend.drawSprite(null, app.gameScreen.mode1Image, modeImageX, modeImageY);
		}
		else {
			modeImageX = (app.virtualScreenWidth - app.rend.getWidth(app.gameScreen.mode0Image)) / 2 - 20;
			modeImageY = 90;
			app.rend.drawSprite(null, app.gameScreen.mode0Image, modeImageX, modeImageY);
		}
	}
	
}
