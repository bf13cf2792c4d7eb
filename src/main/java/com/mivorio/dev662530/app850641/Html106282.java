/*
 * Shows a web page inside the app's toolbar activity. It loads a bundled asset page named by an
 * intent extra, a saved WebView state, or a default URL from resources. The nested WebViewClient
 * routes each navigation: app links and the phone, SMS, mail, map, store and video schemes go to
 * other apps through intents, and other URLs load in the view or, when externalHandling is set,
 * open in a browser. The nested WebChromeClient answers geolocation prompts by storing the
 * callback and origin in fields that onRequestPermissionsResult later reads and clears. Page start
 * and finish toggle the loading flag and the expanded state of the refresh menu item.
 */
package com.mivorio.dev662530.app850641;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html106282 extends MivorioActivity {
    /**
     * Passed with request code 1 in every permission request; onRequestPermissionsResult treats
     * only code 1 as its own.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    WebView webView;
    MenuItem refreshItem;

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
     * when no entry matches.
     */
    int parentIndex = -1;
    private int initialIndex = -1;
    /**
     * When true, SMS links skip their intent branch in handleUrl, and URLs that do not load in the
     * WebView are sent to an external browser.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the stop
     * state if the menu is built mid-load.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and whether a geolocation prompt
     * can be granted at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the prompt waiting for a permission answer between onGeolocationPermissionsShowPrompt
     * and onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    private static MivorioActivity.ActivityHelper compatHelper = new MivorioActivity.ActivityHelper();

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html106282_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return compatHelper.isReachable(this, "material");
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get parent activity index (if there is one)
        if (parentIndex == -1) {
            // Each entry is prefixed with the package name and compared to the runtime class name;
            // with package p, the entry "Html106282" matches "p.Html106282". The break keeps the
            // first match.
            String[] parentActivities = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String fullyQualifiedPrefix = getPackageName() + ".";

            int activityCount = parentActivities.length;
            for (int i = 0; i < activityCount; i++) {
                String parentClass = fullyQualifiedPrefix + parentActivities[i];
                if (thisClass.equals(parentClass)) {
                    parentIndex = i;
                    break;
                }
            }
        }

        setToolbarTitle(R.string.Html106282_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = ((WebView)this.findViewById(R.id.webView1));
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These two settings exist only from API 21: they allow mixed content in compatibility
        // mode and accept third-party cookies for this view.
        if (Build.VERSION.SDK_INT >= 21) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still works whenever zoomEnabled is
        // true.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is offered to any app that can view the URL with its MIME type; if no app
        // exists, the URL goes to LinkUtils.openInBrowser.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    LinkUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String pageUri = "";
        Intent i = getIntent();
        if (i != null) {
            pageUri = i.getStringExtra("com.mivorio.dev662530.app850641.NAVIGATION_PAGE");
        }
        if ((pageUri != null) && !pageUri.equals("")) {
            String url = "file:///android_asset/Html106282" + pageUri;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                String url = getString(R.string.Html106282_webview_content);
                webView.loadUrl(url);
            }
        }
        // onDelayedAdLoad repeats this same ad load into contentAdLayout.
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout, AdConfig.Slot.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView by reflection, so a missing method is skipped; cookie syncing stays
        // stopped until onResume restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key first walks the WebView's history, and the activity handles it only when no
        // earlier page remains.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {

            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout, AdConfig.Slot.CONTENT);
    }

    /**
     * lastUrl records the most recent URL this client handled, so an about:blank navigation can
     * replay it.
     */
    private final class UrlClient extends WebViewClient {
        String lastUrl = "";

        /**
         * Returns true when the navigation is consumed by an intent, a toast or a reload, and
         * false to let the WebView load it. The checks run in a fixed order: app link, tel,
         * sms/smsto, mailto, geo, market, vnd.youtube, external handling, then the special URLs.
         */
        private boolean handleUrl(WebView view, Uri uri) {

        	String scheme = uri.getScheme();
        	String url = uri.toString();
            // Check for all the different URL types and handle them for the appropriate activity
            if (UriUtils.isAppLink(uri)) {
                // If the app link cannot be opened, a toast names the link; the navigation is
                // consumed either way.
                if (!LinkUtils.openAppLink(Html106282.this, uri)) {
                    String linkName = UriUtils.getDisplayName(uri);
                    String errorText = getString(R.string.failed_to_open_url, linkName);
                    Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is normalized before it is rewritten; ACTION_DIAL opens the dialer
                // with the number instead of placing the call.
                uri = UriRewriter.rewrite(UriUtils.normalizePhone(uri), 5432);
                String action = Intent.ACTION_DIAL;
                int errorStringId = R.string.dialer_not_available;
                launchIntent(action, uri, errorStringId);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            	uri = UriRewriter.rewrite(uri, 5432);
            	// The scheme is passed along so LinkUtils.createSmsIntent can build the intent for
            	// sms or smsto.
            	launchUriIntent(uri, scheme);
            	return true;
            }   else if ("mailto".equals(scheme)) {
                String action = Intent.ACTION_VIEW;
                int errorStringId = R.string.no_email_clients_configured;
                uri = UriRewriter.rewrite(uri, 5418);
                launchIntent(action, uri, errorStringId);
                return true;
            } else if ("geo".equals(scheme)) {
                String action = Intent.ACTION_VIEW;
                int errorStringId = R.string.no_app_found_to_open_map_location;
                uri = UriRewriter.rewrite(uri, 5418);
                launchIntent(action, uri, errorStringId);
                return true;
            } else if ("market".equals(scheme)) {
                String action = Intent.ACTION_VIEW;
                int errorStringId = R.string.no_app_found_to_open_market_link;
                uri = UriRewriter.rewrite(uri, 5432);
                launchIntent(action, uri, errorStringId);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
            	String action = Intent.ACTION_VIEW;
            	int errorStringId = R.string.no_app_found_to_open_url;
            	uri = UriRewriter.rewrite(uri, 5383);
            	launchIntent(action, uri, errorStringId);
            	return true;
            } else if (externalHandling) {
                String chromeUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.loadsInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = UriRewriter.toExternal(uri);
                    chromeUrl = externalUri.toString();
                    try {
                        LinkUtils.openInBrowser(view.getContext(), chromeUrl);
                    } catch (ActivityNotFoundException notFound) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = chromeUrl;
                    return true;
                } catch (Exception ignore) {
                    if (UriUtils.loadsInWebView(uri)) {
                        String errorText = getString(R.string.failed_to_open_url, UriUtils.formatDisplayName(UriUtils.getDisplayName(uri)));
                        Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else if (externalUri != null){
                        String errorText = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(externalUri));
                        Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
                        lastUrl = chromeUrl;
                        return true;
                    } else {
                        String errorText = getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri));
                        Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            } if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Handle the last link again if it was one opened outside the WebView, otherwise reload it
                uri = Uri.parse(lastUrl);
                // The schemes checked below are the ones launched through intents above, plus
                // "mivorio"; a match goes back through handleUrl, which launches it again.
                String lastScheme = (uri != null) ? uri.getScheme() : null;
                if ((uri != null) && (
                		("mivorio".equals(lastScheme)) ||
                        ("tel".equals(lastScheme)) ||
                        ("mailto".equals(lastScheme)) ||
                        ("geo".equals(lastScheme)) ||
                        ("market".equals(lastScheme)) ||
                        ("vnd.youtube".equals(lastScheme)) ||
                        ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)))) {
                    handleUrl(view, uri);
                    return true;
                } else {
                    // Any other last URL is reloaded in the view, and the about:blank load is
                    // consumed.
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Ordinary URLs are recorded and left to the WebView to load.
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is set before the launch so an about:blank replay can retry even after a
         * failure. Any exception returns false, and an error id of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorStringId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignore) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Works like launchIntent for SMS links, except that a failure always shows the generic
         * no-app toast.
         */
        private boolean launchUriIntent(Uri uri, String uriScheme) {
            lastUrl = uri.toString();

            try {
                Intent i = LinkUtils.createSmsIntent(uri, uriScheme);
                startActivity(i);

                return true;
            } catch (Exception ignore) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading anything.
            if ((url == null) || (url.equals("")))  {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        /**
         * On API 24 and up the platform calls this overload; both overloads pass their URL to
         * handleUrl.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	Uri url = request.getUrl();
        	return handleUrl(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            // The expanded refresh item serves as the loading indicator until onPageFinished
            // collapses it.
            showStopItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            // Writes the cookies gathered during the page load to storage.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * If geolocation is disabled, the prompt is denied at once; if both location permissions
         * are held, it is allowed. Otherwise the callback is stored and permissions are requested,
         * with a rationale dialog first when the system asks for one. The third argument of invoke
         * is false, so no decision is retained.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                int fineLocationAccessStatus = ContextCompat.checkSelfPermission(Html106282.this, "android.permission.ACCESS_FINE_LOCATION");
                int coarseLocationAccessStatus = ContextCompat.checkSelfPermission(Html106282.this, "android.permission.ACCESS_COARSE_LOCATION");
                // 0 is PackageManager.PERMISSION_GRANTED; if either permission is missing, the
                // request path runs.
                if ((fineLocationAccessStatus != 0) || (coarseLocationAccessStatus != 0)) {
                    // Permissions not fully granted already
                    // Save callback to return value to after checking/requesting permissions
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Always request permissions, and show rationale prompt if necessary
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html106282.this, "android.permission.ACCESS_FINE_LOCATION") ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html106282.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        // Show rationale for requesting permissions
                        String message = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener onRetryClick = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks for the permissions again, and Cancel denies through the
                                // stored callback; dismissing the dialog also denies through
                                // onCancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html106282.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }

                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html106282.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, onRetryClick)
                                .setNegativeButton(android.R.string.cancel, onRetryClick)
                                .setOnCancelListener(onCancel)
                                .create()
                                .show();
                    } else {
                        // Just request permissions
                        ActivityCompat.requestPermissions(Html106282.this, locationPermissions, 1);
                    }
                } else {
                    // Permissions already granted
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Handles only code 1 while a prompt is waiting. The grant needs every result to be granted,
     * and an empty result array counts as a denial. The fields are cleared afterwards so a later
     * result cannot reuse the callback; other codes go to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] allPermissions, int[] grantResults) {
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            boolean permissionGranted = true;

            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            } else {
                permissionGranted = false;
            }

            if (permissionGranted) {
                geoCallback.invoke(geoOrigin, true, false);
            } else {
                geoCallback.invoke(geoOrigin, false, false);
            }
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, allPermissions, grantResults);
        }
    }

    /**
     * Refresh reloads the page and reports the item as handled; every other item goes to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.refresh:
            if (webView != null) {
                webView.reload();
            }
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The item is kept for showStopItem and onPageFinished; if a page is already loading, the
        // stop state is shown at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showStopItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected final void showStopItem() {
        // Does nothing until onCreateOptionsMenu has stored the refresh item.
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView history in the bundle that onCreate restores when no NAVIGATION_PAGE
        // extra is given.
        webView.saveState(outState);
    }

    // Calls a no-argument WebView method by name through reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public no-argument methods, and a null webView skips the
                // call entirely.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

}
