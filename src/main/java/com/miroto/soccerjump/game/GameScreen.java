/*
 * Runs one round of a vertical jumping game. A fixed pool of actors holds platforms, items,
 * hazards and flying wreckage, while the player jumps under gravity with tilt input. Landings and
 * pickups are resolved here, and the scrolling world is drawn. doInit loads sprites, sounds and
 * the pool once, doStart begins a round, and each frame update moves everything and doDraw paints
 * it. World Y grows upward, and a screen row is virtualScreenHeight minus (worldY - camPosY). In
 * mode 1, finger drags fill a ring buffer that cuts critters and draws a knife trail, and fetched
 * scores of other players show as height markers.
 */
package com.miroto.soccerjump.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import com.miroto.soccerjump.R;
import com.miroto.soccerjump.engine.HttpPosterListener;
import com.miroto.soccerjump.engine.MathHelper;
import com.miroto.soccerjump.engine.ParticleSystem;
import com.miroto.soccerjump.engine.Renderer;
import com.miroto.soccerjump.menu.GlobalScoreScreen;

import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * All round state lives in plain fields: the player, the actor pool, item spawn heights, knife
 * samples and fetched score markers. The public sprite sizes are filled in by update on each
 * frame, so they read 0 before the first update call.
 */
public class GameScreen implements HttpPosterListener
{
	
	// member variables
	
	Application app = null;
	Renderer rend = null;
        
        /**
         * Caps any single upward step between platforms in createActors. This keeps gaps below the
         * height of a plain jump: 600 px/s against 1100 px/s² peaks at about 164 px.
         */
        public static final int GAME_MAX_PLAT_SPACING = 120;
        /**
         * Starting vertical spacing. When a new level begins, createActors raises
         * curPlatformSpacing from this base: 75 for levels 4 to 7, 90 for levels 8 to 11, and a
         * fixed 95 from level 12.
         */
        public static final int GAME_START_PLAT_SPACING = 60;
        /**
         * Height between level platforms. nextLevelPlatHeight starts at -1 and grows by this
         * amount each time a level platform is placed, so the second level platform is due once
         * the stack would pass 1919.
         */
        public static final int GAME_LEVEL_HEIGHT = 1920;

        private static final String KEY_DIFFICULTY = "mDifficulty";
        private static final String KEY_DX = "mDX";

        public static final int TARGET_ANGLE = 18;
        public static final int UI_BAR = 100;
        public static final int UI_BAR_HEIGHT = 10;
        
        /**
         * Holds one of the PLAYER_STATE values once doStart or doClear has run; it stays 0 before
         * that.
         */
        int playerState = 0;
        private float playerX, playerY;
        private float lastPlayerX, lastPlayerY;
        private int playerWidth;
        private int playerHeight;
        
        /**
         * World Y grows upward, so a positive mDY means rising. Gravity in updatePlayer subtracts
         * from it each frame, and landings reset it to 0.
         */
        private float mDY; // Velocity in pixels/second
        private float mDX;
        
	/**
	 * NORMAL is regular play. FALLING_TO_DEATH is the drop after missing every platform, and it
	 * ends in DEAD once the player passes the explode line or hits a level platform. DEAD waits
	 * for the blood to settle and then calls endGame.
	 */
	public static final int PLAYER_STATE_NORMAL = 1;
	public static final int PLAYER_STATE_FALLING_TO_DEATH = 2;
        public static final int PLAYER_STATE_DEAD = 3;
        
        /**
         * Jump physics in pixels and seconds. A plain jump leaves at 600 px/s and gravity removes
         * 1100 px/s each second, so it rises about 164 px over roughly 0.55 s. Springs and
         * trampolines multiply the start speed.
         */
        public static final int PHYS_JUMP_INIT_SPEED = 600;
        public static final int PHYS_JUMP_ACCEL = 1100;
        public static final int PHYS_PLAYER_X_SPEED = 100;
	
	private int playerCrashedWidth;
	private int playerCrashedHeight;
        private int playerImage;
        private int mFiringImage;
	private int playerCrashedImage;
        
        private int platformNormalImage;
        private int platformNormal2Image;
        private int platformNormalWidth;
        private int platformNormalHeight;
        
        private int platformMovingImage;
        private int platformMovingWidth;
        private int platformMovingHeight;

        private int platformLevelImage;
        private int platformLevelWidth;
        private int platformLevelHeight;
        
        private int platformBreakingImage;
        private int platformBreakingWidth;
        private int platformBreakingHeight;
        
        private int mGoalX;
        private int mGoalWidth;
        private int mWinsInARow;
        
        private Bitmap mBackgroundImage;
        
        private double mHeading;
        /**
         * Digital steering. A value of -1 or 1 moves the player 60 px/s left or right and fixes
         * mHeading at -1.4 or 1.4, before the tilt input is added on top.
         */
        private int mRotating;
	private boolean mEngineFiring;
        private boolean mPlayerOnGround = false;
	
        public int localScoresImage;
        public int localScoresWidth;
        public int localScoresHeight;
        
        public int backLocalScoresImage;
        public int backMenuImageLeft;
        public int backMenuImageRight;
        
        public int bombExplosionImage;
        
        public int globalScoresImage;
        public int globalScoresWidth;
        public int globalScoresHeight;
        
        public int countryScoresImage;
        public int countryScoresWidth;
        public int countryScoresHeight;

        private int curRank = 0;
        
        public int startGameImage;
        public int startGameWidth;
        public int startGameHeight;
        
        public int particleBloodImage;
        public int particleBloodWidth;
        public int particleBloodHeight;
        
        public int bloodSpotImage;
        public int bloodSpotWidth;
        public int bloodSpotHeight;
        
        public int postScoreImage;
        public int postScoreWidth;
        public int postScoreHeight;
        
        public int menuImage;
        public int menuWidth;
        public int menuHeight;
        
        public int retryImage;
        public int retryWidth;
        public int retryHeight;
        
        public int gameDoneImage;
        public int gameDoneWidth;
        public int gameDoneHeight;
        
        public int scoresRect;
        
        public int scoresBack;
        
        public int springImage;
        public int springWidth;
        public int springHeight;
        
        public int pBPart1Image;
	public int pBPart1Width;
        public int pBPart1Height;
	public int pBPart2Image;
	public int pBPart2Width;
        public int pBPart2Height;
        
        public int upArrowImage;
        public int upArrowWidth;
        public int upArrowHeight;
        
        public int downArrowImage;
        public int downArrowWidth;
        public int downArrowHeight;
        
        public int parachuteBombImage;
        
        public int bombImage;
        public int bombWidth;
        public int bombHeight;
        
        public int trampolinImage;
        
        public int backImage;
        public int backWidth;
        public int backHeight;
        
        public int backImageBottom;
      
        public int listViewTop;
        public int listViewCenter;
        public int listViewBottom;
        
        private int curLevel;
        
        int curPlatformSpacing;
        
        /**
         * Shield state. shieldActivationTime starts the 25000 ms life and the blink in its last 4
         * s. shieldPulseTime starts the 700 ms grow-and-shrink pulse drawn around the player.
         */
        boolean playerHasShield;
        private long shieldPulseTime = 0;
        private long shieldActivationTime = 0;
        private long shieldDuration = 25000;

        
        public int shieldImage;
        
        public int heliHelmImage;
        /**
         * Heli helm state. The helm lasts 8000 ms from heliHelmActivationTime. While active,
         * updatePlayer overrides the vertical speed, and drawPlayer drops it as wreckage once the
         * time is up.
         */
        boolean playerHasHeliHelm;
        private long heliHelmActivationTime = 0;
        private long heliHelmDuration = 8000;
	
        /**
         * Top Y of the platform stack built so far. A value of -1 means nothing is placed yet;
         * createActors then puts a level platform at 0 and keeps adding until this value is 30 px
         * above the screen top.
         */
        private int curMaxY;
        
        /**
         * World heights where the background changes: below 7680 it is back_game1, from 7680 it is
         * back_game0, and above 19200 it is back_game2.
         */
        private int[] backgroundHeights = {7680, 19200};
       
        /**
         * Each marker request covers the next 4800 px above the camera. update fires the next
         * request once the camera has climbed half of that, 2400 px.
         */
        private int scoresRequestInterval = 4800;
	/**
	 * The last platform createActors placed, used to space the next one and to avoid certain types
	 * back to back. lastPlatHasBomb says a bomb sits on it, which makes the next platform share
	 * its height but not its horizontal span.
	 */
	Actor lastPlat = null;
	boolean lastPlatHasBomb = false;
	private int nextLevelPlatHeight;
	
        /**
         * World heights above which the next item of each kind may be placed on a normal platform.
         * doStart seeds them, and createNormalPlatform pushes each one higher after placing that
         * item. lastExtraY is the top of the most recent item and keeps items at least 150 px
         * apart, or 30 px for springs.
         */
        private float nextShieldY;
        private float nextHeliHelmY;
        private float nextTrampolinY;
        private float nextParachuteBombY;
	private float lastTrampolinY = 0.0f;
	private float lastBombY = 0.0f;
	private float lastExtraY;
        private float nextBombY;
        private float nextBrokenPlatGroupY;
	/**
	 * Number of breaking platforms still owed by the current group. While it is above 0, every new
	 * non-level platform is a breaking one.
	 */
	private int brokenPlatGroupSize = 0;
        private float nextEnemyY;
        
        public int headImage;
	public int headWidth;
        public int headHeight;
        public int rHandImage;
	public int rHandWidth;
        public int rHandHeight;
        public int lHandImage;
	public int lHandWidth;
        public int lHandHeight;
        public int lLegImage;
	public int lLegWidth;
        public int lLegHeight;
        public int rLegImage;
	public int rLegWidth;
        public int rLegHeight;
	
	public int critterImage;
        
        public int soundOnImage;
	public int soundOffImage;
        public int lineImage;
        public int updatingImage;
        public int yourScoreImage;
        public int selectModeImage;
        public int mode0Image;
        public int mode1Image;
        
        public int critterUpperLeftImage;
        public int critterLeftLegImage;
        public int critterRightLegImage;
        public int critterUpperRightImage;

        private int knifeImage;
        private int knifeTrailImage;
        
        public int howToPlayImage;
	public int tiltPhone1Image;
	public int tiltPhone2Image;
	public int tiltPhone3Image;
        
	public int backGameImage0;
	public int backGameImage1;
	public int backGameImage2;
	public int backGameWidth;
	public int backGameHeight;
	public int backGameTransitionImage0;
        
	public int yourTopRank;
        
	private ParticleSystem bloodPS;
	private ParticleSystem bloodPS2;
	private ParticleSystem bloodPS3;
        private ParticleSystem bloodPS4;
        private ParticleSystem bloodPS5;
	
	private Paint mLinePaint;
	private Paint mLinePaintBad;
	
	private long gameStartTime;
	
        private int numTotalPlatformsCreated;
	
	public int maxPoints = 0;
        
        private int curRankHeight = 0;
        
        public String playerName = "anonymous";
	
        public int camPosX, camPosY;
        
        /**
         * World Y of the screen bottom, taken at the top of each jump. Landings count only on
         * platforms above it, and dropping below it starts the death fall.
         */
        int playerDeathlineY;
        boolean drawScoreMarkers = false;
        /**
         * Height at which a death fall turns into the explosion. In mode 0 it is 180 px under the
         * point where the fall began; in mode 1 it is the nearest level platform below.
         */
        int playerExplodesLineY;
        
        boolean initDone = false;
        
	public int curPoints;
	
        private boolean showHowToPlay = false;
        
        /**
         * Score markers fetched from the server. They are reused through their inUse flag and kept
         * sorted by receiveHttpResponse, which works on them under a lock on this list.
         */
        Vector<GlobalScoreScreen.Score> scores = new Vector<GlobalScoreScreen.Score>();
        
        String httpErrorText;
        
        int heliHelmStreamID = 0;
	
        /**
         * Fixed pool of 200 actors created once in doInit. Nothing is added or removed:
         * getNewActor hands out an entry whose inUse is false, and setting inUse to false returns
         * it to the pool.
         */
        private Actor[] actors = new Actor[200];
        private int numForegroundActors = 0;
        /**
         * Foreground actors collected by drawActors and drawn after all others. Beyond 10 in one
         * frame, the rest are skipped for that frame.
         */
        private Actor[] foregroundActors = new Actor[10];
        /**
         * createActors releases actors that are more than 2020 px below the camera bottom.
         */
        private int scrollDownDistance = 2020;
        /**
         * Time of the last stored knife sample, compared with knifeRingBufferInterval.
         */
        private double knifePostLastTime = 0;
        
        /**
         * Knife touch state: the current finger position in screen pixels, plus where and when the
         * drag began. knifeInUse is true between touch down and touch up.
         */
        private boolean knifeInUse;
        private int knifePosX;
        private int knifePosY;
        private int knifeStartPosX;
        private int knifeStartPosY;
        private long knifeDownTime;
        
        
        /**
         * Ring buffer of recent finger positions in screen pixels. knifeRingBufferPos is the
         * newest slot. updatePlayer stores a new sample when the finger has moved more than 30 px
         * or 60 ms have passed, and knifeRingBufferFilled counts valid samples, up to 10.
         */
        private static final int knifeRingBufferLen = 10;
        private static final double knifeRingBufferInterval = 60;
        private int knifeRingBufferFilled;
        float[] knifePosXRingBuffer = new float[knifeRingBufferLen];
        float[] knifePosYRingBuffer = new float[knifeRingBufferLen];
        private int knifeRingBufferPos = 0;
        
	float xRot = 0;
	public int curBackGameImage;
        
	
        
        // constructor
	
