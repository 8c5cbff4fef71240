/*
 * Models one moving sprite on a portrait screen. Construction picks an off-screen starting edge, a
 * random height and a speed based on the sprite type. Each drawSprite call first moves the sprite
 * one step and then paints its bitmap at the new top-left corner. A registered SpriteListener gets
 * onMissed on each update while the sprite is past a screen border, and for SPRITE_TYPE_6 it gets
 * onTeleport after each forward jump. setExtraSpeed adds a boost along the current direction of
 * travel, and isCollision tests a point against the sprite's square.
 */
package com.pelnetia.dragonboll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import java.util.Random;

/**
 * Corresponds to DragonBoll sprite object.
 * 
 */
public class Sprite {

    /**
     * Type numbers also enter the speed formula, so changing a value changes that type's speed.
     */
    protected static final int SPRITE_TYPE_1 = 0;
    protected static final int SPRITE_TYPE_2 = 1;
    protected static final int SPRITE_TYPE_3 = 2;
    protected static final int SPRITE_TYPE_4 = 3;
    protected static final int SPRITE_TYPE_5 = 4;
    protected static final int SPRITE_TYPE_6 = 5;  	 //Frieza
    protected static final int FRIEND_TYPE_1 = 6;
    protected static final int FRIEND_TYPE_2 = 7;
    protected static final int MAX_SPRITE_TYPE = 8;

    protected static final int DIRECTION_LEFT_TO_RIGHT = 0;
    protected static final int DIRECTION_RIGHT_TO_LEFT = 1;

    protected interface SpriteListener {
        void onMissed(Sprite sprite);
        void onTeleport();      //Used to special sprite, Frieza
    }

    private final int mSpriteType;
    private final int mSpriteSize;
    private final Context mContext;
    private SpriteListener mListener;

    static protected int MAX_SPEED = 5;

    protected float x = 0;   //The X position of the current sprite
    protected float y = 0;	//Sprite Y position of the object
    protected float xSpeed;
    protected float ySpeed;

    /**
     * Kept as an int, so the float steps added to it are truncated on each frame.
     */
    private int mFriezaStepCount = 0;

    private float mExtraXSpeed;
    private float mExtraYSpeed;
    private float mDensity;

    protected Bitmap mSpriteBitmap;
    protected int mDirection;

    protected final GameView gameView;

    // Screen size
    private int mScreenWidth;
    private int mScreenHeight;


    public Sprite(GameView gameView, Context context, int type, int spriteSize, Bitmap pic, int direction) {
        this.gameView = gameView;
        mContext = context;

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        mDensity = dm.density;

        // The smaller dimension is taken as the width, so the layout is portrait whatever the
        // current rotation.
        if (dm.widthPixels < dm.heightPixels) {
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
        } else {
            mScreenWidth = dm.heightPixels;
            mScreenHeight = dm.widthPixels;
        }

        mSpriteSize = spriteSize;
        mSpriteType = type;
        mSpriteBitmap = pic;
        mDirection = direction;
        initSpriteProperties();

    }
    // Set sprite attributes
    private void initSpriteProperties(){

        // Start x is just off the left edge (-size) or at the right edge, so the first frames
        // slide the sprite in. Start y comes from nextInt(height - 4*size) + size*3/2, which needs
        // a height above 4*size or nextInt throws.
        Random rnd = new Random();

        // Set the Sprite X axis position according to the moving direction
        x = mDirection == DIRECTION_LEFT_TO_RIGHT ? -mSpriteSize : mScreenWidth;

        // Set the sprite's initial Y position between size * 3/2 and height - size * 5/2
        y = rnd.nextInt(mScreenHeight - mSpriteSize * 4) + mSpriteSize * 3 / 2;

        // The extra horizontal and vertical speeds start at zero
        mExtraXSpeed = 0;
        mExtraYSpeed = 0;
        // Horizontal and vertical speed by sprite type
        switch(mSpriteType) {
            case SPRITE_TYPE_1:
            case SPRITE_TYPE_2:
            case SPRITE_TYPE_3:
            case SPRITE_TYPE_6:
            case FRIEND_TYPE_1:

                // Both divisions before the density are integer ones: size 120, type 3 and density
                // 2 give 120/40=3 plus (3/2=1)/2, so 3.5, which is negated for right-to-left.
                xSpeed = mSpriteSize / 40 + mSpriteType / 2 / mDensity;
                xSpeed = mDirection == DIRECTION_LEFT_TO_RIGHT ? xSpeed : -xSpeed;

                ySpeed = 0;
                break;
            case SPRITE_TYPE_4:
            case SPRITE_TYPE_5:
            case FRIEND_TYPE_2:

                xSpeed = mSpriteSize / 40 + mSpriteType / 2 / mDensity;
                xSpeed = mDirection == DIRECTION_LEFT_TO_RIGHT ? xSpeed : -xSpeed;

                // Half the horizontal speed, pointed toward the vertical middle: down when
                // starting in the upper half, up otherwise.
                ySpeed = Math.abs(xSpeed) / 2f;
                ySpeed = y < mScreenHeight / 2 ? ySpeed : -ySpeed;
                break;
        }

    }

