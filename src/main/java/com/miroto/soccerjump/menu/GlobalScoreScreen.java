/*
 * Shows an online leaderboard for the current game mode, either for every league or for the league
 * of the device's network country. requestScores sends two requests through app.httpPoster, one
 * for the top list and one for the entries around the player's best score. receiveHttpResponse
 * parses each reply into scores or scoresAroundPlayerMax, sets bestRank and the scroll position,
 * and marks contentDirty. doDraw runs init on the first frame and then doDrawListView, which eases
 * curScrollY toward scrollTargetY and paints the visible rows, while onTouch drags curScrollY and
 * sets a fling target. Scroll values are pixels, one row per lineHeight.
 */
package com.miroto.soccerjump.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;

import com.miroto.soccerjump.engine.HttpPosterListener;
import com.miroto.soccerjump.game.Application;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements HttpPosterListener so that app.httpPoster can hand replies to receiveHttpResponse and
 * failures to handleHttpError.
 */
public class GlobalScoreScreen implements HttpPosterListener {

	Application app;
		
	/**
	 * Chooses the league sent with requests, and whether the country header and name are drawn.
	 */
	public boolean showCountryScores;

	/**
	 * Drawn only while the list has no rows. Set from handleHttpError or from a whole non-ok
	 * reply, and cleared by requestScores.
	 */
	String httpErrorText = null;
	
	/**
	 * True from requestScores until a getHighestScore reply is handled; doDraw blinks the updating
	 * sprite while it is set.
	 */
	public boolean waitingForHighestScore = true;
	
	// list view geometry
	int posX;
	int posY;

	int width;
	int height;
	
	/**
	 * Area inside the frame where rows are drawn; zero until init runs.
	 */
	int clientWidth;
	int clientHeight;
	int clientPosX;
	int clientPosY;
	
	/**
	 * Index of the row at the top edge of the view, recomputed from curScrollY on every frame.
	 */
	int startRank = 0;
	
	/**
	 * curScrollY is the pixel offset shown now; scrollTargetY is where doDrawListView eases it to
	 * when no drag is active.
	 */
	int curScrollY = 0;
	int scrollTargetY  = 0;
	
	int touchStartX, touchStartY;
	int touchLastX, touchLastY;
	long touchTime;
	boolean moving;
	
	/**
	 * checkGesture marks a drag whose direction is not yet decided; isValidGesture marks it as a
	 * vertical drag that scrolls.
	 */
	private boolean checkGesture = false;
	private boolean isValidGesture = false;

	public boolean initDone = false;

	/**
	 * Row height in pixels; every scroll bound and row offset is a multiple of it.
	 */
	int lineHeight = 20;
	
