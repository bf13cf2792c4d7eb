/*
 * Tests the Html106282 web screen opened from the launcher. It checks that its WebView loads the
 * bundled asset page, and that links with the tel, mailto, smsto and mivorio schemes are
 * intercepted by its WebViewClient and turned into intents. It also checks the toasts shown when
 * no app or screen can take a link, the refresh item's reload and loading state, and the refusal
 * of geolocation prompts.
 */
package com.mivorio.dev662530.app850641;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html106282Test {
    /**
     * Asserts that the page's WebViewClient takes over the URL instead of letting the WebView load
     * it, then returns the intent that handling started, or null if none was started.
     */
    private static Intent follow(Html106282 screen, String url) {
        assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void launcherOpensTheBundledPage() throws Exception {
        Html106282 screen = ScreenTestSupport.fromLauncher(Html106282.class);
        String page = screen.getString(R.string.Html106282_webview_content);
        assertEquals(page, shadowOf(screen.webView).getLastLoadedUrl());
        screen.getAssets().open(page.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void linksStartTheirIntents() {
        Html106282 screen = ScreenTestSupport.fromLauncher(Html106282.class);
        // The dial intent keeps only the plus sign and digits, so +1 (555) 0100 becomes +15550100.
        Intent dial = follow(screen, "tel:+1 (555) 0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        Intent mail = follow(screen, "mailto:info@example.com");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:info@example.com"), mail.getData());

        // The body query parameter is URL-decoded (%20 becomes a space), moved into the sms_body
        // extra, and dropped from the smsto URI.
        Intent sms = follow(screen, "smsto:+15550100?body=Hello%20there");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:+15550100"), sms.getData());
        assertEquals("Hello there", sms.getStringExtra("sms_body"));

        // A mivorio link names a screen by its host, here Html106282 itself. The rest of the path
        // is loaded from that screen's asset folder, as the next lines check on the newly opened
        // screen.
        Intent app = follow(screen, "mivorio://Html106282/index.html");
        assertEquals(Html106282.class.getName(), app.getComponent().getClassName());
        Html106282 opened = Robolectric.buildActivity(Html106282.class, app).setup().get();
        assertEquals("file:///android_asset/Html106282/index.html", shadowOf(opened.webView).getLastLoadedUrl());
    }

    @Test
    public void linkNoAppTakesShowsTheToast() {
        Html106282 screen = ScreenTestSupport.fromLauncher(Html106282.class);
        // checkActivities(true) makes unresolved intents throw ActivityNotFoundException, so the
        // geo link finds no map app and the toast path runs.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        follow(screen, "geo:0,0?q=Central+Park");
        assertEquals(screen.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());

        // A mivorio host with no matching screen gives failed_to_open_url with the host name
        // filled in.
        follow(screen, "mivorio://NoSuchScreen");
        assertEquals(screen.getString(R.string.failed_to_open_url, "NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndShowsTheLoadingState() {
        Html106282 screen = ScreenTestSupport.fromLauncher(Html106282.class);
        // Selecting refreshItem must be reported as handled and must reload the WebView exactly
        // once.
        assertTrue(screen.onOptionsItemSelected(screen.refreshItem));
        assertEquals(1, shadowOf(screen.webView).getReloadInvocations());

        WebViewClient client = shadowOf(screen.webView).getWebViewClient();
        // A page start expands the refresh item's action view as the loading state, and a page
        // finish collapses it again.
        client.onPageStarted(screen.webView, "file:///android_asset/Html106282/index.html", null);
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client.onPageFinished(screen.webView, "file:///android_asset/Html106282/index.html");
        assertFalse(screen.refreshItem.isActionViewExpanded());
    }

    @Test
    public void geolocationPromptIsRefused() {
        Html106282 screen = ScreenTestSupport.fromLauncher(Html106282.class);
        // The answer starts true so that a refusal can be seen. If the callback were never called,
        // the assertion would fail as well.
        final boolean[] answer = {true};
        shadowOf(screen.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
                (origin, allow, retain) -> answer[0] = allow);
        assertFalse(answer[0]);
    }
}
