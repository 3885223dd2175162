/*
 * Plain holder classes that carry platform callbacks and control signals across the EventBus, so
 * subscribers get activity results, permission answers, configuration changes and lifecycle steps
 * without holding the activity. Each payload is set once in its constructor and exposed read-only.
 * The empty classes are pure signals: their type alone selects which subscriber method runs.
 */
package com.renratia.events;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * The events posted on the EventBus between the activities, their task fragments and the plug-ins.
 */
public final class Events {

    private Events() {
    }

    public static class OnActivityResultEvent {
        private final int requestCode;
        private final int resultCode;
        private final Intent data;

        /**
         * data may be null, as the platform passes it on unchanged when the called activity
         * returned no intent.
         */
        public OnActivityResultEvent(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }

    public static class OnRequestPermissionsResultEvent {
        private final int requestCode;
        private final String[] permissions;
        private final int[] grantResults;

        /**
         * The arrays are stored as given, not copied, so every subscriber shares the caller's
         * arrays. Entries in permissions and grantResults match by index.
         */
        public OnRequestPermissionsResultEvent(int requestCode, String[] permissions, int[] grantResults) {
            this.requestCode = requestCode;
            this.permissions = permissions;
            this.grantResults = grantResults;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int[] getGrantResults() {
            return grantResults;
        }
    }

    /** The video's first frame is drawn: whatever covers the game may go. */
    public static class RemoveOverlayEvent {
    }

    /**
     * Posted to hold Unity paused. The game activity sets a flag so that its own onResume leaves
     * the player paused until a ResumeUnityEvent clears the flag.
     */
    public static class PauseUnityEvent {
    }

    public static class ResumeUnityEvent {
    }

    public static class OnConfigurationChangedEvent {
        private final Configuration newConfig;

        public OnConfigurationChangedEvent(Configuration newConfig) {
            this.newConfig = newConfig;
        }

        public Configuration getNewConfig() {
            return newConfig;
        }
    }

    public static class OnLifecycleEvent {
        /**
         * The game activity posts PAUSE after pausing Unity, RESUME after any resume of Unity, and
         * DESTROY before it unregisters from the bus.
         */
        public enum Event { PAUSE, RESUME, DESTROY }

        private final Event event;

        public OnLifecycleEvent(Event event) {
            this.event = event;
        }

        public Event getEvent() {
            return event;
        }
    }
}