	/**
	 * Flattened pairs: even indexes hold a code and the following odd index its name, so lookups
	 * step by 2.
	 */
	String[] countryNames = {   // ISO country codes, each followed by its name
		"AF", "Afghanistan"
		,"AL", "Albania"
		,"DZ", "Algeria"
		,"AS", "American Samoa (US)"
		,"AD", "Andorra"
		,"AO", "Angola"
		,"AI", "Anguilla"
		,"AG", "Antigua and Barbuda"
		,"AR", "Argentine Republic"
		,"AM", "Armenia"
		,"AW", "Aruba (Netherlands)"
		,"AU", "Australia"
		,"AT", "Austria"
		,"AZ", "Azerbaijani Republic"
		,"BS", "Bahamas"
		,"BH", "Bahrain"
		,"BD", "Bangladesh"
		,"BB", "Barbados"
		,"BY", "Belarus"
		,"BE", "Belgium"
		,"BZ", "Belize"
		,"BJ", "Benin"
		,"BM", "Bermuda (UK)"
		,"BT", "Bhutan"
		,"BO", "Bolivia"
		,"BA", "Bosnia and Herzegovina"
		,"BW", "Botswana"
		,"BR", "Brazil"
		,"VG", "British Virgin Islands (UK)"
		,"BN", "Brunei Darussalam"
		,"BG", "Bulgaria"
		,"BF", "Burkina Faso"
		,"BI", "Burundi"
		,"KH", "Cambodia"
		,"CM", "Cameroon"
		,"CA", "Canada"
		,"CV", "Cape Verde"
		,"KY", "Cayman Islands (UK)"
		,"CF", "Central African Republic"
		,"TD", "Chad"
		,"CL", "Chile"
		,"CN", "China"
		,"CO", "Colombia"
		,"KM", "Comoros"
		,"CG", "Republic of the Congo"
		,"CK", "Cook Islands (NZ)"
		,"CR", "Costa Rica"
		,"CI", "C\u00f4te d'Ivoire"
		,"HR", "Croatia"
		,"CU", "Cuba"
		,"CY", "Cyprus"
		,"CZ", "Czech Republic"
		,"CD", "Democratic Republic of the Congo"
		,"DK", "Denmark"
		,"DJ", "Djibouti"
		,"DM", "Dominica"
		,"DO", "Dominican Republic"
		,"TL", "East Timor"
		,"EC", "Ecuador"
		,"EG", "Egypt"
		,"SV", "El Salvador"
		,"GQ", "Equatorial Guinea"
		,"ER", "Eritrea"
		,"EE", "Estonia"
		,"ET", "Ethiopia"
		,"FK", "Falkland Islands (Malvinas)"
		,"FO", "Faroe Islands (Denmark)"
		,"FJ", "Fiji"
		,"FI", "Finland"
		,"FR", "France"
		,"GF", "French Guiana (France)"
		,"PF", "French Polynesia (France)"
		,"GA", "Gabonese Republic"
		,"GM", "Gambia"
		,"GE", "Georgia"
		,"DE", "Germany"
		,"GH", "Ghana"
		,"GI", "Gibraltar (UK)"
		,"GR", "Greece"
		,"GL", "Greenland (Denmark)"
		,"GD", "Grenada"
		,"GP", "Guadeloupe (France)"
		,"GU", "Guam (US)"
		,"GT", "Guatemala"
		,"GN", "Guinea"
		,"GW", "Guinea-Bissau"
		,"GY", "Guyana"
		,"HT", "Haiti"
		,"HN", "Honduras"
		,"HK", "Hong Kong (PRC)"
		,"HU", "Hungary"
		,"IS", "Iceland"
		,"IN", "India"
		,"IN", "India"
		,"ID", "Indonesia"
		,"IR", "Iran"
		,"IQ", "Iraq"
		,"IE", "Ireland"
		,"IL", "Israel"
		,"IT", "Italy"
		,"JM", "Jamaica"
		,"JP", "Japan"
		,"JP", "Japan"
		,"JO", "Jordan"
		,"KZ", "Kazakhstan"
		,"KE", "Kenya"
		,"KI", "Kiribati"
		,"KP", "Korea, North"
		,"KR", "Korea, South"
		,"KW", "Kuwait"
		,"KG", "Kyrgyz Republic"
		,"LA", "Laos"
		,"LV", "Latvia"
		,"LB", "Lebanon"
		,"LS", "Lesotho"
		,"LR", "Liberia"
		,"LY", "Libya"
		,"LI", "Liechtenstein"
		,"LT", "Lithuania"
		,"LU", "Luxembourg"
		,"MO", "Macau (PRC)"
		,"MK", "Republic of Macedonia"
		,"MG", "Madagascar"
		,"MW", "Malawi"
		,"MY", "Malaysia"
		,"MV", "Maldives"
		,"ML", "Mali"
		,"MT", "Malta"
		,"MH", "Marshall Islands"
		,"MQ", "Martinique (France)"
		,"MR", "Mauritania"
		,"MU", "Mauritius"
		,"MX", "Mexico"
		,"FM", "Federated States of Micronesia"
		,"MD", "Moldova"
		,"MC", "Monaco"
		,"MN", "Mongolia"
		,"ME", "Montenegro (Republic of)"
		,"MS", "Montserrat (UK)"
		,"MA", "Morocco"
		,"MZ", "Mozambique"
		,"MM", "Myanmar"
		,"NA", "Namibia"
		,"NR", "Nauru"
		,"NP", "Nepal"
		,"NL", "Netherlands"
		,"AN", "Netherlands Antilles (Netherlands)"
		,"NC", "New Caledonia (France)"
		,"NZ", "New Zealand"
		,"NI", "Nicaragua"
		,"NE", "Niger"
		,"NG", "Nigeria"
		,"MP", "Northern Mariana Islands (US)"
		,"NO", "Norway"
		,"OM", "Oman"
		,"PK", "Pakistan"
		,"PW", "Palau"
		,"PS", "Palestine"
		,"PA", "Panama"
		,"PG", "Papua New Guinea"
		,"PY", "Paraguay"
		,"PE", "Per\u00fa"
		,"PH", "Philippines"
		,"PL", "Poland"
		,"PT", "Portugal"
		,"PR", "Puerto Rico (US)"
		,"QA", "Qatar"
		,"RE", "R\u00e9union (France)"
		,"RO", "Romania"
		,"RU", "Russian Federation"
		,"RW", "Rwandese Republic"
		,"KN", "Saint Kitts and Nevis"
		,"LC", "Saint Lucia"
		,"PM", "Saint Pierre and Miquelon (France)"
		,"VC", "Saint Vincent and the Grenadines"
		,"WS", "Samoa"
		,"SM", "San Marino"
		,"ST", "S\u00e3o Tom\u00e9 and Pr\u00edncipe"
		,"SA", "Saudi Arabia"
		,"SN", "Senegal"
		,"RS", "Serbia (Republic of)"
		,"SC", "Seychelles"
		,"SL", "Sierra Leone"
		,"SG", "Singapore"
		,"SK", "Slovakia"
		,"SI", "Slovenia"
		,"SB", "Solomon Islands"
		,"SO", "Somalia"
		,"ZA", "South Africa"
		,"ES", "Spain"
		,"LK", "Sri Lanka"
		,"SD", "Sudan"
		,"SR", "Suriname"
		,"SZ", "Swaziland"
		,"SE", "Sweden"
		,"CH", "Switzerland"
		,"SY", "Syria"
		,"TW", "Taiwan"
		,"TJ", "Tajikistan"
		,"TZ", "Tanzania"
		,"TH", "Thailand"
		,"TG", "Togolese Republic"
		,"TO", "Tonga"
		,"TT", "Trinidad and Tobago"
		,"TN", "Tunisia"
		,"TR", "Turkey"
		,"TM", "Turkmenistan"
		,"TC", "Turks and Caicos Islands (UK)"
		,"UG", "Uganda"
		,"UA", "Ukraine"
		,"AE", "United Arab Emirates"
		,"AE", "United Arab Emirates (Abu Dhabi)"
		,"AE", "United Arab Emirates (Dubai)"
		,"GB", "United Kingdom"
		,"GB", "United Kingdom"
		,"US", "USA"
		,"US", "USA"
		,"US", "USA"
		,"US", "USA"
		,"US", "USA"
		,"US", "USA"
		,"US", "USA"
		,"VI", "United States Virgin Islands (US)"
		,"UY", "Uruguay"
		,"UZ", "Uzbekistan"
		,"VU", "Vanuatu"
		,"VA", "Vatican City State"
		,"VE", "Venezuela"
		,"VN", "Viet Nam"
		,"WF", "Wallis and Futuna (France)"
		,"YE", "Yemen"
		,"ZM", "Zambia"
		,"ZW", "Zimbabwe"
	};
	
