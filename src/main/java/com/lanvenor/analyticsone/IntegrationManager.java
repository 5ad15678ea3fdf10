/*
 * Owns the integrations and delivers work to them on one background HandlerThread. Integration
 * classes are looked up by name and built reflectively in the constructor, then an INITIALIZE
 * message placed at the front of the handler queue initializes them; until that finishes, actions
 * wait in a queue and result callbacks in a map. Callers on any thread use the post methods, which
 * wrap work in messages that IntegrationHandler unwraps on the background thread into initialize,
 * dispatchAction, dispatchTrackingEvent or registerCallback. Once ready, each action runs against
 * every surviving integration in list order.
 */
package com.lanvenor.analyticsone;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import com.lanvenor.analyticsone.payload.EventPayload;
import com.lanvenor.analyticsone.payload.IdentifyPayload;
import com.lanvenor.analyticsone.payload.Payload;
import com.lanvenor.analyticsone.payload.ScreenPayload;
import com.lanvenor.analyticsone.payload.SessionPayload;

import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

class IntegrationManager {
    final AnalyticsOne analytics;
    final Application application;
    final Handler handler;
    final HandlerThread handlerThread;
    /**
     * Filled on the constructing thread before the handler thread handles any message;
     * integrations whose initialize throws are removed from it during initialization.
     */
    final List<Integration> integrations = new ArrayList<Integration>();
    /**
     * Volatile so a read from any thread sees the change made at the end of initialize, after
     * queued actions have been flushed.
     */
    volatile boolean ready = false;

    /**
     * Callbacks waiting for initialization, keyed by integration key or by "All Analytics";
     * created on first registration and set to null once initialize has used them.
     */
    Map<String, AnalyticsOne.ResultCallback> callbacks;
    /**
     * Actions that arrived before ready, kept in arrival order; created on first use and set to
     * null once flushed.
     */
    Queue<IntegrationAction> pendingActions;

    synchronized static IntegrationManager create(AnalyticsOne analytics) {
        return new IntegrationManager(analytics);
    }

