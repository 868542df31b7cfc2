/*
 * Runs the main menu as a horizontal strip of five pages: mode select, global scores, country
 * scores, local scores and title. Touches go first to the page at curScreen, then drive paging,
 * the sound toggle and the start-game area here. doDraw plays an intro scroll once the title
 * screen is ready, then eases camPosX toward the selected page. It draws the parallax background,
 * then each page that overlaps the view shifted by its offset, then the fixed overlay. The drag
 * code in onTouch and the easing in doDraw share camPosX and userMoving.
 */
package com.miroto.soccerjump.menu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.miroto.soccerjump.engine.Renderer;
import com.miroto.soccerjump.game.Application;

public class MainMenu {
	public int screenWidth;
	Application app;
	Renderer rend;

	private int touchStartX, touchX;
	private int touchY, touchStartY;
	/**
	 * Page index the camera settles on: 0 mode select, 1 global, 2 country, 3 local, 4 title,
	 * matching the dispatch order in onTouch and doDraw.
	 */
	private int curScreen = 1;
	private final int numScreens = 5; // number of menu screens
	private boolean userMoving = false;
	private boolean checkGesture = false;
	private boolean isValidGesture = false;
	
	long firstDrawnTime = 0;

	public MainMenu(Application app) {
		screenWidth = 290;
		this.app = app;
		this.rend = app.rend;
	}
	
