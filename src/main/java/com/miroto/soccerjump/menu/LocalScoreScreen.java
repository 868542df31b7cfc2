/*
 * Keeps the local high-score table in memory and in the private app file "localScores". readScores
 * rebuilds the list from that file, where the first line is the player name and each entry is then
 * three lines: name, score and floors. addScore puts a new entry in descending order, keeps at
 * most 15 entries and rewrites the whole file in the same format. doDraw shows the first 10, and a
 * tap near the bottom edge returns to the main menu.
 */
package com.miroto.soccerjump.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;

import com.miroto.soccerjump.game.Application;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class LocalScoreScreen
{
    String httpErrorText = null;
    public Vector<Score> scores = new Vector<Score>();
	String dotStr = ".";
	Paint paint = new Paint();
	Application app;
	boolean scoresLoaded;
	
	public LocalScoreScreen(Application app) {
		this.app = app;
		this.scoresLoaded = false;
	}

    public boolean onTouch(int action, int x, int y)
    {
    	boolean isHandled = false;
        switch (action)
        {
        case MotionEvent.ACTION_UP:
        	// A release counts only in the bottom 65 virtual pixels and more than 80 pixels from
        	// either side; on a 320-wide screen x must lie between 81 and 239.
        	if (y > app.virtualScreenHeight - 65 && x > 80 && x < app.virtualScreenWidth - 80)
        	{
        		app.setState(Application.STATE_MAIN_MENU);
        		isHandled = true;
        	}
        }
        
        return isHandled;
    }


	public void doDraw(Canvas canvas) {
		app.rend.drawSprite(null, app.gameScreen.backLocalScoresImage, 0, 0, app.mainMenu.screenWidth, app.rend.getHeight(app.gameScreen.backLocalScoresImage));
		final int x = 20;
		final int y = 28;
        app.rend.drawSprite(canvas, app.gameScreen.localScoresImage, x, y + app.adYOff);

        Score score;
        final int yStart = 100;
        int xScores = 14, y2, i;
        int yScores = yStart;
        // The list can hold 15 entries but only the first 10 are drawn, in rows 20 pixels apart,
        // so the tenth row sits at y = 280.
        for (i = 0, y2 = yScores; i < scores.size() && i < 10; i++, y2 += 20)
        {
        	score = scores.get(i);
        	int intLen = app.rend.getIntWidthNative(score.rank, null);
        	app.rend.drawIntNative(canvas, score.rank, xScores, y2, paint);
        	app.rend.drawTextNative(canvas, dotStr, xScores + intLen, y2, null);
        	app.rend.drawTextNative(canvas, score.name, xScores + 50, y2, paint);
        	app.rend.drawIntNative(canvas, score.getScore(), xScores + 190, y2, paint);
        }

	}

	
	public void readScores() {
		scores.clear();
		Log.v("SplatterJump", "readScores(): opening file localScores...");
		try (FileInputStream fis = app.mContext.openFileInput("localScores");
			InputStreamReader isr = new InputStreamReader(fis, "UTF8"))
		{
			// The buffer is sized from the byte count the stream reports, and a single read call
			// fills it.
			char[] inputBuffer = new char[fis.available()];
			isr.read(inputBuffer);
			String str = new String(inputBuffer);
			StringTokenizer st = new StringTokenizer(str, "\n");
			if (st.hasMoreTokens())
				app.gameScreen.playerName = st.nextToken();
			while (st.hasMoreTokens())
			{
				Log.v("SplatterJump", "readScores(): reading entry...");
				Score entry = new Score();
				entry.name = st.nextToken();
				Log.v("SplatterJump", "readScores(): name: " + entry.name);
				// A missing or non-numeric token throws and ends the loop in the catch below, so
				// entries read before it stay in the list and scoresLoaded is still set.
				entry.setScore(Integer.parseInt(st.nextToken()));
				Log.v("SplatterJump", "readScores(): score: " + entry.getScore());
				entry.floors = Integer.parseInt(st.nextToken());
				// Ranks come from file order, which is descending because addScore writes the list
				// in sorted order.
				entry.rank = scores.size() + 1;
				scores.add(entry);
			}
		}
		catch (Exception e)
		{
			Log.e("SplatterJump", "Exception in readScores(): " + e);
		}
		scoresLoaded = true;
	}
	
	public void addScore(String name, String comment, int score, int floors)
	{
		Score entry = new Score();
		entry.name = name;
		entry.setScore(score);
		entry.floors = floors;
		int numScores = scores.size();
		boolean added = false;
		// runs over the grown list, so the last entry moved down by an insert gets its new rank too
		for (int i = 0; i < scores.size(); i++)
		{
			Score curEntry = scores.get(i);
			if (!added)
			{
				// The comparison is strict, so a tie goes after existing equal scores: adding 300
				// to [500, 300] appends it with rank 3.
				if (entry.getScore() > curEntry.getScore())
				{
					entry.rank = i + 1;
					scores.insertElementAt(entry, i);
					added = true;
				}
			}
			else
				curEntry.rank++;
		}
		// A score no higher than any entry is dropped if the list already holds 15.
		if (!added && scores.size() < 15)
		{
			entry.rank = scores.size() + 1;
			scores.add(entry);
		}
		// drop the lowest score when the list overflows
		if (added && scores.size() > 15)
			scores.remove(scores.size() - 1);
		try
		{
			// The file is rewritten in full, in the layout readScores expects.
			FileOutputStream fos = app.mContext.openFileOutput("localScores", Context.MODE_PRIVATE);
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");
			StringBuffer strBuf = new StringBuffer();
			strBuf.append(app.gameScreen.playerName + "\n");	// player name is always top entry
			numScores = scores.size();
			for (int i = 0; i < numScores; i++)
			{
				entry = scores.get(i);
				strBuf.append(entry.name + "\n");
				strBuf.append(entry.getScore() + "\n");
				strBuf.append(entry.floors + "\n");
			}
			osw.write(strBuf.toString());
			osw.flush();
			osw.close();
			fos.close();
		}
		catch (Exception e)
		{
			Log.e("SplatterJump", "Exception in addScore(): " + e);
		}
	}

}
