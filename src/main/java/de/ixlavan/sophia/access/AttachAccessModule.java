/*
 * Shows an HTML/JavaScript plugin bundle in a WebView as a container's access module, and drives
 * the page through a fixed JavaScript call sequence. Once both the view and the content service
 * exist, the bundle's index.html is loaded and init, willAppear, didAppear and unlock are sent;
 * onPause sends willDisappear, didDisappear and lock instead. Each call becomes a javascript: URL,
 * wrapped in try/catch, that reports back through a registered JS interface by numeric id; calls
 * wait in a FIFO queue until the page has finished loading. The page sends commands back as "sa"
 * URLs, which the WebView client turns into PluginAction values for the hosting activity. The
 * state string returned by willDisappear is cached and merged into the next willAppear.
 */
package de.ixlavan.sophia.access;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.model.SACOAttachAccess;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.uri.SophiaAppUriHandler;
import de.ixlavan.sophia.util.JsonUtil;
import de.ixlavan.sophia.util.location.JavascriptLocationConsumer;
import de.ixlavan.sophia.util.location.LocationModule;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachAccessModule extends AccessModule {
    /**
     * Argument key whose value is matched against the "identifier" attribute of a SACOAttachAccess
     * in the container's document; when it is absent, the container's primary access module is
     * used.
     */
    public static final String ATTACH_ACCESS_IDENTIFIER = "AttachAccessModule.accessId";
    private static final String LOG_TAG = "AttachAccessModule";
    private static final String CONSOLE_LOG_TAG = "JsConsole";
    private static final String PLUGIN_LOG_TAG = "AttachLog";

    private static final String MODULE_API_DID_APPEAR = "SOPHiAttach.access.didAppear";
    private static final String MODULE_API_WILL_APPEAR = "SOPHiAttach.access.willAppear";
    private static final String MODULE_API_DID_DISAPPEAR = "SOPHiAttach.access.didDisappear";
    private static final String MODULE_API_WILL_DISAPPEAR = "SOPHiAttach.access.willDisappear";
    private static final String MODULE_API_INIT = "SOPHiAttach.access.init";
    private static final String MODULE_API_LOCK_PLUGIN = "SOPHiAttach.lock";
    private static final String MODULE_API_UNLOCK_PLUGIN = "SOPHiAttach.unlock";

    private static final String PARAM_SHOW_SETTINGS = "showSettings";
    private static final String PARAM_IS_ANDROID = "isAndroid";

    /**
     * JSON string returned by the page's willDisappear. It stays null until the first pause or
     * until a cache lookup in restorePluginState fills it.
     */
    private String pluginState = null;
    /**
     * Becomes true at the first size change and never goes back; didAppear is held until then
     * because it carries the width and height.
     */
    private boolean viewSizeAvailable = false;
    /**
     * True once init and willAppear have been issued, and cleared in onPause. It stops initPlugin
     * and onResume from both restoring the state during the same visible period.
     */
    private boolean isPluginStateRestored = false;
    private SACOAttachAccess attachAccess;
    private PluginActionHandler pluginActionHandler;
    private int viewWidth;
    private int viewHeight;
    private AttachWebView view;
    private AttachWebViewClient viewClient;
    private LocationModule locationModule;
    /**
     * Encoded on first use and reused on every resume, so later changes to the container are not
     * re-encoded.
     */
    private JSONObject containerJson;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        checkActivityInterface(activity, PluginActionHandler.class);
        // The cast relies on the hosting activity implementing PluginActionHandler; commands
        // decoded from the page are forwarded to it.
        pluginActionHandler = (PluginActionHandler) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationModule = new LocationModule();
        // Created in onCreate rather than with the view, so it outlives view recreation and can
        // restore from the saved bundle.
        locationModule.attachTo(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The client must exist before the view, because the AttachWebView constructor registers
        // its load listener on it.
        viewClient = new AttachWebViewClient(this);
        viewClient.setPluginActionHandler(pluginActionHandler);
        viewClient.setLocationTracker(locationModule);
        viewClient.addUriHandler(new SophiaAppUriHandler(container.getContext()));
        view = new AttachWebView(getActivity(), viewClient);
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                StringBuilder logMessage = new StringBuilder(consoleMessage.message());
                logMessage.append(" Line: ");
                logMessage.append(consoleMessage.lineNumber());

                switch (consoleMessage.messageLevel()) {
                    case ERROR:
                        Log.e(CONSOLE_LOG_TAG, logMessage.toString());
                        break;

                    case WARNING:
                        Log.w(CONSOLE_LOG_TAG, logMessage.toString());
                        break;

                    case DEBUG:
                        Log.d(CONSOLE_LOG_TAG, logMessage.toString());
                        break;

                    default:
                        Log.i(CONSOLE_LOG_TAG, logMessage.toString());
                        break;
                }

                // Returning true marks the message as handled by this client.
                return true;
            }
        });
        view.setWebViewClient(viewClient);
        // Location updates reach the page through this view.
        locationModule.setLocationConsumer(new JavascriptLocationConsumer(view));
        view.setOnSizeChangedListener(new AttachWebView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                // Runs on every size change, including the first layout and later resizes, so the
                // page gets a fresh didAppear and unlock with the new dimensions each time.
                viewSizeAvailable = true;
                viewWidth = width;
                viewHeight = height;
                handleViewAppearance();
            }
        });

        // no need to init the plugin from here if the service is not
        // yet ready. it will be initialized from the onServiceConnected method.
        if (isContentServiceAvailable()) {
            initPlugin(getContentService());
        }

        return view;
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);

        //without an access identifier the container's primary access module is used
        String accessId = getArguments().getString(ATTACH_ACCESS_IDENTIFIER);
        if (accessId == null) {
            attachAccess = (SACOAttachAccess) getContainer().getPrimaryAccessModule();
        } else {
            // Looks up the first SACOAttachAccess whose identifier matches the argument.
            attachAccess = ((Document) getContainer().getDocument())
                    .findFirst(SACOAttachAccess.class, "identifier", accessId);
        }

        //we might not have a view yet, in which case we don't need
        //to go on with the plugin.
        if (view != null) {
            initPlugin(service);
        }
    }

    private void initPlugin(ContentService service) {
        //load the html content
        File attachBundle = ((Document) getContainer().getDocument()).getPath(attachAccess.getAttachBundle());
        File index = new File(attachBundle, "index.html");
        if (index.exists() && index.isFile()) {
            // When this load finishes, the client sets isPluginLoaded and flushes the calls queued
            // meanwhile.
            view.loadUrl(Uri.fromFile(index).toString());
        } else {
            Log.e(LOG_TAG, "The attach bundle index cannot be opened: " + index.toString());
        }

        //inject the state if necessary
        if (!isPluginStateRestored) {
            // Runs right after loadUrl; its JavaScript calls are queued until the page has loaded,
            // so they reach the page in issue order.
            restorePluginState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        locationModule.onResume();

        // the plugin state is dropped in onPause, so it has to be restored here
        if (isContentServiceAvailable() && !isPluginStateRestored) {
            restorePluginState();
        }
    }

    /**
     * Issues init with the container JSON, then willAppear with the saved state, then marks the
     * state restored and tries didAppear. The queue keeps this order, so the page sees init before
     * willAppear.
     */
    private void restorePluginState() {
        SACOContainer container = getContainer();
        if (containerJson == null) {
            containerJson = JsonUtil.encode(container);
        }
        view.executeJsFunction(MODULE_API_INIT, new Object[] { containerJson }, null);
        
        if (pluginState == null) {
            // Prefers the in-memory state and falls back to the AppState cache keyed by container
            // identifier, which covers a freshly created fragment.
            pluginState = AppState.getCachedAttachModuleState(getActivity(), container.getIdentifier());
        }

        JSONObject params = null;
        if (pluginState != null) {
            try {
                // State that cannot be parsed is only logged, and an empty object is used, so
                // willAppear still runs.
                params = new JSONObject(pluginState);
            } catch (JSONException e) {
                Log.d(LOG_TAG, e.toString());
            }
        }

        if (params == null) {
            params = new JSONObject();
        }

        try {
            // These two keys overwrite any same-named keys in the restored state; showSettings is
            // false in museum mode.
            params.put(PARAM_IS_ANDROID, true);
            params.put(PARAM_SHOW_SETTINGS, !AppState.inMuseumMode(getActivity()));
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.toString());
        }
        view.executeJsFunction(MODULE_API_WILL_APPEAR, new Object[] { params }, null);
        // Set before handleViewAppearance so that a later pause clears it and the next resume
        // restores again.
        isPluginStateRestored = true;
        handleViewAppearance();
    }

    /**
     * Called from the size listener and after a restore; without a known size it does nothing. For
     * a 1080x1920 view it sends didAppear({"width":1080,"height":1920}) and then unlock.
     */
    private void handleViewAppearance() {
        if (!viewSizeAvailable) {
            // didAppear needs the view size; it is sent once the size is known
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("width", viewWidth);
            params.put("height", viewHeight);
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.toString());
        }
        view.executeJsFunction(MODULE_API_DID_APPEAR, new Object[] { params }, null);
        view.executeJsFunction(MODULE_API_UNLOCK_PLUGIN, null, null);
        Log.d(LOG_TAG, "Attach module resumed.");
    }

    @Override
    public void onPause() {
        super.onPause();
        locationModule.onPause();

        final Activity activity = getActivity();
        final SACOContainer container = getContainer();

        if (!viewClient.isPluginLoaded()) {
            // the plugin has not received any calls yet, so the queued ones are dropped and queued again on resume
            view.clearPendingJsCalls();
            // Clearing the flag makes onResume queue init and willAppear again.
            isPluginStateRestored = false;
            return;
        }

        // The page's return value is its state. The handler runs on the UI thread, keeps the state
        // in memory and caches it per container identifier; the activity and container are
        // captured because the result arrives later.
        view.executeJsFunction(MODULE_API_WILL_DISAPPEAR, null, new JavascriptResultHandler(activity) {
            @Override
            protected void onResult(String result) {
                pluginState = result;
                AppState.cacheAttachModuleState(activity, container.getIdentifier(), pluginState);
            }
        });
        view.executeJsFunction(MODULE_API_DID_DISAPPEAR, null, null);
        // Lock is sent after the disappear calls, so the page is suspended last.
        view.executeJsFunction(MODULE_API_LOCK_PLUGIN, null, null);
        isPluginStateRestored = false;
        Log.d(LOG_TAG, "Attach module suspended.");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the location module's state with the fragment's bundle.
        locationModule.saveStateTo(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view cleared, a later onServiceConnected skips initPlugin until a new view is
        // created.
        view = null;
        viewClient = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationModule.detach();
        locationModule = null;
        pluginActionHandler = null;
        attachAccess = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are offered to the location module first; only the ones it does not
        // consume reach the superclass.
        if (locationModule.onRequestPermissionsResult(requestCode, grantResults)) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Commands the page can send; commandText is the action segment of an "sa" URL.
     */
    public enum PluginAction {

        NAV_BACK("didPressNavBackButton"),
        NAV_SETTINGS("didPressSettingsButton"),
        NAV_KEYPAD("didPressKeyPadButton"),
        SELECT_EXHIBIT("presentExhibit"),
        SELECT_CONTAINER("presentContainer"),
        SELECT_ENTITY("presentEntity"),
        LOG("log");

        public final String commandText;

        private PluginAction(String commandText) {
            this.commandText = commandText;
        }

        /**
         * Linear search by exact text; an unknown or null command yields null.
         */
        public static PluginAction getAction(String commandString) {
            for (PluginAction action : PluginAction.values()) {
                if (action.commandText.equals(commandString)) {
                    return action;
                }
            }

            return null;
        }
    }

    /**
     * Implemented by the hosting activity; receives each decoded page command with its optional
     * decoded data.
     */
    public interface PluginActionHandler {
        public void handlePluginAction(AttachAccessModule module, PluginAction action, String data);
    }

    private abstract class JavascriptResultHandler {
        private final Activity activity;

        public JavascriptResultHandler(Activity screen) {
            this.activity = screen;
        }

        public void handleResult(final String result) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onResult(result);
                }
            });
        }

        public void handleError() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onError();
                }
            });
        }


        /**
         * By default errors are ignored; only the willDisappear handler overrides onResult.
         */
        protected void onError() {}

        protected abstract void onResult(String result);
    }

    /**
     * Exposed to the page under INTERFACE_NAME. It maps call ids to pending callbacks; access is
     * synchronized because registration happens on the UI thread and replies arrive on the WebView
     * bridge thread.
     */
    private static class AttachJsInterface {
        private static final String INTERFACE_NAME = "AttachJsInterface";

        private final SparseArray<JavascriptCallback> callbacks = new SparseArray<>(7);

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void handleResult(int callbackId, String result) {
            // The entry is removed before dispatch, so each id is answered at most once.
            JavascriptCallback callback = unregisterCallback(callbackId);
            Log.d(INTERFACE_NAME, String.format("Javascript call OK: id = %d result = '%s' call = %s", callbackId, result, callback.url));
            callback.handleJavascriptResult(result);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void handleError(int callbackId, String message) {
            JavascriptCallback callback = unregisterCallback(callbackId);
            Log.e(INTERFACE_NAME, String.format("Javascript call failed: message = '%s' id = %d call = %s", message, callbackId, callback.url));
            callback.handleJavascriptError();
        }

        public void registerCallback(JavascriptCallback callback) {
            synchronized (this) {
                callbacks.put(callback.id, callback);
            }
        }

        private JavascriptCallback unregisterCallback(int callbackId) {
            JavascriptCallback  callback;
            synchronized (this) {
                callback = callbacks.get(callbackId);
                callbacks.delete(callbackId);
            }
            return callback;
        }
    }

    public static class JavascriptCallback {
        private static final String JS_PREFIX = "javascript:";
        /**
         * Counter shared by all callbacks and incremented in the constructor, which runs from
         * executeJsFunction.
         */
        private static int callId = 0;

        public final int id;
        public final String url;
        private final JavascriptResultHandler resultHandler;

        private JavascriptCallback(String functionName, Object[] arguments, JavascriptResultHandler resultHandler) {
            // Math.max keeps ids positive after int overflow: incrementing Integer.MAX_VALUE gives
            // Integer.MIN_VALUE, so that call gets id 1. Id 0 is never produced.
            id = Math.max(1, ++callId);
            url = createFunctionCall(functionName, arguments);
            this.resultHandler = resultHandler;
        }

        /**
         * String arguments are placed inside double quotes; any other object is inserted through
         * toString, so a JSONObject becomes a JS object literal. For example, f with arguments "a"
         * and 2 becomes f("a",2); null arguments give f().
         */
        private String createFunctionCall(String functionName, Object[] arguments) {
            StringBuilder call = new StringBuilder(functionName);
            call.append("(");

            if (arguments != null) {
                int count = arguments.length;

                for (int i = 0; i < count; i++) {
                    Object arg = arguments[i];
                    boolean isString = arg instanceof String;
                    if (isString) {
                        call.append('"');
                    }
                    call.append(arg);
                    if (isString) {
                        call.append('"');
                    }

                    if (i < (count - 1)) {
                        call.append(",");
                    }
                }
            }

            call.append(")");

            return wrapFunction(call);
        }

        /**
         * For id 3 and call f(), this yields
         * javascript:try{AttachJsInterface.handleResult(3,f());}catch(e){AttachJsInterface.handleError(3,
         * e.message);}; so the page always reports back under the same id.
         */
        private String wrapFunction(StringBuilder call) {
            return new StringBuilder(JS_PREFIX)
                    .append("try{")
                    .append(AttachJsInterface.INTERFACE_NAME)
                    .append(".handleResult(").append(id).append(",").append(call).append(");")
                    .append("}catch(e){")
                    .append(AttachJsInterface.INTERFACE_NAME)
                    .append(".handleError(").append(id).append(", e.message);")
                    .append("};")
                    .toString();
        }

        /**
         * A callback without a handler is fire-and-forget; the reply is only logged.
         */
        public void handleJavascriptResult(String result) {
            if (resultHandler != null) {
                resultHandler.handleResult(result);
            }
        }

        public void handleJavascriptError() {
            if (resultHandler != null) {
                resultHandler.handleError();
            }
        }
    }

    /**
     * Link handler with INTERNAL behaviour. It intercepts "sa" URLs as plugin commands and records
     * when the page has finished loading.
     */
    private static class AttachWebViewClient extends HTMLFragment.LinkHandler {
        private static final String SOPHIA_URL_SCHEME = "sa";

        public interface OnPluginLoadedListener {
            public void onPluginReady();
        }

        private final AttachAccessModule accessModule;
        private PluginActionHandler actionHandler;
        private OnPluginLoadedListener pluginLoadedListener;
        /**
         * Set by the first onPageFinished and never cleared for this client.
         */
        private boolean isPluginLoaded = false;

        public AttachWebViewClient(AttachAccessModule accessModule) {
            super(AppConfig.HTMLLinkBehaviour.INTERNAL);
            this.accessModule = accessModule;
        }

        public boolean isPluginLoaded() {
            return isPluginLoaded;
        }

        /**
         * If the page has already loaded, the new listener is notified at once, so no ready signal
         * is missed.
         */
        private void setOnPluginLoadedListener(OnPluginLoadedListener listener) {
            pluginLoadedListener = listener;
            if (isPluginLoaded && (pluginLoadedListener != null)) {
                pluginLoadedListener.onPluginReady();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(SOPHIA_URL_SCHEME)) {
                // sa://action/opt-data
                int actionEnd = url.indexOf("/", 5); //5 is the index required to skip the sa:// part and start on action
                if (actionEnd < 0) {
                    actionEnd = url.length();
                }
                PluginAction action = PluginAction.getAction(url.substring(5, actionEnd));

                String data = null; //optional, action dependent
                actionEnd += 1;
                if (actionEnd < url.length()) {
                    data = Uri.decode(url.substring(Math.min(actionEnd, url.length())));
                }

                // A known action is always consumed (returns true), even when no handler is set;
                // LOG is also written to the plugin log before forwarding.
                if (action != null) {
                    if (action == PluginAction.LOG) {
                        Log.d(PLUGIN_LOG_TAG, String.valueOf(data));
                    }

                    if (actionHandler != null) {
                        actionHandler.handlePluginAction(accessModule, action, data);
                    }

                    return true;
                }

                // An "sa" URL with an unknown action is logged and then passed to the default link
                // handling.
                Log.e(LOG_TAG, "Null attach command received");
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Each finished page load notifies the listener, which flushes the queued JavaScript
            // calls.
            isPluginLoaded = true;
            if (pluginLoadedListener != null) {
                pluginLoadedListener.onPluginReady();
            }
        }

        public void setPluginActionHandler(PluginActionHandler handler) {
            actionHandler = handler;
        }
    }

    private static class AttachWebView extends WebView {
        private final AttachWebViewClient viewClient;
        /**
         * FIFO queue of javascript: URLs waiting for the page to finish loading.
         */
        private final LinkedBlockingQueue<String> queuedJavascriptCalls;
        private final AttachJsInterface jsInterface;
        private OnSizeChangedListener sizeChangedListener;

        interface OnSizeChangedListener {

            void onSizeChanged(int width, int height);
        }

        public AttachWebView(Context context, AttachWebViewClient viewClient) {
            super(context);
            this.viewClient = viewClient;
            setWebViewClient(viewClient);
            // A fresh client has not loaded a page yet, so this listener cannot fire before the
            // queue below is created.
            viewClient.setOnPluginLoadedListener(new AttachWebViewClient.OnPluginLoadedListener() {
                @Override
                public void onPluginReady() {
                    processQueuedJavascriptCalls();
                }
            });

            queuedJavascriptCalls = new LinkedBlockingQueue<>();

            setVerticalScrollBarEnabled(false);
            setHorizontalScrollBarEnabled(false);
            setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            WebSettings webSettings = getSettings();
            webSettings.setSupportZoom(false);
            // JavaScript is required for the call protocol; geolocation lets the page use
            // location.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setGeolocationEnabled(true);

            jsInterface = new AttachJsInterface();
            // Registered under the name that wrapFunction embeds in every call.
            addJavascriptInterface(jsInterface, AttachJsInterface.INTERFACE_NAME);
        }

        /**
         * The callback is registered before any loading, so a reply always finds it. A call runs
         * at once only if the page has loaded and nothing is queued; otherwise it is queued behind
         * earlier calls to keep the order.
         */
        private void executeJsFunction(String functionName, Object[] arguments, JavascriptResultHandler resultHandler) {
            JavascriptCallback callback = new JavascriptCallback(functionName, arguments, resultHandler);
            jsInterface.registerCallback(callback);
            if (viewClient.isPluginLoaded() && queuedJavascriptCalls.isEmpty()) {
                loadUrl(callback.url);
            } else {
                queuedJavascriptCalls.offer(callback.url);
            }
        }

        private void processQueuedJavascriptCalls() {
            while (!queuedJavascriptCalls.isEmpty()) {
                // Drains the queue in the order the calls were issued.
                loadUrl(queuedJavascriptCalls.poll());
            }
        }

        public void clearPendingJsCalls() {
            queuedJavascriptCalls.clear();
        }

        public void setOnSizeChangedListener(OnSizeChangedListener listener) {
            sizeChangedListener = listener;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Passes only the new width and height on to the module.
            if (sizeChangedListener != null) {
                sizeChangedListener.onSizeChanged(w, h);
            }
        }
    }
}
