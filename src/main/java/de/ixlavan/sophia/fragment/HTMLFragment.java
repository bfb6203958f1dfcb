package de.ixlavan.sophia.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ixlavan.sophia.AdminAuthenticationActivity;
import de.ixlavan.sophia.StoreSettingsActivity;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppConfig.HTMLLinkBehaviour;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentItemViewer;
import de.ixlavan.sophia.uri.SophiaAppUriHandler;
import de.ixlavan.sophia.uri.UriHandler;
import de.ixlavan.sophia.util.location.JavascriptLocationConsumer;
import de.ixlavan.sophia.util.location.LocationModule;
import de.ixlavan.sophia.util.location.LocationSource;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

/**
 * Fragment used to display HTML content.
 */
public class HTMLFragment extends Fragment {

    /**
     * The <i>String</i> extra with the effective URL to be loaded by this fragment.
     */
    public static final String HTML_URI = "HTMLFragment.htmlURI";

    /**
     * The <i>String</i> extra with the HTML text to be displayed by this fragment.
     */
    public static final String HTML_TEXT = "HTMLFragment.htmlText";

    /**
     * The <i>String</i> argument indicating how links should be handled.
     *
     * @see AppConfig.HTMLLinkBehaviour#EXTERNAL
     */
    public static final String HTML_LINK_BEHAVIOUR = "HTMLFragment.htmlLinkHandling";

    private static final String LOG_TAG = "HTMLFragment";

    private WebView webView;
    private LinkHandler linkHandler;
    /**
     * Lives from onCreate to onDestroy, longer than the WebView; onCreateView attaches the link
     * handler and the page's location consumer to it.
     */
    private LocationModule locationModule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationModule = new LocationModule();
        // Created in onCreate so it exists before onCreateView uses it and can restore its state
        // from the same bundle.
        locationModule.attachTo(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationModule.detach();
        locationModule = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results the location module consumes are not passed on to the superclass.
        if (locationModule.onRequestPermissionsResult(requestCode, grantResults)) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);

        Bundle args = getArguments();
        // Missing arguments, or a missing or unknown behaviour value, all fall back to EXTERNAL.
        HTMLLinkBehaviour linkBehaviour = args != null ?
                getLinkBehaviour(args.getString(HTML_LINK_BEHAVIOUR)) :
                HTMLLinkBehaviour.EXTERNAL;

        linkHandler = new LinkHandler(linkBehaviour);
        linkHandler.setLocationTracker(locationModule);
        // Registered first, this handler sees every URL before any of LinkHandler's own prefix
        // checks.
        linkHandler.addUriHandler(new SophiaAppUriHandler(container.getContext()));

        locationModule.setLocationConsumer(new JavascriptLocationConsumer(webView));

        FragmentActivity activity = getActivity();

        // Both activity features are optional: without a ContentItemViewer, sophiacontent links
        // only log an error; without a listener, no history notifications are sent and page loads
        // do not switch location tracking off.
        if (activity instanceof ContentItemViewer) {
            linkHandler.setContentItemViewer((ContentItemViewer) activity);
        }

        if (activity instanceof HistoryChangedListener) {
            linkHandler.setHistoryChangedListener((HistoryChangedListener) getActivity());
        }
        webView.setWebViewClient(linkHandler);
        WebSettings ws = webView.getSettings();
        // File access, JavaScript and geolocation are enabled, while page caching is turned off.
        ws.setAllowFileAccess(true);
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setGeolocationEnabled(true);

