/*
 * Runs the sprite game on a transparent surface placed above the window. A timer posts ticks to
 * the UI thread, and each tick adds a sprite of a type not yet on screen. A tap removes the
 * topmost sprite it hits, and sprite callbacks remove sprites that get away. startGame starts the
 * loop thread, and destroy joins it before recycling the bitmaps prerendered from SVG in the
 * constructor. Callers poll and reset the last removed type, and receive misses and teleports
 * through GameViewListener.
 */
package com.pelnetia.dragonboll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.applantation.android.svg.SVG;
import com.applantation.android.svg.SVGParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Side of the SVG coordinate space; createBitmapFromSVG divides the target size by it, so a
	 * 270 px sprite renders at scale 1.
	 */
	private static final int DEFAULT_SVG_SIZE = 270;
	/**
	 * Base sprite generation period in ms; generateSprite subtracts mExtraDelayTime from it.
	 */
	private static final int DEFAULT_DELAY_TIME = 500;

	/**
	 * Sprite-count thresholds: generation pauses at each one until the screen is empty, and
	 * calculateExtraSpeed adds a speed step per threshold reached; the last entry only bounds the
	 * final range.
	 */
	private static final int[] SPRITE_GENERATED_LEVEL = { 10, 30, 60, 100, 150, 100000 };
	/**
	 * One row per sprite type, one column per direction; rows repeating a resource show the same
	 * image both ways.
	 */
	private static final int[][] sprite_resource_id = { { R.raw.enemy_1_1, R.raw.enemy_1_2 }, { R.raw.enemy_2_1, R.raw.enemy_2_2 },
			{ R.raw.enemy_3, R.raw.enemy_3 }, { R.raw.enemy_4_1, R.raw.enemy_4_2 }, { R.raw.enemy_5_1, R.raw.enemy_5_2 },
			{ R.raw.enemy_6_1, R.raw.enemy_6_2 }, { R.raw.dende, R.raw.dende }, { R.raw.porunga_1, R.raw.porunga_2 } };

	/**
	 * Holds at most one sprite per type, since createSprites only adds types that are absent.
	 */
	private final List<Sprite> sprites = new ArrayList<Sprite>();
	private Bitmap[][] mSpriteBitmaps;
	private boolean isGameStarted = false;
	private Timer mTimer = null;
	private final Handler mHandler = new Handler();
	/**
	 * The generation timer adds sprites only while this is 1.
	 */
	private int mGameState = 0;

	private final Context mContext;
	/**
	 * Set on a miss and cleared by the next onDraw after it paints one white frame.
	 */
	private boolean mIsSpriteMissed;
	private int mDestroyedSpriteType;
	private long lastClick;
	private boolean mIsGeneratingSprite;
	/**
	 * Counts createSprites calls that got past the all-types-shown check; drives speed-ups and
	 * pause points.
	 */
	private int mSpriteCounting;
	/**
	 * Recomputed in calculateExtraSpeed but read only when generateSprite schedules the timer.
	 */
	private int mExtraDelayTime;
	private final int screenWidth;
	private final int screenHeight;
	private final int spriteWidthHeight;
	private float mDensity;

	private final GameLoopThread gameLoopThread = new GameLoopThread(this);
	private final SurfaceHolder holder;
	private final Paint mClearPaint;
	private final Paint mOpacityPaint;

	private GameViewListener mListener;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mIsSpriteMissed = false;
		mDestroyedSpriteType = -1;
		lastClick = 0;
		mIsGeneratingSprite = false;
		mSpriteCounting = 0;
		mExtraDelayTime = 0;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		// Shorter and longer display sides regardless of orientation; sprite side is a third of
		// 9/16 of the long side, e.g. 1920 gives 1920*9/16/3 = 360 px.
		screenWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		screenHeight = dm.widthPixels < dm.heightPixels ? dm.heightPixels : dm.widthPixels;
		spriteWidthHeight = screenHeight * 9 / 16 / 3;
		mDensity = dm.density;

		holder = getHolder();
		// Surface on top and transparent, so whatever lies behind shows through the areas onDraw
		// clears.
		setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);

		mClearPaint = new Paint();
		// CLEAR mode erases the previous frame to transparency instead of painting a color.
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mOpacityPaint = new Paint();
		// Dims sprites while generation is stopped.
		mOpacityPaint.setAlpha(120);

		initSpriteBitmaps();
	}

	/**
	 * Builds both direction bitmaps for every type once, so createSprite only picks one; needs at
	 * least Sprite.MAX_SPRITE_TYPE rows in sprite_resource_id.
	 */
	private void initSpriteBitmaps() {
		mSpriteBitmaps = new Bitmap[Sprite.MAX_SPRITE_TYPE][2];

		for (int i = 0; i < Sprite.MAX_SPRITE_TYPE; i++) {
			for (int j = 0; j < 2; j++) {
				mSpriteBitmaps[i][j] = createBitmapFromSVG(sprite_resource_id[i][j], spriteWidthHeight, spriteWidthHeight);
			}
		}
	}

	/**
	 * Keeps a copy for the timer tick and forwards the state to the loop thread under the holder
	 * lock that onTouchEvent also takes.
	 */
	protected void setGameState(int gameState) {
		if (gameLoopThread != null && holder != null) {
			mGameState = gameState;
			synchronized (holder) {
				gameLoopThread.setGameState(gameState);
			}
		}
	}

	/**
	 * Picks the n-th absent type in ascending order, n random below the absent count: with types 0
	 * and 2 on screen, n = 0 gives 1 and n = 1 gives 3.
	 */
	private void createSprites() {
		int total_sprite = sprites.size();
		if (total_sprite == Sprite.MAX_SPRITE_TYPE)
			return;
		// Counted before createSprite so calculateExtraSpeed sees the new count.
		mSpriteCounting++;
		Random rand = new Random();
		int free_type_count = Sprite.MAX_SPRITE_TYPE - total_sprite;
		int next_type_position = rand.nextInt(free_type_count);

		if (total_sprite == 0) {
			sprites.add(createSprite(next_type_position));
		} else if (total_sprite > 0) {
			int i;
			int tmp_position = 0;
			int[] current_type = new int[total_sprite];
			for (i = 0; i < total_sprite; i++) {
				current_type[i] = sprites.get(i).getSpriteType();
			}

			// pick the randomly chosen one among the types not yet on screen
			for (i = 0; i < Sprite.MAX_SPRITE_TYPE; i++) {
				if (!isContains(current_type, i)) {
					if (tmp_position == next_type_position) {
						sprites.add(createSprite(i));
						break;
					} else {
						tmp_position++;
					}
				}
			}
		}
	}

	private boolean isContains(int[] arr, int number) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == number)
				return true;
		}
		return false;
	}

	private Sprite createSprite(int type) {
		// 0 or 1, used both as the bitmap column and as the sprite's direction.
		int direction = new Random().nextInt(1000) % 2;
		Sprite newSprite = new Sprite(this, mContext, type, spriteWidthHeight,
				mSpriteBitmaps[type][direction], direction);
		newSprite.setListener(new SpriteActionListener());
		newSprite.setExtraSpeed(calculateExtraSpeed());
		return newSprite;
	}

	/**
	 * Adds 0.25*density and 50 ms per threshold reached, scaled to a 720 px wide reference. Count
	 * 35, density 2, width 1080: loop breaks at i = 1 (30 <= 35 < 60), extraSpeed 1.0, delay 100,
	 * result 1080*1.0/720 = 1.5. Below 10 both stay zero.
	 */
	private float calculateExtraSpeed() {
		float extraSpeed = 0;
		mExtraDelayTime = 0;
		if (mSpriteCounting >= SPRITE_GENERATED_LEVEL[0]) {
			for (int i = 0; i < SPRITE_GENERATED_LEVEL.length; i++) {
				extraSpeed += 0.25 * mDensity;
				mExtraDelayTime += 50;
				if (mSpriteCounting >= SPRITE_GENERATED_LEVEL[i] && mSpriteCounting < SPRITE_GENERATED_LEVEL[i + 1]) {
					break;
				}
			}
		}
		return screenWidth * extraSpeed / 720;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null) {
			return;
		}

		canvas.drawRect(0, 0, screenWidth, screenHeight, mClearPaint);
		// Full opacity while generating, dimmed otherwise.
		for (int i = 0; i < sprites.size(); i++) {
			if (mIsGeneratingSprite) {
				sprites.get(i).drawSprite(canvas, null);
			} else {
				sprites.get(i).drawSprite(canvas, mOpacityPaint);
			}
		}

		// Flag cleared here so the white flash lasts one frame.
		if (mIsSpriteMissed) {
			canvas.drawColor(Color.WHITE);
			mIsSpriteMissed = false;
		}

	}

	@SuppressLint("Recycle")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes touches without effect while generation is stopped.
		if (!isGeneratingSprite()) {
			return true;
		}

		// Ignores taps within 200 ms of the last accepted one.
		if (SystemClock.uptimeMillis() - lastClick > 200) {
			lastClick = SystemClock.uptimeMillis();
			synchronized (getHolder()) {
				// Walks backwards so the last-drawn, topmost sprite wins; at most one sprite is
				// removed per tap.
				for (int i = sprites.size() - 1; i >= 0; --i) {
					Sprite sprite = sprites.get(i);
					if (sprite.isCollision(event.getX(), event.getY())) {
						// Tapping a type at or above FRIEND_TYPE_1 counts as a miss.
						if (sprite.getSpriteType() >= Sprite.FRIEND_TYPE_1) {
							onMissedSprite(sprite);
						}
						// Holds the type of the last removed sprite until resetDestroyedSpriteType
						// sets it back to -1.
						mDestroyedSpriteType = sprite.getSpriteType();
						sprites.remove(sprite);
						break;
					}
				}
			}
		}

		return false;
	}

	protected int getDestroyedSpriteType() {
		return mDestroyedSpriteType;
	}

	protected void resetDestroyedSpriteType() {
		mDestroyedSpriteType = -1;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Marks the loop running only on the first surface creation; the thread itself starts in
		// startGame.
		if (!isGameStarted) {
			gameLoopThread.setRunning(true);
			isGameStarted = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	protected void startGame() {
		this.gameLoopThread.start();
		this.generateSprite();
	}

	/**
	 * Bitmaps are recycled only after join returns; an interrupt just repeats the join.
	 */
	protected void destroy() {
		boolean retry = true;
		this.gameLoopThread.setRunning(false);
		while (retry) {
			try {
				this.gameLoopThread.join();
				recycleSpriteBitmaps();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
			}
		}
	}

	private void recycleSpriteBitmaps() {
		for (int i = 0; i < Sprite.MAX_SPRITE_TYPE; i++) {

			for (int j = 0; j < 2; j++) {
				if (mSpriteBitmaps[i][j] != null) {
					mSpriteBitmaps[i][j].recycle();
				}
			}
		}
	}

	/**
	 * The white flash always triggers, but the listener hears only while generating.
	 */
	private void onMissedSprite(Sprite sprite) {
		mIsSpriteMissed = true;
		if (mListener != null && isGeneratingSprite()) {
			mListener.onMissedSprite(sprite);
		}
	}

	/**
	 * Replaces any running timer; the period is fixed now, e.g. 500 - 100 = 400 ms, so later
	 * speed-ups apply only at the next call. Ticks run on the UI thread via mHandler, so they
	 * don't race touch handling over sprites.
	 */
	protected void generateSprite() {

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mIsGeneratingSprite = true;
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// At a threshold count, waits for an empty screen before adding more.
						if (mGameState == 1) {
							if (isContains(SPRITE_GENERATED_LEVEL, mSpriteCounting) && sprites != null
									&& sprites.size() > 0) {
								Log.d("GoHanAttack", "Waiting for generating sprite... mSpriteCounting = "
										+ mSpriteCounting + ", mExtraDelayTime = " + mExtraDelayTime);
							} else {
								createSprites();
							}
						}
					}
				});
			}
		}, 100, DEFAULT_DELAY_TIME - mExtraDelayTime);
	}

	protected void stopGenerateSprite() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mIsGeneratingSprite = false;
	}

	protected boolean isGeneratingSprite() {
		return mIsGeneratingSprite;
	}

	protected void setListener(GameViewListener listener) {
		this.mListener = listener;
	}

	protected int totalSprite() {
		return sprites != null ? sprites.size() : 0;
	}

	/**
	 * Also resets difficulty, so the next game restarts at base speed and period.
	 */
	protected void clearSprite() {
		if (sprites != null) {
			sprites.clear();
		}
		mSpriteCounting = 0;
		mExtraDelayTime = 0;
	}

	@SuppressWarnings("unused")
	private Bitmap resizeImage(int drawableResID, int newWidth, int newHeight) {
		Bitmap bitmapOrg = BitmapFactory.decodeResource(mContext.getResources(), drawableResID);
		if (bitmapOrg == null) {
			return null;
		}
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		if (Math.abs(scaleWidth - 1) < 0.001f && Math.abs(scaleHeight) - 1 < 0.001f) {
			return bitmapOrg;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
	}

	/**
	 * Draws the SVG picture into a new ARGB bitmap through a scaling matrix, e.g. 360 px gives
	 * 360/270 ≈ 1.33.
	 */
	private Bitmap createBitmapFromSVG(int svgResID, int width, int height) {
		SVG svg = SVGParser.getSVGFromResource(getResources(), svgResID);
		Picture picture = svg.getPicture();
		float scaleWidth = ((float) width) / DEFAULT_SVG_SIZE;
		float scaleHeight = ((float) height) / DEFAULT_SVG_SIZE;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap imageBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);

		Canvas canvasBitmap = new Canvas(imageBitmap);
		canvasBitmap.save();
		canvasBitmap.setMatrix(matrix);
		canvasBitmap.drawPicture(picture);
		canvasBitmap.restore();

		return imageBitmap;
	}

	class SpriteActionListener implements Sprite.SpriteListener {

		/**
		 * Removes a sprite that left without a tap; only types up to SPRITE_TYPE_6 count as
		 * misses, others leave silently.
		 */
		@Override
		public void onMissed(Sprite sprite) {
			if (sprite.getSpriteType() <= Sprite.SPRITE_TYPE_6) {
				onMissedSprite(sprite);
			}
			sprites.remove(sprite);

		}

		@Override
		public void onTeleport() {
			if (mListener != null) {
				mListener.onTeleport();
			}

		}
	}

	/**
	 * Implemented by the host to react to misses and teleports.
	 */
	protected interface GameViewListener {
		public void onMissedSprite(Sprite sprite);

		public void onTeleport();
	}
}
