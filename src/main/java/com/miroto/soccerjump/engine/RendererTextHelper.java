/*
 * Loads bitmap fonts, one set per game mode, from a PNG atlas plus a whitespace-separated .fnt
 * glyph table in the assets, and draws text and integers one glyph sprite at a time. The
 * constructor loads font_medium and then font_small for every mode, so in each mode's list index 0
 * is the medium font and index 1 is the small one. The renderer app's current gameMode picks the
 * list, and curFont, set through setFont, picks the font within it. drawText, getTextWidth and
 * drawInt use the same advance rules, so measured widths match drawn ones.
 */
package com.miroto.soccerjump.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.miroto.soccerjump.R;
import com.miroto.soccerjump.game.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.StringTokenizer;
import java.util.Vector;

public class RendererTextHelper {

 	/**
 	 * Holds one loaded font: the atlas sprite and up to 255 glyph records, filled in order by
 	 * loadFontForMode, with numChars counting the used slots.
 	 */
 	class Font {
 		/**
 		 * One glyph: its pixel rectangle in the atlas, the same rectangle as 0..1 texture
 		 * coordinates, its draw offsets, its pen advance and its own cut-out sprite.
 		 */
 		public class FontChar {
 			public char 	c;
 			public int 		x, y, w, h;
 			public float 	tx, ty, tx2, ty2;
 			public int 		xOff;
 			public int 		yOff;
 			public int 		xAdvance;
 			public int 		spriteID;
 			
 			public void prepare() {
 			}
 		}

 		public int spriteID;

 		FontChar[] chars = new FontChar[255];
 		public int numChars = 0;
 		
 		/**
 		 * Linear search over the filled slots; null means the font has no glyph for c, and callers
 		 * treat that as an 8 pixel gap.
 		 */
 		FontChar getChar(char c) {
 			for (int i = 0; i < numChars; i++)
 				if (chars[i].c == c)
 					return(chars[i]);
 			return(null);
 		}

 		String name;

 	}
 	
 	/**
 	 * One font list per game mode directory, indexed by the app's gameMode.
 	 */
 	Vector<Font>[] fonts = new Vector[Application.gameModeDir.length];
 	
 	private int curFont = 0;

 	String[] digitsStr = {"0","1","2","3","4","5","6","7","8","9"};
 	/**
 	 * Scratch buffer for drawInt, holding digits lowest first.
 	 */
 	int[] digits = new int[99];

 	Renderer rend;

    public RendererTextHelper(Renderer rend) {
    	this.rend = rend;
    	
    	for(int i = 0;i<Application.gameModeDir.length;++i) {
    		fonts[i] = new Vector<Font>();	
    	}
    	
    	loadFont("font_medium");
    	loadFont("font_small");
    	
    }
    
    /**
     * Looks up a drawable resource id by field name through reflection on R.drawable; any failure,
     * such as an unknown name, is logged and gives null.
     */
    public Drawable getDrawableID(Context c, String name){
        Field f;
        Class<R.drawable> res = R.drawable.class;
        Drawable d= null;
        
        try {
            f = res.getField(name);
            int drawableID = f.getInt(f);
           d = c.getResources().getDrawable(drawableID);
        } catch (Exception e) {
            Log.e("RR", e.toString());
        }
        return d;
    }    

    public void loadFont(final String str)
    {
        // each game mode loads the font from its own folder
        for(int i = 0; i < Application.NUM_GAME_MODES; ++i)
        {
            loadFontForMode(Application.gameModeDir[i] + str, i);
        }
    }