        public GameScreen(Application app, Renderer rend)
	{
		this.app = app;
		this.rend = rend;
	}
        
         
	// user input handling
	public boolean onTouch(int action, int x, int y)
	{
            
            // While the tutorial shows, lifting the finger in the bottom band dismisses it. On a
            // 480 x 800 screen, that band is x from 71 to 409 and y from 701 to 759. Touches
            // elsewhere fall through to the knife code below.
            if (showHowToPlay)
            {
                    switch (action)
                    {
                            case MotionEvent.ACTION_UP:
                                    if (y > app.virtualScreenHeight - 100)
                                    {
                                            if (x > 70 && 
                                                x < app.virtualScreenWidth - 70 &&
                                                y < app.virtualScreenHeight - 40)
                                            {
                                                    showHowToPlay = false;
                                                    return true;
                                            }
                                    }
                                    break;
                    }
            }
            
             // The knife only works in mode 1 and while the player is alive.
             if(app.gameMode == Application.GM_SPLATTER_JUMP)
            {
		if (playerState != PLAYER_STATE_DEAD)
		{
                    switch (action)
                    {
                            // Every slot is filled with the touch point, so drawKnife and the
                            // two-back lookup in ACTION_MOVE read the start position instead of
                            // stale samples from an earlier drag.
                            case MotionEvent.ACTION_DOWN:
                                    knifePosX = x;
                                    knifeStartPosX = x;
                                    knifePosY = y;
                                    knifeStartPosY = y;
                                    knifeInUse = true;
                                    knifeDownTime = System.currentTimeMillis();
                                    knifePostLastTime = knifeDownTime;
                                    int i = 0;
                                    while (i < knifeRingBufferLen)
                                    {
                                        knifePosXRingBuffer[i] = knifePosX;
                                        knifePosYRingBuffer[i] = knifePosY;
                                        i++;
                                    }
                                    // Only the touch point counts as a real sample, so drawKnife
                                    // draws no trail yet.
                                    knifeRingBufferFilled = 1;
                                    knifeRingBufferPos = 0;
                                    break;
                            case MotionEvent.ACTION_MOVE:
                                    knifePosX = x;
                                    knifePosY = y;
                                    
                                    // The cut runs from the sample two slots behind the newest
                                    // one, wrapping at the start: with knifeRingBufferPos 1 the
                                    // index is 9. This gives a longer segment than the latest
                                    // sample alone.
                                    int oldPosIndex = knifeRingBufferPos - 2;
                                    if (oldPosIndex < 0)
                                        oldPosIndex += knifeRingBufferLen;
                                    
                                    float oldPosX = knifePosXRingBuffer[oldPosIndex];
                                    float oldPosY = knifePosYRingBuffer[oldPosIndex];
                                    // Only Y needs conversion, because the samples are screen
                                    // pixels where Y grows downward while world Y grows upward. X
                                    // is used as it is.
                                    oldPosY = screenToWorldY(oldPosY);
                                    float newPosY = screenToWorldY(knifePosY);
                                    
                                    float moveX = (knifePosX - oldPosX);
                                    float moveY = (newPosY - oldPosY);
				    // Short moves do not cut, because the Manhattan length must exceed 20 px. A
				    // move of 12 and -10 (22) cuts; a move of 8 and 8 does not.
				    if (Math.abs(moveX) + Math.abs(moveY)>20)
                                    {
                                        // A 4 x 4 box swept from the older sample to the current
                                        // point. Only critters (TYPE_ENEMY) react to the cut.
                                        CollisionResult collRes = collideRectWorld(
                                            oldPosX, oldPosY, knifePosX - 2, newPosY - 2,
                                            4, 4, 0);
                                        // collRes can also report a stage border with a null
                                        // actor, so only an enemy hit counts here.
                                        if (collRes.collision)
                                        {
                                            if (collRes.actor != null && collRes.actor.type == Actor.TYPE_ENEMY)
                                            {
                                                onEnemyKilled(collRes.actor, moveX, moveY);
                                            }
                                        }
                                    }
                                    break;
                            case MotionEvent.ACTION_UP:
                                    knifeInUse = false;
                                    break;
                    }
                }
            }

            // Every touch is consumed, whatever the state.
            return true;
	}
	
	/**
	 * Loads all sprites and sounds and builds the actor pool and particle systems. It must run
	 * once before doStart, doClear or update, since those read the pool entries and sprite handles
	 * directly.
	 */
	public void doInit()
	{
            long startT, endT;
            startT = System.currentTimeMillis();
            
            // cache handles to our key sprites & other drawables
            backLocalScoresImage = rend.loadSprite("back_local_scores");
            playerImage = rend.loadSprite("lander_plain");
            playerCrashedImage = rend.loadSprite("lander_plain");
            platformNormalImage = rend.loadSprite("platform_normal");
            platformNormal2Image = rend.loadSprite("platform_normal2");
            platformMovingImage = rend.loadSprite("platform_moving");
            platformLevelImage = rend.loadSprite("platform_level");
            yourTopRank = rend.loadSprite("your_top_score");
            platformBreakingImage = rend.loadSprite("platform_breaking");
            localScoresImage = rend.loadSprite("local_scores");
            globalScoresImage = rend.loadSprite("global_scores");
            countryScoresImage = rend.loadSprite("country_scores");
            startGameImage = rend.loadSprite("start_game");
            particleBloodImage = rend.loadSprite("particle_blood");
            bloodSpotImage = rend.loadSprite("blood_spot");
            scoresBack = rend.loadSprite("scores_back");
            scoresRect = rend.loadSprite("scores_rect");
            listViewTop = rend.loadSprite("list_view_top");
            listViewCenter = rend.loadSprite("list_view_center");
            listViewBottom = rend.loadSprite("list_view_bottom");
            mFiringImage = rend.loadSprite("lander_firing");
            playerCrashedImage = rend.loadSprite("lander_crashed");
            postScoreImage = rend.loadSprite("post_score");
            menuImage = rend.loadSprite("menu_button");
            retryImage = rend.loadSprite("retry_button");	
            gameDoneImage = rend.loadSprite("game_done");
            springImage = rend.loadSprite("spring");
            pBPart1Image = rend.loadSprite("platform_breaking_split1");	
            pBPart2Image = rend.loadSprite("platform_breaking_split2");	
            upArrowImage = rend.loadSprite("up_arrow");
            downArrowImage = rend.loadSprite("down_arrow");
            bombImage = rend.loadSprite("bomb");
            parachuteBombImage = rend.loadSprite("parachute_bomb");
            shieldImage = rend.loadSprite("shield");
            heliHelmImage = rend.loadSprite("heli_helm");
            critterImage = rend.loadSprite("critter");
            bombExplosionImage = rend.loadSprite("bomb_explosion");
            
            trampolinImage = rend.loadSprite("trampolin");
            
            lLegImage = rend.loadSprite("lleg");
            rLegImage = rend.loadSprite("rleg");
            lHandImage = rend.loadSprite("lhand");
            rHandImage = rend.loadSprite("rhand");
            headImage = rend.loadSprite("head");
            soundOnImage = rend.loadSprite("sound_on");
            soundOffImage = rend.loadSprite("sound_off");
            lineImage = rend.loadSprite("line");
            updatingImage = rend.loadSprite("updating");
            yourScoreImage = rend.loadSprite("your_score");
            howToPlayImage = rend.loadSprite("how_to_play");
            tiltPhone1Image = rend.loadSprite("tilt_phone_1");
            tiltPhone2Image = rend.loadSprite("tilt_phone_2");	
            tiltPhone3Image = rend.loadSprite("tilt_phone_3");	
            selectModeImage = rend.loadSprite("select_mode");
                
            mode0Image = rend.loadSprite("mode0");
            mode1Image = rend.loadSprite("mode1");
                
            knifeImage = rend.loadSprite("knife");
            knifeTrailImage = rend.loadSprite("knifeTrail");
            critterUpperLeftImage = rend.loadSprite("critter_part_1");
            critterLeftLegImage = rend.loadSprite("critter_part_2");
            critterRightLegImage = rend.loadSprite("critter_part_3");
            critterUpperRightImage = rend.loadSprite("critter_part_4");
                
            backGameImage0 = rend.loadSprite("back_game0");
            backGameImage1 = rend.loadSprite("back_game1");
            backGameImage2 = rend.loadSprite("back_game2");
            backGameTransitionImage0 = rend.loadSprite("back_game_transition");
                
            // Only the sprite loading is timed and logged.
            endT = System.currentTimeMillis();
            float delta = ((float)(endT - startT) / 1000.0f);
            Log.i("", "doInit() exec time: " + delta);
                
            app.mScratchRect = new RectF(0, 0, 0, 0);
            bloodPS = new ParticleSystem(app, 18);
            bloodPS2 = new ParticleSystem(app, 12);
            bloodPS3 = new ParticleSystem(app, 12);
            bloodPS4 = new ParticleSystem(app, 12);
            bloodPS5 = new ParticleSystem(app, 12);
                
            // load sounds
            app.soundManager.addSound(1, R.raw.jump1);
            // Together with ID 1, these are the IDs used by the play calls: 1 jump, 2 spring, 3
            // explosion, 4 helicopter (played looped), 5 trampoline, 6 shield, 7 player explosion.
            app.soundManager.addSound(2, R.raw.spring);
            app.soundManager.addSound(3, R.raw.explosion);
            app.soundManager.addSound(4, R.raw.helicopter);
            app.soundManager.addSound(5, R.raw.trampolin);
            app.soundManager.addSound(6, R.raw.shield);
            app.soundManager.addSound(7, R.raw.player_explode);
                
            initDone = true;
                
            int j = 0;
            // Every slot gets its own Actor, marked free, so the loops that walk the whole array
            // can read each entry.
            for (j = 0; j < actors.length; j++)
            {
                Actor newActor = new Actor(this);
                newActor.inUse = false;
                actors[j] = newActor;
            }
            
            System.gc();
	}

        
	/* Releases all actors and score markers and resets the player */
	public void doClear()
	{
            int j;
            for (j = 0; j < actors.length; j++)
            {
                actors[j].inUse = false;
            }

            j = 0;
            while (j < scores.size())
            {
                scores.get(j).inUse = false;
                j++;
            }

            numTotalPlatformsCreated = 0;

            playerState = PLAYER_STATE_NORMAL;
            camPosX = 0;
            camPosY = 0;

            // The player is centred horizontally, 100 px under the ground. curPoints and the item
            // heights are left as they are until doStart.
            playerX = app.virtualScreenWidth / 2 - playerWidth / 2;
            playerY = -100;
            
            System.gc();
	}

                
	/**
	 * Starts the game
	 */
	public void doStart()
	{
            // The image picked here is replaced by drawBackground on each frame, which chooses the
            // image by height.
            if (Math.random() > .3f)
                curBackGameImage = backGameImage1;
            else
                curBackGameImage = backGameImage0;
            
            int j;
            for (j = 0; j < actors.length; j++)
                actors[j].inUse = false;

            numTotalPlatformsCreated = 0;

            // pick a convenient initial location for the player
            playerState = PLAYER_STATE_NORMAL;
            mEngineFiring = false;

            mGoalWidth =  (100 * playerWidth);

            // A value of 0 means no end timer is running; updatePlayer sets it once the blood
            // settles.
            playerDiedTime = 0;
            // The player starts at the screen centre, resting 20 px up and marked on the ground,
            // so the first updatePlayer call launches a jump.
            playerX = app.virtualScreenWidth / 2;
            playerY = 20;
            mPlayerOnGround = true;
            curPlatformSpacing = GAME_START_PLAT_SPACING;

            camPosX = 0;
            camPosY = 0;
            playerDeathlineY = 0;
            playerHasShield = false;
            playerHasHeliHelm = false;
            knifeInUse = false;
            curLevel = 0;
            curPoints = 0;
            curRank = 0;
            curRankHeight = 0;

            // Marker requests start from height 1, so the first update with the camera at 1 or
            // above sends one if markers are enabled.
            scoresRequested = false;
            nextScoreRequestHeight = 1;
            lastScoreRequestMax = 1;
		
            lastBombY  = 0;
            lastTrampolinY = 0.0f;
            lastExtraY = 0.0f;
		
            // First item heights. The shield comes at most at nextBombY - 200, so it lies below
            // the first bomb. With nextBombY 1300 and a random 0.5, the shield height is min(1100,
            // 850) = 850.
            nextParachuteBombY = 2000 + (float)Math.random() * 3000;
            nextBombY = 800 + (float)Math.random() * 1000;
            nextShieldY = Math.min(nextBombY - 200, 500 + (float)Math.random() * 700);
            // Heli helms start at 10500 and broken groups at 10000; the first critter appears just
            // above 300 px.
            nextHeliHelmY = 10500;
            nextTrampolinY = (float)Math.random() * 2500 + 2500;
		
            nextBrokenPlatGroupY = 10000;
            nextEnemyY = 300 + (float)(Math.random() * 10);
		
            // A value of -1 makes createActors put a level platform at 0 first. The level height
            // stepping from -1 then puts the next level platform at 1919.
            curMaxY = -1;
            nextLevelPlatHeight = -1;
		
            // Animation timing in drawPlayer counts from gameStartTime.
            gameStartTime = System.currentTimeMillis();
            app.mLastTime = System.currentTimeMillis() + 100;

            System.gc();
            
            // mLastTime is stamped again after the collection.
            app.mLastTime = System.currentTimeMillis();
            
            // The tutorial is skipped only when the best local score is at least 700.
            if (app.localScoreScreen.scores != null && app.localScoreScreen.scores.size() != 0 &&
                        app.localScoreScreen.scores.get(0) != null &&
                        app.localScoreScreen.scores.get(0).getScore() >= 700)
            {
                   showHowToPlay = false;
            }
            else
            {
                   showHowToPlay = true;
            }
            
            // Makes the first update call collect garbage once more before play.
            gameJustStarted = true;
            
            app.setState(Application.STATE_RUNNING);
	}
	
	/**
	 * Tiles the background vertically from the camera height. Each tile's top edge maps to world Y
	 * endY and its bottom edge to partEndHeight. If a background threshold lies between them, the
	 * tile is split: the upper image is drawn down to the threshold and the lower image below it.
	 */
	void drawBackground(Canvas canvas)
	{
            int drawTransitionAtY = -9999;
            // Tiling starts one tile above the screen, shifted by the camera. With tiles 800 high
            // and camPosY 1000, curY starts at -600, then 200, and stops once it reaches the
            // screen height. When camPosY is a multiple of the tile height, the first tile sits
            // exactly above the screen and is skipped.
            int curY = -backGameHeight + camPosY % backGameHeight;
            do
            {
                if (curY > -backGameHeight)
                {
                    // World Y of the tile's top edge, as given by screenToWorldY(curY).
                    // partEndHeight is the same for its bottom edge, one tile height lower.
                    int endY = (-curY) + app.virtualScreenHeight + camPosY;
                    int partEndHeight = (-curY) + app.virtualScreenHeight + camPosY - backGameHeight;
                    int partHeight = 0;
                    int curBackImageEndPart;

                    // partHeight counts screen rows from the tile top down to the threshold. For
                    // example, endY 8000 with tiles 800 high gives partEndHeight 7200, so the top
                    // 320 rows use back_game0 and the rest use back_game1. In the last branch both
                    // ends get the same image, so the 1000 is not used.
                    if (endY > backgroundHeights[1])
                    {
                        partHeight = (endY - backgroundHeights[1]);
                        curBackGameImage = backGameImage2;
                    }
                    else if (endY > backgroundHeights[0])
                    {
                        partHeight = (endY - backgroundHeights[0]);
                        curBackGameImage = backGameImage0;
                    }
                    else
                    {
                        partHeight = 1000;
                        curBackGameImage = backGameImage1;
                    }

                    if (partEndHeight > backgroundHeights[1])
                    {
                        curBackImageEndPart = backGameImage2;
                    }
                    else if (partEndHeight > backgroundHeights[0])
                    {
                        curBackImageEndPart = backGameImage0;
                    }
                    else
                        curBackImageEndPart = backGameImage1;

                    if (curBackGameImage == curBackImageEndPart)
                        rend.drawSprite(canvas, curBackGameImage, 0, curY);							
                    else
                    {
                        rend.drawSpritePart(canvas, curBackGameImage,
                            0, curY,
                            0, 0,
                            rend.getWidth(curBackGameImage), partHeight);

                        rend.drawSpritePart(canvas, curBackImageEndPart,
                            0, curY + partHeight,
                            0, partHeight,
                            rend.getWidth(curBackImageEndPart), backGameHeight - 1);

                        // In mode 0 the transition sprite is centred on the seam. It is drawn
                        // after the loop so it covers both tiles, and only the last seam found is
                        // kept.
                        if (app.gameMode == Application.GM_SOCCER_JUMP)
                            drawTransitionAtY = curY + partHeight - rend.getHeight(backGameTransitionImage0)/2;
                    }
                }
                    
                curY += backGameHeight;
            } while (curY < app.virtualScreenHeight);

            if (drawTransitionAtY > -9999)
                rend.drawSprite(canvas, backGameTransitionImage0, 0, drawTransitionAtY);
	}
	
	/**
	 * Converts a screen Y to world Y under the same mapping the draw calls use. On an 800 high
	 * screen with camPosY 1000, screen Y 700 is world Y 1100.
	 */
	float screenToWorldY(float posY)
	{
            return app.virtualScreenHeight - posY + camPosY;
	}

