/*
 * Draws sprites, raw bitmaps and shadowed text onto a Canvas locked from the app's SurfaceHolder,
 * mapping a 320-unit-wide virtual coordinate space onto physical pixels. Each game mode keeps its
 * own list of sprites loaded from that mode's asset directory, and frame counts come from a
 * per-mode animInfo.txt. A sprite ID is an index into those lists, looked up in the mode captured
 * by startFrame. The calls run in order: onSurfaceChanged sets the scale, doInit reads frame
 * counts and creates the text helper before any loadSprite or drawText, and each frame is
 * startFrame, draws, then endFrame. Translation, user scale and the shared paint's alpha persist
 * across draw calls until changed.
 */
package com.miroto.soccerjump.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.miroto.soccerjump.game.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Renderer {

    //stores a memory - this is used often so allocated only once
    private int[] mTextureNameWorkspace;

    private Context mContext;

    private int[] mCropWorkspace;

    /**
     * Written only by onSurfaceChanged. startFrame divides by virtualScreenWidth, which stays 0
     * until onSurfaceChanged runs, so that call must come first.
     */
    public int physicalScreenWidth, physicalScreenHeight;
    int virtualScreenWidth, virtualScreenHeight;
    /**
     * Both axes always get the same factor, physical width / 320, which keeps the aspect ratio; a
     * 480-pixel-wide screen gives 1.5.
     */
    public float screenScaleX, screenScaleY;

    //sprites per game mode
    Vector<Sprite>[] sprites;

    /**
     * Every bitmap draw uses this paint; drawAlpha changes its alpha only for one draw and then
     * sets it back to 255.
     */
    public Paint paint = new Paint();

    private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();

    Context context;

    // text paints for every game mode, stored in a single 2D array
    // with room for up to 10 text styles per mode
    public Paint textPaint[][] = new Paint[Application.gameModeDir.length][10];
    /**
     * Same sizes as textPaint but in virtual units, so the width-measuring methods return values
     * in virtual coordinates.
     */
    public Paint textPaintUnscaled[][] = new Paint[Application.gameModeDir.length][10];

    // currently selected text style
    private int curTextStyle = 0;

    public int lastBoundTexture;
    Application app;
    /**
     * Reused by every draw and by the native width measurements, which write into dst, so each
     * call overwrites the previous contents.
     */
    Rect src = new Rect(), dst = new Rect();

    public RendererTextHelper textHelper;

    /**
     * Filled per mode in startFrame; the native text methods draw the shadow colour first and the
     * text colour on top of it.
     */
    private int[] textColor = new int[Application.gameModeDir.length];
    private int[] textShadowColor = new int[Application.gameModeDir.length];

    /**
     * A value of 1.0 draws at normal size; other values grow or shrink sprites around their
     * centre, and the drawBitmap methods ignore them.
     */
    public float userScaleX = 1.0f;
    public float userScaleY = 1.0f;

    /**
     * One shared instance is returned by every loadBitmap and createBitmap call, so callers must
     * copy its fields out before the next load, as Sprite.load and createSprite do.
     */
    BitmapInfo bi = new BitmapInfo();
    /**
     * Added to virtual coordinates before screen scaling; the frame and rotation draws truncate it
     * to an int first.
     */
    public float transX = 0.0f;
    float transY = 0.0f;
    float transZ = 0.0f;
    float rotX = 0.0f;
    float rotY = 0.0f;
    float rotZ = 0.0f;


    /**
     * Creates one empty sprite list per game mode, so sprite IDs start at 0 in every mode.
     */
    public Renderer(Context context, Application app) {
        this.app = app;
        this.mContext = context;

        sprites = new Vector[Application.gameModeDir.length];
        for (int k = 0; k < Application.gameModeDir.length; k++)
            sprites[k] = new Vector<Sprite>();
    }

    /**
     * Frame counts must be read before any sprite is loaded, or loadSpriteForMode finds no entry
     * and the sprite is treated as a single frame. The text helper created here is needed by
     * drawText and the width helpers.
     */
    public void doInit() {
        loadSpriteAnimInfo();

        textHelper = new RendererTextHelper(this);
    }

    /**
     * Allocates the workspaces and replaces the context used by Sprite.load.
     */
    public void initGL(Context context) {

        mTextureNameWorkspace = new int[1];
        mCropWorkspace = new int[4];
        mContext = context;
    }

    public Canvas canvas;
    private int curGameMode;

    /**
     * The canvas argument is not used. The canvas comes from lockCanvas, which can return null,
     * and then the draws that check for a canvas do nothing. The game mode is read here, so a mode
     * change takes effect at the next frame. Text sizes are set again every frame: on a 480-wide
     * screen, style 1 becomes 24 × 1.5 = 36 pixels.
     */
    public void startFrame(Canvas canvas) {
        curGameMode = app.gameMode;
        this.canvas = app.mSurfaceHolder.lockCanvas();

        // The base scale again, as onSurfaceChanged sets it; the user scale is applied per draw.
        screenScaleY = screenScaleX = (float) physicalScreenWidth / virtualScreenWidth;

        for (int k = 0; k < Application.gameModeDir.length; k++) {
            if (textPaint[k][0] == null)
                textPaint[k][0] = new Paint();
            textPaint[k][0].setTextSize(18 * screenScaleX);
            textPaint[k][0].setFakeBoldText(true);
            if (textPaintUnscaled[k][0] == null)
                textPaintUnscaled[k][0] = new Paint();
            textPaintUnscaled[k][0].setTextSize(18);
            textPaintUnscaled[k][0].setFakeBoldText(true);

            int textStyle = 1;

            if (textPaint[k][textStyle] == null)
                textPaint[k][textStyle] = new Paint();
            textPaint[k][textStyle].setTextSize(24 * screenScaleX);
            textPaint[k][textStyle].setFakeBoldText(true);
            textPaint[k][textStyle].setAntiAlias(true);
            if (textPaintUnscaled[k][textStyle] == null)
                textPaintUnscaled[k][textStyle] = new Paint();
            textPaintUnscaled[k][textStyle].setTextSize(24);
            textPaintUnscaled[k][textStyle].setFakeBoldText(true);
            textPaintUnscaled[k][textStyle].setAntiAlias(true);

            textStyle = 2;

            if (textPaint[k][textStyle] == null)
                textPaint[k][textStyle] = new Paint();
            textPaint[k][textStyle].setTextSize(20 * screenScaleX);
            textPaint[k][textStyle].setFakeBoldText(true);
            textPaint[k][textStyle].setAntiAlias(true);
            if (textPaintUnscaled[k][textStyle] == null)
                textPaintUnscaled[k][textStyle] = new Paint();
            textPaintUnscaled[k][textStyle].setTextSize(20);
            textPaintUnscaled[k][textStyle].setFakeBoldText(true);
            textPaintUnscaled[k][textStyle].setAntiAlias(true);

            // the first game mode uses light text with a dark shadow, the others the reverse
            if (k == Application.GM_SOCCER_JUMP) {
                textColor[k] = Color.WHITE;
                textShadowColor[k] = Color.BLACK;
            } else {
                textColor[k] = Color.BLACK;
                textShadowColor[k] = Color.WHITE;
            }
        }
    }

    public void onDrawFrame(GL10 gl) {
    }

    /**
     * Posts only a canvas that startFrame locked, so it must pair with exactly one startFrame.
     */
    public void endFrame() {
        if (canvas != null)
            app.mSurfaceHolder.unlockCanvasAndPost(canvas);
    }

    /**
     * Example: 480×800 gives a scale of 1.5 and a virtual height of (int)(800 / 1.5) = 533.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        physicalScreenWidth = width;
        physicalScreenHeight = height;

        //scale width, height, and text size based on a 320 pixel wide virtual screen
        virtualScreenWidth = 320;
        screenScaleY = screenScaleX = (float) width / virtualScreenWidth;

        virtualScreenHeight = (int) ((float) height / screenScaleY);
    }

    /**
     * The finally block closes the stream even when decoding throws. If the decode returns null,
     * the getWidth call throws a NullPointerException. The result is the shared bi.
     */
    protected BitmapInfo loadBitmap(Context context, GL10 gl, int resourceId) {

        BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();

        InputStream is = context.getResources()
                .openRawResource(resourceId);
        try {
            bi.bitmap = BitmapFactory.decodeStream(is, null, sBitmapOptions);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // Ignore.
            }
        }
        bi.drawable = context.getResources().getDrawable(resourceId);
        bi.width = bi.bitmap.getWidth();
        bi.height = bi.bitmap.getHeight();
        return bi;
    }

    /**
     * The name is an asset path without its extension; ".png" is appended here. A missing file
     * becomes a RuntimeException naming the sprite. The decode asks for the 16-bit RGB_565 format
     * and purgeable memory.
     */
    protected BitmapInfo loadBitmap(Context context, GL10 gl, String resourceFileName) {

        BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
        sBitmapOptions.inPurgeable = true;
        sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        InputStream is = null;
        try {
            is = context.getAssets().open(resourceFileName + ".png");
            bi.bitmap = BitmapFactory.decodeStream(is, null,
                    sBitmapOptions);
        } catch (IOException e) {
            throw new RuntimeException("Missing sprite " + resourceFileName, e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                // Ignore.
            }
        }
        bi.drawable = new BitmapDrawable(bi.bitmap);
        bi.width = bi.bitmap.getWidth();
        bi.height = bi.bitmap.getHeight();
        return bi;
    }

    /**
     * Crops a region out of the source bitmap; only bitmap and size are set, and drawable keeps
     * whatever the previous load left.
     */
    protected BitmapInfo createBitmap(Context context, GL10 gl, Bitmap source, int x, int y, int width, int height) {
        bi.bitmap = Bitmap.createBitmap(source, x, y, width, height);
        bi.width = width;
        bi.height = height;
        return bi;
    }

    /**
     * One Sprite object is shared by all modes' lists. It has no name and no frame info, so frame
     * draws fall back to the whole image. The index returned comes from mode 0 and matches the
     * other modes only while their lists are the same length.
     */
    public int createSprite(Bitmap source, int x, int y, int width, int height) {
        Sprite sprite = new Sprite(null, this);
        BitmapInfo texI = this.createBitmap(app.mContext, null, source, x, y, width, height);
        sprite.bitmap = texI.bitmap;
        sprite.width = texI.width;
        sprite.height = texI.height;
        for (int k = 0; k < Application.gameModeDir.length; k++)
            sprites[k].add(sprite);
        return sprites[0].size() - 1;
    }

    /**
     * Virtual width, always 320 after onSurfaceChanged; game layout works in these units.
     */
    public int getSurfaceWidth() {
        return virtualScreenWidth;
    }

    public int getSurfaceHeight() {
        return virtualScreenHeight;
    }

    public void setTrans(float x, float y, float z) {
        transX = x;
        transY = y;
        transZ = z;
    }

    public void setRot(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public void setScale(float x, float y) {
        userScaleX = x;
        userScaleY = y;
    }

    // number of animations specified in the file
    int numAnimInfos[] = new int[Application.NUM_GAME_MODES];
    /**
     * Holds at most 100 entries per mode. A 101st entry throws ArrayIndexOutOfBoundsException,
     * which loadSpriteAnimInfo catches, and reading then stops.
     */
    AnimInfo animInfos[][] = new AnimInfo[Application.NUM_GAME_MODES][100];

    // used during the initial loading
    class AnimInfo {
        String name;
        public int numFrames;
    }

    class BitmapInfo {
        Bitmap bitmap;
        Drawable drawable;
        public int width, height;
    }

    /**
     * Each file holds pairs split on '=', spaces and line breaks; for example, "ball=4" gives name
     * "ball" and 4 frames. A missing count makes nextToken throw and a non-number makes parseInt
     * throw. Either exception is logged and breaks out of the loop, so later modes are not read,
     * while entries already stored stay. Counts are never reset, so a second call appends after
     * the earlier entries, and lookups use the first match.
     */
    public void loadSpriteAnimInfo() {
        for (int k = 0; k < Application.NUM_GAME_MODES; k++) {
            Log.v("Kick It!", "loadSpriteAnimInfo():...");
            try (InputStream fis = app.mContext.getAssets().open(Application.gameModeDir[k] + "animInfo.txt");
                 InputStreamReader isr = new InputStreamReader(fis, "UTF8")) {
                char[] tempBuffer = new char[fis.available()];
                isr.read(tempBuffer);
                String tempString = new String(tempBuffer);
                StringTokenizer st = new StringTokenizer(tempString, "= \n\r");

                while (st.hasMoreTokens()) {
                    AnimInfo entry = new AnimInfo();
                    entry.name = st.nextToken();
                    entry.numFrames = Integer.parseInt(st.nextToken());
                    animInfos[k][numAnimInfos[k]] = entry;
                    numAnimInfos[k]++;
                }
            } catch (java.lang.Exception e) {
                Log.e("SplatterJump", "Exception in loadSpriteAnimInfo(): " + e);
                break;
            }
        }
        Log.v("SplatterJump", "loadSpriteAnimInfo():... done");
    }

    /**
     * Loads the same file name from every mode's directory and returns the ID from the last mode.
     * That ID is valid in all modes only while the lists are the same length.
     */
    public int loadSprite(String fname) {
        int spriteID = 0;

        for (int k = 0; k < Application.NUM_GAME_MODES; k++) {
            StringBuffer resourceName = new StringBuffer();
            resourceName.append(Application.gameModeDir[k]).append(fname);
            spriteID = loadSpriteForMode(resourceName.toString(), k);
        }
        return spriteID;
    }

    /**
     * Only the part after the first slash is matched, ignoring case, against the frame-count
     * names; "dir/ball" looks up "ball", but "a/b/c" looks up "b/c". The full name, with the slash
     * part kept, is what load opens as an asset.
     */
    public int loadSpriteForMode(String fileName, int mode) {
        Sprite sprite = new Sprite(fileName, this);
        int slashPos = fileName.indexOf('/');
        if (slashPos >= 0)
            fileName = fileName.substring(slashPos + 1);
        for (int k = 0; k < numAnimInfos[mode]; k++) {
            if (animInfos[mode][k].name.equalsIgnoreCase(fileName)) {
                sprite.setAnimInfo(animInfos[mode][k]);
                break;
            }
        }
        sprite.load(mContext, null);
        sprites[mode].add(sprite);
        return sprites[mode].size() - 1;
    }

    /**
     * Uses the mode captured at the last startFrame, not the app's current mode.
     */
    public Sprite getSprite(int spriteID) {
        return sprites[curGameMode].get(spriteID);
    }

    public void drawSprite(Canvas canvas, int spriteID, int x, int y) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        sprite.draw(null, x, y);
    }

    public void drawSpriteAlpha(Canvas canvas, int spriteID, int x, int y, int alpha) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        sprite.drawAlpha(null, x, y, alpha);
    }

    public void drawSprite(Canvas canvas, int spriteID, int x, int y, int width, int height) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        sprite.draw(null, x, y, width, height);
    }

    public void drawSprite(Canvas canvas, int spriteID, int x, int y, int frame) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        sprite.draw(null, x, y, frame);
    }

    public void drawSpritePart(Canvas canvas, int spriteID, int x, int y, int left, int top, int right, int bottom) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        sprite.drawPart(null, x, y, left, top, right, bottom);
    }

    public void drawSprite(Canvas canvas, int spriteID, int x, int y, float tx, float ty, float tx2, float ty2) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        sprite.draw(null, x, y, tx, ty, tx2, ty2);
    }

    /**
     * The angle is negated here and again in Sprite.draw, so the canvas rotates by +rotation;
     * frame 0 is used.
     */
    public void drawSprite(Canvas canvas, int spriteID, int x, int y, float rotation) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        sprite.draw(null, x, y, -rotation);
    }

    public void drawSpriteAlpha(Canvas canvas, int spriteID, int x, int y, float rotation, int alpha) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        sprite.drawAlpha(null, x, y, -rotation, alpha);
    }

    public void drawSprite(Canvas canvas, int spriteID, int x, int y, float rotation, int frame) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        sprite.draw(null, x, y, -rotation, frame);
    }

    /**
     * An inner class, so it reads the Renderer's translation, scales and shared paint directly;
     * src and dst are per-sprite scratch rectangles.
     */
    public class Sprite {

        public Bitmap bitmap;
        public Drawable drawable;
        public int width;
        public int height;
        public float frameWidth;
        public int frameHeight;
        //for used for special animation frame sizes
        private float frameWidthF;
        private String name;
        Renderer renderer;

        private int mResourceId;
        private AnimInfo animInfo = null;

        //image created from
        public Bitmap createdFromBitmap = null;
        public int createdFromBitmapW, createdFromBitmapH;
        public int createdFromBitmapX, createdFromBitmapY;
        Rect src = new Rect(), dst = new Rect();

        public Sprite(String name, Renderer renderer) {

            this.name = name;
            this.renderer = renderer;
        }

        public void setResourceId(int resourceId) {
            mResourceId = resourceId;
        }

        public int getResourceId() {
            return mResourceId;
        }

        public void setAnimInfo(AnimInfo animInfo) {
            this.animInfo = animInfo;
        }

        /**
         * The index is ignored. A sprite without frame info counts as one frame.
         */
        public int getNumFrames(int index) {
            return animInfo == null ? 1 : animInfo.numFrames;
        }

        /**
         * The name must be an asset path without ".png". Frame width uses integer division, so a
         * 100-pixel strip with 3 frames gives frames 33 pixels wide, and the remaining pixel is
         * never drawn.
         */
        public void load(Context context, GL10 gl) {

            BitmapInfo bi = loadBitmap(context, gl, name);
            drawable = bi.drawable;
            bitmap = bi.bitmap;
            width = bi.width;
            frameWidth = bi.width;
            height = bi.height;
            frameHeight = bi.height;

            if (animInfo != null) {
                frameWidth = width / animInfo.numFrames;
                frameWidthF = 1.0f / animInfo.numFrames;
            } else
                frameWidthF = 1.0f;
        }

        public void draw(GL10 gl, int x, int y) {
            draw(gl, x, y, width, height);
        }

        /**
         * Alpha runs from 0 (clear) to 255 (opaque). It is reset to 255 afterwards rather than to
         * its previous value.
         */
        public void drawAlpha(GL10 gl, int x, int y, int alpha) {
            Renderer.this.paint.setAlpha(alpha);
            draw(gl, x, y);
            Renderer.this.paint.setAlpha(255);
        }

        /**
         * Draws the whole bitmap into a w×h box. The user scale grows the box around its centre.
         * Example: w=40, userScaleX=1.5, x=100, no translation and screen scale 1.5 give an offset
         * of 10, a left edge of (100-10)×1.5 = 135 and a right edge of 135 + 40×1.5×1.5 = 225. The
         * virtual centre stays at 120.
         */
        public void draw(GL10 gl, int x, int y, int w, int h) {
            // get destination bitmap specs
            src.left = src.top = 0;
            src.right = width;
            src.bottom = height;
            float scaleOffsetX2 = w * (userScaleX - 1.0f) / 2.0f;
            float scaleOffsetY2 = h * (userScaleY - 1.0f) / 2.0f;
            dst.left = (int) ((x + transX - scaleOffsetX2) * screenScaleX);
            dst.top = (int) ((y + transY - scaleOffsetY2) * screenScaleY);
            dst.right = (int) (dst.left + w * screenScaleX * userScaleX);
            dst.bottom = (int) (dst.top + h * screenScaleY * userScaleY);

            if (this.renderer != null && this.renderer.canvas != null)
                this.renderer.canvas.drawBitmap(bitmap, src, dst, paint);
        }

        /**
         * The source rectangle is in bitmap pixels, and its size sets the on-screen size before
         * scaling.
         */
        public void drawPart(GL10 gl, int x, int y, int left, int top, int right, int bottom) {
        	if (this.renderer == null || this.renderer.canvas == null)
        		return;
            // get destination bitmap specs
            src.left = left;
            src.top = top;
            src.right = right;
            src.bottom = bottom;
            int w = right - left;
            int h = bottom - top;
            float scaleOffsetX2 = w * (userScaleX - 1.0f) / 2.0f;
            float scaleOffsetY2 = h * (userScaleY - 1.0f) / 2.0f;
            dst.left = (int) ((x + transX - scaleOffsetX2) * screenScaleX);
            dst.top = (int) ((y + transY - scaleOffsetY2) * screenScaleY);
            dst.right = (int) (dst.left + w * screenScaleX * userScaleX);
            dst.bottom = (int) (dst.top + h * screenScaleY * userScaleY);

            this.renderer.canvas.drawBitmap(bitmap, src, dst, paint);
        }

        /**
         * Frame n takes the slice from n × frameWidth; with 32-pixel frames, frame 2 takes source
         * pixels 64 to 96. Without frame info it draws the whole image.
         */
        public void draw(GL10 gl, int x, int y, int frame) {
            if (this.renderer == null || this.renderer.canvas == null)
                return;
            if (animInfo == null) {
                draw(gl, x, y);
                return;
            }
            // take the requested frame from the horizontal strip
            src.left = (int) (frame * frameWidth);
            src.top = 0;
            src.right = (int) ((frame + 1) * frameWidth);
            src.bottom = height;
            float scaleOffsetX2 = frameWidth * (userScaleX - 1.0f) / 2.0f;
            float scaleOffsetY2 = height * (userScaleY - 1.0f) / 2.0f;
            dst.left = (int) (((int) transX + x - scaleOffsetX2) * screenScaleX);
            dst.top = (int) (((int) transY + y - scaleOffsetY2) * screenScaleY);
            dst.right = (int) (dst.left + frameWidth * screenScaleX * userScaleX);
            dst.bottom = (int) (dst.top + height * screenScaleY * userScaleY);

            this.renderer.canvas.drawBitmap(bitmap, src, dst, paint);
        }

        public void draw(GL10 gl, int x, int y, float degrees) {
            draw(gl, x, y, degrees, 0);
        }

        public void drawAlpha(GL10 gl, int x, int y, float degrees, int alpha) {
            Renderer.this.paint.setAlpha(alpha);
            draw(gl, x, y, degrees, 0);
            Renderer.this.paint.setAlpha(255);
        }

        /**
         * Rotates about the centre of the destination rectangle. save and restore keep the
         * rotation from affecting later draws. Without frame info, frameWidth equals width, so
         * frame 0 is the whole image.
         */
        public void draw(GL10 gl, int x, int y, float degrees, int frame) {
            if (this.renderer == null || this.renderer.canvas == null)
                return;
            // get destination bitmap specs
            src.left = (int) (frame * frameWidth);
            src.top = 0;
            src.right = (int) ((frame + 1) * frameWidth);
            src.bottom = height;
            float scaleOffsetX2 = frameWidth * (userScaleX - 1.0f) / 2.0f;
            float scaleOffsetY2 = height * (userScaleY - 1.0f) / 2.0f;
            dst.left = (int) (((int) transX + x - scaleOffsetX2) * screenScaleX);
            dst.top = (int) (((int) transY + y - scaleOffsetY2) * screenScaleY);
            dst.right = (int) (dst.left + frameWidth * screenScaleX * userScaleX);
            dst.bottom = (int) (dst.top + height * screenScaleY * userScaleY);

            renderer.canvas.save();
            renderer.canvas.rotate(-degrees, (dst.left + dst.right) / 2f, (dst.top + dst.bottom) / 2f);
            renderer.canvas.drawBitmap(bitmap, src, dst, paint);
            renderer.canvas.restore();
        }

        /**
         * tx..tx2 and ty..ty2 are fractions of the bitmap; width 64 with tx 0.25 and tx2 0.75
         * selects pixels 16 to 48. The destination is in raw pixels at x plus translation, with no
         * screen or user scale.
         */
        public void draw(GL10 gl, int x, int y, float tx, float ty, float tx2, float ty2) {
            if (this.renderer == null || this.renderer.canvas == null)
                return;
            // get source and destination bitmap specs
            src.left = (int) (width * tx);
            src.top = (int) (height * ty);
            src.right = (int) (width * tx2);
            src.bottom = (int) (height * ty2);

            dst.left = (int) transX + x;
            dst.top = (int) transY + y;
            dst.right = dst.left + (int) (width * (tx2 - tx));
            dst.bottom = dst.top + (int) (height * (ty2 - ty));
            renderer.canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

    /**
     * Draws the top-left w×h of the bitmap. Screen scale applies but user scale does not. There is
     * no null check, so it needs a canvas from startFrame.
     */
    public void drawBitmap(Bitmap bitmap, int x, int y, int w, int h) {
        // get destination bitmap specs
        src.left = 0;
        src.top = 0;
        src.right = w;
        src.bottom = h;
        dst.left = (int) ((x + transX) * screenScaleX);
        dst.top = (int) ((y + transY) * screenScaleY);
        dst.right = (int) (dst.left + w * screenScaleX);
        dst.bottom = (int) (dst.top + h * screenScaleY);
        this.canvas.drawBitmap(bitmap, src, dst, paint);
    }

    public void drawBitmapPart(Bitmap bitmap, int x, int y, int left, int top, int right, int bottom) {
        // get destination bitmap specs
        src.left = left;
        src.top = top;
        src.right = right;
        src.bottom = bottom;
        int w = right - left;
        int h = bottom - top;
        dst.left = (int) ((x + transX) * screenScaleX);
        dst.top = (int) ((y + transY) * screenScaleY);
        dst.right = (int) (dst.left + w * screenScaleX);
        dst.bottom = (int) (dst.top + h * screenScaleY);
        this.canvas.drawBitmap(bitmap, src, dst, paint);
    }

    /**
     * Coordinates and size are physical pixels; translation is added unscaled.
     */
    public void drawBitmapUnscaled(Bitmap bitmap, int x, int y, int w, int h) {
        // get destination bitmap specs
        src.left = 0;
        src.top = 0;
        src.right = w;
        src.bottom = h;
        dst.left = (int) (x + transX);
        dst.top = (int) (y + transY);
        dst.right = dst.left + w;
        dst.bottom = dst.top + h;
        this.canvas.drawBitmap(bitmap, src, dst, paint);
    }

    public void drawFontChar(Canvas canvas, RendererTextHelper.Font font, RendererTextHelper.Font.FontChar fc, int x, int y) {
        Sprite sprite = sprites[curGameMode].get(font.spriteID);
        int invY = virtualScreenHeight - y - fc.h;
    }

    /**
     * Frame width truncated to an int, in virtual units.
     */
    public int getWidth(int spriteID) {
        Sprite sprite = sprites[curGameMode].get(spriteID);
        return (int) sprite.frameWidth;
    }

    public int getHeight(int spriteID) {
        Sprite sprite = sprites[curGameMode].get(spriteID);

        return sprite.frameHeight;
    }

    public void drawRect(Canvas canvas, RectF rect, Paint paint) {
    }

    public void save(Canvas canvas) {
    }

    public void restore(Canvas canvas) {
    }

    public void rotate(Canvas canvas, float degrees, float px, float py) {
    }

    /**
     * The third and fourth arguments are used as right and bottom edges in virtual coordinates,
     * not as sizes, and each is shifted by the translation. REPLACE discards any earlier clip.
     */
    public void clipRect(int x, int y, int w, int h) {
        this.canvas.clipRect((x + transX) * screenScaleX, (y + transY) * screenScaleY, (w + transX) * screenScaleX, (h + transY) * screenScaleY, Region.Op.REPLACE);
    }

    /**
     * Resets the clip to the full canvas in physical pixels.
     */
    public void clearClip() {
        canvas.clipRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), Region.Op.REPLACE);
    }

    /**
     * Needs doInit to have created textHelper.
     */
    public void drawText(Canvas canvas, String s, int x, int y, Paint p) {
        textHelper.drawText(canvas, s, x, y, p);
    }

    private void drawTextCenter(Canvas canvas, String s, int x, int y, Paint p) {
    }

    public int getTextWidth(String s, Paint p) {
        return textHelper.getTextWidth(s, p);
    }

    public int getIntWidth(int i, Paint p) {
        return textHelper.getIntWidth(i, p);
    }

    public void drawInt(Canvas canvas, int i, int x_coord, int y_coord, Paint paint_helper) {
        textHelper.drawInt(canvas, i, x_coord, y_coord, paint_helper);
    }

    /**
     * The paint argument is ignored in favour of the current mode's style. y is the top of the
     * text: with y1=10, scale 1.5 and size 36, the baseline lands at 15 + 36 = 51. The shadow is
     * drawn one pixel down-right first, so the text sits on top of it.
     */
    public void drawTextNative(Canvas canvas, String sraw, int x1, int y1, Paint paint) {
        int x = (int) ((x1 + transX) * screenScaleX);
        int y = (int) ((y1 + transY) * screenScaleY);

        int yOffset = (int) (y + textPaint[curGameMode][curTextStyle].getTextSize());

        // shadow first, offset by one pixel, then the text itself
        textPaint[curGameMode][curTextStyle].setColor(textShadowColor[curGameMode]);
        this.canvas.drawText(sraw, x + 1, yOffset + 1, textPaint[curGameMode][curTextStyle]);
        textPaint[curGameMode][curTextStyle].setColor(textColor[curGameMode]);
        this.canvas.drawText(sraw, x, yOffset, textPaint[curGameMode][curTextStyle]);
    }

    public void drawIntNative(Canvas canvas, int iraw, int x1, int y1, Paint paint) {
        int x = (int) ((x1 + transX) * screenScaleX);
        int y = (int) ((y1 + transY) * screenScaleY);


        int yOffset = (int) (y + textPaint[curGameMode][curTextStyle].getTextSize());

        // shadow first, offset by one pixel, then the number itself
        textPaint[curGameMode][curTextStyle].setColor(textShadowColor[curGameMode]);
        this.canvas.drawText("" + iraw, x + 1, yOffset + 1, textPaint[curGameMode][curTextStyle]);
        {
            textPaint[curGameMode][curTextStyle].setColor(textColor[curGameMode]);
            this.canvas.drawText("" + iraw, x, yOffset, textPaint[curGameMode][curTextStyle]);
        }
    }

    /**
     * Measures with the unscaled paint, so the result is in virtual units. It is the ink bounds
     * that getTextBounds reports, written into the shared dst.
     */
    public int getIntWidthNative(int iraw, Paint p) {
        String sraw = "" + iraw;
        Rect bounds = dst;
        textPaintUnscaled[curGameMode][curTextStyle].getTextBounds(sraw, 0, sraw.length(), bounds);
        int width = bounds.right - bounds.left;
        return width;
    }

    public int getTextWidthNative(String sraw, Paint p) {
        Rect bounds = dst;
        textPaintUnscaled[curGameMode][curTextStyle].getTextBounds(sraw, 0, sraw.length(), bounds);
        int width = bounds.right - bounds.left;
        return width;
    }

    /**
     * There is no range check. The style applies to the native draw and width methods until it is
     * changed.
     */
    public void setTextStyle(int styleNum) {
        curTextStyle = styleNum;
    }

    public int getCurTextStyle() {
        return curTextStyle;
    }
}