	/**
	 * One leaderboard row; compareTo orders rows by ascending rank and treats equal ranks as
	 * equal.
	 */
	public class Score implements Comparable {  
		
		public boolean inUse = true;
		
		/**
		 * Restores the numeric fields and inUse but leaves name, deviceID and message as they are.
		 */
		public void reset() {  
			inUse = true;
			score = 0;
			floors = 0;
			rank = 0;
		}
		
		public int score;
		public int floors;
		public int rank;
		public String name;
		public String deviceID;
		public String message;
		
		@Override
		public int compareTo(Object o) {
			return rank < ((Score)o).rank ? -1 : rank > ((Score)o).rank ? 1 : 0;
		}
		
	}
	
	/**
	 * A single count for the row of scores that the last getScores reply filled, not one count per
	 * mode.
	 */
	int numScores = 0;
	
	// top scores per game mode
	Score[][] scores = new Score[Application.gameModeDir.length][1000];
	
	// scores around the player's best entry, per game mode
	Vector <Score>[] scoresAroundPlayerMax = new Vector[Application.gameModeDir.length];

	
	/**
	 * When country is false, country and countryCode stay null; they are read only on the country
	 * paths below.
	 */
	public GlobalScoreScreen(Application app, boolean country) {
		this.app = app;
		
		this.showCountryScores = country;

		scoresRequested = false;
		
		// One list per game mode, so the per-mode get and size calls never see a missing list.
		for (int i = 0; i < Application.gameModeDir.length; i++) {
			scoresAroundPlayerMax[i] = new Vector<Score>();
		}

		if (country) {
			this.country = "UNKNOWN";
			this.countryCode = "XX";

			TelephonyManager tm = (TelephonyManager) app.mContext.getSystemService(Context.TELEPHONY_SERVICE);

			// getNetworkCountryIso gives the code of the registered network, empty when there is
			// none, which becomes "XX".
			this.countryCode = tm.getNetworkCountryIso();
			if (countryCode.length() == 0) countryCode = "XX";

			// The loop does not stop at a match, so a code listed more than once takes its last
			// name, e.g. "AE" ends on the Dubai entry; no match keeps "UNKNOWN".
			for (int i = 0; i< countryNames.length; i+=2) {
				if (countryNames[i].equalsIgnoreCase(countryCode)) {
					this.country = countryNames[i+1].toUpperCase();
				}
			}
			
			// Upper-cased so the league parameter has the same form as the codes in the table.
			this.countryCode = this.countryCode.toUpperCase();
		}
		
	}
	