	/**
	 * Draws back to front: background, score markers, actors, player, blood sprays, knife, score,
	 * tutorial overlay, and the frame rates in the dev build.
	 */
	void doDraw(Canvas canvas)
	{
		// translation so player is centered at cam pos
		int camTransX = -camPosX;
		int camTransY = -camPosY;
		
		drawBackground(canvas);
		
		// In the main menu state only the background is drawn.
		if (app.appState != Application.STATE_MAIN_MENU)
                {
                    if (drawScoreMarkers)
                    drawBackgroundScoreMarkers(canvas);

                    drawActors(canvas, camTransX, camTransY);

                    drawPlayer(canvas, camTransX, camTransY);

                    if (playerState == GameScreen.PLAYER_STATE_DEAD &&
                            app.gameMode == Application.GM_SPLATTER_JUMP)
                    {
                            bloodPS.draw(canvas);
                            bloodPS2.draw(canvas);
                    }

                    if (app.gameMode == Application.GM_SPLATTER_JUMP)
                    {
                            if (bloodPS3.isActive())
                                    bloodPS3.draw(canvas);

                            if (bloodPS4.isActive())
                                    bloodPS4.draw(canvas);

                            if (bloodPS5.isActive())
                                    bloodPS5.draw(canvas);
                    }

                    drawKnife(canvas);
                    drawHighScore(canvas);

                    if (showHowToPlay)
                    drawHowToPlay();

                    if (app.isDevVersion)
                    {
                        rend.drawInt(canvas, (int)app.fps, app.virtualScreenWidth - 50, 20, paint);
                        rend.drawInt(canvas, (int)app.minFps, app.virtualScreenWidth - 50, 45, paint);
                    }
                }
	}
        
        void drawBackgroundScoreMarkers(Canvas canvas)
	{
            // This start value lies far below any real marker, so a marker at height -55 or above
            // passes the spacing test.
            int lastScoreDrawn = -100;

            rend.textHelper.setFont(1);
            int j = 0;
            int numScores = scores.size();
            for (j = 0; j < numScores; j++)
            {
                GlobalScoreScreen.Score score = scores.get(j);
                // A marker is drawn when it lies within 20 px beyond the visible heights and more
                // than 45 px from the previous marker in the sorted list, whether or not that one
                // was drawn. Heights 1000, 1030 and 1080 draw 1000 and 1080, because 1080 is
                // compared with 1030.
                if (score.inUse &&
                        score.score > camPosY - 20 && 
                        score.score < camPosY + app.virtualScreenHeight + 20 &&
			Math.abs(score.score - lastScoreDrawn) > 45)
                {
                    // score.score is used as a world height and mapped to a screen row.
                    int drawY = app.virtualScreenHeight - (score.score - camPosY);
                    int strWidth = rend.getIntWidth(score.rank, paint);
                    // Rank and name are right-aligned at the screen edge, with a line between them
                    // at least 60 px wide.
                    rend.drawInt(canvas, score.rank,
                        (app.virtualScreenWidth - 0 - strWidth), drawY - 3, paint);
                    rend.drawSprite(null, lineImage,
                        (app.virtualScreenWidth - 0 - Math.max((strWidth+5), 60)),
                        drawY + 18, Math.max(strWidth+5,60), 1);

                    strWidth = rend.getTextWidth(score.name, paint);
                    rend.drawText(canvas, score.name,
                        (app.virtualScreenWidth - 0 - strWidth),
                        drawY + 20, paint);
                }
                
                lastScoreDrawn = score.score;
            }
            
            rend.textHelper.setFont(0);
	}
		
	void drawHighScore(Canvas canvas)
	{
            // The running score shows only during play, pause and the two end states.
            if (app.appState == Application.STATE_RUNNING ||
                app.appState == Application.STATE_PAUSE ||
                app.appState == Application.STATE_LOSE ||
                app.appState == Application.STATE_WIN)
            {
                rend.setTextStyle(2);
		rend.drawIntNative(canvas, curPoints,
                    30, 20, 
                    paint);
                rend.setTextStyle(0);
            }
	}
        
	
	/**
	 * Walks the pool from the last slot down. Actors marked drawInForeground are collected and
	 * drawn in a second pass, so explosions, shields and helms cover the platforms.
	 */
	void drawActors(Canvas canvas, int camTransX, int camTransY)
	{
            numForegroundActors = 0;
		
            int j;
            for (j = actors.length - 1; j >= 0; j--)
            {
                Actor plat = actors[j];
                if (plat.inUse)
                {
                    if (plat.drawInForeground)
                    {
                        if (numForegroundActors < foregroundActors.length)
                            foregroundActors[numForegroundActors++] = plat;

                        continue;
                    }

                    // Actor positions are bottom-left in world units. y is the screen row of the
                    // actor's bottom edge, and the sprite is drawn from y minus its height.
                    int x = (int)(plat.posX + camTransX);
                    int y = (int)(app.virtualScreenHeight - (plat.posY + camTransY));
                    
                    // Skips actors whose bottom is above the screen or more than their own height
                    // below it.
                    if (y < 0 || y > app.virtualScreenHeight + plat.height)
		        continue;
		
                    // Scale is renderer state. It is set only for scaled actors and put back to 1
                    // after the draw; otherwise later sprites would be drawn scaled too.
                    if (plat.scaleX != 1 || plat.scaleY != 1)
                    {
			rend.setScale(plat.scaleX, plat.scaleY);
                    }

                    if (plat.rot == 0)
                    {
			rend.drawSprite(canvas, plat.image,
                            x, y - rend.getHeight(plat.image), plat.curFrame);
                    }
                    else
                    {
			rend.drawSprite(canvas, plat.image,
                            x, y - rend.getHeight(plat.image),
                            plat.rot, plat.curFrame);
                    }
                        if (plat.scaleX != 1 || plat.scaleY != 1)
                        {
                                rend.setScale(1, 1);
                        }
			
			// Level platforms show their number, levelCount + 1, shifted left by the width of the
			// number. The first platform, at height 0, reads "Lev 1".
			if (plat.type == Actor.TYPE_LEVEL)
			{
				int textWidth = rend.getIntWidth(plat.levelCount + 1, paint);
                                 if (app.gameMode == Application.GM_SOCCER_JUMP)
                                {
                                    rend.drawText(canvas, "Lev ", x + 50 - textWidth, y - 34, paint);
                                    rend.drawInt(canvas, plat.levelCount + 1, x + 82 - textWidth, y - 34, paint);
                                }
                                else
                                {
                                    rend.drawText(canvas, "Lev ", x + 50 - textWidth, y - 38, paint);
                                    rend.drawInt(canvas, plat.levelCount + 1, x + 82 - textWidth, y - 38, paint);
                                }
			}
                }
            }

            // Foreground pass in collection order, with the same culling and scale handling.
            for (j = 0; j < numForegroundActors; j++)
            {
                Actor plat = foregroundActors[j];
                int x = (int)(plat.posX + camTransX);
                int y = (int)(app.virtualScreenHeight - (plat.posY + camTransY));

                if (y < 0 || y > app.virtualScreenHeight + plat.height)
                    continue;
                    
                if (plat.scaleX != 1 || plat.scaleY != 1)
                {
                    rend.setScale(plat.scaleX, plat.scaleY);
                }
                    
                if (plat.rot == 0)
                {
                    rend.drawSprite(canvas, plat.image, x, y - rend.getHeight(plat.image), plat.curFrame);
                }
                else
                {
                    rend.drawSprite(canvas, plat.image, x, y - rend.getHeight(plat.image), plat.rot, plat.curFrame);
                }
                if (plat.scaleX != 1 || plat.scaleY != 1)
                {
                    rend.setScale(1, 1);
                }
            }
	}
	
        /**
         * Draws the player at its world position, plus the shield and heli helm. The shield and
         * helm timers are also ended here once their time is up, so their expiry depends on this
         * draw call running.
         */
        void drawPlayer(Canvas canvas, int camTransX, int camTransY)
	{
            int x = (int)playerX + camTransX;
            int y = app.virtualScreenHeight - ((int)playerY + camTransY);

            // The frame index comes from the time since the round began, at 20 frames a second:
            // 1.3 s gives frame 26, wrapped by the frame count.
            float playerFPS = 20;
            float time = (float)(app.mLastTime - gameStartTime) / 1000.0f;
            int curFrame = (int)(time * playerFPS);
            int numFrames = rend.getSprite(playerImage).getNumFrames(0);
            curFrame = curFrame % numFrames;

            if (playerState == PLAYER_STATE_DEAD)
            {
                    rend.drawSprite(null, playerCrashedImage,
                        x, y - playerCrashedHeight, (float)mHeading);
            }
            else
            {

                    // With the helm, the body stays on frame 0. Mode 0 plays the frames; mode 1
                    // draws the sprite rotated by mHeading.
                    if (playerHasHeliHelm)
                            curFrame = 0;
                    if (app.gameMode == Application.GM_SOCCER_JUMP)
                    {
                            rend.drawSprite(null, playerImage, x, y - playerHeight, curFrame);
                    }
                    else
                            rend.drawSprite(null, playerImage, x, y - playerHeight, (float)mHeading);

                    if (playerHasShield)
                    {
                            // Pulse after pickup: scale = 1 + 0.75 sin(pi t / 700) for 700 ms,
                            // peaking at 1.75 at 350 ms.
                            float scale = 1;
                            long elap = app.mLastTime - shieldPulseTime;
                            if (elap < 700)
                            {
                                    scale = (float)Math.max(1.f, 1+Math.sin(Math.PI*elap/700)* 0.75);
                            }

                            boolean draw = true;
                            elap = app.mLastTime - shieldActivationTime;

                            // After 25000 ms the shield is switched off here for good.
                            if (elap > shieldDuration)
                            {
                                    draw = false;
                                    playerHasShield = draw;
                            }

                            // blink during the last 4 seconds
                            elap-=shieldDuration - 4000;
                            // For example, elap 22500 leaves 1500, and 1500 % 1000 = 500, so the
                            // shield is drawn. elap 23100 leaves 2100 with remainder 100, so it is
                            // hidden for that frame. It is hidden for 300 ms of each second.
                            if (elap > 0)
                            {
                                    if (elap % 1000 < 300)
                                            draw = false;
                            }
                            if (draw)
                            {
                                    rend.setScale(scale, scale);
                                    // The shield is centred on the player box while scaled.
                                    rend.drawSprite(null, shieldImage,
                                            x - (rend.getWidth(shieldImage) - playerWidth) /2,
                                            y - playerHeight - (rend.getHeight(shieldImage) - playerHeight) /2,
                                            0);
                                    rend.setScale(1, 1);
                            }
                    }


                    if (playerHasHeliHelm)
                    {
                            // The offsets centre the helm over the player and lift it by 18 px, or
                            // 40 px in mode 0. Mode 1 raises it 52 px more at draw time.
                            int helmOffsetX = (rend.getWidth(heliHelmImage) - playerWidth) /2;
                            int helmOffsetY = (rend.getHeight(heliHelmImage) - playerHeight) /2 + 18;
                            if (app.gameMode == Application.GM_SOCCER_JUMP)
                                    helmOffsetY = (rend.getHeight(heliHelmImage) - playerHeight) /2 + 40;
                            long elap = app.mLastTime - heliHelmActivationTime;

                            // When the time is up, the helm flies off as falling wreckage with 0.4
                            // gravity and a looped animation. The looped helicopter sound is
                            // stopped through its stream ID.
                            if (elap > heliHelmDuration)
                            {
                                    playerHasHeliHelm = false;
                                    Actor helm = spawnActor(Actor.TYPE_WRECKAGE,
                                                    playerX - helmOffsetX, playerY - helmOffsetY + rend.getHeight(heliHelmImage),
                                                    20, 100, -80,
                                                    this.heliHelmImage, rend.getWidth(heliHelmImage), rend.getHeight(heliHelmImage), 
                                                    true,true);

                                    helm.gravityScale = 0.4f;
                                    helm.playAnim(0, 20, Actor.ANIM_LOOP);

                                    if (app.soundOn)
                                        app.soundManager.stop(heliHelmStreamID);
                            }
                            else
                            {
                                    // The rotor frame advances every 30 ms.
                                    curFrame = (int)((elap/30) % rend.getSprite(heliHelmImage).getNumFrames(0));
                                    if (app.gameMode == Application.GM_SOCCER_JUMP)
                                    rend.drawSprite(null, this.heliHelmImage,
                                            x - helmOffsetX, y - helmOffsetY, curFrame);
                                    else
                                    {
                                        if (app.gameMode == Application.GM_SPLATTER_JUMP)
                                            rend.drawSprite(null, this.heliHelmImage,
                                                    x - helmOffsetX, y - helmOffsetY -52, curFrame);
                                    }

                                    // The countdown rounds up and shows only from 5 down. With
                                    // 4200 ms left it shows 5; with 5001 ms left it shows nothing.
                                    long remaining = heliHelmDuration - elap;
                                    int remainingS = (int)Math.ceil((float)remaining / 1000.f);
                                    if (remainingS <= 5)
                                    {
                                            rend.drawInt(canvas, remainingS,
                                                            x + (playerWidth - rend.getIntWidth(remainingS, paint))/2 ,
                                                            y, paint);
                                    }
                            }
                    }
            }
	}
        
        /**
         * Draws the knife at the newest sample and a fading trail back along older samples, in at
         * most 7 steps. Opacity starts at 150 and drops by 20 each step, down to 0.
         */
        void drawKnife(Canvas canvas)
        {
            if (knifeInUse)
            {
                int trailOpacity = 150;
                int posI = knifeRingBufferPos;
                int trailLen = 7;
                
                float posX, posY;
                posX = knifePosXRingBuffer[posI];
                posY = knifePosYRingBuffer[posI];
                
                // Long segments are split. While the distance to the older sample exceeds 45 px,
                // the point moves 45 px toward it and posI stays, so one long gap yields several
                // sprites. For example, with the newest point at y 300 and the older at y 400,
                // sprites land at 300, 345 and 390, and the 10 px remainder then moves on to the
                // older slot.
                for (int i=0; i < Math.min(trailLen, knifeRingBufferFilled); i++)
                {
                    int olderI = posI - 1;
                    if (olderI < 0)
                        olderI = knifeRingBufferLen - 1;
                    float pointX = knifePosXRingBuffer[olderI];
                    float pointY = knifePosYRingBuffer[olderI];

                    float vecX = posX - pointX;
                    float vecY = posY - pointY;
                    float len = (float)Math.sqrt(vecX*vecX + vecY*vecY);
                    // Zero-length steps draw nothing, but they still use up a step and fade the
                    // opacity.
                    if (len > 0)
                    {
                        float ang = MathHelper.getAngleFromVec(vecX, vecY);
                        
                        // Every point still on the newest slot uses the knife sprite, including
                        // the 45 px steps of the first segment. Points from older slots use the
                        // trail sprite at reduced opacity.
                        if (posI == knifeRingBufferPos)
                        {
                            rend.drawSprite(null, knifeImage,
                                    (int)posX - rend.getWidth(knifeImage) / 2, 
                                    (int)posY - rend.getHeight(knifeImage) / 2, 
                                    -ang);
                        }
                        else
                        {
                            rend.drawSpriteAlpha(null, knifeTrailImage,
                                    (int)posX - rend.getWidth(knifeImage) / 2, 
                                    (int)posY - rend.getHeight(knifeImage) / 2, 
                                    -ang, trailOpacity);
                        }
                    }
                    
                    trailOpacity = Math.max(0, trailOpacity - 20);
                    
                    // step at most 45 pixels along the trail per segment
                    if (len > 45)
                    {
                        posX = posX - (vecX/len)*45;
                        posY = posY - (vecY/len)*45;
                    }
                    else
                    {
                        posI = posI - 1;
                        if (posI < 0)
                            posI += knifeRingBufferLen;
                        
                        posX = knifePosXRingBuffer[posI];
                        posY = knifePosYRingBuffer[posI];
                    }
                }
            }
        }
	
