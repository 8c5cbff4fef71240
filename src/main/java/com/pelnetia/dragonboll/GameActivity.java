/*
 * Runs the game screen around a GameView. The start button hides the menu, resets the score, and
 * either starts the game or clears and regenerates sprites. It then schedules a main-thread poll
 * every 100 ms that reads and clears the view's destroyed-sprite type and adds a point for enemy
 * types. The poll stops and shows the menu once generation has stopped and no sprites remain.
 * Resume and pause set the view's game state to 1 and 0, and destroy cancels the poll before
 * releasing the view and the tone generator.
 */
package com.pelnetia.dragonboll;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

public class GameActivity extends Activity implements GameView.GameViewListener {

	// Shorter than the 200 ms that GameView leaves between taps, so no destroyed sprite is missed.
	private static final int SCORE_CHECK_DELAY = 100;

	private GameView mGameView;
	private TextView mScoreTxt;
	private View mMenuLayout;
	private ToneGenerator mToneGenerator;
	private final Handler mHandler = new Handler();
	/**
	 * Only the first start calls startGame; later starts reuse the running game and just clear and
	 * refill the sprites.
	 */
	private boolean mIsLoopStarted = false;
	private int mScore;

	private final Runnable mScoreChecker = new Runnable() {
		@Override
		public void run() {
			int type = mGameView.getDestroyedSpriteType();
			// A negative type means nothing was destroyed since the last reset.
			if (type >= 0) {
				// Destroyed types above SPRITE_TYPE_6 add no point, but their type is still
				// cleared below.
				if (type <= Sprite.SPRITE_TYPE_6) {
					showScore(mScore + 1);
				}
				// Clearing stops the next poll from counting the same destruction again.
				mGameView.resetDestroyedSpriteType();
			}
			// After a miss the round ends once the last sprite has flown off.
			if (mGameView.isGeneratingSprite() || mGameView.totalSprite() > 0) {
				mHandler.postDelayed(this, SCORE_CHECK_DELAY);
			} else {
				mMenuLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mGameView = findViewById(R.id.game_view);
		mGameView.setListener(this);
		mScoreTxt = findViewById(R.id.score);
		mMenuLayout = findViewById(R.id.menu_layout);
		mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		showScore(0);
	}

	public void onStartClick(View view) {
		mMenuLayout.setVisibility(View.GONE);
		showScore(0);
		if (mIsLoopStarted) {
			mGameView.clearSprite();
			mGameView.generateSprite();
		} else {
			mGameView.startGame();
			mIsLoopStarted = true;
		}
		mHandler.postDelayed(mScoreChecker, SCORE_CHECK_DELAY);
	}

	public void onInstructionClick(View view) {
		startActivity(new Intent(this, InstructionActivity.class));
	}

	private void showScore(int score) {
		mScore = score;
		mScoreTxt.setText("Score: " + score);
	}

	@Override
	public void onMissedSprite(Sprite sprite) {
		// This only stops new sprites; the poll ends the round later, once totalSprite reaches 0.
		mGameView.stopGenerateSprite();
	}

	@Override
	public void onTeleport() {
		mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGameView.setGameState(1);
	}

	@Override
	protected void onPause() {
		mGameView.setGameState(0);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The poll is removed first so that a pending run cannot reach the view after it is
		// destroyed.
		mHandler.removeCallbacks(mScoreChecker);
		mGameView.stopGenerateSprite();
		mGameView.destroy();
		mToneGenerator.release();
		super.onDestroy();
	}
}
