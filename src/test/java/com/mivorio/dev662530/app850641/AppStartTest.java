package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as its host does: the MAIN/LAUNCHER activity, with a screenshot under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void launcherListsItsEntriesAndOpensTheStoreLink() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; with no launcher activity declared, the test fails here
        // with an index error.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> start = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() moves the activity through create, start, resume and visible before the list is
        // read.
        Activity activity = Robolectric.buildActivity(start, main).setup().get();

        ListView list = ScreenTestSupport.entries(activity);
        String[] entries = activity.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(entries.length, list.getAdapter().getCount());
        screenshot(activity.getWindow().getDecorView(), new File("target/screenshots/launcher.png"));

        // The position is found by name, so it follows whatever order the array has.
        int market = java.util.Arrays.asList(entries).indexOf("Market272359");
        // The position is passed as both position and id; no row view is needed.
        list.performItemClick(null, market, market);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("market://" + activity.getString(R.string.Market272359_sublink)), sent.getData());
    }

    /**
     * Measures and lays out the view at exactly 480x800 before drawing, so the image size never
     * depends on the test window.
     */
    static void screenshot(View root, File file) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/screenshots when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // compress returns false on failure, which fails the test; try-with-resources closes
            // the file either way.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