	/**
	 * Draws the tutorial image with a tilting phone that cycles through 500 ms phases over 3 s.
	 * Phases 0 to 5 show images 1, 2, 3, 3, 2, 1, so the phone rocks back and forth. At 1700 ms
	 * the phase is 3, and image 3 shows.
	 */
	void drawHowToPlay()
	{
            // The animation clock starts on the first frame the tutorial is drawn.
            if (firstDrawTime == 0)
                firstDrawTime = System.currentTimeMillis();
            long time = System.currentTimeMillis();
            int interval = 500;

            int part = (int)((time - firstDrawTime) % (6*interval) / interval);

            rend.drawSprite(null, howToPlayImage,
                (app.virtualScreenWidth - rend.getWidth(howToPlayImage))/2,
                app.virtualScreenHeight - 40 - rend.getHeight(howToPlayImage));

            int tiltBarImage = tiltPhone1Image;
            if (part == 0 || part == 5)
                tiltBarImage = tiltPhone1Image;
            else if (part == 1 || part == 4)
                tiltBarImage = tiltPhone2Image;
            else if (part == 2 || part == 3)
                tiltBarImage = tiltPhone3Image;

            rend.drawSprite(null, tiltBarImage, 
                    (app.virtualScreenWidth - rend.getWidth(tiltBarImage))/2,
                    app.virtualScreenHeight - 40 - rend.getHeight(howToPlayImage) + 50);

	}
        
	/**
	 * Start time of the tutorial animation, set by drawHowToPlay on its first drawn frame.
	 */
	long firstDrawTime = 0;

	boolean gameJustStarted = true;
	
	/**
	 * Per-frame step in this order: refresh sprite sizes, move the player unless the tutorial
	 * shows, move the camera, update score and rank, update actors, and request score markers as
	 * the camera climbs.
	 */
	void update()
	{
            if (gameJustStarted)
            {
                System.gc();
                gameJustStarted = false;
            }

            // Sizes are read from the renderer on each frame. createActors and the collision code
            // use these fields, so this refresh comes first.
            playerWidth = rend.getWidth(playerImage);
            playerHeight = rend.getHeight(playerImage);
            playerCrashedWidth = rend.getWidth(playerCrashedImage);
            playerCrashedHeight = rend.getHeight(playerCrashedImage);

            platformNormalWidth = rend.getWidth(platformNormalImage);
            platformNormalHeight = rend.getHeight(platformNormalImage);
            platformMovingWidth = rend.getWidth(platformMovingImage);
            platformMovingHeight = rend.getHeight(platformMovingImage);
            platformLevelWidth = rend.getWidth(platformLevelImage);
            platformLevelHeight = rend.getHeight(platformLevelImage);
            platformBreakingWidth = rend.getWidth(platformBreakingImage);
            platformBreakingHeight = rend.getHeight(platformBreakingImage);

            localScoresWidth = rend.getWidth(localScoresImage);
            localScoresHeight = rend.getHeight(localScoresImage);

            globalScoresWidth = rend.getWidth(globalScoresImage);
            globalScoresHeight = rend.getHeight(globalScoresImage);
            countryScoresWidth = rend.getWidth(countryScoresImage);
            countryScoresHeight = rend.getHeight(countryScoresImage);

            startGameWidth = rend.getWidth(startGameImage);
            startGameHeight = rend.getHeight(startGameImage);
            particleBloodWidth = rend.getWidth(particleBloodImage);
            particleBloodHeight = rend.getHeight(particleBloodImage);
            bloodSpotWidth = rend.getWidth(bloodSpotImage);
            bloodSpotHeight = rend.getHeight(bloodSpotImage);
            postScoreWidth = rend.getWidth(postScoreImage);
            postScoreHeight = rend.getHeight(postScoreImage);
            menuWidth = rend.getWidth(menuImage);
            menuHeight = rend.getHeight(menuImage);
            retryWidth = rend.getWidth(retryImage);
            retryHeight = rend.getHeight(retryImage);
            gameDoneWidth = rend.getWidth(gameDoneImage);
            gameDoneHeight = rend.getHeight(gameDoneImage);			
            springWidth = rend.getWidth(springImage);
            springHeight = rend.getHeight(springImage);	
            pBPart1Width = rend.getWidth(pBPart1Image);
            pBPart1Height = rend.getHeight(pBPart1Image);
            pBPart2Width = rend.getWidth(pBPart2Image);
            pBPart2Height = rend.getHeight(pBPart2Image);		
            upArrowWidth = rend.getWidth(upArrowImage);
            upArrowHeight = rend.getHeight(upArrowImage);	
            downArrowWidth = rend.getWidth(downArrowImage);
            downArrowHeight = rend.getHeight(downArrowImage);
            backWidth = rend.getWidth(backImage);
            backHeight = rend.getHeight(backImage);	
            bombWidth = rend.getWidth(bombImage);
            bombHeight = rend.getHeight(bombImage);
	        
            lLegWidth = rend.getWidth(lLegImage);
            lLegHeight = rend.getHeight(lLegImage);
            rLegWidth = rend.getWidth(rLegImage);
            rLegHeight = rend.getHeight(rLegImage);
            lHandWidth = rend.getWidth(lHandImage);
            lHandHeight = rend.getHeight(lHandImage);
            rHandWidth = rend.getWidth(rHandImage);
            rHandHeight = rend.getHeight(rHandImage);
            headWidth = rend.getWidth(headImage);
            headHeight = rend.getHeight(headImage);

            backGameWidth = rend.getWidth(backGameImage0);
            backGameHeight = rend.getHeight(backGameImage0);
            
            if (!showHowToPlay)
                updatePlayer(app.elapsed);
					
            // The camera keeps the player at mid-screen while climbing and does not follow the
            // player down. With playerY 5000 on an 800 high screen, camPosY is at least 4600.
            if (camPosY < (int)(playerY - app.virtualScreenHeight*0.5f))
                camPosY = (int)(playerY - app.virtualScreenHeight*0.5f);

            // During the death fall the camera does follow down, keeping the player 10 px above
            // the screen bottom.
            if (camPosY > (playerY - 10) && playerState == PLAYER_STATE_FALLING_TO_DEATH)
            {
                camPosY = (int)playerY - 10;
            }
			
            // The score is the highest Y reached.
            if (playerY > curPoints)
                curPoints = (int)playerY;
			
            // The rank estimate falls by one for every 100 points, starting from 752 and stopping
            // at 0: 20000 points give 552.
            curRank = Math.max(0, 752 - curPoints / 100);
			
            // Once the camera passes the mark by 30 px, the mark moves to camPosY + 500 rounded
            // down to a multiple of 500. camPosY 1234 gives 1500.
            if (camPosY > (curRankHeight + 30))
            {
                curRankHeight = camPosY + 500 - (camPosY + 500) % 500;
            }
                    
            updateActors(app.elapsed);
			
            // When the camera reaches the trigger, it fetches the range from the previous top to
            // 4800 px above the camera. With camPosY 2400 after the first request, it fetches 4800
            // to 7200 and sets the next trigger at 4800.
            if (camPosY >= nextScoreRequestHeight && drawScoreMarkers)
            {
                requestScoresInRange(lastScoreRequestMax, camPosY + scoresRequestInterval);
		lastScoreRequestMax = camPosY + scoresRequestInterval;
		nextScoreRequestHeight = camPosY + scoresRequestInterval/2;
            }
	}
        
        /**
         * lastScoreRequestMax is the top of the range already requested, and
         * nextScoreRequestHeight is the camera height that sends the next request.
         */
        private boolean scoresRequested;
        private int lastScoreRequestMax;
        private int nextScoreRequestHeight;
	
	/**
	 * Sends the first marker request, 0 to 4800, and sets the next trigger at 2400. endGame calls
	 * it so markers are ready for the next round.
	 */
	public void doInitialScoresRequest()
	{
            if (drawScoreMarkers)
                requestScoresInRange(0, scoresRequestInterval);

            lastScoreRequestMax = scoresRequestInterval;
            nextScoreRequestHeight = scoresRequestInterval/2;
	}
        
	/**
	 * Returns the highest level platform strictly below the player, or 0 when none is in use. It
	 * serves as the explode line of a mode 1 death fall.
	 */
	private int getLastLevelPlatY()
	{
            int bestLev = 0;
		
            int j;
            for (j = 0; j < actors.length; j++)
            {
                Actor plat = actors[j];
			
                if (!plat.inUse)
                    continue;

                if (plat.type == Actor.TYPE_LEVEL)
                {
                    if (plat.posY < playerY && plat.posY > bestLev)
                    {
                        bestLev = (int)plat.posY;
                    }
                }
            }

            return bestLev;
	}
        
        /**
         * Runs two separate tests per move. The swept box test finds items and hazards between the
         * last and current positions. The landing test runs only while falling and looks for a
         * platform whose top the player crossed this step; the first such actor in pool order
         * wins.
         */
        private void collidePlayer()
	{
            CollisionResult collRes =  collideRectWorld(
                lastPlayerX, lastPlayerY, playerX, playerY, playerWidth, playerHeight, 0);

            boolean possibleHit = false;
            Actor possibleHitPlat = null;
            if (mDY < 0)
            {
                int j = 0;
                for (j = 0; j < actors.length; j++)
                {
                    possibleHitPlat = actors[j];
			
                    if (!possibleHitPlat.inUse)
                            continue;

                    // level platforms are only solid at the start in mode 0
                    if (app.gameMode == Application.GM_SOCCER_JUMP)
                    {
                        if (possibleHitPlat.type == Actor.TYPE_LEVEL &&
                                    possibleHitPlat.posY > 50 && 
                                    playerState != PLAYER_STATE_FALLING_TO_DEATH)
                            continue;
                    }
			
                    // A landing needs horizontal overlap plus a crossed top: lastPlayerY at or
                    // above the top and playerY at or below it. For example, a player at x 100
                    // with width 40 and a platform at x 130 with width 60 overlap, since 140 >=
                    // 130 and 100 <= 190.
                    if ((playerX + playerWidth >= possibleHitPlat.posX) &&
                        (playerX <= possibleHitPlat.posX + possibleHitPlat.width) &&
                        (lastPlayerY >= possibleHitPlat.posY + possibleHitPlat.height) &&
			(playerY <= possibleHitPlat.posY + possibleHitPlat.height))
                    {
                        possibleHit = true;
                        if (possibleHitPlat.type == Actor.TYPE_BREAKING)
                            Log.v("ds", "HIT BRAKE!!!!");
                        if (possibleHitPlat.type == Actor.TYPE_LEVEL)
                            Log.v("ds", "HIT TYPE_LEVEL!!!! **************");
                        break;
                    }
                }
            }
		
            if (possibleHit && possibleHitPlat != null)
            {
                // A death fall passes through every platform except level ones. Hitting a level
                // platform ends the fall there with an explosion whose force is -mDY / 2.5, kept
                // within 100..350; falling at 600 px/s gives 240.
                if (playerState == PLAYER_STATE_FALLING_TO_DEATH)
                {
                    if (possibleHitPlat.type == Actor.TYPE_LEVEL)
                    {
                        playerState = PLAYER_STATE_DEAD;
                        playerY = possibleHitPlat.posY + possibleHitPlat.height;
                        mPlayerOnGround = true;

                        float force = Math.max(100, -mDY / 2.5f);
                        force = Math.min(350, force);

                        onPlayerExplodes(playerX, possibleHitPlat.posY, 
                            0, 300,
                            8, 5,
                            -15, 5,
                            force); 

                        mDY = 0;
                    }
                }
                else if (mDY < 0 && lastPlayerY >= possibleHitPlat.posY + possibleHitPlat.height
                    && possibleHitPlat.posY + possibleHitPlat.height > playerDeathlineY)
                {
                    // This branch is reached only for tops above playerDeathlineY, so platforms
                    // below the screen bottom at the last apex no longer catch the player.
                    if (possibleHitPlat.type == Actor.TYPE_BREAKING ||
                        possibleHitPlat.type == Actor.TYPE_LEVEL ||
                        possibleHitPlat.type == Actor.TYPE_MOVING ||
                        possibleHitPlat.type == Actor.TYPE_MOVING_VERT ||
                        possibleHitPlat.type == Actor.TYPE_NORMAL)
                    {
                        // Snapping to the top and setting mPlayerOnGround makes the next
                        // updatePlayer call start a new jump.
                        playerY = possibleHitPlat.posY + possibleHitPlat.height;
                        mDY = 0;
                        mPlayerOnGround = true;
				
                        if (possibleHitPlat.type == Actor.TYPE_NORMAL)
                        {
                            possibleHitPlat.playAnim(0, 40, Actor.ANIM_PING_PONG_ONCE);
                        }
                        else if (possibleHitPlat.type == Actor.TYPE_BREAKING)
                        {
                            // A breaking platform holds for exactly one landing. It is released
                            // here and replaced by wreckage actors that no longer collide.
                            possibleHitPlat.inUse = false;

                            int x, y;
                            x = (int)possibleHitPlat.posX;
                            y = (int)possibleHitPlat.posY;
				
                            // Mode 1 throws the two halves apart, each with its own spin. Mode 0
                            // leaves a single still wreckage piece that plays the break animation.
                            if (app.gameMode == Application.GM_SPLATTER_JUMP)
                            {
				spawnActor(Actor.TYPE_WRECKAGE, 
                                    x, y,  -40, 0, -200, 
                                    pBPart1Image, pBPart1Width, pBPart1Height, true, true);

                                spawnActor(Actor.TYPE_WRECKAGE, 
                                    pBPart1Width + x, y,  
                                    60, 0, 140, pBPart2Image, 
                                    pBPart2Width, pBPart2Height, true, true);
                            }
                            else
                            {
				Actor plat = spawnActor(Actor.TYPE_WRECKAGE, x, y,
                                    0, 0, 0,
                                    platformBreakingImage, pBPart1Width, pBPart1Height, 
                                    false, false);

                                plat.playAnim(0, 40, Actor.ANIM_ONCE);
                            }
                        }
                    }
                    else if (possibleHitPlat.type == Actor.TYPE_SPRING)
                    {
                        // Springs launch without marking the player on ground, so the raised speed
                        // is kept: 1.8 x 600 = 1080 px/s, which rises about 530 px. A death fall
                        // passes through them.
                        if (playerState != PLAYER_STATE_FALLING_TO_DEATH)
                        {
                            playerY = possibleHitPlat.posY + possibleHitPlat.height;
                            mDY = PHYS_JUMP_INIT_SPEED * 1.8f;
                            possibleHitPlat.playAnim(0, 100, Actor.ANIM_ONCE);
                            if (app.soundOn)
                                app.soundManager.play(2);
                        }
                    }
                    else if (possibleHitPlat.type == Actor.TYPE_TRAMPOLIN)
                    {
                        // Trampoline speed is 2.6 x 600 = 1560 px/s, which rises about 1106 px.
                        if (playerState != PLAYER_STATE_FALLING_TO_DEATH)
                        {
                            playerY = possibleHitPlat.posY + possibleHitPlat.height;
                            mDY = PHYS_JUMP_INIT_SPEED * 2.6f;
                            possibleHitPlat.playAnim(0, 22, Actor.ANIM_ONCE);
                            if (app.soundOn)
                                app.soundManager.play(5);
                        }
                    }
                }
            }
		
            // collRes was taken along the full move, before any landing snap above.
            if (collRes.collision && collRes.actor != null)
            {
                Actor hitActor = collRes.actor;
                float xOffset = playerX - lastPlayerX;
                float yOffset = playerY - lastPlayerY;
			
                // On pickup, both shield times start now and the item is freed.
                if (hitActor.type == Actor.TYPE_SHIELD)
                {
                        playerHasShield = true;

                        shieldPulseTime = shieldActivationTime = app.mLastTime;
                        hitActor.inUse = false;

                        if (app.soundOn)
                            app.soundManager.play(6);
                }
                else if (hitActor.type == Actor.TYPE_HELI_HELM)
                {
                        playerHasHeliHelm = true;

                        heliHelmActivationTime = app.mLastTime;
                        hitActor.inUse = false;

                        // The looped sound's stream ID is kept so drawPlayer can stop it when the
                        // helm expires.
                        if (app.soundOn)
                            heliHelmStreamID = app.soundManager.playLooped(4);
                }
                else if (hitActor.type == Actor.TYPE_BOMB ||
                            hitActor.type == Actor.TYPE_PARACHUTE_BOMB)
                {
                    // Without a shield, the player dies at the contact point, the start position
                    // plus t times the move, and the score goes to the post-score screen. With a
                    // shield, the shield is used up and the player keeps going. The bomb explodes
                    // in both cases.
                    if (!playerHasShield)
                    {
                        playerState = PLAYER_STATE_DEAD;
                        playerX = lastPlayerX + collRes.t * xOffset;
                        playerY = lastPlayerY + collRes.t * yOffset;
                        mPlayerOnGround = true;
                        mDY = 0;
				
                        app.postScoreScreen.score = curPoints;
			app.postScoreScreen.floors = numTotalPlatformsCreated;

                        // The blast direction runs from the bomb to the player, with Y forced
                        // upward, then is scaled 200 across and 500 up. A player 30 px left of and
                        // 40 px above the bomb gives (-30, 40), length 50, so (-120, 400).
                        float velX = lastPlayerX - hitActor.posX;
                        float velY = lastPlayerY - hitActor.posY;
                        velY = Math.abs(velY);
				
                        float vecLen = (float)Math.sqrt(velX*velX + velY*velY);
                        velX = velX / vecLen * 200;
                        velY = velY / vecLen * 500;
				
                        onPlayerExplodes(playerX, playerY, 
                            velX, velY,
                            23, 30,
                            20, -60,
                            200);
                        }
                        else
                        {
                            playerHasShield = false;
                        }

                    // Three foreground explosion sprites at scales 2, 1.2 and 0.7. The smaller two
                    // are jittered up to 25 px sideways, one above and one below, and each is
                    // freed once its animation ends.
                    Actor expl = spawnActor(Actor.TYPE_WRECKAGE, hitActor.posX - 8, hitActor.posY - 8,                            
                        bombExplosionImage, false);

                    expl.playAnim(0, 12, Actor.ANIM_ONCE);
                    expl.deleteAfterAnim = true;
                    expl.scaleX = 2.f;
                    expl.scaleY = 2.f;
                    expl.drawInForeground = true;

                    float posX, posY;
                    posX = hitActor.posX + ((float)Math.random() * 50 - 25);
                    posY = hitActor.posY + 10.f + (float)Math.random() * 25;
                    expl = spawnActor(Actor.TYPE_WRECKAGE, posX, posY,
                        bombExplosionImage, false);
                    expl.playAnim(0, 18, Actor.ANIM_ONCE);
                    expl.deleteAfterAnim = true;
                    expl.scaleX = 1.2f;
                    expl.scaleY = 1.2f;
                    expl.drawInForeground = true;

                    posX = hitActor.posX + ((float)Math.random() * 50 - 25);
                    posY = hitActor.posY - 15.f - (float)Math.random() * 25;
                    expl = spawnActor(Actor.TYPE_WRECKAGE, posX, posY,
                        bombExplosionImage, false);
                    expl.playAnim(0, 9, Actor.ANIM_ONCE);
                    expl.deleteAfterAnim = true;
                    expl.scaleX = 0.7f;
                    expl.scaleY = 0.7f;
                    expl.drawInForeground = true;

                    hitActor.inUse = false;

                    if (app.soundOn)
                        app.soundManager.play(3);
                }
                else if (hitActor.type == Actor.TYPE_ENEMY)
                {
                    // A critter works like a bomb hit, but with half the blast speed (100/250) and
                    // smaller blood spreads.
                    if (!playerHasShield)
                    {
                        playerState = PLAYER_STATE_DEAD;
                        playerX = lastPlayerX + collRes.t * xOffset;
                        playerY = lastPlayerY + collRes.t * yOffset;
                        mPlayerOnGround = true;
                        mDY = 0;
				
                        app.postScoreScreen.score = curPoints;
			app.postScoreScreen.floors = numTotalPlatformsCreated;

                        float velX = lastPlayerX - hitActor.posX;
                        float velY = lastPlayerY - hitActor.posY;
                        velY = Math.abs(velY);
				
                        float vecLen = (float)Math.sqrt(velX*velX + velY*velY);
                        velX = velX / vecLen * 100;
                        velY = velY / vecLen * 250;
				
                        onPlayerExplodes(playerX, playerY, 
                            velX, velY,
                            7, 10,
                            20, -60,
                            200);
                        }
                        else
                        {
                            playerHasShield = false;
                        }

                        if (app.soundOn)
                            app.soundManager.play(3);
                }
            }
			
	}
        
