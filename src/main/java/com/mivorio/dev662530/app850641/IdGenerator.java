/*
 * Hands out increasing request codes from one atomic counter shared by the process.
 */
package com.mivorio.dev662530.app850641;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ for each PendingIntent built in this process. */
final class IdGenerator {

	/**
	 * The base is the low 16 bits of the clock shifted left by 8, so each process start begins
	 * from a different value and ids from one run rarely overlap those of the last.
	 */
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF) << 8);

	private IdGenerator() {}

	static int next() {
		return lastId.incrementAndGet();
	}
}
