package com.pelnetia.dragonboll;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the game view's frames at a steady rate while the game state is 1.
 */
public class GameLoopThread extends Thread {

	private static final long FRAME_TIME = 1000 / 30;

	private final GameView view;
	private volatile boolean running = false;
	private volatile int gameState = 0;

	public GameLoopThread(GameView view) {
		this.view = view;
	}

	public void setRunning(boolean run) {
		running = run;
	}

	public void setGameState(int gameState) {
		this.gameState = gameState;
	}

	@Override
	public void run() {
		SurfaceHolder holder = view.getHolder();
		while (running) {
			long startTime = System.currentTimeMillis();
			// Any other state is a pause: nothing is drawn, so the sprites stand still.
			if (gameState == 1) {
				Canvas canvas = holder.lockCanvas();
				synchronized (holder) {
					view.onDraw(canvas);
				}
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			long sleepTime = FRAME_TIME - (System.currentTimeMillis() - startTime);
			try {
				sleep(sleepTime > 0 ? sleepTime : 1);
			} catch (InterruptedException e) {
				// the loop goes on until setRunning(false)
			}
		}
	}
}
