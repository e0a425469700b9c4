/*
 * Watches touches in the app's activities and logs swipes and pinches. The constructor builds a
 * swipe detector and a pinch detector on the application context, then registers lifecycle
 * callbacks. Each time an activity starts or resumes, a touch listener on its content view feeds
 * every motion event to both detectors, whose listeners log the gesture through AtomLogger. The
 * two detectors are shared by all activities, and the callbacks are never unregistered.
 */
package com.belrivia.atom.sdk.ml.gestures;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrivia.atom.sdk.AtomLogger;

public class GestureDetectionManager {

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    /**
     * The application context is kept rather than an activity, so holding it does not pin any
     * activity in memory.
     */
    private final Context appContext;

    public GestureDetectionManager(Application context) {
        this.appContext = context.getApplicationContext();

        // Initialize gesture detectors
        this.gestureDetector = new GestureDetector(appContext, new GestureListener());
        this.scaleGestureDetector = new ScaleGestureDetector(appContext, new ScaleListener());

        // Must come after the detectors are built, since the callbacks attach listeners that use
        // them.
        setupActivityLifecycleCallbacks(context);
    }

    /**
     * The new instance is not stored, yet it stays reachable because the registered anonymous
     * callbacks hold a reference to it; calling this twice registers two sets of callbacks.
     */
    public static void subscribe(Application context) {
        new GestureDetectionManager(context);
    }

    /**
     * Setup Activity Lifecycle Callbacks to attach gesture detection
     * when a new activity is started or resumed.
     */
    private void setupActivityLifecycleCallbacks(Application context) {
        context.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Both started and resumed reattach; setOnTouchListener replaces any earlier
                // listener, so repeated calls do not stack listeners.
                attachGestureDetectionToRootView(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                attachGestureDetectionToRootView(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * Attach gesture detection to the root view of the current activity.
     *
     * @param activity The activity whose root view will be monitored for gestures.
     */
    private void attachGestureDetectionToRootView(Activity activity) {
        // android.R.id.content is the container holding the activity's own layout, below the
        // window decor.
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

        if (rootView != null) {
            // Returning true consumes the event so the content view keeps receiving the rest of
            // the gesture, which the detectors need; touches that a child view consumes do not
            // reach this listener.
            rootView.setOnTouchListener((v, event) -> {
                // Register gestures here
                scaleGestureDetector.onTouchEvent(event);
                // Both detectors receive every event, the scale detector first, so a two-finger
                // move can feed both.
                gestureDetector.onTouchEvent(event);
                return true;
            });
        } else {
            // Handle case where root view is not found
            Toast.makeText(appContext, "Root view not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Listener for detecting gestures like swipe up, down, left, right.
     */
    private static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distance is in pixels and velocity in pixels per second, the units GestureDetector
         * passes to onFling.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
            // e1 can be null when the detector did not see the down event, and no distance can be
            // measured then.
            if (e1 == null) return false;

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // The dominant axis decides the direction: diffX 150, diffY -40 and velocityX 300 give
            // a right swipe, while diffX 80 fails the distance test and returns false.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) onSwipeRight();
                    else onSwipeLeft();
                    return true;
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // Screen y grows downward, so a positive diffY is a swipe down.
                    if (diffY > 0) onSwipeDown();
                    else onSwipeUp();
                    return true;
                }
            }
            return false;
        }

        private void onSwipeLeft() {
            // Handle swipe left
            AtomLogger.infoLog("Gesture", "Swiped Left");
        }

        private void onSwipeRight() {
            // Handle swipe right
            AtomLogger.infoLog("Gesture", "Swiped Right");
        }

        private void onSwipeUp() {
            // Handle swipe up
            AtomLogger.infoLog("Gesture", "Swiped Up");
        }

        private void onSwipeDown() {
            // Handle swipe down
            AtomLogger.infoLog("Gesture", "Swiped Down");
        }
    }

    /**
     * Listener for detecting pinch gestures (scale gesture).
     */
    private static class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();

            // A factor above 1 means the span between fingers grew; exactly 1.0 is logged as a
            // pinch in.
            if (scaleFactor > 1.0f) {
                // Pinch Out detected
                AtomLogger.infoLog("Gesture", "Pinch Out");
            } else {
                // Pinch In detected
                AtomLogger.infoLog("Gesture", "Pinch In");
            }
            // Returning true tells the detector the event was handled, so the next scale factor is
            // measured from this event.
            return true;
        }
    }
}
