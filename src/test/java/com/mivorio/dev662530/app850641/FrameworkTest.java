/*
 * Checks pieces of the base shared by the app's screens, each in isolation under Robolectric. It
 * covers the toolbar and Up navigation of a MivorioActivity subclass, the Market272359 store link
 * under each LinkUtils.targetStore value, the Glide module found through the manifest, the
 * measured height of AspectRatioImageView and the adapter release of DetachingRecyclerView. The
 * tests share no state except the static LinkUtils.targetStore, which the store test always puts
 * back to play when it ends.
 */
package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    /** The smallest screen on the base: its page under the toolbar. */
    public static class PlainScreen extends MivorioActivity {
        /**
         * A bare FrameLayout is enough content, because the test only looks at the toolbar and
         * menu that the base class sets up around it.
         */
        protected void setContentView() { setContentView(new FrameLayout(this)); }
        public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
        /**
         * The parent's reachability is asked of ActivityHelper with the key material. The test
         * below expects holo to be unreachable for the same screen, so the key matters.
         */
        protected boolean isParentReachable() { return new ActivityHelper().isReachable(this, "material"); }
        protected boolean isToolbarEnabled() { return true; }
        protected boolean isDetailActivity() { return false; }
        protected boolean getHandleCustomWindowColor() { return false; }
        protected String getActivityTitleForAnalytics() { return ""; }
        protected String getActivityTypeForAnalytics() { return ""; }
    }

    @Test
    public void screenGetsToolbarTitleAndUpGoesToTheLauncher() {
        // setup() runs create, start, resume and visible, so the support action bar exists before
        // its title is set.
        PlainScreen screen = Robolectric.buildActivity(PlainScreen.class).setup().get();
        screen.setToolbarTitle(R.string.app_name);
        assertEquals(screen.getString(R.string.app_name), screen.getSupportActionBar().getTitle());
        // Up is shown only if the DISPLAY_HOME_AS_UP bit is set among the action bar's display
        // options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Tapping Up must start Launcher and also finish this screen, as the two assertions after
        // it check.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Launcher.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(!new MivorioActivity.ActivityHelper().isReachable(screen, "holo"));
    }

    @Test
    public void storeLinkFollowsTheTargetStoreAndFallsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // targetStore is static and shared by all tests, so every change made here is undone
            // in the finally block.
            LinkUtils.targetStore = "amazon";
            // With amazon, the link must use the amzn scheme and carry the app's package as the p
            // parameter.
            new Market272359().runIntent(activity);
            assertEquals(Uri.parse("amzn://apps/android?p=com.mivorio.dev662530.app850641"),
                    shadowOf(activity).getNextStartedActivity().getData());

            LinkUtils.targetStore = "alternate";
            new Market272359().runIntent(activity);
            // With alternate, the test expects no activity to be started at all.
            assertNull(shadowOf(activity).getNextStartedActivity());

            LinkUtils.targetStore = "play";
            // checkActivities(true) makes Robolectric throw ActivityNotFoundException for any
            // intent that no activity resolves. The play link therefore fails, and the app must
            // fall back to its unable_to_open_market_link toast.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            new Market272359().runIntent(activity);
            assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        } finally {
            LinkUtils.targetStore = "play";
        }
    }

    @Test
    public void glideFindsTheModuleAndItAsksForArgb8888() throws Exception {
        // ManifestParser collects the GlideModule classes declared as manifest meta-data, and the
        // first one must be GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // decodeFormat is private in GlideBuilder, so it is read by reflection after applyOptions
        // has run.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    @Test
    public void aspectRatioImageViewDerivesItsHeightFromItsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is built from an attribute set with aspectRatioMode 1. Under that setting the
        // assertion below expects the height to follow the width.
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, "1").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(640);
        drawable.setIntrinsicHeight(480);
        view.setImageDrawable(drawable);
        // Worked example: the drawable is 640 by 480 and the width is fixed at 320, so the height
        // is 320 * 480 / 640 = 240. The AT_MOST bound of 1000 is loose enough not to clip it.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(240, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // An empty adapter is enough, because the test only checks that the reference is dropped.
        // With getItemCount at 0, no holder is ever created.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            public int getItemCount() { return 0; }
        });
        // The list is attached to the activity's content first, so that removing it from its
        // parent afterwards detaches it.
        activity.setContentView(list);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
