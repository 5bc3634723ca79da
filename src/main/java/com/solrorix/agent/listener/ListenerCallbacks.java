/*
 * Groups two callback interfaces: one for activity pause, stop and start events, and one for
 * entering and leaving an ApplicationStateEvent together with the activity name involved.
 */
package com.solrorix.agent.listener;

import android.app.Activity;

import com.solrorix.agent.background.ApplicationStateEvent;

public class ListenerCallbacks {

    public interface ActivityStateCallback {
        public void onActivityPaused(Activity activity);

        public void onActivityStopped(Activity activity);

        public void onActivityStarted(Activity activity);
    }

    public interface ApplicationStateCallback {
        public void onStateEntered(
                ApplicationStateEvent appState, String activityName);

        public void onStateExited(
                ApplicationStateEvent appState, String activityName);
    }
}
