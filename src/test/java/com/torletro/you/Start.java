package com.torletro.you;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.you.activity.ulauncher.ULauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): with the server stand-in running in-process (on the shared prosody, see
 * stubs/xmpp), opens the launcher under Robolectric as a fresh install and prints what the screen
 * shows; when the launcher hands on to another screen, that screen is opened and printed too. Not a
 * test (surefire's default names leave it out): run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The server starts first: it writes its address into the app's settings before the
        // launcher opens.
        com.torletro.stubs.server.Server server = TestServer.start();
        try {
            open();
        } finally {
            server.stop();
        }
    }

    private static void open() throws Exception {
        Activity activity = Robolectric.buildActivity(ULauncherActivity.class).setup().get();
        print(activity);
        // Each screen's next started intent is taken once; the walk ends when a screen starts
        // nothing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            Class<? extends Activity> screen;
            try {
                // A screen whose class isn't on the classpath is printed by name and ends the
                // walk.
                screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("-> " + next.getComponent().getClassName() + " (not in this build yet)");
                break;
            }
            activity = Robolectric.buildActivity(screen, next).setup().get();
            // Lets the screen's posted main-thread work run before its texts are printed.
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