    /**
     * Called from updatePlayer after the dead player's blood has settled. A new best goes to the
     * global and local lists. Then the lists are requested again, the lose screen and an ad are
     * shown, and the round is cleared.
     */
    private void endGame()
    {
        // submit a new personal best and request high scores
        if (curPoints > maxPoints)
            app.globalScoreScreen.addScore(app.gameScreen.playerName, null, curPoints, numTotalPlatformsCreated);

        if (curPoints > maxPoints)
            app.localScoreScreen.addScore(app.gameScreen.playerName, null, curPoints, numTotalPlatformsCreated);

        // maxPoints is raised last, after both lists have used the old comparison.
        if (curPoints > maxPoints)
            maxPoints = curPoints;

        app.globalScoreScreen.requestScores(false);
        app.countryScoreScreen.requestScores(false);
        this.doInitialScoresRequest();
        app.setState(Application.STATE_LOSE, "");

        app.showAd();
        app.gameScreen.doClear();
        app.soundManager.stopAll();
    }
	
    /**
     * Stays 0 while no end timer runs. It is set when the blood has settled, and endGame follows
     * 1800 ms later.
     */
    private long playerDiedTime;
	
    /**
     * Per-frame player step: knife sampling, blood particles, the end-of-round timer, jump and
     * gravity, helm lift, horizontal input, then collision and the death checks.
     */
    private void updatePlayer(double elapsed)
    {
        if (knifeInUse)
        {
		// Compares against the newest stored sample.
		int freeIndex = knifeRingBufferPos;
		float oldX, oldY;
		oldX = knifePosXRingBuffer[freeIndex];
		oldY = knifePosYRingBuffer[freeIndex];
                
                boolean addPos = false;
                float vecX = knifePosX - oldX;
                float vecY = knifePosY - oldY;
                // A new sample is stored after a move of more than 30 px (Manhattan) or after 60
                // ms, whichever comes first. A still finger thus adds repeated points every 60 ms,
                // and these shorten the drawn trail.
                if (Math.abs(vecX)+Math.abs(vecY) > 30)
                    addPos = true;
                if (addPos || System.currentTimeMillis() - knifePostLastTime
                        > knifeRingBufferInterval)
                {
                    knifeRingBufferPos = (knifeRingBufferPos + 1) % knifeRingBufferLen;

                    knifePosXRingBuffer[knifeRingBufferPos] = knifePosX;
                    knifePosYRingBuffer[knifeRingBufferPos] = knifePosY;
                    knifePostLastTime = System.currentTimeMillis();
                    knifeRingBufferFilled++;
                    if (knifeRingBufferFilled > knifeRingBufferLen)
                            knifeRingBufferFilled = knifeRingBufferLen;
                }
            }
            
            // The previous position is kept for the swept collision and the landing test.
            lastPlayerX = playerX;
            lastPlayerY = playerY;
		
            if (playerState == PLAYER_STATE_DEAD &&
                app.gameMode == Application.GM_SPLATTER_JUMP)
            {
                bloodPS.update((float)elapsed);
                bloodPS2.update((float)elapsed);
            }
		
            if (app.gameMode == Application.GM_SPLATTER_JUMP)
            {
                if (bloodPS3.isActive())
                    bloodPS3.update((float)elapsed);

                if (bloodPS4.isActive())
                    bloodPS4.update((float)elapsed);

                if (bloodPS5.isActive())
                    bloodPS5.update((float)elapsed);
            }
		
            // The end timer starts when both main sprays have no active particles, and it runs for
            // 1800 ms. In mode 0, onPlayerExplodes starts neither spray.
            if (playerState == PLAYER_STATE_DEAD)
            {
                if (bloodPS != null && bloodPS2 != null &&
                        bloodPS.getNumActiveParticles() == 0 &&
                        bloodPS2.getNumActiveParticles() == 0)
                {
                    if (playerDiedTime == 0)
                        playerDiedTime = System.currentTimeMillis();
                    else if (System.currentTimeMillis() - playerDiedTime > 1800)
                    {
                        endGame();
                    }
                }
            }
		
            if (playerState != PLAYER_STATE_DEAD)
            {
                // On the ground the jump starts at once; otherwise gravity applies.
                if (mPlayerOnGround && playerState != PLAYER_STATE_DEAD && 
                    playerState != PLAYER_STATE_FALLING_TO_DEATH)
                {

                    mDY = PHYS_JUMP_INIT_SPEED;
                    mPlayerOnGround = false;

                    if (app.soundOn)
                        app.soundManager.play(1);
                }
                else
                {
                    // apply gravity
                    double mDYOld = mDY;
                    mDY = (float)(mDY - PHYS_JUMP_ACCEL * elapsed);

                    // At the top of a jump, when the speed turns from up to down, the death line
                    // is set to the current screen bottom. Falling below what was visible at the
                    // apex then starts the death fall.
                    if (mDYOld >= 0 && mDY < 0)
                    {
                        playerDeathlineY = camPosY;
                    }
                }	
	
			
                // The helm replaces the vertical speed: 250 px/s up, easing to 100 px/s over the
                // last 3 s. With 1500 ms left, the speed is 100 + 150 x 0.5 = 175.
                if (playerHasHeliHelm)
                {
                    long elap = app.mLastTime - heliHelmActivationTime;
                    float remaining = (heliHelmDuration - elap);
                    if (remaining < 3000)
                    {
                        float part = remaining / 3000;
                        mDY = 100 + 150 * part;
                    }
                    else
                    {
                        mDY = 250;
                    }
                }

                // The jump branch above clears mPlayerOnGround, so the player already moves in the
                // frame the jump starts.
                if (!mPlayerOnGround)
                {
                    playerY = (float)(playerY  +  mDY * elapsed); 
				
                    if (playerState != PLAYER_STATE_DEAD)
                    {
                        if (mRotating == -1)
                        {
                            playerX = (float)(playerX + -1 * (elapsed) * PHYS_PLAYER_X_SPEED * 0.6f);
                            mHeading = -1.4f;
                        }

                        if (mRotating == 1)
                        {
                            playerX = (float)(playerX  + 1 * (elapsed) * PHYS_PLAYER_X_SPEED * 0.6f);
                            mHeading = 1.4f;
                        }

                        float val = app.accelX;
                        if (val < 0)
                            val = Math.max(val, -0.3f);
                        else
                            val = Math.min(val, 0.3f);

                        // Tilt moves the player by accelX x 90 px per second, so accelX 2 over a
                        // 1/30 s frame moves 6 px.
                        playerX = (float)(playerX + app.accelX * (elapsed) * PHYS_PLAYER_X_SPEED * 0.9f);

                        mHeading = app.accelX * 7;
                    }

                    // Keeps the player 20 px inside both screen edges.
                    if (playerX < 20)
                        playerX = 20;

                    if (playerX > app.virtualScreenWidth - playerWidth - 20)
                        playerX = app.virtualScreenWidth - playerWidth - 20;

                    collidePlayer();
                            
                    if (playerState != PLAYER_STATE_DEAD)
                    {
                        if (playerState == PLAYER_STATE_FALLING_TO_DEATH)
                        {
                            // The death fall ends in an explosion once the player drops under the
                            // explode line.
                            if (playerY < playerExplodesLineY)
                            {
                                playerState = PLAYER_STATE_DEAD;

                                mPlayerOnGround = true;

                                float force = Math.max(100, -mDY / 2.5f);
                                force = Math.min(350, force);

                                onPlayerExplodes(playerX, playerY, 
                                    0, 300,
                                    4, 2,
                                    -15, 7,
                                    force); 
                                mDY = 0;
                            }
                        }
                        else
                        {
                            // Y 0 is the ground of the first level; outside the death fall, the
                            // player stops there.
                            if (playerY  < 0)
                            {
				playerY = 0;
				mDY = 0;
				mPlayerOnGround = true;
                            }
                            else
                            {
                                // Dropping under the death line starts the fall, and the score is
                                // recorded at this point.
                                if (playerY < playerDeathlineY)
                                {
                                    playerState = PLAYER_STATE_FALLING_TO_DEATH;
                                    if (app.gameMode == Application.GM_SOCCER_JUMP)
                                        this.playerExplodesLineY = (int)(playerY - 180);
                                    else
                                        this.playerExplodesLineY = this.getLastLevelPlatY();

                                    app.postScoreScreen.score = curPoints;
                                    app.postScoreScreen.floors = numTotalPlatformsCreated;
                                }
                            }
                        }
                    }
                }
            }
        }
	