	// called on first draw
	private void init() {		
		// Fixed frame geometry in the renderer's coordinates.
		posX = 4;
		posY = 80;
		width = 280;
		height = 326;
		
		// Needs the renderer's frame sprites, which is why init waits for the first draw.
		int hTop = app.rend.getHeight(app.gameScreen.listViewTop);
		int hBot = app.rend.getHeight(app.gameScreen.listViewBottom);
		
		this.clientPosX = posX + 8;
		this.clientPosY = posY + hTop;
		this.clientWidth = width - 15;
		this.clientHeight = height - hBot - hTop;
		
		// Replies that arrive before init clamp with clientHeight 0, which allows a larger bound;
		// clamping again here applies the real view height.
		this.curScrollY = clampScrollY(this.curScrollY);
		this.scrollTargetY = clampScrollY(this.scrollTargetY);
	}
	
	
	/**
	 * Upper bound is one line past the point where the last row reaches the bottom. Example: 112
	 * rows, clientHeight 260 → 13 visible lines (integer division) → (112 - 13) * 20 + 20 = 2000.
	 * When the list is shorter than the view, that bound is below zero and the 0 floor wins, so a
	 * short list and the connection error start at the top.
	 */
	private int clampScrollY(int y) {
		return Math.max(Math.min(y, (this.getScoreListSize() - this.clientHeight / this.lineHeight) * this.lineHeight + this.lineHeight), 0);
	}
	
	
	/**
	 * Always returns true. A press inside the frame starts a drag; the lift either flings the list
	 * or, for a non-vertical touch, may return to the main menu.
	 */
	public boolean onTouch(int action, int x, int y) {
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (y >= posY && x >= posX && x < posX + width && y < posY + height) {
					touchStartX = x;
					touchLastX = x;
					touchStartY = y;
					touchLastY = y;
					touchTime = System.currentTimeMillis();

					// Setting the target to the current offset stops any running ease, so the list
					// stays under the finger.
					scrollTargetY = curScrollY;
					moving = true;
					checkGesture = true;
					isValidGesture = false;
			}
			
			break;
		case MotionEvent.ACTION_UP:
			// Lifts with no active drag are ignored: presses outside the frame and drags that
			// ACTION_MOVE judged horizontal.
			if (!moving) break;
			moving = false;
			{
				int diffX = Math.abs(x - touchStartX);
				int diffY = Math.abs(y - touchStartY);
				 
				if (touchStartY >= posY && touchStartX >= posX && touchStartX < posX + width && touchStartY < posY + height && diffY > diffX) {

					// Finger speed in pixels per second times 0.7 sets the fling. Example: a 100
					// px upward swipe in 0.25 s gives moveY 100 and adds 100 / 0.25 * 0.7 = 280 px
					// to the target.
					int moveY = -(y - touchStartY);
					float deltaS = (System.currentTimeMillis() - touchTime) / 1000.0f; // seconds

					scrollTargetY = curScrollY + (int)(moveY / deltaS * 0.7f);
						
					scrollTargetY = clampScrollY(scrollTargetY);
							
					Log.v("", "UP: scrollTargetY: " + scrollTargetY + " curScrollY: " + curScrollY);
				} else {
					// A touch that is not a vertical swipe, starting in the bottom 65 px and more
					// than 80 px from either side, returns to the main menu.
					if (touchStartY > app.virtualScreenHeight - 65 && 
						touchStartX > 80 && touchStartX < app.virtualScreenWidth - 80) app.setState(Application.STATE_MAIN_MENU);
				}
			}
			break;		
		case MotionEvent.ACTION_MOVE:
			if (!moving) break;

			{
				int diffX = Math.abs(x - touchStartX);
				int diffY = Math.abs(y - touchStartY);

				// The first movement of more than 4 px (x plus y) decides the drag; a horizontal
				// one ends it, so its lift does nothing.
				if (checkGesture && diffX + diffY > 4) {
					
					if (diffY > diffX) {
						isValidGesture = true;
					} else {
						isValidGesture = false;
						moving = false;
					}
					checkGesture = false;
				}
							
				if (isValidGesture) {

					// Uses the distance since the previous move event; moving the finger up raises
					// the offset.
					final int moveY = -(y - touchLastY);
					curScrollY += moveY;

					// While dragging, the list may go up to 39 px above the top and two rows past
					// the clampScrollY bound; after the lift, the easing toward the clamped target
					// pulls it back.
					curScrollY = Math.max(curScrollY,  -(lineHeight * 2 - 1));
					curScrollY = Math.min(curScrollY,  (this.getScoreListSize()  - this.clientHeight / lineHeight) * lineHeight + lineHeight * 3);
					
					this.touchLastX = x;
					this.touchLastY = y;
					
					Log.v("", "y: " + y + " touchLastY: " + this.touchLastY + " moveY: " + moveY + " curScrollY: " + curScrollY);
				}
			}
			
			break;
		}
		
