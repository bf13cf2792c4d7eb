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
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, rowHeight);
        return list;
    }

    @Test
    public void goToCurrentTrackScrollsToThePlayingRowAndToastsWhenNoneIs() {
        for (Class<?> screenClass : SCREENS) {
            Class<? extends Activity> type = screenClass.asSubclass(Activity.class);
            AudioService service = ScreenTestSupport.bindService(type);
            Activity screen = ScreenTestSupport.fromLauncher(type);
            deliver(service);
            ShadowToast.reset();
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            assertEquals(type.getSimpleName(), "No track is playing", ShadowToast.getTextOfLatestToast());

            tap(row(screen, 1), service);
            int rowHeight = row(screen, 1).getHeight();
            RecyclerView list = oneRowTall(screen, rowHeight);
            list.scrollToPosition(3);
            oneRowTall(screen, rowHeight);
            assertNull(type.getSimpleName(), list.findViewHolderForAdapterPosition(1));
            ShadowToast.reset();
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            oneRowTall(screen, rowHeight);
            assertNotNull(type.getSimpleName(), list.findViewHolderForAdapterPosition(1));
            assertNull(type.getSimpleName(), ShadowToast.getTextOfLatestToast());
        }
    }
}
