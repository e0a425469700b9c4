/*
 * Logs pinch and swipe gestures made anywhere in an app's activities. Creating an instance builds
 * one GestureDetector and one ScaleGestureDetector on the application context and registers
 * lifecycle callbacks with the application. Each time an activity starts or resumes, a touch
 * listener on its content view feeds every event to both detectors, and their listeners turn
 * recognised gestures into info log lines.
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
    public static final String TAG = "GestureDetectionManager";

    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleGestureDetector;
    public final Context appContext;

    public GestureDetectionManager(Application application) {
        this.appContext = application.getApplicationContext();
        gestureDetector = new GestureDetector(appContext, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(appContext, new ScaleListener());
        setupActivityLifecycleCallbacks(application);
    }

    /**
     * The new instance is not stored, but it stays reachable through the registered callbacks and
     * the touch listeners that use its detectors; calling this twice registers two sets of
     * callbacks.
     */
    public static void subscribe(Application application) {
        // This will automatically attach to the correct activity
        new GestureDetectionManager(application);
    }

    public final void setupActivityLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Attaching on start and again on resume is harmless because setOnTouchListener
                // keeps only the last listener set on the view.
                attachGestureDetectionToRootView(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Also attach here for cases when the activity is resumed after being paused
                attachGestureDetectionToRootView(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {/* ignored */}

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    public final void attachGestureDetectionToRootView(Activity activity) {
        // The touch listener on the content frame runs only for touches that no child view
        // consumes.
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView != null) {
            // Set the touch listener on the root view
            rootView.setOnTouchListener((view, event) -> {
                // The scale detector sees each event before the gesture detector; returning true
                // consumes the down event so this view keeps receiving the rest of the gesture.
                scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                return true;
            });
        } else {
            Toast.makeText(appContext, "Root view not found", Toast.LENGTH_SHORT).show();
        }
    }

    public static class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            // A factor above 1 means the fingers moved apart since the last event; exactly 1 falls
            // into the Pinch In branch.
            if (detector.getScaleFactor() > 1) {
                // outward pinch
                AtomLogger.infoLog(TAG, "Pinch Out");
            } else {
                // inward pinch
                AtomLogger.infoLog(TAG, "Pinch In");
            }
            // Returning true makes the detector measure the next factor from this event.
            return true;
        }
    }

    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distance in pixels and speed in pixels per second; both must be exceeded on the dominant
         * axis.
         */
        public static final int SWIPE_THRESHOLD = 100;
        public static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
            // Without the down event no distance can be measured, so the fling is not handled.
            if (e1 == null) return false;

            final float diffY = e2.getY() - e1.getY();
            final float diffX = e2.getX() - e1.getX();

            // Example: down at (0,0), up at (150,40), velocityX 500, so 150 beats 40, 150 > 100
            // and 500 > 100, diffX is positive, Swiped Right is logged and true returned. Equal
            // distances take the vertical branch.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onSwipeRight();
                    } else {
                        onSwipeLeft();
                    }
                    return true;
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                    return true;
                }
            }
            // Reached when the dominant axis misses either threshold; the other axis is never
            // tried.
            return false;
        }

        public final void onSwipeLeft() {
            AtomLogger.infoLog(TAG, "Swiped Left");
        }

        public final void onSwipeRight() {
            AtomLogger.infoLog(TAG, "Swiped Right");
        }

        public final void onSwipeUp() {
            AtomLogger.infoLog(TAG, "Swiped Up");

        }

        public final void onSwipeDown() {
            AtomLogger.infoLog(TAG, "Swiped Down");

        }
    }
}