		return true;
	}
	
	public boolean initScrolling = false;
	public boolean scrolling = false;
	
	void startScrolling() {
		initScrolling = true;
		scrolling = true;
	}
	
	void stopScrolling() {
		scrolling = false;
		initScrolling = false;
	}


	/**
	 * The header sprite and the country name are drawn after the list, shifted down by app.adYOff.
	 */
	public void doDraw(Canvas canvas) {
	
		if (!initDone) {
			init();
			initDone = true;
		}
		
		doDrawListView(canvas);
		
		int xScores = 20;
		int yScores = 28;
		if (this.showCountryScores) {
			app.rend.drawSprite(canvas,   app.gameScreen.countryScoresImage,    xScores, app.adYOff + yScores);
			app.rend.drawTextNative(canvas, country, xScores, app.adYOff + yScores - 24, null);
		} else {
			app.rend.drawSprite(canvas,   app.gameScreen.globalScoresImage,     xScores, app.adYOff + yScores);
		}
		
		
		// Blink timing runs from the first frame: the sprite shows for 800 ms of each 1100 ms
		// cycle, so at 1000 ms it is hidden and at 1200 ms (remainder 100) it shows.
		if (drawStartTime == 0) drawStartTime = System.currentTimeMillis();
		
		long deltaTimeDrawStart = System.currentTimeMillis() - drawStartTime;
		
		// blinking "updating" indicator
		if (waitingForHighestScore) {
			if (deltaTimeDrawStart % 1100 < 800) 
				app.rend.drawSprite(canvas, 
						app.gameScreen.updatingImage, 
												   67, 
												  261);
		}

	}
	
	
	// top scores, plus a "..." line and the scores around the player if the player is ranked below them
	private int getScoreListSize () {
		// Example: 100 top rows whose last rank is 100, bestRank 250 and 7 nearby entries give 100
		// + 1 + 7 = 108 rows; with bestRank at most 100, or no top rows, it is just numScores.
		return scoresAroundPlayerMax[app.gameMode] != null && scoresAroundPlayerMax[app.gameMode].size() > 0 ?
				scores == null || this.numScores == 0 || scores[app.gameMode][this.numScores - 1] == null || this.bestRank <= scores[app.gameMode][this.numScores - 1].rank ? this.numScores :
					this.numScores + 1 + scoresAroundPlayerMax[app.gameMode].size() : this.numScores;
	}


	/**
	 * While false, rows are drawn straight to the screen under a clip on each frame; when true,
	 * they are rendered into a bitmap four rows taller than the view and reused while the scroll
	 * stays within two rows of offscreenScrollY.
	 */
	boolean useOffscreenBuffer = false;
	Bitmap offScreenBitmap;
	Canvas offScreenCanvas;
	/**
	 * Set when a reply changes the data, so the next frame draws the rows again.
	 */
	public boolean contentDirty = true;
	/**
	 * Far from any real offset, so the first frame always draws the rows.
	 */
	int offscreenScrollY = -9999;
	
	long drawStartTime = 0;
	
	public void doDrawListView(Canvas canvas) {

		// Seconds since the previous frame; the first frame sees a large value, which the easing
		// caps at 1.
		double curTime = System.currentTimeMillis();
		double elapsed = (curTime - mLastTime) / 1000.;
		
		if (useOffscreenBuffer && offScreenBitmap == null) {
			offScreenBitmap = Bitmap.createBitmap(clientWidth, clientHeight + lineHeight * 4, Bitmap.Config.ARGB_8888);
			offScreenCanvas = new Canvas(offScreenBitmap);
		} 
		
		// Starts two rows above the client top, where the two rows before startRank are drawn.
		int y = clientPosY - lineHeight * 2 + 2;
		
		if (!moving) {
			
			int showTargetY = scrollTargetY;
			int yDiff = showTargetY - curScrollY;
			
			// Each frame moves max(40, distance) times twice the frame time, capped at the whole
			// distance, then stops at the target. Example: 200 px to go at 0.016 s gives 200 *
			// 0.032 = 6.4, so the int offset grows by 6.
			if (yDiff > 0){
				curScrollY += Math.max(40, yDiff) * Math.min (1, elapsed * 2);
				curScrollY = Math.min(curScrollY, showTargetY);
			}
			
			
			if (yDiff < 0){
				curScrollY += Math.min(-40, yDiff) * Math.min (1, elapsed * 2);
				curScrollY = Math.max(curScrollY, showTargetY);
			}
		}

		// Example: offset 47 gives startRank 2, and the remainder 7 shifts the rows up 7 px below.
		startRank = Math.max(0, this.curScrollY / lineHeight);
		
		
		// Above the top, rows move down by the whole overscroll; otherwise only by the part of a
		// row not yet scrolled past.
		if (this.curScrollY < 0) {
			y -= this.curScrollY;
		} else {
			y -= this.curScrollY % lineHeight;
		}
		
		int xScores = clientPosX + 2;
		
		// Total rows including the separator and nearby entries; it hides the field, which counts
		// only the top rows.
		int numScores = this.getScoreListSize();
		
		// Also re-renders when contentDirty, and on every frame while the buffer is off.
		if (this.curScrollY <= offscreenScrollY - lineHeight * 2 || this.curScrollY >= offscreenScrollY + lineHeight * 2 || contentDirty || !useOffscreenBuffer) {

			// Snapped to a row boundary, so the bitmap's first rows line up with whole rows.
			this.offscreenScrollY = Math.max(0, this.curScrollY - this.curScrollY % lineHeight);

			// The bitmap path points the renderer at the offscreen canvas with no scaling, so its
			// state is saved here and restored after the rows.
			final float oldTransX = app.rend.transX;
			final float oldScreenScaleX = app.rend.screenScaleX;
			final float oldScreenScaleY = app.rend.screenScaleY;
			final Canvas oldCanvas = app.rend.canvas;
			
			if (this.useOffscreenBuffer) {
				app.rend.transX = 0;
				app.rend.screenScaleX = 1;
				app.rend.screenScaleY = 1;
				app.rend.canvas = offScreenCanvas;
			} else {
				
				app.rend.clipRect(clientPosX, clientPosY, clientWidth + clientPosX, clientHeight + clientPosY);
			}
			
			if (this.useOffscreenBuffer) {
				app.rend.drawSprite(canvas, app.gameScreen.scoresBack, 0, 0);
				xScores = 2;
				y = -2;
			} else {
				
				// The background is sampled at an offset that repeats every two rows and follows
				// the scroll, so its pattern moves with the rows.
				final int subAreaY = lineHeight * 2 + this.curScrollY % (lineHeight * 2) - 2;
				
				app.rend.drawSpritePart(canvas,  app.gameScreen.scoresBack, clientPosX, clientPosY, 0, subAreaY, clientWidth, subAreaY + clientHeight);
			}
			
			
			// With no rows and no error text, only the background is shown.
			if (numScores == 0) {
				if (this.httpErrorText != null) {
					app.rend.drawText(canvas, "connection error: ", xScores, y + 140, null);
					app.rend.drawText(canvas, this.httpErrorText, xScores, y + 160, null);
				}
			} else {
			
				// Rows with negative indexes draw nothing but still advance y, keeping the
				// overscroll gap.
				int firstScore = startRank - 2; 
				
				// Draws the visible rows plus two before and two after. Example: startRank 10 and
				// 13 visible rows give indexes 8 to 24, or fewer at the list end.
				for (int curScoreIdx = firstScore; curScoreIdx < Math.min(startRank + clientHeight / lineHeight + 2, numScores); ++curScoreIdx) {
		
					if (curScoreIdx < 0) {
						y += lineHeight;
						continue;
					}
					
					if (curScoreIdx > this.numScores) {
						if (curScoreIdx - this.numScores - 1> scoresAroundPlayerMax[app.gameMode].size() - 1) {
							continue;
						}
					}

					// separator between the top scores and the scores around the player
					if (curScoreIdx == this.numScores) {
						app.rend.drawText(canvas, "...", xScores + 120, y, null);
						y += lineHeight;
						continue;
					}
					
					Score score;
					
					// Rows after the separator map into the nearby list: with 100 top rows, index
					// 103 is its entry 2.
					if (curScoreIdx < this.numScores) {
						score = scores[app.gameMode][curScoreIdx];
					} else {
						score = scoresAroundPlayerMax[app.gameMode].get(curScoreIdx - this.numScores - 1);
					}
					
					// An empty slot is skipped without advancing y.
					if (score == null) continue;
					
					// The player's own row is matched by device ID and current player name, and
					// its highlight is drawn first so the text lies on top.
					if (score.deviceID.equals(app.getDeviceID()) && score.name.equals(app.gameScreen.playerName)) {
						app.rend.drawSprite(canvas,  app.gameScreen.yourScoreImage, clientPosX, y, clientWidth, lineHeight);
					}
					
					int intLen;
					
					// Rank, then a dot just past the rank's width; the name starts at a fixed 58
					// px and the score is right-aligned 10 px inside the client width.
					intLen = app.rend.getIntWidthNative(score.rank, null);
					app.rend.drawIntNative(canvas, score.rank, xScores, y, null);
					app.rend.drawTextNative(canvas, dotStr, xScores + intLen, y, null);
					
					if (score.deviceID.equals(app.getDeviceID()) && score.name.equals(app.gameScreen.playerName)) {
						app.rend.drawTextNative(canvas,  "YOU", xScores + 58,  y, null);
					} else {
						app.rend.drawTextNative(canvas,  score.name, xScores + 58,  y, null);
					}
					
					int intWidth = app.rend.getIntWidthNative(score.score, paint);
					
					app.rend.drawIntNative(canvas, score.score, clientWidth - 10 + xScores - intWidth, y, null);
					
					y += lineHeight;
					
				}
				
				
			}
		
			
			if (this.useOffscreenBuffer) {
				app.rend.transX = oldTransX;
				app.rend.screenScaleX = oldScreenScaleX;
				app.rend.screenScaleY = oldScreenScaleY; 
				app.rend.canvas = oldCanvas; 
			} else {
				app.rend.clearClip();
			}
			
			
			contentDirty = false;
		}

		if (this.useOffscreenBuffer && offScreenBitmap != null) {
			// The bitmap holds two rows above the snapshot offset. Example: offset 47 with
			// snapshot 40 gives partY 40 + 7 = 47.
			int partY = lineHeight * 2 + this.curScrollY - offscreenScrollY;
			app.rend.drawBitmapPart(offScreenBitmap, clientPosX, clientPosY, 0, partY, clientWidth, partY + clientHeight);
		}
	
		
		// The frame goes on last so it covers row edges that cross the client border.
		final int hTop = app.rend.getHeight(app.gameScreen.listViewTop);
		final int hBot = app.rend.getHeight(app.gameScreen.listViewBottom);
		
		app.rend.drawSprite(canvas,  app.gameScreen.listViewTop,    posX,  posY, width,hTop);
		app.rend.drawSprite(canvas,  app.gameScreen.listViewCenter, posX,  posY + hTop, width,height - hTop - hBot);
		app.rend.drawSprite(canvas,  app.gameScreen.listViewBottom, posX,  posY + height - hBot, width,hBot);
		
		mLastTime = curTime;
		
	}


	Paint paint = new Paint();

	/**
	 * Reply lines: the request name, then "ok", then five lines per record: name, device ID, rank,
	 * score and floors. Handling is locked on scores, so two replies never interleave here.
	 */
	@Override
	public void receiveHttpResponse(String response) {
		
		synchronized(scores) {
	      
			try {
	
				StringTokenizer st = new StringTokenizer(response, "\n");
				
				if (st.hasMoreTokens()) {
					
					final String token = st.nextToken();
					
					if (token.equals("getScores")) {
						
						// Cleared before the status check, so a non-ok reply empties the list and
						// shows the whole reply as the error.
						numScores = 0;
						
						if (st.nextToken().equals("ok")) {  
							
							while (st.hasMoreTokens()) {
								
								
								Score score = new Score();
								
								// A truncated record or a non-number throws into the catch below;
								// records already stored stay counted.
								score.name = st.nextToken();
								score.deviceID = st.nextToken();
								score.rank = Integer.parseInt(st.nextToken());
								score.score = Integer.parseInt(st.nextToken());
								score.floors = Integer.parseInt(st.nextToken());
								
								if (score.deviceID.equals(app.getDeviceID()) && score.name.equals(app.gameScreen.playerName)) {
									bestRank = score.rank;
									// numScores is still this record's index, so the player's row
									// lands five rows below the top. Example: index 30 gives 25 *
									// 20 = 500 px before clamping.
									scrollTargetY = curScrollY = clampScrollY(lineHeight * Math.max(numScores - 5, 0));
								}
								
								// Stored under the game mode current when the reply arrives.
								scores[app.gameMode][numScores] = score;
								++numScores;
							}
						} else {
							this.httpErrorText = response;
						}
						
					} else if (token.equals("getHighestScore")) {
						
						// Cleared before the status check, so a non-ok reply leaves no nearby
						// entries.
						scoresAroundPlayerMax[app.gameMode].clear();
						
						if (st.nextToken().equals("ok")) {
							
							while (st.hasMoreTokens()) {
									
								Score score = new Score();
								
								score.name = st.nextToken();
								score.deviceID = st.nextToken();
								score.rank = Integer.parseInt(st.nextToken());
								score.score = Integer.parseInt(st.nextToken());
								score.floors = Integer.parseInt(st.nextToken());
								
								if (score.deviceID.equals(app.getDeviceID()) && score.name.equals(app.gameScreen.playerName)) {
	
									// Only when the player ranks below the last top score. The
									// scroll target counts the top rows, the "..." row and the
									// records before the player's. This uses numScores from the
									// latest getScores reply, whichever order the replies arrive
									// in; before the first one there is no last top score.
									if (numScores > 0 && scores[app.gameMode][numScores - 1] != null && score.rank > scores[app.gameMode][numScores - 1].rank) {
										bestRank = score.rank;
										// Example: 100 top rows and 3 records before the player's
										// give 20 * (100 + 1 + 3) = 2080 px, the player's row at
										// the top before clamping.
										scrollTargetY = curScrollY = clampScrollY(lineHeight * (numScores + 1 + scoresAroundPlayerMax[app.gameMode].size()));
									}
								}
	
								scoresAroundPlayerMax[app.gameMode].add(score);
							}
								
						} else {
							this.httpErrorText = response;
						}
								
						// Cleared for ok and non-ok replies, but skipped when parsing throws,
						// which leaves the indicator blinking.
						waitingForHighestScore = false;
						
					} else if (token.equals("addScore")) {
						// nothing to do for an addScore reply
					}
					
					
					// Set for every recognised or unknown first line, but not when parsing throws.
					contentDirty = true;
				}
				
			} catch (Exception e) {
				// malformed responses are ignored
			}
			
		}
		
	}


	/**
	 * Leaves waitingForHighestScore as it is; the text shows only while the list is empty.
	 */
	@Override
	public void handleHttpError(String errorStr) {
		this.httpErrorText = errorStr;
	}

	
	/**
	 * -1 until a reply holds the player's record; getScoreListSize compares it with the last top
	 * rank.
	 */
	public int bestRank = -1;
	
	/**
	 * Device model and OS release are read once and cached; the league comes from
	 * app.countryScoreScreen, not from this screen's own setting.
	 */
	public void addScore(String name, String message, int score, int floors) {
		
		if (deviceType == null) {
			deviceType = Build.MODEL;
			osID = Build.VERSION.RELEASE;
		}

		app.httpPoster.sendRequest("req=addScore" + "&deviceID=" + app.getDeviceID() + "&name=" + urlEncode(name) + "&score=" + score + "&floors=" + floors + 
				"&league=" + app.countryScoreScreen.countryCode + "&deviceType=" + urlEncode(deviceType) + "&osID=" + urlEncode(osID) +
				"&gameMode=" + app.gameMode, this, false);

	}

	/**
	 * String.valueOf sends a null value as the text "null"; UTF-8 must exist on every Java
	 * platform, so the catch only wraps the checked exception.
	 */
	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public boolean scoresRequested = false;

	String deviceType;
	String osID;
	
	/**
	 * Sends the top-list and nearby requests in the order variant picks; receiveHttpResponse
	 * handles the replies in either order. Only the first 100 top entries are asked for.
	 */
	public void requestScores(boolean variant) {
		
		this.scoresRequested = true;
		
		waitingForHighestScore = true;
		
		httpErrorText = null;
		
		String globalStr = "req=getScores" + "&deviceID=" + app.getDeviceID() + "&first=0&count=100&league=any" + "&gameMode=" + app.gameMode;
		String globalStr2 = "req=getHighestScore" + "&deviceID=" + app.getDeviceID() + "&league=any&name=" + urlEncode(app.gameScreen.playerName) + "&gameMode=" + app.gameMode;
		String countryStr = "req=getScores" + "&deviceID=" + app.getDeviceID() + "&first=0&count=100&league=" + countryCode + "&gameMode=" + app.gameMode;
		String countryStr2 = "req=getHighestScore" + "&deviceID=" + app.getDeviceID() + "&league=" + countryCode + "&name=" + urlEncode(app.gameScreen.playerName) + "&gameMode=" + app.gameMode;
		
		if (this.showCountryScores) {
			
			if (variant) {
				app.httpPoster.sendRequest(countryStr2, this, false);
				app.httpPoster.sendRequest(countryStr, this, false);
			} else {
			
				app.httpPoster.sendRequest(countryStr, this, false);
				app.httpPoster.sendRequest(countryStr2, this, false);
			}

			
		} else {
			
			if (variant) {
				app.httpPoster.sendRequest(globalStr2, this, false);
				app.httpPoster.sendRequest(globalStr, this, false);
			} else {
			
				app.httpPoster.sendRequest(globalStr, this, false);
				app.httpPoster.sendRequest(globalStr2, this, false);
			}

		}
	}

	/**
	 * Time of the previous frame in milliseconds, used for the easing step.
	 */
	double mLastTime = 0;
	
	/**
	 * Asks for the new mode's lists; contentDirty makes the next frame draw the rows again.
	 */
	public void onGameModeChanged() {
		
		this.requestScores(false);
		this.contentDirty = true;
	}
	
	/**
	 * Upper-cased display name of the network country, drawn above the country list.
	 */
	String country;
	String countryCode;
	String dotStr = ".";
	
}
