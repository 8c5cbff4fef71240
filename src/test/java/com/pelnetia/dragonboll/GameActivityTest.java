/*
 * Drives GameActivity under Robolectric. It launches the activity from the package's launcher
 * intent and fakes surface creation so the game view can run. Rounds are played by clicking start,
 * tapping sprites found in the view's private sprite list, and drawing frames onto a canvas that
 * counts white fills. The helpers mix real sleeps, which let the sprite timer run, with idling the
 * main looper, which runs the activity's score poll. The tests cover scoring, both ways a round
 * ends, Frieza's tones, level pacing, pause and resume of the loop thread, the instructions
 * screen, and each sprite's miss geometry.
 */
package com.pelnetia.dragonboll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ToneGenerator;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private GameView view;
	private int flashes;
	/**
	 * Counts each drawColor(Color.WHITE) in flashes; escapingEnemyEndsRound expects exactly one
	 * such fill.
	 */
	private final Canvas canvas = new Canvas() {
		@Override
		public void drawColor(int color) {
			flashes += color == Color.WHITE ? 1 : 0;
		}
	};

	@Before
	public void launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checks that GameActivity is the package's launch activity before building it from that
		// intent.
		assertEquals(GameActivity.class.getName(), launcher.getComponent().getClassName());
		// setup runs create, start and resume, so the view's game state is already 1.
		controller = Robolectric.buildActivity(GameActivity.class, launcher).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.game_view);
		// The host creates the surface once the activity shows.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
	}

	@After
	public void close() {
		// pauseStopsFramesAndSpritesThenCloseEndsLoop destroys the activity itself, and a second
		// destroy would fail.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void opensGameScreen() {
		assertEquals("Score: 0", text(R.id.score));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.start_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.instruction_button).getVisibility());
	}

	@Test
	public void tapOnEnemyRemovesItAndScores() throws Exception {
		start();
		assertEquals(View.GONE, activity.findViewById(R.id.menu_layout).getVisibility());
		Sprite enemy = tap(0, Sprite.SPRITE_TYPE_6);
		assertFalse(sprites().contains(enemy));
		assertEquals("Score: 1", text(R.id.score));
	}

	@Test
	public void tapOnFriendEndsRoundThenStartReplays() throws Exception {
		start();
		tap(0, Sprite.SPRITE_TYPE_6);
		// Tapping a friend ends generation, as the next assertion checks.
		tap(Sprite.FRIEND_TYPE_1, Sprite.FRIEND_TYPE_2);
		assertFalse(view.isGeneratingSprite());
		// The rest fade and ignore taps.
		if (view.totalSprite() > 0) {
			Sprite left = sprites().get(0);
			// Moving the clock 250 ms ahead rules out the 200 ms tap gap as the reason the tap is
			// ignored.
			ShadowSystemClock.advanceBy(Duration.ofMillis(250));
			view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left.x + 1, left.y + 1, 0));
			assertTrue(sprites().contains(left));
		}
		finishRound();
		assertEquals("Score: 1", text(R.id.score));

		start();
		// Restarting clears the previous round's sprites, and the score goes back to 0.
		assertEquals(0, view.totalSprite());
		assertEquals("Score: 0", text(R.id.score));
		waitForSprite(0, Sprite.FRIEND_TYPE_2);
	}

	@Test
	public void escapingEnemyEndsRound() throws Exception {
		start();
		waitForSprite(0, Sprite.SPRITE_TYPE_6);
		// An escaping enemy triggers onMissedSprite, which stops generation; frames are drawn
		// until that happens.
		while (view.isGeneratingSprite()) {
			view.onDraw(canvas);
		}
		assertEquals(1, flashes);
		finishRound();
	}

	@Test
	public void friezaTeleportsTwiceWithTone() throws Exception {
		start();
		Sprite frieza = waitForSprite(Sprite.SPRITE_TYPE_6, Sprite.SPRITE_TYPE_6);
		// Frames run until Frieza leaves the list, by which time both teleport tones must have
		// played.
		while (sprites().contains(frieza)) {
			view.onDraw(canvas);
		}
		assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
	}

	@Test
	public void levelStepWaitsForEmptyScreenThenSpeedsUp() throws Exception {
		start();
		// Sprites accumulate until one of each type is on screen.
		while (view.totalSprite() < Sprite.MAX_SPRITE_TYPE) {
			tick();
		}
		// Each type is on screen at most once.
		Set<Sprite> made = Collections.newSetFromMap(new IdentityHashMap<Sprite, Boolean>());
		Set<Integer> types = new HashSet<Integer>();
		for (Sprite sprite : sprites()) {
			made.add(sprite);
			types.add(sprite.getSpriteType());
		}
		assertEquals(Sprite.MAX_SPRITE_TYPE, types.size());

		// Tapping three enemies frees room, so generation goes on until ten sprites in all have
		// been made.
		for (int i = 0; i < 3; i++) {
			tap(0, Sprite.SPRITE_TYPE_6);
			made.addAll(sprites());
		}
		while (made.size() < 10) {
			tick();
			made.addAll(sprites());
		}
		// The tenth sprite is a level step: none comes while the screen holds any.
		Thread.sleep(1100);
		idle();
		made.addAll(sprites());
		assertEquals(10, made.size());
		assertEquals(7, view.totalSprite());

		// Moved apart by their speeds, every enemy can be tapped; the friends fly off.
		for (int frame = 0; frame < 30; frame++) {
			view.onDraw(canvas);
		}
		for (Sprite sprite : new ArrayList<Sprite>(sprites())) {
			if (sprite.getSpriteType() <= Sprite.SPRITE_TYPE_6) {
				tap(sprite.getSpriteType(), sprite.getSpriteType());
			}
		}
		while (view.totalSprite() > 0) {
			view.onDraw(canvas);
		}
		// Generation resumes after the emptied screen.
		assertTrue(view.isGeneratingSprite());
		Sprite next = waitForSprite(0, Sprite.FRIEND_TYPE_2);
		float x = next.getCurrentXPosition();
		view.onDraw(canvas);
		// One frame moves the new sprite farther than its xSpeed, which shows the level step
		// raised the speed.
		assertTrue(Math.abs(next.getCurrentXPosition() - x) > Math.abs(next.xSpeed));

		// A new round starts from the first level.
		tap(Sprite.FRIEND_TYPE_1, Sprite.FRIEND_TYPE_2);
		finishRound();
		start();
		next = waitForSprite(0, Sprite.FRIEND_TYPE_2);
		x = next.getCurrentXPosition();
		view.onDraw(canvas);
		// After a restart, one frame moves exactly |xSpeed| (to within 0.001), so the speed-up did
		// not carry over.
		assertEquals(Math.abs(next.xSpeed), Math.abs(next.getCurrentXPosition() - x), 0.001f);
	}

	@Test
	public void pauseStopsFramesAndSpritesThenCloseEndsLoop() throws Exception {
		start();
		Sprite sprite = waitForSprite(0, Sprite.FRIEND_TYPE_2);
		GameLoopThread loop = null;
		// The loop thread is found by type among all live threads.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof GameLoopThread) {
				loop = (GameLoopThread) thread;
			}
		}
		assertTrue(drawsFrames(loop));

		// Pausing sets the game state to 0.
		controller.pause();
		int count = view.totalSprite();
		// 700 ms of real time passes while paused, yet the sprite count must stay the same.
		Thread.sleep(700);
		idle();
		assertEquals(count, view.totalSprite());
		assertFalse(drawsFrames(loop));

		controller.resume();
		assertTrue(drawsFrames(loop));
		Thread.sleep(700);
		idle();
		// After resume, the same wait adds sprites.
		assertTrue(view.totalSprite() > count);

		controller.pause().stop().destroy();
		// Destroy must end the loop thread and recycle the sprites' bitmaps.
		assertFalse(loop.isAlive());
		assertTrue(sprite.mSpriteBitmap.isRecycled());
	}

	@Test
	public void instructionsOpenInstructionScreen() {
		activity.findViewById(R.id.instruction_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(InstructionActivity.class.getName(), intent.getComponent().getClassName());

		InstructionActivity instruction = Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();
		assertEquals("Instructions", ((TextView) instruction.findViewById(R.id.instruction_title)).getText().toString());
		String content = ((TextView) instruction.findViewById(R.id.instruction_content)).getText().toString();
		assertTrue(content, content.contains("Frieza teleports"));
	}

	@Test
	public void eachSpriteMissesOnlyOffScreenAndFriezaTeleportsTwice() {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The layout is portrait, so the width is the smaller display side.
		int width = Math.min(dm.widthPixels, dm.heightPixels);
		int height = Math.max(dm.widthPixels, dm.heightPixels);
		// Integer math; for example, height 800 gives 800*9/16/3 = 450/3 = 150.
		int size = height * 9 / 16 / 3;
		for (int type = 0; type < Sprite.MAX_SPRITE_TYPE; type++) {
			for (int direction = 0; direction < 2; direction++) {
				final int[] events = new int[2];
				Sprite sprite = new Sprite(view, activity, type, size, null, direction);
				sprite.setListener(new Sprite.SpriteListener() {
					@Override
					public void onMissed(Sprite missed) {
						events[0]++;
					}

					@Override
					public void onTeleport() {
						events[1]++;
					}
				});
				// Each sprite is updated until onMissed fires, capped at 10000 frames.
				for (int frame = 0; events[0] == 0; frame++) {
					assertTrue(frame < 10000);
					sprite.update();
					boolean offScreen = sprite.x > width || sprite.x + size < 0 || sprite.y > height
							|| sprite.y + size < 0;
					// On every frame, the miss event must fire exactly when the sprite's box lies
					// wholly outside the screen.
					assertEquals("type " + type + " frame " + frame, events[0] > 0, offScreen);
				}
				// Only SPRITE_TYPE_6 teleports, twice in each direction; every other type never
				// does.
				assertEquals(type == Sprite.SPRITE_TYPE_6 ? 2 : 0, events[1]);
			}
		}
	}

	private void start() {
		activity.findViewById(R.id.start_button).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs what the main looper has due, the activity's score check included. */
	private void idle() {
		// Advances the looper clock by 250 ms, more than the 100 ms poll delay, so a due score
		// check runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	/** Lets the sprite timer's real time pass. */
	private void tick() throws InterruptedException {
		Thread.sleep(100);
		idle();
	}

	@SuppressWarnings("unchecked")
	private List<Sprite> sprites() throws Exception {
		// Reflection returns the view's own list object, so callers see live contents.
		Field field = GameView.class.getDeclaredField("sprites");
		field.setAccessible(true);
		return (List<Sprite>) field.get(view);
	}

	private Sprite waitForSprite(int fromType, int toType) throws Exception {
		// Polls up to 100 ticks of about 100 ms each before failing.
		for (int i = 0; i < 100; i++, tick()) {
			for (Sprite sprite : sprites()) {
				if (isOfTypes(sprite, fromType, toType)) {
					return sprite;
				}
			}
		}
		throw new AssertionError("no sprite of types " + fromType + " to " + toType);
	}

	private boolean isOfTypes(Sprite sprite, int fromType, int toType) {
		return sprite.getSpriteType() >= fromType && sprite.getSpriteType() <= toType;
	}

	/** Waits for a sprite of the types with a point that no sprite drawn after it covers, and taps there. */
	private Sprite tap(int fromType, int toType) throws Exception {
		for (int i = 0; i < 100; i++, tick()) {
			List<Sprite> sprites = sprites();
			for (int j = 0; j < sprites.size(); j++) {
				Sprite sprite = sprites.get(j);
				if (!isOfTypes(sprite, fromType, toType)) {
					continue;
				}
				int size = sprite.mSpriteBitmap.getWidth();
				for (int point = 0; point < 100; point++) {
					// Builds a 10x10 grid from x+1 to x+size-1 in steps of (size-2)/9; for size
					// 150 the step is about 16.4 px.
					float x = sprite.x + 1 + point % 10 * (size - 2) / 9f;
					float y = sprite.y + 1 + point / 10 * (size - 2) / 9f;
					boolean covered = false;
					// Only later list entries can cover this sprite, so only they are checked.
					for (Sprite above : sprites.subList(j + 1, sprites.size())) {
						covered |= above.isCollision(x, y);
					}
					if (!covered) {
						// The arguments to obtain are downTime, eventTime, action, x, y and
						// metaState.
						view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
						// Also past the 200 ms that GameView leaves between taps.
						idle();
						return sprite;
					}
				}
			}
		}
		throw new AssertionError("no sprite of types " + fromType + " to " + toType + " to tap");
	}

	/** Draws frames until every sprite has flown off, then lets the activity see the round end. */
	private void finishRound() throws Exception {
		do {
			// The outer loop repeats if sprites appear while the looper idles.
			while (view.totalSprite() > 0) {
				view.onDraw(canvas);
			}
			idle();
		} while (view.totalSprite() > 0);
		assertFalse(view.isGeneratingSprite());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());
	}

	private boolean drawsFrames(GameLoopThread loop) throws InterruptedException {
		// A loop that draws waits here for the holder's lock.
		synchronized (view.getHolder()) {
			Thread.sleep(200);
			return loop.getState() == Thread.State.BLOCKED;
		}
	}
}