	Paint paint = new Paint();
	String dotStr = ".";
	
	
	public boolean onTouch(int action, int x, int y) {
		// Every event goes to the current page first; paging and overlay buttons are handled
		// afterwards regardless of what the page did.
		if(curScreen == 0) app.selectModeScreen.onTouch(action, x, y);
		else if(curScreen == 1) app.globalScoreScreen.onTouch(action, x, y);
		else if(curScreen == 2) app.countryScoreScreen.onTouch(action, x, y);
		else if(curScreen == 3) app.localScoreScreen.onTouch(action, x, y);
		else if(curScreen == 4) app.titleScreen.onTouch(action, x, y);

		switch(action) {
			case MotionEvent.ACTION_UP:
				userMoving = false;

				// More than 40 px of horizontal travel since the down event turns a page: dragging
				// right by 50 (diffX = 50) selects the previous page, dragging left the next,
				// clamped to 0..numScreens-1; less travel counts as a tap.
				int diffX = x - touchStartX;
				if(diffX > 40) {
					//touch to left
					if(curScreen > 0) curScreen--;
				}
				else if(diffX < -40) {
					if(curScreen < numScreens - 1) curScreen++;
				}
				else {
					//check button
					if(x < 20 + app.rend.getHeight(app.gameScreen.soundOnImage) + 5 && 
							y > app.virtualScreenHeight - app.rend.getHeight(app.gameScreen.soundOnImage) - 15) {
						app.soundOn = !app.soundOn;
					}
					else if(y > app.virtualScreenHeight - 80 && x > 80 && x < app.virtualScreenWidth - 80) {
						//user wants to start game
						app.hideAd();

						app.gameScreen.doStart();
						return true;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				int xDiff = Math.abs(x - touchStartX);
				int yDiff = Math.abs(y - touchStartY);
				// The first move past 6 px of combined travel decides the drag once: xDiff 4,
				// yDiff 6 gives 4 > 3, so it counts as horizontal and the camera follows; a mostly
				// vertical drag is left to the page.
				if(checkGesture && xDiff + yDiff > 6) {
					if(xDiff > (yDiff / 2)) {
						isValidGesture = true;
						app.globalScoreScreen.startScrolling();
						app.countryScoreScreen.startScrolling();
					}
					else isValidGesture = false;

					checkGesture = false;
				}
				if(isValidGesture) {
					// Camera is clamped from -virtualScreenWidth/3 to past the last page, so the
					// strip can overshoot a little at both ends.
					int maxX = (app.virtualScreenWidth - 40) * numScreens + app.virtualScreenWidth / 3;

					//valid gesture, move cam
					camPosX += touchX - x;
					if(camPosX < -app.virtualScreenWidth / 3) { camPosX = -app.virtualScreenWidth / 3; }
					if(camPosX > maxX) { camPosX = maxX; }
					touchX = x;
					touchY = y;
				}

				return true; 

			case MotionEvent.ACTION_DOWN:
				touchX = x;
				touchStartX = x;
				touchY = y;
				touchStartY = y;
				userMoving = true;
				checkGesture = true;
				isValidGesture = false;
				return true;
		} //switch(action)
		// Reached only for a release that did not start the game, or for actions not handled
		// above.
		try { Thread.sleep(16);
		} catch (Exception e) { }

		return true; 
	}

	float camPosX = 0;

	public void drawBackground(Canvas canvas, int curCamPosX) {
		int menuWidth = screenWidth * numScreens + (app.virtualScreenWidth / 3) * 2; 
		// Maps the camera into 0..1 across the whole strip, margins included, so the wider
		// background image pans in step with the pages.
		float camPosFrac = (float)(app.virtualScreenWidth / 3 + curCamPosX) / menuWidth;

		
		int backWidth = app.rend.getWidth(app.gameScreen.backMenuImageLeft) + app.rend.getWidth(app.gameScreen.backMenuImageRight);
		int backHeight = app.rend.getHeight(app.gameScreen.backMenuImageLeft);
		// menuBackX is the offset into the left and right background images joined side by side;
		// the left image is drawn while part of it is still visible.
		int menuBackX = Math.max(0, (int) ((backWidth - app.virtualScreenWidth) * camPosFrac) );
		int leftWidth = app.rend.getWidth(app.gameScreen.backMenuImageLeft) - menuBackX;
		if(leftWidth > 0) {
			int left = menuBackX;
			int right = menuBackX + leftWidth;
			
			app.rend.drawSpritePart(canvas, app.gameScreen.backMenuImageLeft, 0, app.virtualScreenHeight - backHeight, 
				left, 0, right, backHeight);
		}
		// The right image begins at screen x = leftWidth and is drawn once the view reaches past
		// the end of the left image.
		if(app.virtualScreenWidth + menuBackX >= app.rend.getWidth(app.gameScreen.backMenuImageLeft)) {
			int left = Math.max(0, menuBackX - app.rend.getWidth(app.gameScreen.backMenuImageLeft) );
			int right = app.virtualScreenWidth + menuBackX - app.rend.getWidth(app.gameScreen.backMenuImageLeft);

			app.rend.drawSpritePart(canvas, app.gameScreen.backMenuImageRight, Math.max(0, leftWidth), 
					app.virtualScreenHeight - backHeight, left, 0, right, backHeight);
		}
		
	}
	
	public void doDraw(Canvas canvas) {

		float scrollInS = 1.8f;
		// The start time stays at now until the title screen is ready, so the intro scroll starts
		// only once a player name exists.
		if(firstDrawnTime == 0 || !app.titleScreen.readyToScroll) firstDrawnTime = System.currentTimeMillis();
		float deltaTime = (float) (System.currentTimeMillis() - firstDrawnTime) / 1000;
		if(deltaTime < scrollInS) {
			if(!app.globalScoreScreen.scrolling) {
				app.globalScoreScreen.startScrolling();
				app.countryScoreScreen.startScrolling();
			}
			// At 290 px per page the camera starts at 1160 (title page) and moves 1200 px in 1.8
			// s: at 0.9 s it is at 560, and at the end at -40.
			camPosX = (float) screenWidth * 4 - ( deltaTime / scrollInS ) * 1200;

		}
		else {
			// do touch scrolling
			if(!userMoving) {
				// Eases toward the page at 1.5 screen widths per second of elapsed time and snaps
				// to the target, so it never overshoots; score scrolling stops only once the
				// target is reached.
				int curScreenX = curScreen * screenWidth;
				if(camPosX > curScreenX) {
					camPosX -= app.elapsed * app.virtualScreenWidth * 1.5;
					if(camPosX < curScreenX) {
						camPosX = curScreenX;
					}
				}
				else if(camPosX < curScreenX) {
					camPosX += app.elapsed * app.virtualScreenWidth * 1.5;
					if(camPosX > curScreenX) {
						camPosX = curScreenX;
					}
				}
				else {
					app.globalScoreScreen.stopScrolling();
					app.countryScoreScreen.stopScrolling();
				}
			}
		}
		
		float curCamPosX = camPosX;
		// calculate visible screens
		int viewAreaStartX = (int) curCamPosX;
		int viewAreaEndX = (int) (curCamPosX + app.virtualScreenWidth);
		
		drawBackground(canvas, (int) camPosX);

		
		// Each page k is drawn only while the view overlaps k*screenWidth to (k+1)*screenWidth,
		// with the renderer shifted so the page draws at its own origin.
		if(camPosX < screenWidth) {
			app.rend.setTrans(-curCamPosX, 0, 0);
			app.selectModeScreen.doDraw();
		}
		
		if(viewAreaEndX >= screenWidth * 1 && viewAreaStartX < screenWidth * 2) {
			app.rend.setTrans(-curCamPosX + screenWidth, 0, 0);
			app.globalScoreScreen.doDraw(canvas);
		}

		if(viewAreaEndX >= screenWidth * 2 && viewAreaStartX < screenWidth * 3) {
			app.rend.setTrans(-curCamPosX + screenWidth * 2, 0, 0);
			app.countryScoreScreen.doDraw(canvas);
		}

		if(viewAreaEndX >= screenWidth * 3 && viewAreaStartX < screenWidth * 4) {
			app.rend.setTrans(-curCamPosX + screenWidth * 3, 0, 0);
			app.localScoreScreen.doDraw(canvas);
		}

		if(viewAreaEndX >= screenWidth * 4 && viewAreaStartX < screenWidth * 5) {
			app.rend.setTrans(-curCamPosX + screenWidth * 4, 0, 0);
			app.titleScreen.doDraw();
		}
		app.rend.setTrans(0, 0, 0);
		
		//draw menu overlay
		int x = (app.virtualScreenWidth - app.rend.getWidth(app.gameScreen.startGameImage)) / 2;
		int y = app.virtualScreenHeight - 87;
		rend.drawSprite(canvas, app.gameScreen.startGameImage, x, y);

		int soundImg = app.gameScreen.soundOnImage;
		if(!app.soundOn) soundImg = app.gameScreen.soundOffImage;
		x = 20;
		y = app.virtualScreenHeight - rend.getHeight(soundImg) - 26;
		rend.drawSprite(canvas, soundImg, x, y);

		drawAdMob();

		// Frame-rate readouts appear only in the dev build.
		if(app.isDevVersion) {
			rend.drawInt(canvas, (int) app.fps, app.virtualScreenWidth - 50, 20, paint);
			rend.drawInt(canvas, (int) app.minFps, app.virtualScreenWidth - 50, 45, paint);
		}
		
	}

	private void drawAdMob() {
	}
	
}
