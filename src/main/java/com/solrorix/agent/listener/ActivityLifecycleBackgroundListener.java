/*
 * Watches activity lifecycle and memory-trim callbacks to decide when the app moves to the
 * background or foreground, and reports each move to ApplicationStateMonitor. Pause, start and
 * stop are passed straight to the monitor. Resume records the activity's class name and wraps its
 * window callback so that touches reach TouchTracker. Background detection is a chain of
 * ListenerHandler messages. A save-instance-state callback schedules a check, which may post a
 * background notice and then poll until AgentUtils.isForeground reports the recorded activity
 * again, which posts a foreground notice. Handler messages run on the thread that built the
 * listener, while the monitor notifications run one at a time on a single-thread executor.
 */
package com.solrorix.agent.listener;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.solrorix.agent.background.ApplicationStateMonitor;
import com.solrorix.agent.thread.NamedThreadFactory;
import com.solrorix.agent.util.AgentUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class ActivityLifecycleBackgroundListener extends BaseAgentListener implements Application.ActivityLifecycleCallbacks {

    /**
     * These are the message codes handled by ListenerHandler; note that MSG_TRIM_MEMORY leads to a
     * foreground notification, not a background one.
     */
    private static final int MSG_TRIM_MEMORY = 0xC350; // 50000
    private static final int MSG_FOREGROUND_CHECK = 0xC351; // 50001
    private static final int MSG_BACKGROUND_NOTIFY = 0xC352; // 50002
    private static final int MSG_SAVE_STATE_CHECK = 0xC353; // 50003

    private static final String TAG = ActivityLifecycleBackgroundListener.class.getName();
    private Context context;
    private String currentActivityName;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * constructs the listener; that thread must have a Looper or construction throws.
     */
    private ListenerHandler handler = new ListenerHandler(this);
    /**
     * A single worker thread, so monitor notifications run off the handler thread and in the order
     * they were submitted.
     */
    protected final ScheduledExecutorService executor;
    /**
     * Set at save-instance-state and cleared at stop or destroy; only the delayed save-state check
     * reads it.
     */
    private boolean inForeground = true;

    public ActivityLifecycleBackgroundListener(Context context) {
        this.context = context;
        this.executor = Executors
                .newSingleThreadScheduledExecutor(new NamedThreadFactory(TAG));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        inForeground = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ApplicationStateMonitor.getInstance().dispatchActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Recorded at each resume and read by every notification and foreground check; the
        // notification tasks read it only when they run, so a resume in between changes the name
        // they report.
        currentActivityName = activity.getComponentName().getClassName();
        Window window = activity.getWindow();
        Window.Callback callback = window.getCallback();
        // Touch events on this window now pass through TouchTracker before the callback that was
        // installed when the activity resumed. A window wrapped at an earlier resume keeps its one
        // wrapper, so that each touch is reported once.
        if (!(callback instanceof WindowCallbackWrapper)) {
            WindowCallbackWrapper windowCallbackWrapper = new WindowCallbackWrapper(activity, callback);
            window.setCallback(windowCallbackWrapper);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity,
                                            Bundle outState) {
        inForeground = true;
        // The 80 ms delay lets a stop or destroy that arrives meanwhile clear inForeground, so the
        // check then does nothing; several saves inside the window collapse into one check,
        // because handling removes the rest.
        handler.sendEmptyMessageDelayed(MSG_SAVE_STATE_CHECK, 80);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ApplicationStateMonitor.getInstance().dispatchActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ApplicationStateMonitor.getInstance().dispatchActivityStopped(activity);
        inForeground = false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only these three levels act; any other level does nothing here beyond the superclass
        // call.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                handler.sendEmptyMessage(MSG_TRIM_MEMORY);
                break;
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                handler.sendEmptyMessage(MSG_BACKGROUND_NOTIFY);
                break;
        }
    }

    /**
     * Static and holding the listener only weakly, so queued messages do not keep it reachable;
     * once it is collected, handleMessage drops them.
     */
    private static class ListenerHandler extends Handler {
        private WeakReference<ActivityLifecycleBackgroundListener> listenerRef;

        private ListenerHandler(ActivityLifecycleBackgroundListener listener) {
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActivityLifecycleBackgroundListener listener = listenerRef.get();
            if (listener == null) return;
            super.handleMessage(msg);
            // Any throwable from a check, a post or a submit is swallowed, so a failure loses that
            // message's work without reaching the Looper.
            try {
                switch (msg.what) {
                    case MSG_TRIM_MEMORY:
                        Runnable foregroundRunnable = new Runnable() {
                            @Override
                            public void run() {
                                ApplicationStateMonitor.getInstance()
                                        .notifyForeground(listener.currentActivityName);
                            }
                        };
                        listener.executor.submit(foregroundRunnable);
                        // Clears copies of this code that are still queued, so several trims
                        // before handling give one notification.
                        listener.handler.removeMessages(MSG_TRIM_MEMORY);
                        break;
                    case MSG_FOREGROUND_CHECK:
                        if (!AgentUtils.isForeground(listener.context, listener.currentActivityName)) {
                            // Polls once a second until the recorded activity is reported in the
                            // foreground, with no limit on retries.
                            listener.handler.sendEmptyMessageDelayed(MSG_FOREGROUND_CHECK, 1000);
                        } else {
                            Runnable executeRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationStateMonitor.getInstance()
                                            .notifyForeground(listener.currentActivityName);
                                }
                            };
                            listener.executor.submit(executeRunnable);
                            listener.handler.removeMessages(MSG_FOREGROUND_CHECK);
                        }
                        break;
                    case MSG_BACKGROUND_NOTIFY:
                        Runnable backgroundRunnable = new Runnable() {
                            @Override
                            public void run() {
                                ApplicationStateMonitor.getInstance()
                                        .notifyBackground(listener.currentActivityName);
                            }
                        };
                        listener.executor.submit(backgroundRunnable);
                        listener.handler.removeMessages(MSG_BACKGROUND_NOTIFY);
                        break;
                    case MSG_SAVE_STATE_CHECK:
                        // Background is assumed only if no stop or destroy cleared the flag since
                        // the save, and the recorded activity is not in the foreground. For
                        // example, a save at 0 ms leads to a check at 80 ms that finds the
                        // activity hidden; it posts the background notice, and the first
                        // foreground poll follows at 3080 ms.
                        if (listener.inForeground
                                && !AgentUtils.isForeground(listener.context,
                                listener.currentActivityName)) {
                            listener.handler.sendEmptyMessage(MSG_BACKGROUND_NOTIFY);
                            listener.handler.sendEmptyMessageDelayed(MSG_FOREGROUND_CHECK, 3000);
                        }
                        listener.handler.removeMessages(MSG_SAVE_STATE_CHECK);
                        break;
                }
            } catch (Throwable e) {
            }
        }
    }
}