    IntegrationManager(AnalyticsOne analytics) {
        this.analytics = analytics;
        application = analytics.getApplication();
        // Background priority schedules this thread below the UI thread.
        handlerThread = new HandlerThread("AnalyticsOne-IntegrationManager", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // start() must come first: getLooper() returns null for a thread that was never started.
        handler = new IntegrationHandler(handlerThread.getLooper(), this);
        // Integrations are loaded before INITIALIZE is posted, so the list is complete when the
        // handler thread first reads it.
        loadBundledIntegrations();
        postInitialize();
    }

    private void loadBundledIntegrations() {
        // Each condition compares two constant strings, so the first two classes are always tried
        // and the third is never tried.
        if ("true".equalsIgnoreCase("true")) {
            loadIntegration("com.lanvenor.analyticsone.integrations.DotAnalyticsIntegration");
        }
        if ("true".equalsIgnoreCase("true")) {
            loadIntegration("com.lanvenor.analyticsone.integrations.UmengAnalyticsIntegration");
        }
        if ("false".equalsIgnoreCase("true")) {
            loadIntegration("com.lanvenor.analyticsone.integrations.GoogleAnalyticsIntegration");
        }
    }

    void loadIntegration(String className) {
        try {
            // A class not packaged with the app raises ClassNotFoundException, which is only
            // logged, so that integration is simply absent.
            Class<?> integrationClass = Class.forName(className);
            // The cast is unchecked; a class that is not an Integration fails at the assignment in
            // instantiateIntegration, where it becomes an AssertionError.
            instantiateIntegration((Class<Integration>) integrationClass);
            if (analytics.getLogLevel().isEnabled()) {
                AnalyticsUtils.logDebug("Integration %s has loaded.", className);
            }
        } catch (ClassNotFoundException e) {
            if (analytics.getLogLevel().isEnabled()) {
                AnalyticsUtils.logDebug("Integration for class %s not bundled.", className);
            }
        }
    }

    private void instantiateIntegration(Class<Integration> integrationClass) {
        try {
            // Requires a no-argument constructor; setAccessible lets that constructor be private
            // or package-private.
            Constructor<Integration> defaultConstructor = integrationClass.getDeclaredConstructor();
            defaultConstructor.setAccessible(true);
            Integration integration = defaultConstructor.newInstance();
            integrations.add(integration);
        } catch (Exception e) {
            // Any reflective failure, including an exception thrown by the constructor, is
            // rethrown as an AssertionError that escapes loadIntegration and the
            // IntegrationManager constructor.
            throw new AssertionError(
                    "Could not create instance of " + integrationClass.getCanonicalName() + ".\n" + e);
        }
    }

    void postInitialize() {
        // Front of the queue so initialization runs before any message already waiting on the
        // handler.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(IntegrationHandler.INITIALIZE));
    }

    void initialize() {
        // The guard turns a repeated INITIALIZE into a no-op once ready is true.
        if (!ready) {
            initializeIntegrations();

            // The callbacks were consumed by initializeIntegrations just before; with the map
            // gone, later registrations take the ready branch of registerCallback.
            if (callbacks != null) {
                callbacks.clear();
                callbacks = null;
            }

            // Queued actions run before ready is set, and through runAction rather than
            // dispatchAction, which would only queue them again.
            flushPendingActions();

            ready = true;
        }
    }

    private void initializeIntegrations() {
        Iterator<Integration> iterator = integrations.iterator();
        // The explicit iterator lets a failed integration be removed while looping.
        while (iterator.hasNext()) {
            Integration integration = iterator.next();
            String key = integration.key();

            if (analytics.getLogLevel().isEnabled()) {
                AnalyticsUtils.logDebug("Initializing integration %s.", key);
            }

            boolean initialized;
            try {
                // Any Exception from one integration's initialize is contained here so the others
                // still get initialized.
                integration.initialize(analytics);
                initialized = true;
            } catch (Exception e) {
                initialized = false;
                if (analytics.getLogLevel().isEnabled()) {
                    AnalyticsUtils.logError(e, "Could not initialize integration %s.", key);
                }
            }

            if (initialized) {
                // A callback registered for this key receives the underlying instance only when
                // initialize succeeded; a failed integration's callback is not called.
                if (!AnalyticsUtils.isEmptyMap(callbacks)) {
                    AnalyticsOne.ResultCallback callback = callbacks.get(key);
                    if (callback != null) {
                        callback.onResult(integration.getUnderlyingInstance());
                    }
                }
            } else {
                // Removing it means no later action is dispatched to this integration.
                iterator.remove();
            }
        }

        if (!AnalyticsUtils.isEmptyMap(callbacks)) {
            // The "All Analytics" key is a global callback fired once, with a null result, after
            // every integration has been tried.
            AnalyticsOne.ResultCallback globalCallback = callbacks.get("All Analytics");
            if (globalCallback != null) {
                globalCallback.onResult(null);
            }
        }
    }

    private void flushPendingActions() {
        if (!AnalyticsUtils.isEmptyCollection(pendingActions)) {
            Iterator<IntegrationAction> iterator = pendingActions.iterator();
            while (iterator.hasNext()) {
                IntegrationAction action = iterator.next();
                runAction(action);
                iterator.remove();
            }
        }
        // Leaving the queue null lets dispatchAction create a fresh one only if it is needed
        // again.
        pendingActions = null;
    }

    /**
     * getInstance returns the same observer for the application both times, so unregister removes
     * exactly what register added; below API 14 the call does nothing.
     */
    public void setLifecycleCallbacks(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (enable)
                application.registerActivityLifecycleCallbacks(ActivityLifecycleObserver.getInstance(application, this));
            else
                application.unregisterActivityLifecycleCallbacks(ActivityLifecycleObserver.getInstance(application, this));
        }
    }

    void postAction(IntegrationAction action) {
        // Sent to the back of the queue, so posted actions run in posting order behind anything
        // already pending.
        handler.sendMessage(handler.obtainMessage(IntegrationHandler.ACTION, action));
    }

    void postTrackingEvent(Payload trackEvent) {
        handler.sendMessage(handler.obtainMessage(IntegrationHandler.TRACKING_EVENT, trackEvent));
    }

    void dispatchTrackingEvent(Payload event) {
        IntegrationAction action;
        // Maps the payload type to its action class, casting the payload to match; an unknown type
        // throws AssertionError on the handler thread.
        switch (event.getType()) {
            case identify:
                action = IntegrationAction.ofIdentify((IdentifyPayload) event);
                break;
            case screen:
                action = IntegrationAction.ofScreen((ScreenPayload) event);
                break;
            case event:
                action = IntegrationAction.ofEvent((EventPayload) event);
                break;
            case session:
                action = IntegrationAction.ofSession((SessionPayload) event);
                break;
            default:
                throw new AssertionError("unknown type " + event.getType());
        }
        dispatchAction(action);
    }

