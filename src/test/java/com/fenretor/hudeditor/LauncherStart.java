/*
 * Runs app startup without assertions. It grants all three permissions and starts the game server
 * and CDN. It builds whichever activity the manifest's launch intent names, then builds the
 * activity that one started. Finally it prints seven launcher labels. Both classes are resolved by
 * name from the intents, so the run follows the manifest rather than fixed classes.
 */
package com.fenretor.hudeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DataCdnStub;
import stubs.GameServerStub;

/**
 * Starts the program as Android does, with the stand-ins running: the launcher activity of the
 * manifest with every permission granted, then the activity it starts. Prints the launcher screen.
 * Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        try (GameServerStub server = new GameServerStub(44, 300)) {
            DataCdnStub.start(new File("target/stubs/cdn"));
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass makes a launch component that is not an Activity fail here with
            // ClassCastException.
            Activity gate = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Idling runs the gate's posted start, so getNextStartedActivity has an intent.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(gate).getNextStartedActivity();
            Activity launcher = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Waits at most 150 × 20 ms = 3 s while the status still shows "…", idling so the
            // server answer can be shown.
            for (int i = 0; i < 150 && text(launcher, "server_status_label").equals("…"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (String name : new String[] {"launcher_title_label", "ready_chip_label", "play_button_text",
                    "news_subtitle_label", "server_status_label", "player_count_label", "server_slots_label"}) {
                System.out.println(name + ": " + text(launcher, name));
            }
        }
    }

    /**
     * Same "gram_launch_" id lookup as the activity tests, kept local because those helpers are
     * private.
     */
    private static String text(Activity activity, String name) {
        int id = activity.getResources().getIdentifier("gram_launch_" + name, "id", activity.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