	/**
	 * Builds one Font from fontName.png and fontName.fnt in the assets and appends it to that
	 * mode's list; fontName must start with the mode's folder prefix, because that prefix is
	 * stripped before loadSprite.
	 */
	public void loadFontForMode(String fontName, int gameMode) {
 		Log.v("SplatterJump", "loadFont():...");

 		
 		Font font=new Font();
 		
 		// loadSprite puts each mode's folder in front itself, so the name goes without this one's
 		font.spriteID = rend.loadSprite(fontName.substring(Application.gameModeDir[gameMode].length()));
 		
 		// Atlas size from the renderer, used to turn glyph pixels into texture coordinates.
 		float width 	= rend.getWidth(font.spriteID);
 		float height    = rend.getHeight(font.spriteID);        

        Bitmap bitmap = null;
        
        
        InputStream bitmapIS = null;
		try {
			bitmapIS = rend.app.mContext.getAssets().open(fontName + ".png");
		} catch (IOException e1) {
			e1.printStackTrace();
		}


             
        try {
            bitmap = BitmapFactory.decodeStream(bitmapIS,null,null);
        }
        finally {
            try {
                    bitmapIS.close();
            }
            catch(IOException e) { }
        }

        try {
         	StringTokenizer pos=null;
        	String delim="= \n";

        	// A failure anywhere in parsing is only logged, and the font is still added with the
        	// glyphs read so far.
        	InputStream fontInputStream = rend.app.mContext.getAssets().open(fontName + ".fnt");
		
        	InputStreamReader is = new InputStreamReader(fontInputStream, "UTF8"); 
            
            // The table is read with a single read call into a buffer sized from available().
            char[] inputBuffer = new char[fontInputStream.available()];

            is.read(inputBuffer);
            String stringRepresentation = new String(inputBuffer);
            // Splitting on '=', space and newline makes every key and value its own token, so each
            // glyph record is read as exactly 21 tokens in fixed order: two skipped, the char
            // code, seven key/value pairs, then four skipped.
            pos  = new StringTokenizer(stringRepresentation,delim);
             
             while(pos.hasMoreTokens()) {
            	 
            	 Font.FontChar entry = font.new FontChar();

                 pos.nextToken(); //id
                 pos.nextToken(); //32
                 entry.c = (char) Integer.parseInt(pos.nextToken());
                 pos.nextToken(); //x
                 entry.x = (Integer.parseInt(pos.nextToken()));
                 // Example: x = 64 in a 256 pixel wide atlas gives tx = 0.25, and w = 16 then
                 // gives tx2 = 0.25 + 0.0625 = 0.3125.
                 entry.tx = entry.x / width;
                 
                 pos.nextToken(); //y
                 entry.y = (Integer.parseInt(pos.nextToken()));
                 entry.ty = entry.y / height;
                 
                 pos.nextToken(); //w
                 entry.w = (Integer.parseInt(pos.nextToken()));
                 entry.tx2 = entry.w / width + entry.tx;
                 
                 pos.nextToken(); //h
                 entry.h = (Integer.parseInt(pos.nextToken()));
                 entry.ty2 = entry.h / height + entry.ty;
                 
                 pos.nextToken(); //xoffset
                 entry.xOff = Integer.parseInt(pos.nextToken());
                 
                 pos.nextToken(); //yoffset
                 entry.yOff = Integer.parseInt(pos.nextToken());
                 
                 pos.nextToken(); //xadvance
                 entry.xAdvance = Integer.parseInt(pos.nextToken());
                 
                 pos.nextToken(); //page
                 pos.nextToken(); //chnl
                 pos.nextToken(); //letter
                 pos.nextToken(); //"R"
                 
                 // Each glyph gets its own sprite cut from its rectangle of the decoded bitmap;
                 // drawText draws these sprites, not the atlas sprite.
                 entry.spriteID=rend.createSprite(bitmap, entry.x, entry.y, entry.w, entry.h);
                 
                 entry.prepare();
                 font.chars[font.numChars++] = entry;
             }
             is.close();
             fontInputStream.close();
        }
        catch(Exception e) {
            Log.e("SplatterJump", "Exception in loadFont(): " + e);
        }
        
        fonts[gameMode].add(font);
 		Log.v("SplatterJump", "loadFont():... done");
 	}

 	/**
 	 * Ids at or beyond the current mode's font count are ignored and the previous font stays
 	 * selected.
 	 */
 	public void setFont(int id)
 	{
 		if (id < fonts[rend.app.gameMode].size())
 			curFont = id;
 	}
 	
