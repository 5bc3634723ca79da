/*
 * Fans lifecycle news out to three listener lists. Activity steps go to the activity listeners. A
 * move to the background goes to the lifecycle listeners as BACKGROUND entered. A return to the
 * front goes to them as BACKGROUND exited, and then runs every registered task. All lists share
 * one process-wide instance, and each list keeps listeners in registration order.
 */
package com.solrorix.agent.background;

import android.app.Activity;

import com.solrorix.agent.listener.ListenerCallbacks;
import com.solrorix.agent.listener.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands activity steps and application state changes from the lifecycle listener to the agent's
 * listeners. notifyBackground is called when the app has left the front, notifyForeground when it
 * is back there.
 */
public class ApplicationStateMonitor {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ApplicationStateMonitor instance = new ApplicationStateMonitor();
    /**
     * Copy-on-write lists let a listener add or remove listeners while a dispatch loop runs,
     * without a ConcurrentModificationException. The running loop keeps the snapshot it started
     * with.
     */
    private final List<Task> taskListeners = new CopyOnWriteArrayList<Task>();
    private final List<ListenerCallbacks.ApplicationStateCallback> lifecycleListeners =
            new CopyOnWriteArrayList<ListenerCallbacks.ApplicationStateCallback>();
    private final List<ListenerCallbacks.ActivityStateCallback> activityListeners =
            new CopyOnWriteArrayList<ListenerCallbacks.ActivityStateCallback>();

    private ApplicationStateMonitor() {
    }

    public static ApplicationStateMonitor getInstance() {
        return instance;
    }

    /**
     * Duplicates are kept: a task added twice runs twice, and remove drops one occurrence per
     * call.
     */
    public void addTaskListener(Task task) {
        taskListeners.add(task);
    }

    public void removeTaskListener(Task task) {
        taskListeners.remove(task);
    }

    public void addLifecycleListener(ListenerCallbacks.ApplicationStateCallback listener) {
        lifecycleListeners.add(listener);
    }

    public void removeLifecycleListener(ListenerCallbacks.ApplicationStateCallback listener) {
        lifecycleListeners.remove(listener);
    }

    public void addActivityListener(ListenerCallbacks.ActivityStateCallback listener) {
        activityListeners.add(listener);
    }

    public void removeActivityListener(ListenerCallbacks.ActivityStateCallback listener) {
        activityListeners.remove(listener);
    }

    /**
     * The dispatch methods call listeners on the caller's thread, in the order they were added; an
     * exception from one listener stops the rest.
     */
    public void dispatchActivityPaused(Activity activity) {
        for (ListenerCallbacks.ActivityStateCallback listener : activityListeners) {
            listener.onActivityPaused(activity);
        }
    }

    public void dispatchActivityStarted(Activity activity) {
        for (ListenerCallbacks.ActivityStateCallback listener : activityListeners) {
            listener.onActivityStarted(activity);
        }
    }

    public void dispatchActivityStopped(Activity activity) {
        for (ListenerCallbacks.ActivityStateCallback listener : activityListeners) {
            listener.onActivityStopped(activity);
        }
    }

    public void notifyBackground(String activityName) {
        for (ListenerCallbacks.ApplicationStateCallback listener : lifecycleListeners) {
            listener.onStateEntered(ApplicationStateEvent.BACKGROUND, activityName);
        }
    }

    public void notifyForeground(String activityName) {
        for (ListenerCallbacks.ApplicationStateCallback listener : lifecycleListeners) {
            listener.onStateExited(ApplicationStateEvent.BACKGROUND, activityName);
        }
        // Tasks run after every lifecycle listener has heard of the exit. They stay registered, so
        // they run again on each return to the front.
        for (Task task : taskListeners) {
            task.execute();
        }
    }
}