    // Update the next frame's location
    protected void update(){

        // Report a miss while past a border
        if (x > mScreenWidth - xSpeed   ||
                x + xSpeed < -mSpriteSize  ||
                y > mScreenHeight - ySpeed  ||
                y + ySpeed < -mSpriteSize) {

            // Checked before moving and repeated on each frame while the sprite is outside, so the
            // listener can be called more than once; the spawn positions themselves do not trigger
            // it.
            if (mListener != null) {
                mListener.onMissed(this);
            }
        }

        x = x + xSpeed + mExtraXSpeed;
        y = y + ySpeed + mExtraYSpeed;

        // Frieza Logic
        if (mSpriteType == SPRITE_TYPE_6) {
            mFriezaStepCount += Math.abs(xSpeed);
            int jumpStep = mScreenWidth / 4;
            // Jump window: a width of 1080 gives a jumpStep of 270. With xSpeed 3.5 the count
            // grows by 3 per frame, reaches 270 (an odd block) and the sprite jumps 180 pixels
            // ahead, with the count moving to 450. The same happens again at 810, moving the count
            // to 990. Once the count passes the width there are no more jumps.
            if (mFriezaStepCount % jumpStep <= Math.abs(xSpeed + mExtraXSpeed)) {
                if (mFriezaStepCount / jumpStep % 2 == 1 && mFriezaStepCount < mScreenWidth) {
                    // Sign of xSpeed times two thirds of jumpStep, so the jump follows the
                    // direction of travel; y then shifts one sprite size toward the middle.
                    x += Math.abs(xSpeed) / xSpeed * jumpStep * 2 / 3;
                    y = y > mScreenHeight / 2 ?
                            y - mSpriteSize : y + mSpriteSize;
                    // Advances the count by the jump distance so it matches the skipped path and
                    // leaves the current window.
                    mFriezaStepCount += jumpStep * 2 / 3;
                    if (mListener != null) {
                        mListener.onTeleport();
                    }
                }
            }
        }
    }

    // Draw the next frame
    public void drawSprite(Canvas canvas, Paint paint){
        // The position only advances when a frame is actually drawn.
        if (canvas != null && mSpriteBitmap != null) {
            update();
            canvas.drawBitmap(mSpriteBitmap, x, y, paint);
        }
    }

    /**
     * Strict bounds on a size-by-size square measured from the top-left corner; points on the edge
     * miss.
     */
    public boolean isCollision(float x2, float y2) {
        return x2 > x && x2 < x + mSpriteSize && y2 > y && y2 < y + mSpriteSize;
    }

    protected void setListener(SpriteListener listener) {
        mListener = listener;
    }

    protected int getSpriteType() {
        return mSpriteType;
    }

    protected float getCurrentXPosition() {
        return x;
    }

    protected float getCurrentYPosition() {
        return y;
    }

    protected void setExtraSpeed(float extraSpeed) {
        // The extra keeps each axis's sign, and y gets half: xSpeed -3.5, ySpeed 1.75 and extra 2
        // give -2 and +1. An axis with zero speed gets none.
        mExtraXSpeed = xSpeed == 0 ? 0 : (xSpeed / Math.abs(xSpeed) * extraSpeed);
        mExtraYSpeed = ySpeed == 0 ? 0 : (ySpeed / Math.abs(ySpeed) * extraSpeed / 2);
    }
}