 	/**
 	 * Draws left to right from x, y, adding the renderer's transX only for the visibility checks;
 	 * paint is not read here.
 	 */
 	public void drawText(Canvas canvas, String string, int x, int y, Paint paint)
 	{
        if ((x + rend.transX) >= rend.app.virtualScreenWidth)
        	return;

 		if (fonts[rend.app.gameMode].size() <= 0)
 			return;
 		
 		Font font=fonts[rend.app.gameMode].get(curFont);

 		// Left-side cull: with transX 0, x = -40 and three characters give -40 + 51 = 11, so the
 		// string is still drawn.
 		if (x + rend.transX + 17*string.length() < 0)
 			return;

 		for (int i=0; i < string.length(); i++) {
            // Stops once the pen passes the right edge of the virtual screen.
            if ((x + rend.transX) >= rend.app.virtualScreenWidth)
                break;

 			Font.FontChar curChar=font.getChar(string.charAt(i));
 			if (curChar==null){
 				//TODO: handle a space
 				x += 8;
 				continue;
 		    }
 			
 			// Glyphs whose pen position is at or left of -20 are not drawn but still advance the
 			// pen.
 			if (x + rend.transX > -20)
                rend.drawSprite(canvas, curChar.spriteID, x + curChar.xOff, y+curChar.yOff);

 			x += curChar.xAdvance;
 		}			

 	}

 	/**
 	 * Starts the string at half the space left over on the virtual screen: 480 wide with 100
 	 * pixels of text gives 190.
 	 */
 	private void drawTextCenter(Canvas canvas, String string, int x, int y, Paint paint) {
        int textWidth = getTextWidth(string, paint);
        int offset = (rend.app.virtualScreenWidth - textWidth) / 2;
 		drawText(canvas, string, offset, y, paint);
 	}
 	
 	/**
 	 * Sums the same advances drawText uses; with no fonts loaded it returns 5.
 	 */
 	public int getTextWidth(String string, Paint paint) {
 		if (fonts[rend.app.gameMode].size() <= 0)
 			return(5);

 		Font font=fonts[rend.app.gameMode].get(curFont);
        float width=0;
 		for (int i=0; i < string.length(); i++) {
 			Font.FontChar curChar=font.getChar(string.charAt(i));
 			
 			/* get a space or something */
 			if (curChar==null){
 				// Unknown characters count the 8 px that drawText advances them.
 				width+=8;
 				continue;
 		    }

 			width+=curChar.xAdvance;
 		}
         
         return (int)width;
 		
 	}

    /**
     * Measures a number digit by digit, highest first: 305 has log10 of about 2.48, so 3 digits,
     * then 3, 0 and 5 are each measured with getTextWidth.
     */
    public int getIntWidth(int i, Paint paint) {
        int thisDigit;
        // zero still has one digit
        int numDigits = i > 0 ? (int)Math.log10(i) + 1 : 1;
        int width = 0;
        for (int pos = numDigits; pos > 0; pos--) {
            thisDigit = (int)(i / Math.pow(10, pos - 1)) % 10;
            width += getTextWidth(digitsStr[thisDigit], paint);
        }

        return(width);
    }
 	
    /**
     * Splits i into digits lowest first, then draws them highest first as one-character strings,
     * each at the pen and advanced by its own width.
     */
    public void drawInt(Canvas canvas, int i, int x, int y, Paint paint) {
        if ((x + rend.transX) >= rend.app.virtualScreenWidth)
        	return;

 		int numDigits = 0;
 		// The numDigits test makes 0 still store one digit, so 0 draws as "0"; 305 fills digits as
 		// 5, 0, 3.
 		while ((i > 0) || (numDigits == 0)) {
 			digits[numDigits++] = i % 10;
 			i /= 10;
 		}
 		
 		if (x + rend.transX + (17 * numDigits) < 0)
 			return;
 		
 		for (int digit = (numDigits - 1); digit >= 0; digit--) {
            if ((x + rend.transX) >= rend.app.virtualScreenWidth)
                break;

             if (x + rend.transX > -20)
                 drawText(canvas, digitsStr[digits[digit]], x, y, paint);
 			x += getTextWidth(digitsStr[digits[digit]], paint); 	
 		}

 	}
}