	/**
	 * Releases actors far below the camera, then adds platforms above curMaxY until the stack
	 * reaches 30 px over the screen top. Each pass picks a vertical step, then a type, then the
	 * sprite and size for that type. A normal platform may become a row of up to four.
	 */
	private void createActors(double elapsed)
	{
            int j;

            // release actors far below the camera
            int platformsSize = actors.length;							
            for (j = 0; j < platformsSize; j++)
            {
                // Tested on every slot, including free ones.
                if (actors[j].posY < camPosY - scrollDownDistance)
                    actors[j].inUse = false;
            }

            // Row size of the previous pass. At low and every-third levels, larger rows only
            // follow a single platform.
            int lastNumCreate = 1;
            while (curMaxY < camPosY + app.virtualScreenHeight + 30)
            {
                Actor plat = getNewActor();
                plat.type = -1;

                int numCreate = 1;

                int platYOff = curPlatformSpacing;

                if (curLevel <= 1)
                {
                    // Levels 0 and 1 use 90% of the spacing, which is 54 px at the start.
                    platYOff = (int)(0.9f * curPlatformSpacing);
                }


                // random default x pos
                plat.posX = (int)(Math.random() * (app.virtualScreenWidth - 40 - 20)) + 20;

                // set next Y spacing for the platform, depending on cur level number

                if (lastPlat != null && lastPlat.type == Actor.TYPE_LEVEL)
                {
                    // The first platform after a level platform sits half a spacing higher.
                    platYOff = curPlatformSpacing / 2;
                } 
			
                else if (brokenPlatGroupSize > 0)
                {
                    platYOff = curPlatformSpacing;
                } 
                else if (lastPlatHasBomb)
                {
                    // don't place platform near the bomb
                    platYOff = 0;

                    // After a bomb, the next platform gets a step of 0 and so shares the bomb
                    // platform's height. Its X is re-rolled until it lies clear of the range from
                    // 50 px left of the bomb platform to 30 px past its right edge.
                    while (plat.posX >= lastPlat.posX - 50 && 
                            plat.posX <= lastPlat.posX + lastPlat.width + 30)
                    {
                        plat.posX = (int)(Math.random() * (app.virtualScreenWidth - 40 - 20)) + 20;
                    }
                } 
                else
                {
                    // Random gaps above level 1 are 10% big (1.6x) and 10% small (0.65x). At
                    // levels 0 and 1 they are 10% big (1.5x) and 20% small (0.75x). A small gap is
                    // not used right after a vertical mover.
                    float r = (float)Math.random();

                    if (curLevel > 1)
                    {
                        if (r > 0.9f)
                        {
                            // make a big gap
                            platYOff = (int)(1.6f * curPlatformSpacing);
                        } else if (r > 0.8f)
                        {
                            // make a small gap
                            if (lastPlat == null || lastPlat.type != Actor.TYPE_MOVING_VERT)
                                platYOff = (int) (0.65f * curPlatformSpacing);
                        }
                    }
                    else
                    {
                        if (r > 0.9f)
                        {
                            // make a big gap
                            platYOff = (int)(1.5f * curPlatformSpacing);
                        } else if (r > 0.7f)
                        {
                            // make a small gap
                            if (lastPlat == null || lastPlat.type != Actor.TYPE_MOVING_VERT)
                                platYOff = (int)(0.75f * curPlatformSpacing);
                        }			
                    }
                }
			
                // The very first platform is a level platform at height 0.
                if (curMaxY < 0)
                {
                    curMaxY = 0;
                    plat.posY = 0;
                    plat.type = Actor.TYPE_LEVEL;
                }
                else
                {
                    // A level platform is placed when the next step would pass the level height,
                    // and it sits only half a spacing up. With nextLevelPlatHeight 1919, curMaxY
                    // 1900 and a 60 px step, it lands at 1930.
                    if (curMaxY + platYOff > nextLevelPlatHeight)
                    {
                        plat.type = Actor.TYPE_LEVEL;
                        curMaxY += Math.min(curPlatformSpacing / 2, GAME_MAX_PLAT_SPACING);


                        plat.posY = curMaxY;
                    }
                    else
                    {
                        // Each step is capped at 120, so a big gap of 1.6 x 95 = 152 becomes 120.
                        curMaxY += Math.min(platYOff, GAME_MAX_PLAT_SPACING);
                        plat.posY = curMaxY;
                    }
                }
			
		
		// startY anchors the movement of vertical movers.
		plat.startY = plat.posY;
		// The previous platform's bomb flag is saved here, because it is cleared now and
		// createNormalPlatform may set it again for this platform.
		boolean lastPlatHasBombBackup = lastPlatHasBomb;


		lastPlatHasBomb = false;
		// The tests below pass with one minus these values. In mode 1, moving platforms come 14%
		// of the time up to level 10, 30% up to level 30, and 33% after; mode 0 stays at 14%.
		float movingChance = 0.86f;
		
		if (app.gameMode == Application.GM_SPLATTER_JUMP)
		{
			if (curLevel <= 10)
				movingChance = 0.86f;
			else if (curLevel <= 30)
				movingChance = 0.70f;
			else
				movingChance = 0.67f;
		}
		
		// Breaking platforms work the same way: 20%, 35% and 40% in mode 1, and 20% in mode 0, and
		// only above height 500.
		float breakChance = 0.80f;
		
		if (app.gameMode == Application.GM_SPLATTER_JUMP)
		{
			if (curLevel <= 10)
				breakChance = 0.8f;
			else if (curLevel <= 30)
				breakChance = 0.65f;
			else
				breakChance = 0.6f;
		}
			
		if (plat.type != Actor.TYPE_LEVEL)
		{
		    // Crossing nextBrokenPlatGroupY starts a run of breaking platforms. Mode 0 gives 6 to
		    // 11 up to level 30 and 6 to 17 after; mode 1 gives 6 to 17 and 6 to 25. The next
		    // run's height adds the current height to the old mark: curMaxY 10020 with the mark at
		    // 10000 gives 27220.
		    if (curMaxY > nextBrokenPlatGroupY)
		    {
                        if (app.gameMode == Application.GM_SOCCER_JUMP)
                        {
                            if (curLevel <= 30)
                                brokenPlatGroupSize = (int)((Math.random() * 6.0) + 6);
                            else
                                brokenPlatGroupSize = (int)((Math.random() * 12.0) + 6);
                        }
                        else
                        {
                            if (curLevel <= 30)
                                brokenPlatGroupSize = (int)((Math.random() * 12.0) + 6);
                            else
                                brokenPlatGroupSize = (int)((Math.random() * 20.0) + 6);
                        }
                        nextBrokenPlatGroupY = curMaxY + 7200 + nextBrokenPlatGroupY;
		    }

		    if (brokenPlatGroupSize > 0)
		    {
			plat.type = Actor.TYPE_BREAKING;
			brokenPlatGroupSize--;
		    }
                    else if (Math.random() >= movingChance && 
                                    curLevel > 1 &&
                                    !lastPlatHasBombBackup &&
                                    (lastPlat == null || lastPlat.type != Actor.TYPE_BREAKING))
                    {
                            // Horizontal movers need level 2 or above, no bomb on the last
                            // platform, and a last platform that was not breaking.
                            plat.type = Actor.TYPE_MOVING;
                    }
			
                    else if (Math.random() >= 0.9f && 
                                    curLevel > 3 && 
                                    !lastPlatHasBombBackup && 
                                    (lastPlat == null || (lastPlat.type != Actor.TYPE_MOVING_VERT &&
				    lastPlat.type != Actor.TYPE_MOVING &&
					    lastPlat.type != Actor.TYPE_BREAKING &&
					    Math.abs(plat.posX - lastPlat.posX) > 60)))		
                    {
                            // Vertical movers need level 4 or above and no bomb before. The last
                            // platform must not be a mover or breaking, and must be at least 60 px
                            // sideways from this one.
                            plat.type = Actor.TYPE_MOVING_VERT;
                    }
		    else if (Math.random() >= breakChance && plat.posY > 500)
		    {
			plat.type = Actor.TYPE_BREAKING;
		    }
		    else
		    {
                        // Normal platforms are generated below by the cluster branch in
                        // createNormalPlatform.
                        plat.type = Actor.TYPE_NORMAL; 
		    }
                }

			// levelCount takes the level before the increment below, so a level platform shows the
			// new curLevel through levelCount + 1.
			plat.levelCount = curLevel;

			if (plat.type == Actor.TYPE_LEVEL)
			{
				plat.image = platformLevelImage;
				plat.width = platformLevelWidth;
				plat.height = platformLevelHeight;
				plat.posX = 10;
			
				curLevel++;
				
				// Spacing grows with the level: 75 px for levels 4 to 7, 90 px for 8 to 11, and 95
				// px from 12.
				if (curLevel >= 4 && curLevel <= 7)
					curPlatformSpacing = (int)(1.25f * GAME_START_PLAT_SPACING);
				else if (curLevel >= 8 && curLevel <= 11)
					curPlatformSpacing = (int)(1.5f * GAME_START_PLAT_SPACING);
				else if (curLevel >= 12)
					curPlatformSpacing = 95;
				nextLevelPlatHeight += GAME_LEVEL_HEIGHT;
                        }
			else if (plat.type == Actor.TYPE_MOVING)
			{
				plat.image = platformMovingImage;
				plat.width = platformMovingWidth;
				plat.height = platformMovingHeight;

				if (Math.random() >= 0.5f)
					plat.moveDir = 1;
				else
					plat.moveDir = -1;

				// Keeps the platform 40 px clear of the right edge.
				plat.posX = Math.min(plat.posX, app.virtualScreenWidth - plat.width - 40);

				plat.playAnim(0, 22, Actor.ANIM_LOOP);
			}
			else if (plat.type == Actor.TYPE_MOVING_VERT)
			{
				plat.image = platformMovingImage;
				plat.width = platformMovingWidth;
				plat.height = platformMovingHeight;

				if (Math.random() >= 0.5f)
					plat.moveDir = 1;
				else
					plat.moveDir = -1;

				plat.posX = Math.min(plat.posX, app.virtualScreenWidth - plat.width - 40);
			}
			else if (plat.type != Actor.TYPE_BREAKING)
			{
				// create additional normal platforms next to target plat
                            int hMin = 20;
                            // hMin is the left margin, hSpacing the gap between platforms in a
                            // row, and vSpacing the height step between them.
                            int hSpacing = 23;
                            int vSpacing = 8;

                            float r = (float)Math.random();

                            // r sets the row size. At levels 0 and 1 after a single: 10% four, 20%
                            // three, 40% two, else one. At level 2 after a single: 20% three, 25%
                            // two. Every third level after a single: mode 0 gives 15% three and
                            // 15% two, mode 1 gives 10% each, with vSpacing 12. Other levels
                            // ignore the previous row: mode 0 gives 8% three and 14% two, mode 1
                            // gives 3% and 11%, with 50 px gaps and vSpacing 14.
                            if (curLevel <= 1)
                            {
                                if (lastNumCreate == 1)
                                {
                                    if (r >= 0.9f)
                                    {
                                            numCreate = 4;
                                    }
                                    else  if (r >= 0.7f)
                                    {
                                            numCreate = 3;
                                    }
                                        else  if (r >= 0.3f)
                                        {
                                                        numCreate = 2;
                                        }
                                }
                            }
                            else if (curLevel <= 2)
                            {
                                if (lastNumCreate == 1)
                                {
                                    if (r >= 0.8f)
                                    {
                                            numCreate = 3;
                                    }
                                            else  if (r >= 0.55f)
                                            {
                                                            numCreate = 2;
                                    }
                                }
                            }
                            else 
                            {
                                if (curLevel % 3 == 0)
                                {
                                    if (lastNumCreate == 1)
                                    {
                                        if (app.gameMode == Application.GM_SOCCER_JUMP)
                                        {
                                            if (r >= 0.85f)
                                            {
                                                    numCreate = 3;
                                            }
                                            else  if (r >= 0.7f)
                                            {
                                                            numCreate = 2;
                                            }
                                        }
                                        else
                                        {
                                            if (r >= 0.9f)
                                            {
                                                    numCreate = 3;
                                            }
                                            else  if (r >= 0.8f)
                                            {
                                                            numCreate = 2;
                                            }
                                        }
                                        vSpacing = 12;
                                    }
                                }
                                else
                                {
                                    if (app.gameMode == Application.GM_SOCCER_JUMP)
                                    {
                                        if (r >= 0.92f)
                                        {
                                                numCreate = 3;
                                        }
                                        else  if (r >= 0.78f)
                                        {
                                                        numCreate = 2;
                                        }
                                    }
                                    else
                                    {
                                        if (r >= 0.97f)
                                        {
                                                numCreate = 3;
                                        }
                                        else  if (r >= 0.86f)
                                        {
                                                        numCreate = 2;
                                        }
                                    }

                                    hSpacing = 50;
                                    vSpacing = 14;
                                }
                            }
				// create numCreate platforms here, next to target plat
                                if (app.gameMode == Application.GM_SOCCER_JUMP)
                                {
                                    // X is chosen so the whole row fits. On a 480 wide screen with
                                    // 60 px platforms, a 23 px gap and three platforms, the range
                                    // is 480 - 40 - 20 - 166 = 254, so X lies in 20..273; mode 1
                                    // has 15 px less.
                                    plat.posX = (int)(Math.random() * (app.virtualScreenWidth - 40 - hMin -
                                        (platformNormalWidth + hSpacing) * (numCreate-1)  )) + hMin;
                                }
                                else
                                {
                                    plat.posX = (int)(Math.random() * (app.virtualScreenWidth - 40 - hMin - 15 -
                                        (platformNormalWidth + hSpacing) * (numCreate-1)  )) + hMin;
                                }

				float startX = plat.posX;
				float startY = plat.posY;
				float curX = startX;
				float curY = startY;

				// r also sets the row's slope. From 0.6 the row starts raised by vSpacing x
				// numCreate and steps down; below 0.45 it steps up; in between it is flat. r 0.7
				// with three platforms and vSpacing 8 gives offsets 24, 16 and 8.
				if (r >= 0.6f)
					curY += vSpacing * numCreate;
                                int i;
				for (i = 0; i < numCreate; i++)
				{
					if (i > 0)
						plat = getNewActor();

					// curMaxY follows the highest platform in the row.
					if (curY > curMaxY)
						curMaxY = (int)curY;

					// In a row, only the middle platforms may get a bomb, since the last argument
					// blocks bombs when true. A single platform is blocked when the previous one
					// had a bomb.
					if (numCreate > 1)
					{
						if (i > 0 && i < numCreate - 1)
							createNormalPlatform(plat, curX, curY, platYOff, false);
						else
						{
							createNormalPlatform(plat, curX, curY, platYOff, true);
						}
					}
					else
					{
						createNormalPlatform(plat, curX, curY, platYOff, lastPlatHasBombBackup);
					}

					curX += platformNormalWidth + hSpacing;
					if (r >= 0.6f)
						curY -= vSpacing;
					else if (r < 0.45f)
						curY += vSpacing;
				}

				// Together with the increment below, this counts each platform in the row once.
				numTotalPlatformsCreated += numCreate - 1;
				// The same-height rule for the platform after a bomb applies only after single
				// platforms.
				if (numCreate > 1)
					lastPlatHasBomb = false;
			}
                        else
                        {
                            plat.image = platformBreakingImage;
                            plat.width = platformBreakingWidth;
                            // In mode 0 the breaking and normal platforms use a height shorter
                            // than the sprite, which moves the landing surface down.
                            if (app.gameMode == Application.GM_SOCCER_JUMP)
                                plat.height = platformBreakingHeight - 27;
                            else
                                plat.height = platformBreakingHeight;

                            plat.posX = Math.min(plat.posX, app.virtualScreenWidth - plat.width - 40);
                        }
			
		lastNumCreate = numCreate;
		numTotalPlatformsCreated++;
		lastPlat = plat;
            }
	}
	