        // works since JellyBean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method allowFileUrlMethod = ws.getClass().getMethod(
                        "setAllowUniversalAccessFromFileURLs", new Class[]{Boolean.TYPE});
                allowFileUrlMethod.invoke(ws, false);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Failed to configure access to local file URLs", e);
            }
        }

        // On recreation the saved WebView history is restored and the arguments are not loaded
        // again.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            initFromArguments();
        }

        return webView;
    }

    /**
     * Initializes the WebView with the arguments of a freshly created instance.
     */
    public void initFromArguments() {
        Bundle args = getArguments();
        // When both extras are present, the HTML text wins over the URL; it is loaded with a null
        // base URL.
        if ((args != null) && (args.containsKey(HTML_URI) || args.containsKey(HTML_TEXT))) {
            webView.clearCache(true);

            String htmlText = args.getString(HTML_TEXT);
            if (htmlText != null) {
                webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
            } else {
                String uri = args.getString(HTML_URI);
                if (uri != null) {
                    webView.loadUrl(uri);
                }
            }
            // Applies the link behaviour from the arguments with the same fallback rules as
            // onCreateView, overwriting the value set there.
            linkHandler.linkBehaviour = getLinkBehaviour(getArguments().getString(HTML_LINK_BEHAVIOUR));
        }
    }

    /**
     * Requires onCreateView to have run, since it uses webView directly; null text is ignored.
     */
    public void setHtmlText(String htmlText) {
        if (htmlText != null) {
            webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
        }
    }

    /**
     * A false result means the WebView had no history to go back to and nothing changed.
     */
    public boolean navigateBack() {
        boolean canGoBack = webView.canGoBack();
        if (canGoBack) {
            webView.goBack();
        }
        return canGoBack;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // WebView history and location state go into the same bundle that onCreateView and
        // LocationModule.attachTo read back.
        webView.saveState(outState);
        locationModule.saveStateTo(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        locationModule.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationModule.onResume();
    }

    /**
     * valueOf is case-sensitive: "INTERNAL" gives INTERNAL, while "internal" throws and, like
     * null, gives EXTERNAL.
     */
    private static AppConfig.HTMLLinkBehaviour getLinkBehaviour(String value) {
        AppConfig.HTMLLinkBehaviour linkBehaviour;

        if (value != null) {
            try {
                linkBehaviour = HTMLLinkBehaviour.valueOf(value);
            } catch (RuntimeException e) {
                linkBehaviour = HTMLLinkBehaviour.EXTERNAL;
            }
        } else {
            linkBehaviour = HTMLLinkBehaviour.EXTERNAL;
        }

        return linkBehaviour;
    }

    /**
     * Simple WebView client which handles link clicks.
     */
    public static class LinkHandler extends WebViewClient {

        private static final String SCHEME_EXTERNAL_HTTP = "exthttp://";
        private static final String SCHEME_EXTERNAL_HTTPS = "exthttps://";
        private static final String SCHEME_HTTP = "http://";
        private static final String SCHEME_HTTPS = "https://";
        private static final String SCHEME_SOPHIA_ACTION = "sa://";
        private static final String SCHEMA_CONTENT = "sophiacontent://";
        private static final String HISTORY_CHANGED = "historyChanged";

        private static final String SCHEMA_SCREEN = "sophiascreen://";
        private static final String SCHEMA_SETTINGS = "sophiasettings://";

        private static final String SETTING_ENABLE_LOCATION = "startLocationMonitoring";
        private static final String SETTING_DISABLE_LOCATION = "stopLocationMonitoring";

        /**
         * Checked in insertion order; the first handler that supports a URL handles it and ends
         * processing.
         */
        private List<UriHandler> uriHandlers = new LinkedList<>();
        protected HTMLLinkBehaviour linkBehaviour;
        private HistoryChangedListener historyChangedListener;
        /**
         * Starts as false, so an initial state without back history is never reported; only
         * changes reach the listener.
         */
        private boolean couldPreviouslyGoBack;
        private ContentItemViewer contentItemViewer;
        private LocationSource tracker;

        public LinkHandler(HTMLLinkBehaviour linkBehaviour) {
            this.linkBehaviour = linkBehaviour;
        }

        public void setLocationTracker(LocationSource tracker) {
            this.tracker = tracker;
        }

        public void setContentItemViewer(ContentItemViewer contentItemViewer) {
            this.contentItemViewer = contentItemViewer;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL itself; only the INTERNAL case
            // below can return false.
            for (UriHandler uriHandler : uriHandlers) {
                if (uriHandler.supportsUri(url)) {
                    uriHandler.handleUri(url);
                    return true;
                }
            }

            if (url.startsWith(SCHEME_SOPHIA_ACTION)) {
                if (HISTORY_CHANGED.equals(url.replaceFirst(SCHEME_SOPHIA_ACTION, ""))) {
                    onHistoryChanged(view);
                }
            } else if (url.startsWith(SCHEME_EXTERNAL_HTTP)) {
                String extUrl = url.replaceFirst(SCHEME_EXTERNAL_HTTP, SCHEME_HTTP);
                openExternalUrl(view, extUrl);
            } else if (url.startsWith(SCHEME_EXTERNAL_HTTPS)) {
                String extUrl = url.replaceFirst(SCHEME_EXTERNAL_HTTPS, SCHEME_HTTPS);
                openExternalUrl(view, extUrl);
            } else if (url.startsWith(SCHEMA_CONTENT)) {
                openContentUrl(url.replaceFirst(SCHEMA_CONTENT, ""));
            } else if (url.startsWith(SCHEMA_SCREEN)) {
                String screenName = url.replaceFirst(SCHEMA_SCREEN, "");
                // Only "settings" is known; in museum mode it opens admin authentication instead
                // of the store settings.
                switch (screenName) {
                    case "settings":
                        Context context = view.getContext();

                        Class activityClass;
                        if (AppState.inMuseumMode(context)) {
                            activityClass = AdminAuthenticationActivity.class;
                        } else {
                            activityClass = StoreSettingsActivity.class;
                        }

                        Intent intent = new Intent(context, activityClass);
                        context.startActivity(intent);
                        break;
                    default:
                        Timber.w("Unsupported screen name: %s", screenName);
                        break;
                }
            } else if (url.startsWith(SCHEMA_SETTINGS)) {
                String setting = url.replaceFirst(SCHEMA_SETTINGS, "");
                // Unknown setting names are consumed without any log message.
                switch (setting) {
                    case SETTING_ENABLE_LOCATION:
                        if (tracker != null) {
                            tracker.setLocationTrackingEnabled(true);
                        } else {
                            Timber.e("Location tracker is not configured.");
                        }
                        break;
                    case SETTING_DISABLE_LOCATION:
                        if (tracker != null) {
                            tracker.setLocationTrackingEnabled(false);
                        } else {
                            Timber.e("Location tracker is not configured.");
                        }
                        break;
                }
            } else {
                // Remaining URLs: OFF swallows them so nothing loads, INTERNAL lets the WebView
                // load them except a few schemes, and EXTERNAL hands every one to another app.
                switch (linkBehaviour) {
                    case OFF:
                        // nothing to do
                        break;
                    case INTERNAL:
                        // only mailto:, tel: and geo: links are handed to other apps
                        String tmpUrl = url.toLowerCase();
                        if (tmpUrl.startsWith("mailto:")
                                || tmpUrl.startsWith("tel:")
                                || tmpUrl.startsWith("geo:0,0?q=")) {
                            openExternalUrl(view, url);
                        } else {
                            // False lets the WebView navigate to the URL itself, so it enters the
                            // page history.
                            return false;
                        }
                        break;
                    case EXTERNAL:
                        openExternalUrl(view, url);
                        break;
                }
            }

            return true;
        }

        private void openContentUrl(String contentUrl) {
            // The path must have exactly three segments, of which the first and third are passed
            // on: "a/b/c" shows item ("a", "c"), while "a/b" only logs an error.
            String[] parts = TextUtils.split(contentUrl, "/");
            if (parts.length != 3) {
                Timber.e("Failed to resolve content path: %s", contentUrl);
            } else {
                if (contentItemViewer != null) {
                    contentItemViewer.displayContentItem(parts[0], parts[2]);
                } else {
                    Timber.e("No content item viewer was configured.");
                }
            }
        }

        private void openExternalUrl(View view, String url) {
            try {
                // If no app can handle the intent, the failure is only logged and the click is
                // still consumed.
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Timber.w("No app handles the link: %s", url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished page load re-checks the history, so ordinary navigation also triggers
            // notifications.
            onHistoryChanged(view);
        }

        /**
         * Does nothing without a listener; with one, it reports a changed canGoBack and then turns
         * location tracking off. After a first page, false equals the initial value and nothing is
         * reported; a later page makes it true and onHistoryChanged(true) is called.
         */
        private void onHistoryChanged(WebView view) {
            if (historyChangedListener != null) {
                boolean canGoBack = view.canGoBack();
                if (canGoBack != couldPreviouslyGoBack) {
                    historyChangedListener.onHistoryChanged(canGoBack);
                    couldPreviouslyGoBack = canGoBack;
                }

                if (tracker != null) {
                    tracker.setLocationTrackingEnabled(false);
                }
            }
        }

        public void setHistoryChangedListener(HistoryChangedListener historyChangedListener) {
            this.historyChangedListener = historyChangedListener;
        }

        public void addUriHandler(UriHandler uriHandler) {
            uriHandlers.add(uriHandler);
        }
    }

    /**
     * Interface for the container activity to be notified when the history changed,
     * i.e. when {@link WebView#canGoBack()} returns a different value than before.
     */
    public interface HistoryChangedListener {

        /**
         * Called with the new value only when it differs from the one last reported.
         */
        void onHistoryChanged(boolean canGoBack);

    }
}
