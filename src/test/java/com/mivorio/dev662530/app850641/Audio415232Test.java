/*
 * Inherits the Robolectric runner and every Audio415229Test case, and runs them against
 * Audio415232.
 */
package com.mivorio.dev662530.app850641;

/** Audio415232 as the launcher opens it: the jobs of Audio415229Test, through this screen. */
public class Audio415232Test extends Audio415229Test {
    public Audio415232Test() {
        super(Audio415232.class);
    }
}
