package com.daldevan.tenyuan.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Starts the activity the manifest names as launcher and runs the main looper.
 */
final class Launch {
    private Launch() {
    }

    @SuppressWarnings("unchecked")
    static MainActivity launcher() throws Exception {
        // Frames run only when a test advances the clock, so animations can be seen midway.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest; if it is not a MainActivity, the assignment
        // below throws ClassCastException.
        Class<MainActivity> type = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(type, intent).setup().get();
        // Lets startup messages and the first frames run.
        idle(100);
        return main;
    }

    /** Advances the clock in frame-sized steps, so each step runs one animation frame. */
    static void idle(long millis) {
        // 10 ms steps rounded up, e.g. idle(25) runs three steps, 30 ms in all; idle(0) runs none.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void click(View view) {
        // performClick runs the listener at once, before the clock moves.
        view.performClick();
        // Time must pass: a requested layout holds plain messages until the next frame.
        idle(20);
    }
}