	/**
	 * Creates new actors first, then animates and moves each actor in use: horizontal and vertical
	 * movers, gravity and velocity, border stops, spin, and the parachute bomb's sink and swing.
	 */
	private void updateActors(double elapsed)
	{
            createActors(elapsed);
		
            int j;
            for (j = 0; j < actors.length; j++)
            {
                Actor plat = actors[j];
			
                if (!plat.inUse)
                    continue;
			
                // update animation
                plat.updateAnim();

                if (plat.type == Actor.TYPE_MOVING)
                {
                    // Horizontal movers run at 90 px/s, or 110 above level 10, and turn 20 px from
                    // either edge.
                    float speed = 90;
                    if (plat.levelCount > 10)
                    {
                        speed = 110;
                    }
                    if (plat.moveDir == -1)
                        plat.posX = (float)(plat.posX - speed * elapsed);
                    else
                        plat.posX = (float)(plat.posX + speed * elapsed);

                    if (plat.posX < 20)
                    {
                        plat.posX = 20;
                        plat.moveDir = 1;
                    }
                    else if (plat.posX> app.virtualScreenWidth - plat.width - 20)
                    {
                        plat.posX = app.virtualScreenWidth - plat.width - 20;
                        plat.moveDir = -1;
                    }
                }
		else if (plat.type == Actor.TYPE_MOVING_VERT)
                {
                    // Vertical movers run at 45 px/s, or 60 above level 10, staying within 40 px
                    // of startY.
                    float speed = 45;
                    if (plat.levelCount > 10)
                    {
                        speed = 60;
                    }
                    float lastPlatPosY = plat.posY;
                    
                    if (plat.moveDir == -1)
                        plat.posY = (float)(plat.posY - speed * elapsed);
                    else
                        plat.posY = (float)(plat.posY + speed * elapsed);
			
                    if (plat.posY < plat.startY - 40)
                    {
                        plat.posY = plat.startY - 40;
                        plat.moveDir = 1;
                    }
                    else if (plat.posY > plat.startY + 40)
                    {
                        plat.posY = plat.startY + 40;
                        plat.moveDir = -1;
                    }

                    // A rising vertical mover carries a player standing on it. If the player lies
                    // over its span between the old and new tops, the player is lifted by the same
                    // amount plus 1 px and marked on ground, so the next player step jumps from
                    // there.
                    if (plat.posY > lastPlatPosY &&
                        playerX + playerWidth >= plat.posX &&
			playerX <= plat.posX + plat.width &&
			playerY >= plat.height + lastPlatPosY &&
			playerY <= plat.posY + plat.height &&
			playerState != PLAYER_STATE_FALLING_TO_DEATH)
                    {
                        // move player along with platform
                        playerY += plat.posY - lastPlatPosY + 1;
			mDY = 0;
			mPlayerOnGround = true;
                    }
                }
				
                // Gravity is scaled per actor, so wreckage with gravityScale 0.6 loses 660 px/s
                // each second.
                if (plat.gravity)
                    plat.velY = (float)(plat.velY - (GameScreen.PHYS_JUMP_ACCEL * elapsed * plat.gravityScale));
                
                float oldX = plat.posX;
                float oldY = plat.posY;
				
                plat.posX = (float)(plat.posX + (plat.velX * elapsed));
                plat.posY = (float)(plat.posY + (plat.velY * elapsed));
			
                if (plat.collideWorldBorders)
                {
                    // Crossing a border strip stops horizontal motion, and the position is then
                    // kept between 20 and width - 20.
                    if (oldX > 20 && plat.posX <= 20)
                        plat.velX -= plat.velX;
                    else if (oldX < app.virtualScreenWidth - 20 && plat.posX >= app.virtualScreenWidth - 20)
                        plat.velX -= plat.velX;
			
                    plat.posX = Math.max(20, plat.posX);
                    plat.posX = Math.min(app.virtualScreenWidth - 20, plat.posX);
                }
			
                plat.rot = (float)(plat.rot + plat.rotVel * elapsed);
			
                // Parachute bombs sink at 23 px/s and swing between about -30 and 30 at 45 per
                // second.
                if (plat.type == Actor.TYPE_PARACHUTE_BOMB)
                {
                    plat.posY = (float)(plat.posY - 23 * elapsed);

                    if (plat.rotVel == 0)
                        plat.rotVel = 45;

                    if (plat.rot > 30)
                        plat.rotVel = -45;
                    else if (plat.rot < -30)
                    {
                        plat.rotVel = 45;
                    }
                }
            }
	}
	
	/**
	 * Makes a normal platform (TYPE_NORMAL, 70% first sprite) and may add one extra above it. A
	 * spring or a bomb may also be added independently.
	 */
	public void createNormalPlatform(Actor plat, float curX, float curY, int platYOff, boolean lastPlatHasBombBackup)
	{
            // startY anchors this actor for any vertical movement.
            plat.posX = curX;
            plat.posY = curY;
            plat.startY = plat.posY;

            double r = Math.random();
            plat.type = Actor.TYPE_NORMAL;
            if (r <= 0.7f)
                plat.image = platformNormalImage;
            else
                plat.image = platformNormal2Image;

            plat.width = platformNormalWidth;
            if (app.gameMode == Application.GM_SOCCER_JUMP)
            {
                plat.height = platformNormalHeight - 26;
            }
            else
                plat.height = platformNormalHeight;

            // The spring chance is 8%, or 13% up to level 4.
            float springChance = 0.08f;
		
            if (curLevel <= 4)
            {
                springChance = 0.13f;
            }

            // at most one extra item above this platform
            if (plat.posY > nextParachuteBombY && mDY < 0)
            {
                // Parachute bombs appear only while the player is falling, 480 px above the
                // platform. The next one comes 3500 to 9500 px higher.
                Actor parachuteBomb = spawnActor(Actor.TYPE_PARACHUTE_BOMB,
                        plat.posX, plat.posY + 480,
                        0, 0, 140,
                        this.parachuteBombImage, rend.getWidth(parachuteBombImage), rend.getHeight(parachuteBombImage),
                        false, false);

                    parachuteBomb.playAnim(0, 16, Actor.ANIM_PING_PONG);

                    nextParachuteBombY = plat.posY + 3500 + (float)(Math.random() * 6000.f);
            }
            else if (plat.posY > nextShieldY && plat.posY > lastExtraY + 150)
            {
                int xOff;
                xOff = 110;
                float posX = plat.posX + xOff;
                if (posX > app.virtualScreenWidth - 50 - 20)
                    posX -= 200;

                    lastExtraY = plat.posY + 35;

                    // The shield sits 20 px left of the platform and 35 px above its bottom. The
                    // next one comes 2500 to 5000 px higher.
                    Actor shield = spawnActor(Actor.TYPE_SHIELD, plat.posX - 20, plat.posY + 35,
                        this.shieldImage, false);
                    shield.playAnim(0, 16, Actor.ANIM_PING_PONG);
                    shield.drawInForeground = true;

                    nextShieldY = plat.posY + 2500 + (float)(Math.random() * 2500.f);
            }
            else if (plat.posY > nextHeliHelmY && plat.posY > this.lastExtraY + 150)
            {
                    int xOff = 110;
                    float posX = plat.posX + xOff;
                    if (posX > app.virtualScreenWidth - 50 - 20)
                            posX -= 200;

                    lastExtraY = plat.posY + 35;                    
                    // The heli helm goes in the same spot as the shield. The next one comes 4500
                    // to 9500 px higher.
                    Actor actor = spawnActor(Actor.TYPE_HELI_HELM, plat.posX - 20, plat.posY + 35, this.heliHelmImage, false);
                    actor.drawInForeground = true;

                    nextHeliHelmY =  plat.posY + 4500 + (float)(Math.random() * 5000.f);
            }
            else if (plat.posY > this.nextTrampolinY && plat.posY > lastTrampolinY + 800 && lastPlat != null)
            {
                // The trampoline goes half a screen across from the previous platform, wrapping
                // and kept inside the edges, 5 px below that platform's height. On a 480 wide
                // screen, a previous platform at X 300 gives 60. It needs 800 px above the last
                // trampoline.
                Actor trampolin = getNewActor();
                trampolin.posX = (lastPlat.posX + app.virtualScreenWidth/2)
                                    % app.virtualScreenWidth;
                trampolin.posX = Math.max(trampolin.posX, 20);
                trampolin.posX = Math.min(trampolin.posX, app.virtualScreenWidth - 50 - 20);
                lastTrampolinY = trampolin.posY = lastPlat.posY - 5;
                lastExtraY = trampolin.posY;
                trampolin.type = Actor.TYPE_TRAMPOLIN;
                trampolin.image = trampolinImage;
                trampolin.width = (int)rend.getSprite(trampolinImage).frameWidth;
                trampolin.height = rend.getSprite(trampolinImage).frameHeight;

                // The next trampoline comes 2500 to 5000 px higher up to level 5, and 3500 to 9500
                // px higher after.
                if (curLevel <= 5)
                    nextTrampolinY = plat.posY + 2500 + (float)(Math.random() * 2500.f);
                else
                    nextTrampolinY = plat.posY + 3500 + (float)(Math.random() * 6000.f);
            }
            else if (app.gameMode == Application.GM_SPLATTER_JUMP && plat.posY > nextEnemyY && plat.posY > lastExtraY + 150)
            {
                // A critter stands on the platform, for the knife of mode 1. The next one comes
                // 500..1500 px higher.
                lastExtraY = plat.posY + plat.height;
                // The critter is centred on the platform top.
                spawnActor(Actor.TYPE_ENEMY, plat.posX + (plat.width - rend.getWidth(critterImage)) / 2, lastExtraY,
                    critterImage, false);

                nextEnemyY = plat.posY + 500 + (float)(Math.random() * 1000.f);
            }

            // The spring is chosen independently of the item above. It sits centred on the top, 2
            // px into it, above height 400, and only when its top clears the last item by 30 px.
            if (Math.random() <= springChance && plat.posY > 400
                && plat.posY + plat.height > lastExtraY + 30)
            {
                    Actor spring = getNewActor();
                    spring.posX = plat.posX + ((plat.width - rend.getSprite(springImage).frameWidth) / 2.0f) + 2;
                    lastExtraY = spring.posY = plat.posY + plat.height - 2;
                    spring.type = Actor.TYPE_SPRING;
                    spring.image = springImage;
                    spring.width = springWidth;
                    spring.height = springHeight;
            }
            else if (plat.posY > this.nextBombY && plat.posY > this.lastExtraY + 150 &&
                            platYOff <= curPlatformSpacing * 1.f &&
                            !lastPlatHasBombBackup)
            {
                // Marking the bomb makes createActors put the next platform at the same height,
                // away from this one. The next bomb comes 1500 to 3200 px higher in mode 0, and
                // 1100 to 2600 px higher in mode 1.
                lastPlatHasBomb = true;

                Actor bomb = getNewActor();
                bomb.posX = plat.posX + ((plat.width - rend.getSprite(bombImage).frameWidth) / 2) + 3;
                lastBombY = bomb.posY = plat.posY + plat.height - 3;
                lastExtraY = bomb.posY;
                bomb.type = Actor.TYPE_BOMB;
                bomb.image = bombImage;
                bomb.width = (int)rend.getSprite(bombImage).frameWidth;
                bomb.height = rend.getSprite(bombImage).frameHeight;
                bomb.playAnim(0, 16, Actor.ANIM_PING_PONG);

                if (app.gameMode == Application.GM_SOCCER_JUMP)
                    nextBombY = bomb.posY + 1500 + (float)(Math.random() * 1700.f);
                else
                    nextBombY = bomb.posY + 1100 + (float)(Math.random() * 1500.f);
            }
	}


// Utility functions


	
        public Actor getNewActor()
	{
            // Takes the first free slot in index order; reset clears it before use.
            int j;
            Actor curPlat = null;

            int actorsSize = actors.length;
            for (j = 0; j < actorsSize; j++)
            {
                if (!actors[j].inUse)
                {
                        curPlat = actors[j];
                        break;
                }
            }

            if (curPlat == null)
            {
                Log.e("Soccer Jump", "MORE Actors required, should never happen!");

            }
            else
                curPlat.reset();

            curPlat.inUse = true;
            return curPlat;
	}
	
	
	/**
	 * Short form: the size comes from the sprite frame, and velocities are left as reset set them.
	 */
	public Actor spawnActor(int type, float x, float y,
                int image, boolean gravity)
	{
            Actor plat = getNewActor();

            plat.gravity = gravity;
            plat.posX = x;
            plat.posY = y;
            plat.type = type;
            plat.image = image;
            plat.width = (int)rend.getSprite(image).frameWidth;
            plat.height = rend.getSprite(image).frameHeight;

            return plat;
	}
	
	/**
	 * Full form with explicit velocity in px/s, spin per second, size, and the gravity and border
	 * flags.
	 */
	public Actor spawnActor(int type, float x, float y,
                float velX, float velY, float rotVel,
		int image, int width, int height, boolean gravity,
                boolean collideWorldBorders)
	{
            Actor plat = getNewActor();

            plat.gravity = gravity;
            plat.collideWorldBorders = collideWorldBorders;
            plat.posX = x;
            plat.posY = y;
            plat.velX = velX;
            plat.velY = velY;
            plat.rotVel = rotVel;
            plat.type = type;
            plat.image = image;
            plat.width = width;
            plat.height = height;

            return plat;
	}
        
        /**
         * Frees a cut critter. A blood spray runs along the cut at 600 px/s, and four parts are
         * flung at six times the cut vector, with varied factors and spins, under 0.7 gravity. A
         * cut of (30, -10) throws the first part at (180, -60).
         */
        private void onEnemyKilled(Actor enemy, float vecX, float vecY)
        {
            float ang = MathHelper.getAngleFromVec(vecX, vecY);
            float vel = MathHelper.vecLen(vecX, vecY);

            Log.v("", "ang: " + ang + "   vel: " + vel);

            bloodPS3.init(enemy.posX, enemy.posY, this.particleBloodImage);
            bloodPS3.setCreationRate(50);
            bloodPS3.setAngle(ang);
            bloodPS3.setAngleSpread(8);
            bloodPS3.setSpeed(600);
            bloodPS3.setSprayMode(true);
            bloodPS3.setSprayDistance(220);
            bloodPS3.start();
		
            float posX, posY;
		
            posX = enemy.posX;
            posY = enemy.posY;

            enemy.inUse = false;

            Actor critterPart;
            float velXPart, velYPart;
            velXPart = vecX * 6;
            velYPart = vecY * 6;

            critterPart = spawnActor(Actor.TYPE_WRECKAGE, posX, posY,
                velXPart, velYPart, -100,
                this.critterUpperLeftImage, rend.getWidth(critterUpperLeftImage), rend.getHeight(critterUpperLeftImage),
                true,true);
            critterPart.gravityScale = 0.7f;

            posX += 20;
            velXPart *= 0.9f;
            velYPart *= 1.2f;
            critterPart = spawnActor(Actor.TYPE_WRECKAGE, posX, posY,
                velXPart, velYPart, 130,
                this.critterLeftLegImage, rend.getWidth(critterLeftLegImage), rend.getHeight(critterLeftLegImage),
                true,true);
            critterPart.gravityScale = 0.7f;

            posY += 20;
            posX -= 20;
            velXPart = vecX * 6;
            velYPart = vecY * 6 * 0.7f;
            critterPart = spawnActor(Actor.TYPE_WRECKAGE, posX, posY,
                velXPart, velYPart, -120,
                this.critterRightLegImage, rend.getWidth(critterRightLegImage), rend.getHeight(critterRightLegImage),
                true,true);
            critterPart.gravityScale = 0.7f;

            posX += 20;
            velXPart *= 0.8f;
            velYPart = vecY * 6 * 1.2f;
            critterPart = spawnActor(Actor.TYPE_WRECKAGE, posX, posY,
                velXPart, velYPart, 150,
                this.critterUpperRightImage, rend.getWidth(critterUpperRightImage), rend.getHeight(critterUpperRightImage),
                true,true);
            critterPart.gravityScale = 0.7f;
        }

