/*
 * Holds one game object's position, velocity, scale, rotation and behaviour flags, plus time-based
 * sprite animation driven by the game screen's clock. reset restores motion, transform and
 * animation state but keeps identity fields such as type, image and inUse. playAnim records a
 * start time, and each later updateAnim call derives the current frame from elapsed time and the
 * loop mode. That can end the animation and clear inUse.
 */
package com.miroto.soccerjump.game;

import com.miroto.soccerjump.engine.Renderer;

public class Actor {
    /**
     * isPlatform counts types 1 to 10 and TYPE_NORMAL as platforms; TYPE_FIRST_PLAT shares the
     * value 1 with TYPE_MOVING.
     */
    public static final int    TYPE_LEVEL = 2;
    static final int           TYPE_MOVING = 1;
    static final int           TYPE_MOVING_VERT = 4;
    static final int           TYPE_BREAKING = 3;
    static final int           TYPE_NORMAL = 9999;
    static final int           TYPE_FIRST_PLAT = 1;
    static final int           TYPE_LAST_PLAT = 10;
    static final int           TYPE_BOMB = 12;
    static final int           TYPE_SPRING = 11;
    public static final int    TYPE_WRECKAGE = 13;
    static final int           TYPE_TRAMPOLIN = 14;
    static final int           TYPE_PARACHUTE_BOMB = 15;
    static final int           TYPE_SHIELD = 16;
    static final int           TYPE_HELI_HELM = 17;
    static final int           TYPE_ENEMY = 18;

    public float lastPosX, lastPosY;
    public float posX, posY;
    public float startY;
    public float velX, velY;
    public float scaleX, scaleY;
    public float rot;
    public float rotVel;
    public float gravityScale;
    public int width, height;
    public int image;
    public int type;
    public int moveDir;
    public int levelCount;
    public boolean inUse = true;
    public boolean hit = false;
    public boolean gravity = false;
    public boolean collidesWithEntities = true;
    public boolean collideWorldBorders = false;
    public boolean drawInForeground = false;

    public boolean animate = false;
    public int animType = 0;
    public static final int ANIM_ONCE = 0;
    public static final int ANIM_LOOP = 1;
    public static final int ANIM_PING_PONG = 2;
    public static final int ANIM_PING_PONG_ONCE = 3;
    public long animStartTime;
    public float fps;
    public int curFrame;
    public boolean deleteAfterAnim = false;

    public boolean showCountdown = false;
    public int countdown = 0;

    private final GameScreen gameScreen;

    public Actor(final GameScreen gameScreen) {
        this.gameScreen = gameScreen;

        reset();
    }

    /**
     * Restores motion, transform, animation and draw flags to defaults; type, image, size, inUse,
     * hit and countdown keep their values.
     */
    public void reset() {
        posX=posY=0;
        lastPosX=lastPosY=0;
        velX=velY=0;
        scaleX=scaleY=1;
        rot=0;
        rotVel=0;
        gravity = false;
        gravityScale=1;
        collideWorldBorders=false;
        showCountdown = false;
        animate = false;
        drawInForeground = false;
        curFrame = 0;
        deleteAfterAnim = false;
    }

    /**
     * True for TYPE_NORMAL and for any type from 1 to 10, which covers moving, level, breaking and
     * vertical moving types; springs, bombs and the later types are not platforms.
     */
    public boolean isPlatform() {
        return type == TYPE_NORMAL || (type >= TYPE_FIRST_PLAT) && (type <= TYPE_LAST_PLAT);
    }

    /**
     * Starts timing from the app's last frame time; updateAnim derives the frame from that time
     * and fps.
     */
    public void playAnim(int animID, float animFPS, int loopType) {
        animate = true;
        animStartTime = gameScreen.app.mLastTime;
        fps = animFPS;
        animType = loopType;
    }

    public void updateAnim() {
        if (animate) {
            // Elapsed seconds times fps: 500 ms at 12 fps gives frame 6.
            float t = (float)(gameScreen.app.mLastTime - animStartTime) / 1000f;
            curFrame = (int)(t * fps);

            Renderer.Sprite sp = gameScreen.rend.getSprite(image);
            int numFrames = sp.getNumFrames(0);
            if (curFrame >= numFrames) {
                if (animType == ANIM_LOOP) {
                    curFrame %= numFrames;
                } else if (animType == ANIM_PING_PONG) {
                    // Ping-pong with 4 frames: 6 % 8 = 6, mirrored to 4 - 2 - 1 = 1, so the
                    // sequence runs 0,1,2,3,3,2,1,0.
                    curFrame %= (numFrames * 2);
                    if (curFrame >= numFrames) {
                        curFrame = (numFrames - (curFrame - numFrames)) - 1;
                    }
                } else if (animType == ANIM_PING_PONG_ONCE) {
                    // Ends after one forward and back pass, resetting to frame 0 and freeing the
                    // actor if deleteAfterAnim is set.
                    if (curFrame >= numFrames * 2) {
                        animate = false;
                        curFrame = 0;
                        if (deleteAfterAnim)
                            inUse = false;
                    }
                    if (curFrame >= numFrames) {
                        curFrame = (numFrames - (curFrame - numFrames)) - 1;
                    }
                } else {
                    // ANIM_ONCE and any unknown mode hold the last frame and stop.
                    animate = false;
                    curFrame = numFrames - 1;
                    if (deleteAfterAnim)
                        inUse = false;
                }
            }
        }
    }

    /**
     * Empty here; a subclass can override these to react to contact.
     */
    public void onCollideWithPlayer() {
    }

    public void onHitByKnife() {
    }
}
