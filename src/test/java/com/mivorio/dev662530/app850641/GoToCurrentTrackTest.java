/*
 * Runs the Go to current track menu entry on each audio screen in SCREENS, each opened from the
 * launcher with its own bound AudioService. For every screen it checks the toast when nothing
 * plays. It then taps row 1 to play it and checks that the entry scrolls a hidden row 1 back into
 * view, both while playing and while paused. Finally it checks that after Stop the toast comes
 * back.
 */
package com.mivorio.dev662530.app850641;

import static com.mivorio.dev662530.app850641.ScreenTestSupport.deliver;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.row;
import static com.mivorio.dev662530.app850641.ScreenTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Go to current track on the first commit's audio screens, each opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class GoToCurrentTrackTest {
    private static final Class<?>[] SCREENS = {Audio415220.class, Audio415221.class, Audio415222.class, Audio415223.class,
            Audio415224.class, Audio415227.class, Audio415228.class, Audio415229.class, Audio415232.class};

    /** Lays the list out one row tall, so that only the rows around its scroll position are in view. */
    private static RecyclerView oneRowTall(Activity screen, int rowHeight) {
        // Measure and layout are done by hand, 480 wide and one row high, because RecyclerView
        // only binds holders for positions that fit. Callers repeat this after every scroll so the
        // new position is actually laid out.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, rowHeight);
        return list;
    }

    /** Go to current track toasts that no track is playing. */
    private static void assertToasts(Activity screen) {
        // The reset comes first so that a toast left over from an earlier screen in the loop
        // cannot satisfy the check.
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getClass().getSimpleName(), "No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /** With row 1 scrolled out of view, Go to current track brings it back without a toast. */
    private static void assertScrollsToRow1(Activity screen) {
        String name = screen.getClass().getSimpleName();
        // The row height is read before the list is shrunk, while row 1 is still laid out.
        int rowHeight = row(screen, 1).getHeight();
        RecyclerView list = oneRowTall(screen, rowHeight);
        // In a window one row tall, scrolling to position 3 leaves row 1 out of view, and the
        // relayout that follows makes the scroll take effect before the null check.
        list.scrollToPosition(3);
        oneRowTall(screen, rowHeight);
        assertNull(name, list.findViewHolderForAdapterPosition(1));
        ShadowToast.reset();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // The menu action only requests a scroll, so another layout pass is needed before row 1's
        // holder can be found.
        oneRowTall(screen, rowHeight);
        assertNotNull(name, list.findViewHolderForAdapterPosition(1));
        assertNull(name, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingOrPausedRowAndToastsWhenNoneIsOrAfterStop() {
        for (Class<?> screenClass : SCREENS) {
            Class<? extends Activity> type = screenClass.asSubclass(Activity.class);
            // Each screen class gets its own service. It is bound before the screen opens and
            // delivered after it, before any menu entry is used.
            AudioService service = ScreenTestSupport.bindService(type);
            Activity screen = ScreenTestSupport.fromLauncher(type);
            deliver(service);
            assertToasts(screen);

            tap(row(screen, 1), service);
            assertScrollsToRow1(screen);
            ScreenTestSupport.choose(screen, 1, "Pause", service);
            assertScrollsToRow1(screen);
            ScreenTestSupport.choose(screen, 1, "Stop", service);
            assertToasts(screen);
        }
    }
}