	/**
	 * Turns the player into five falling body parts and, in mode 1, two blood sprays. The spray
	 * angle comes from the unit vector in degrees, at 57.2958 per radian. Straight up, (0, 300),
	 * gives 0; (-120, 400) gives about 343.
	 */
	private void onPlayerExplodes(float playerX, float playerY, float velX, float velY,
                                    float bloodAngSpread0, float bloodAngSpread1,
                                    float bloodAngOff0, float bloodAngOff1,
                                    float sprayDistance)
	{        
            float ang = 0;

            float vecLen = (float)Math.sqrt(velX*velX + velY*velY);

            float dirX = velX / vecLen;
            float dirY = velY / vecLen;

            // blood spray angle in degrees from the direction vector
            if (dirY >= 0)
            {
                    ang = (float)Math.asin(dirX) * 57.295776f;
                    if (ang < 0)
                            ang = 360 + ang;
            }
            else
            {
                    ang = (float)Math.asin(dirX) * 57.295776f;
                    ang = 180 - ang;
            }
            
            if (app.gameMode == Application.GM_SPLATTER_JUMP)
            {
		// The second spray uses its own spread and offset and half the distance. Both sprays run
		// at three times the blast speed.
		bloodPS.init(this.playerX, this.playerY, particleBloodImage);
		bloodPS.setCreationRate(50);
		bloodPS.setAngle(ang + bloodAngOff0);
		bloodPS.setAngleSpread(bloodAngSpread0);
		bloodPS.setSpeed(3 * vecLen);
		bloodPS.setSprayMode(true);
		bloodPS.setSprayDistance(sprayDistance);
		bloodPS.start();

		bloodPS2.init(this.playerX, this.playerY, particleBloodImage);
		bloodPS2.setCreationRate(50);
		bloodPS2.setAngle(ang + bloodAngOff1);
		bloodPS2.setAngleSpread(bloodAngSpread1);
		bloodPS2.setSpeed(3 * vecLen);
		bloodPS2.setSprayMode(true);
		bloodPS2.setSprayDistance(sprayDistance / 2.f);
		bloodPS2.start();
            }

            // Body parts fly at 1.2 times the blast speed, with per-part factors and spins.
            float speed = vecLen;
            speed *= 1.2f;
            velX = dirX * speed;
            velY = dirY * speed;
		
            Actor lLeg = spawnActor(Actor.TYPE_WRECKAGE, playerX, playerY,
                    velX, velY, -100,
                    lLegImage, lLegWidth, lLegHeight, true, true);
            lLeg.gravityScale = 0.6f;
			
            velX *= 0.9f;
            velY *= 1.2f;
            Actor rLeg = spawnActor(Actor.TYPE_WRECKAGE, playerX + 20, playerY,
                        velX, velY, 130,
                        rLegImage, rLegWidth, rLegHeight, true, true);
            rLeg.gravityScale = 0.6f;
					
            velX = dirX * speed;
            velY = dirY * speed * 0.7f;
            Actor lHand = spawnActor(Actor.TYPE_WRECKAGE, playerX, playerY + 20,
                    velX, velY, -120,
                    lHandImage, lHandWidth, lHandHeight, true, true);
            lHand.gravityScale = 0.6f;
		
            velX *= 0.8f;
            velY = dirY * speed * 1.2f;
            Actor rHand = spawnActor(Actor.TYPE_WRECKAGE, playerX + 20, playerY + 20,
                    velX, velY, 150,
                    rHandImage, rHandWidth, rHandHeight, true, true);
            rHand.gravityScale = 0.6f;
            
            velX = dirX * speed * 0.7f;
            velY  =dirY * speed * 1.3f;
            Actor head = spawnActor(Actor.TYPE_WRECKAGE, playerX + 10, playerY + 45,
                                    velX, velY, 150,
					headImage, headWidth, headHeight, true, true);
            head.gravityScale = 0.6f;

            if (app.soundOn)
                app.soundManager.play(7);
	}
        
        /**
         * Shared result objects. collideRectWorld returns one of them, so the caller must read it
         * before the next collision call.
         */
        CollisionResult res = new CollisionResult();
        CollisionResult closestRes = new CollisionResult();
        
        /**
         * (fromX, fromY) is the start position and (toX, toY) the end position of a moving aWidth x
         * aHeight box. onlyType 0 tests all types; any other value restricts the actor test to that
         * type.
         */
        public CollisionResult collideRectWorld(float fromX, float fromY, float toX, float toY, float aWidth, float aHeight, 
            int onlyType)
        {
            // closestRes keeps the actor hit earliest, by t.
            this.closestRes.t = 9999;
            this.closestRes.collision = false;
            
            res.collision = false;
            res.actor = null;
            int j;
            for (j = 0; j < actors.length; j++)
            {
                    Actor plat = this.actors[j];

                    // Platforms and springs are skipped here.
                    // collidePlayer handles them with its own landing test, so this sweep only
                    // finds items and hazards.
                    if (plat.type == onlyType || 
                        (plat.inUse && plat.collidesWithEntities && 
                         plat.type != Actor.TYPE_LEVEL &&
                         plat.type != Actor.TYPE_NORMAL &&
                         plat.type != Actor.TYPE_MOVING &&
                         plat.type != Actor.TYPE_MOVING_VERT &&
                         plat.type != Actor.TYPE_BREAKING && 
                         plat.type != Actor.TYPE_SPRING)
                        )
                    {
                        // onlyType 0 tests all kinds of actor.
                        if (onlyType == 0 || plat.type == onlyType)
                        {
                            this.collideRectRect(this.res, fromX, fromX + aWidth, fromY, fromY + aHeight,
                                fromX, fromY, toX, toY,
                                plat.posX, plat.posX + plat.width, plat.posY, plat.posY + plat.height,
                                0, 0, 0, 0);

                            // setTo does not copy actor, so it is set here.
                            if (this.res.collision && this.res.t < this.closestRes.t)
                            {
                                this.closestRes.setTo(res);
                                this.closestRes.actor = plat;
                            }
                        }
                    }
            }

            if (this.closestRes.collision)
                    return closestRes;

            // test against stage borders
            res.actor = null;
            // With no actor hit, the left strip x 0..18 is tested, then the right strip from width
            // - 20. A border hit comes back with a null actor.
            this.collideRectRect(this.res, fromX, fromX + aWidth, fromY, fromY + aHeight,
                fromX, fromY, toX, toY,
                0, 18,
                0, 9999999,
                0, 0, 0, 0);

            if (this.res.collision)
                    return this.res;

            this.collideRectRect(this.res, fromX, fromX + aWidth, fromY, fromY + aHeight,
                    fromX, fromY, toX, toY,
                    app.virtualScreenWidth - 20, app.virtualScreenWidth, 
                    0, 9999999,
                    0, 0, 0, 0);

            if (this.res.collision)
                return this.res;

            return this.res;
        }
        
    /**
     * Runs the same border tests as collideRectWorld, without actors.
     */
    public CollisionResult collideRectWorldBorders(float fromX, float fromY, float toX, float toY, float aWidth, float aHeight, 
        int onlyType)
    {
        closestRes.t = 9999;
        closestRes.collision = false;
        this.res.collision = false;
        this.res.actor = null;

        // test against stage borders
        this.collideRectRect(this.res, fromX, fromX + aWidth, fromY, fromY + aHeight,
            fromX, fromY, toX, toY,
            0, 18,0, 9999999,
            0, 0, 0, 0);

        if (this.res.collision)
                return this.res;

        this.collideRectRect(this.res, fromX, fromX + aWidth, fromY, fromY + aHeight,
                fromX, fromY, toX, toY,
                app.virtualScreenWidth - 20, app.virtualScreenWidth, 
                0, 9999999,
                0, 0, 0, 0);

        if (this.res.collision)
            return this.res;

        return this.res;
    }
        
    /**
     * t is the fraction of the move, 0..1, at first contact. normal and rot tell which side was
     * hit, and pos is A's contact point.
     */
    public class CollisionResult
    {
        public boolean collision = false;
        public float t;
        public float normalX, normalY;
        public float posX, posY;
        public float rot;
        Actor actor;
        
        public void setTo(CollisionResult res)
        {
            collision = res.collision;
            t = res.t;
            normalX = res.normalX;
            normalY = res.normalY;
            posX = res.posX;
            posY = res.posY;
            rot = res.rot;
        }
    }
    
    /**
     * Swept box test. A moves from a0 to a1 and B from b0 to b1, and v is B's motion relative to
     * A. For each axis it finds the time span in which the boxes overlap, then takes the later
     * start and the earlier end. If the start is no later than the end and no later than 1, res
     * gets a hit at that start time.
     */
    public void collideRectRect(
        CollisionResult res,
        float aMinX, float aMaxX, float aMinY, float aMaxY,
        float a0X, float a0Y, float a1X, float a1Y, 
        float bMinX, float bMaxX, float bMinY, float bMaxY,
        float b0X, float b0Y, float b1X, float b1Y)
    {

        float u_0X, u_0Y, u_1X, u_1Y;

        res.collision = false;

        // calc vec for starting positions of A, B
        float vaX = a1X - a0X;
        float vaY = a1Y - a0Y;
        float vbX = b1X - b0X;
        float vbY = b1Y - b0Y;

        float vX = vbX - vaX;
        float vY = vbY - vaY;

        u_0X = 0.0f; u_0Y = 0.0f;
        u_1X = 1.0f; u_1Y = 1.0f;

        // An axis without relative motion only needs the boxes to overlap already.
        if (vX == 0)
        {
                if (aMaxX < bMinX || bMaxX < aMinX)
                        return;
        } else if (aMinX < bMinX) {
                if (aMaxX > bMinX && vX > 0) {
                        u_0X = -(aMaxX - bMinX) / vX;
                        u_1X = (aMaxX - bMinX) / vX;
                } else {
                        // For example, take A at 0..10 moving +20 and B at 15..25 still, so vX =
                        // -20. Entry is (10 - 15) / -20 = 0.25 and exit is (0 - 25) / -20 = 1.25.
                        // With Y overlapping, the hit is at t 0.25, with normalX -1 and posX 15.
                        u_0X = (aMaxX - bMinX) / vX;
                        u_1X = (aMinX - bMaxX) / vX;
                }
        }
        else if (bMaxX > aMinX && vX < 0)
        {
                u_0X = -(bMaxX - aMinX) / -vX;
                u_1X = (bMaxX - aMinX) / -vX;
        }
        else
        {
                u_0X = (bMaxX - aMinX) / -vX;
                u_1X = (bMinX - aMaxX) / -vX;
        }

        if (vY == 0)
        {
                if (aMaxY < bMinY || bMaxY < aMinY)
                        return;
        }
        else if (aMinY < bMinY)
        {
                if (aMaxY > bMinY && vY > 0)
                {
                        u_0Y = -(aMaxY - bMinY) / vY;
                        u_1Y = (aMaxY - bMinY) / vY;
                }
                else
                {
                        u_0Y = (aMaxY - bMinY) / vY;
                        u_1Y = (aMinY - bMaxY) / vY;
                }
        }
        else if (bMaxY > aMinY && vY < 0)
        {
                u_0Y = -(bMaxY - aMinY) / -vY;
                u_1Y = (bMaxY - aMinY) / -vY;
        }
        else
        {
                u_0Y = (bMaxY - aMinY) / -vY;
                u_1Y = (bMinY - aMaxY) / -vY;
        }

        // narrow down to parts where they both intersect (collision time on as per x and y axis)
        float u0 = Math.max(u_0X, u_0Y);
        // u0 is the later entry and u1 the earlier exit.
        float u1 = Math.min(u_1X, u_1Y);

        if (u0 <= u1)
        {
            if (u0 > 1.0f)
                return;

            res.collision = true;
            res.t = u0;
            res.normalX = 0; res.normalY = 0;
            res.posX = aMinX + res.t * vaX;
            res.posY = aMinY + res.t * vaY;

            // The axis entered last gives the side that was hit.
            if (u_0X > u_0Y)
            {
                // X axis being the outmost intersection axis means collide with left/right

                // moving right
                if (vX < 0)
                {
                    res.normalX = -1;
                    res.rot = 270;
                    res.posX = aMaxX + res.t * vaX;
                    res.posY += (aMaxY - aMinY) / 2;
                }
                else // moving left
                {
                    res.normalX = 1;
                    res.rot = 90;
                    res.posY += (aMaxY - aMinY) / 2;
                }
            }
            else
            {
                // moving down
                if (vY < 0)
                {
                    res.normalY = -1;
                    res.rot = 180;

                    res.posX += (aMaxX - aMinX) / 2;
                    res.posY = aMaxY + res.t * vaY;
                }
                else // moving up
                {
                    res.normalY = 1;
                    res.rot = 0;
                    res.posX += (aMaxX - aMinX) / 2;
                }
            }
        }
    }
	
        /**
         * Shared Paint for all text this screen draws.
         */
        Paint paint = new Paint();
        RectF rect = new RectF(0, 0, 0, 0);

        @Override
        public void handleHttpError(String errorStr) {
                // The error text is only stored.
                httpErrorText = errorStr;
        }

        /**
         * Parses a marker reply under the lock on scores. Expected lines are the request name,
         * "ok", then groups of five: name, device ID, rank, score, floors. Markers below the
         * camera are freed first so they can be reused. Any exception ends parsing and keeps what
         * was read.
         */
        @Override
        public void receiveHttpResponse(String response) {
                synchronized (scores)
                {
                    try
                    {
                        StringTokenizer st = new StringTokenizer(response, "\n");
                        if (!st.hasMoreTokens())
                            return;

                        if (st.nextToken().equals("getScoresInRange"))
                        {
                                int j = 0;
                                int numScores = scores.size();
                                for (j = 0; j < numScores; j++)
                                {
                                        if (scores.get(j).score < camPosY - 20)
                                                scores.get(j).inUse = false;
                                }

                            if (st.nextToken().equals("ok"))
                            {
                                while (st.hasMoreTokens())
                                {
                                    GlobalScoreScreen.Score score = this.getNewScore();

                                    score.name = st.nextToken();
                                    score.deviceID = st.nextToken();

                                    score.rank = Integer.parseInt(st.nextToken());
                                    score.score = Integer.parseInt(st.nextToken());
                                    score.floors = Integer.parseInt(st.nextToken());
                                }
                            }
                            else
                                httpErrorText = response;

                            // Sorting lets drawBackgroundScoreMarkers test spacing against the
                            // previous entry.
                            Collections.sort(scores);
                        }
                    }
                    catch (Exception e)
                    {}
                }
        }

        /**
         * Sends a form-style request for marker scores in [min, max]; the reply comes back through
         * receiveHttpResponse.
         */
        public void requestScoresInRange(int min, int max)
        {
            scoresRequested = true;

            String data = "req=getScoresInRange" + "&deviceID=" + app.getDeviceID() + 
                "&min=" + min +
                "&max=" + max +
        	"&league=%"; 

            app.httpPoster.sendRequest(data, this, false);
        }

        /**
         * Reuses a free marker or appends a new one, so the list only grows.
         */
        public GlobalScoreScreen.Score getNewScore()
        {
                int j = 0;
                GlobalScoreScreen.Score curScore = null;

                int numScores = scores.size();
                for (j = 0; j < numScores; j++)
                {
                        if (!scores.get(j).inUse)
                        {
                                curScore = scores.get(j);
                                break;
                        }
                }

                if (curScore == null)
                {
                    curScore = app.globalScoreScreen.new Score();
                    scores.add(curScore);
                }
                else
                    curScore.reset();

                curScore.inUse = true;
                return curScore;
        }
}
