/*
 * Repeats a tick on the main looper: start posts the timer itself with a 500 ms delay, run calls
 * the tick and reposts, and stop removes any pending post. Start, stop and run share one Handler,
 * so at most one post is pending.
 */
package com.mivorio.dev662530.app850641;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every half second from start() until stop(). */
final class BlinkTimer implements Runnable {

	private static final long INTERVAL_MS = 500L;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starting again only restarts the rhythm, so repeated calls keep one timer. */
	void start() {
		// Removing any pending post before posting keeps a single timer however often start is
		// called.
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL_MS);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		tick.run();
		// Reposted after the tick, so each interval counts from the end of the previous tick.
		handler.postDelayed(this, INTERVAL_MS);
	}
}