    void dispatchAction(IntegrationAction action) {
        // Before initialization finishes, actions are queued rather than dropped and later
        // replayed in order by flushPendingActions.
        if (ready) {
            runAction(action);
        } else {
            if (analytics.getLogLevel().isEnabled()) {
                AnalyticsUtils.logDebug("Enqueuing action %s.", action);
            }

            if (pendingActions == null) {
                pendingActions = new ArrayDeque<IntegrationAction>();
            }
            pendingActions.add(action);
        }
    }

    void runAction(IntegrationAction action) {
        if (analytics.getLogLevel().isEnabled()) {
            AnalyticsUtils.logDebug("Running %s on %s integrations.", action, integrations.size());
        }
        // Integrations run one after another on this thread, so a slow one delays those after it
        // and every later action.
        for (int i = 0; i < integrations.size(); i++) {
            Integration integration = integrations.get(i);
            long startTime = System.nanoTime();
            action.dispatch(integration);
            long endTime = System.nanoTime();
            // Truncated to whole milliseconds: 1,900,000 ns is logged as 1 ms.
            long timeTaken = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
            if (analytics.getLogLevel().isEnabled()) {
                AnalyticsUtils.logDebug("Took %s ms to run action %s on %s.", timeTaken, action,
                        integration.key());
            }
        }
    }

    void postRegisterCallback(String key, AnalyticsOne.ResultCallback callback) {
        // The Pair carries key and callback as one message object; the handler unpacks it into
        // registerCallback.
        handler.sendMessage(
                handler.obtainMessage(IntegrationHandler.REGISTER_CALLBACK, new Pair<String, AnalyticsOne.ResultCallback>(key, callback)));
    }

    void registerCallback(String key, AnalyticsOne.ResultCallback callback) {
        // When ready, a non-null callback is answered at once: once per integration with a
        // matching key, and with null for "All Analytics"; a key matching neither gets no call. A
        // null callback cancels a stored registration, and otherwise the callback is stored,
        // replacing any earlier one for the same key, until initialize uses it.
        if (ready && callback != null) {
            for (Integration integration : integrations) {
                if (key.equals(integration.key())) {
                    callback.onResult(integration.getUnderlyingInstance());
                }
            }
            if (key.equals("All Analytics")) {
                callback.onResult(null);
            }
        } else if (callback == null) {
            if (callbacks != null) {
                callbacks.remove(key);
            }
        } else {
            if (callbacks == null) {
                callbacks = new HashMap<String, AnalyticsOne.ResultCallback>();
            }
            callbacks.put(key, callback);
        }
    }

    /**
     * Runs on the background looper; each what code selects the manager method that receives the
     * message's obj.
     */
    static class IntegrationHandler extends Handler {
        static final int INITIALIZE = 1;
        static final int ACTION = 2;
        static final int TRACKING_EVENT = 3;
        static final int REGISTER_CALLBACK = 4;

        private final IntegrationManager manager;

        IntegrationHandler(Looper looper, IntegrationManager manager) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INITIALIZE:
                    manager.initialize();
                    break;
                case ACTION:
                    manager.dispatchAction((IntegrationAction) msg.obj);
                    break;
                case TRACKING_EVENT:
                    manager.dispatchTrackingEvent((Payload) msg.obj);
                    break;
                case REGISTER_CALLBACK:
                    // The unchecked cast matches the Pair built by postRegisterCallback.
                    Pair<String, AnalyticsOne.ResultCallback> pair = (Pair<String, AnalyticsOne.ResultCallback>) msg.obj;
                    manager.registerCallback(pair.first, pair.second);
                    break;
                default:
                    // Only the four codes above are expected; any other value throws on the
                    // handler thread.
                    throw new AssertionError("Unknown Integration Manager handler message: " + msg);
            }
        }
    }

    /**
     * Builds a manager for a given AnalyticsOne instance, as the static create method does.
     */
    interface IntegrationFactory {
        IntegrationManager createIntegrationManager(AnalyticsOne analytics);
    }
}
