/*
 * Robolectric tests that drive PermissionActivity and GramLauncherActivity in the order the app
 * runs them. gate() builds the permission activity from the package's launch intent. launch()
 * builds the launcher from the intent that activity started, so every launcher test passes through
 * the gate first. Views are found by "gram_launch_" resource names. Work done off the main thread
 * is awaited by polling while idling the main looper. The data folder is gramrphud in emulated
 * external storage, the same folder DataPackInstaller.ready checks. tearDown destroys the latest
 * launcher and stops any CDN server.
 */
package com.fenretor.hudeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DataCdnStub;
import stubs.GameServerStub;

/** The permission gate and the launcher screen, run as the program joins them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivitiesTest {
    /**
     * Granting only these leaves RECORD_AUDIO for the gate to ask about.
     */
    private static final String[] STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private final File data = new File(Environment.getExternalStorageDirectory(), "gramrphud");
    /**
     * Only the most recent launcher is held. launch() overwrites it.
     */
    private ActivityController<GramLauncherActivity> controller;
    private HttpsServer cdn;

    @After public void tearDown() {
        // The back-press test destroys its launcher itself, so teardown checks before destroying
        // again.
        if (controller != null && !controller.get().isDestroyed()) controller.destroy();
        if (cdn != null) cdn.stop(0);
    }

    /**
     * Grants add up on the shadow application. The "source" extra lets tests check that the gate
     * forwards its intent's extras.
     */
    private ActivityController<PermissionActivity> gate(String... granted) {
        shadowOf(app).grantPermissions(granted);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<PermissionActivity> gate =
                Robolectric.buildActivity(PermissionActivity.class, launch.putExtra("source", "test")).setup();
        // Idling runs work the gate posted, such as starting the next activity.
        idle();
        return gate;
    }

    /**
     * With storage and audio granted, the gate starts the launcher at once without a request, and
     * that started intent builds the launcher.
     */
    private GramLauncherActivity launch() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent next = shadowOf(gate(STORAGE).get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(GramLauncherActivity.class, next).setup();
        return controller.get();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 20 s. Each pass idles the main looper so callbacks posted by
        // worker threads run and can change the checked state.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private static View view(GramLauncherActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier("gram_launch_" + name, "id", activity.getPackageName()));
    }

    private static String text(GramLauncherActivity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    /**
     * Idling after the click runs anything the click handler posted.
     */
    private static void click(GramLauncherActivity activity, String name) {
        view(activity, name).performClick();
        idle();
    }

    /**
     * A texdb folder plus SAMP/settings.ini is what the screen test treats as installed data.
     */
    private void install(String settings) throws Exception {
        new File(data, "texdb").mkdirs();
        write(new File(data, "SAMP/settings.ini"), settings);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The game must be the next started activity, and the launcher must be finishing after handing
     * off.
     */
    private static void assertGameStarted(GramLauncherActivity activity) {
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sawpc.sa.GTASA", game.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test public void permissionGateRequestsOnceThenStorageAloneDecides() {
        ActivityController<PermissionActivity> denied = gate();
        ShadowActivity.PermissionsRequest request = shadowOf(denied.get()).getLastRequestedPermission();
        // The three permissions are storage read, storage write and audio.
        assertEquals(3, request.requestedPermissions.length);
        // The resume must not ask again: the last request stays the same object.
        denied.pause().resume();
        idle();
        assertSame(request, shadowOf(denied.get()).getLastRequestedPermission());
        assertFalse(denied.get().isFinishing());
        // -1 is PackageManager.PERMISSION_DENIED for each of the three.
        denied.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1, -1});
        assertTrue(denied.get().isFinishing());
        // The first recorded start is the permission request itself. The null after it shows no
        // launcher was started once storage was denied.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(denied.get()).getNextStartedActivity().getAction());
        assertNull(shadowOf(denied.get()).getNextStartedActivity());

        PermissionActivity storageOnly = gate(STORAGE).get();
        request = shadowOf(storageOnly).getLastRequestedPermission();
        // With storage granted, only audio is asked for.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Denying audio still leads to the launcher, and the source extra is carried along.
        storageOnly.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        Intent next = shadowOf(storageOnly).getNextStartedActivity();
        assertEquals(GramLauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("test", next.getStringExtra("source"));
        assertTrue(storageOnly.isFinishing());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionActivity granted = gate().get();
        // With everything granted, no request is made at all.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertEquals("test", shadowOf(granted).getNextStartedActivity().getStringExtra("source"));
    }

    /**
     * Persian is the default language. Without data, the chip and button show the download state.
     * After install(), a second launch shows the ready state.
     */
    @Test public void launcherScreenShowsDataStateInPersianFirst() throws Exception {
        GramLauncherActivity activity = launch();
        assertEquals("لانچر گرام رول پلی", text(activity, "launcher_title_label"));
        assertEquals("Gram_Player", text(activity, "player_name_input"));
        assertEquals("دیتا", text(activity, "ready_chip_label"));
        assertEquals("دانلود دیتا", text(activity, "play_button_text"));
        // The bundled asset's data_url decides this line.
        assertEquals("دیتای بازی به صورت خودکار دانلود و نصب می‌شود.", text(activity, "news_subtitle_label"));

        install("[client]\n");
        activity = launch();
        assertEquals("آماده", text(activity, "ready_chip_label"));
        assertEquals("ورود به بازی", text(activity, "play_button_text"));
    }

    /**
     * Picking English rewrites the labels, and a fresh launch still shows English, so the choice
     * is stored. Picking Persian rewrites the labels back.
     */
    @Test public void languageRewritesLabelsAndIsKept() {
        GramLauncherActivity activity = launch();
        click(activity, "language_english_option");
        assertEquals("Gram RP Launcher", text(activity, "launcher_title_label"));
        assertEquals("DOWNLOAD DATA", text(activity, "play_button_text"));
        assertEquals("SETTINGS", text(activity, "nav_settings"));
        assertEquals("CLEAR DOWNLOAD CACHE", text(activity, "clear_download_cache"));
        activity = launch();
        assertEquals("Gram RP Launcher", text(activity, "launcher_title_label"));
        click(activity, "language_persian_option");
        assertEquals("تنظیمات", text(activity, "nav_settings"));
    }

    /**
     * A two-letter nickname gets an input error and starts nothing. Then a HUD backup in the files
     * dir is restored before the nickname is written, and the backup is deleted. The cleaned name
     * is saved in the gram_launcher32 preferences.
     */
    @Test public void playWithDataWritesNicknameAfterRestoringBackup() throws Exception {
        install("[client]\nname=Old\n");
        GramLauncherActivity activity = launch();
        EditText nickname = (EditText) view(activity, "player_name_input");
        nickname.setText("ab");
        click(activity, "play_button");
        assertNotNull(nickname.getError());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The backup's CRLF endings and hud=mine line must survive, replacing what install()
        // wrote.
        write(new File(activity.getFilesDir(), "gramrphud-hud-settings-reset.ini"), "; hud\r\n[client]\r\nname=Old\r\nhud=mine\r\n");
        nickname.setText(" New Player ");
        // nav_play triggers the same play path as play_button.
        click(activity, "nav_play");
        // " New Player " becomes "New_Player": the surrounding spaces are trimmed and the inner
        // space becomes an underscore.
        assertEquals("; hud\r\n[client]\r\nname=New_Player\r\nhud=mine\r\n", read(new File(data, "SAMP/settings.ini")));
        assertFalse(new File(activity.getFilesDir(), "gramrphud-hud-settings-reset.ini").exists());
        assertEquals("New_Player", activity.getSharedPreferences("gram_launcher32", Context.MODE_PRIVATE).getString("player_name", ""));
        assertGameStarted(activity);
    }

    /**
     * With the CDN serving the built pack, play without data shows the download overlay. It then
     * downloads, installs, writes the default nickname, hides the overlay and starts the game.
     */
    @Test public void playWithoutDataDownloadsInstallsAndStarts() throws Exception {
        cdn = DataCdnStub.start(new File("target/stubs/cdn"));
        GramLauncherActivity activity = launch();
        click(activity, "play_button");
        assertEquals(View.VISIBLE, view(activity, "data_download_overlay").getVisibility());
        await(activity::isFinishing);
        assertEquals(View.GONE, view(activity, "data_download_overlay").getVisibility());
        assertTrue(DataPackInstaller.ready(data));
        // startsWith is used because the pack's own settings lines follow the inserted name line.
        assertTrue(read(new File(data, "SAMP/settings.ini")).startsWith("[client]\nname=Gram_Player\n"));
        assertGameStarted(activity);
    }

    /**
     * With unmetered-only downloads checked, play shows the Wi-Fi message and never shows the
     * overlay.
     */
    @Test public void playWithoutDataStopsOnMeteredNetworkOrFailedDownload() throws Exception {
        GramLauncherActivity activity = launch();
        click(activity, "unmetered_downloads");
        click(activity, "play_button");
        assertEquals("برای دانلود دیتا به اینترنت بدون محدودیت / وای‌فای متصل شوید.", text(activity, "news_subtitle_label"));
        assertEquals(View.GONE, view(activity, "data_download_overlay").getVisibility());

        // No CDN answers; the incomplete data already there stays.
        click(activity, "unmetered_downloads");
        write(new File(data, "SAMP/settings.ini"), "[client]\nname=Old\n");
        click(activity, "play_button");
        String retry = "نصب دیتا ناموفق بود. اینترنت و حافظه را بررسی و دوباره تلاش کنید.";
        await(() -> text(activity, "news_subtitle_label").equals(retry));
        assertEquals("[client]\nname=Old\n", read(new File(data, "SAMP/settings.ini")));
        assertFalse(activity.isFinishing());
    }

    /**
     * The data summary counts settings.ini "[client]\n" (9 B) plus texdb/a.dat (5 B), giving 14 B
     * in 2 files. The download cache is the 3 B .part file. A second click hides the panel.
     */
    @Test public void settingsPanelShowsStorageAndVersion() throws Exception {
        install("[client]\n");
        write(new File(data, "texdb/a.dat"), "12345");
        GramLauncherActivity activity = launch();
        write(new File(activity.getCacheDir(), "gramrphud-32bit.zip.part"), "123");
        click(activity, "nav_settings");
        assertEquals(View.VISIBLE, view(activity, "settings_card").getVisibility());
        await(() -> text(activity, "data_summary").equals("دیتای بازی: 14 B (2 فایل)\nکش دانلود: 3 B"));
        assertEquals("نسخه 1.0.0 • 32-bit\n" + data.getAbsolutePath(), text(activity, "settings_version"));
        click(activity, "nav_settings");
        assertEquals(View.GONE, view(activity, "settings_card").getVisibility());
    }

    /**
     * By default, unmetered-only is off and keep-HUD is on. Both toggles survive a new launch.
     */
    @Test public void downloadOptionsAreSavedAcrossLaunches() {
        GramLauncherActivity activity = launch();
        assertFalse(((CheckBox) view(activity, "unmetered_downloads")).isChecked());
        assertTrue(((CheckBox) view(activity, "keep_hud_settings")).isChecked());
        click(activity, "unmetered_downloads");
        click(activity, "keep_hud_settings");
        activity = launch();
        assertTrue(((CheckBox) view(activity, "unmetered_downloads")).isChecked());
        assertFalse(((CheckBox) view(activity, "keep_hud_settings")).isChecked());
    }

    /**
     * The .part file in the internal cache and the zip in the external cache are both removed. The
     * status reports their total, 3 + 4 = 7 B.
     */
    @Test public void clearCacheRemovesBothArchivesFromBothFolders() throws Exception {
        GramLauncherActivity activity = launch();
        write(new File(activity.getCacheDir(), "gramrphud-32bit.zip.part"), "123");
        write(new File(activity.getExternalCacheDir(), "gramrphud-32bit.zip"), "4567");
        click(activity, "clear_download_cache");
        await(() -> text(activity, "maintenance_status").equals("کش دانلود پاک شد: 7 B"));
        assertFalse(new File(activity.getCacheDir(), "gramrphud-32bit.zip.part").exists());
        assertFalse(new File(activity.getExternalCacheDir(), "gramrphud-32bit.zip").exists());
    }

    /**
     * Confirming reset deletes old texdb files and the cached zip, then downloads the pack again.
     * With keep-HUD on by default, the old settings return with hud=mine, and the default nickname
     * replaces Old.
     */
    @Test public void resetKeepsHudSettingsAndRedownloads() throws Exception {
        cdn = DataCdnStub.start(new File("target/stubs/cdn"));
        install("[client]\nname=Old\nhud=mine\n");
        write(new File(data, "texdb/old.dat"), "old");
        GramLauncherActivity activity = launch();
        write(new File(activity.getCacheDir(), "gramrphud-32bit.zip"), "zip");
        click(activity, "reset_data");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        assertFalse(new File(data, "texdb/old.dat").exists());
        assertFalse(new File(activity.getCacheDir(), "gramrphud-32bit.zip").exists());
        assertEquals("[client]\nname=Gram_Player\nhud=mine\n", read(new File(data, "SAMP/settings.ini")));
        assertGameStarted(activity);
    }

    /**
     * The server reports 44 of 300. After the socket closes, switching to English must end with
     * the English unavailable label.
     */
    @Test public void serverStatusShowsAnswerOrUnavailable() throws Exception {
        GramLauncherActivity activity;
        try (GameServerStub server = new GameServerStub(44, 300)) {
            activity = launch();
            await(() -> text(activity, "server_status_label").equals("آنلاین"));
        }
        assertEquals("44", text(activity, "player_count_label"));
        assertEquals("44/300", text(activity, "server_slots_label"));
        click(activity, "language_english_option");
        await(() -> text(activity, "server_status_label").equals("UNAVAILABLE"));
    }

    /**
     * Each link starts an ACTION_VIEW intent with its address. After checkActivities(true), an
     * intent with no handler is not started, and the click must not crash.
     */
    @Test public void linksOpenViewIntentsAndMissingHandlersAreIgnored() {
        GramLauncherActivity activity = launch();
        String[][] links = {{"telegram_link_text", "https://t.me/example_channel"}, {"nav_telegram", "https://t.me/example_channel"},
            {"nav_panel", "https://panel.launcher.example"}, {"nav_wiki", "https://launcher.example"}};
        for (String[] link : links) {
            click(activity, link[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(link[1]), intent.getData());
        }
        shadowOf(app).checkActivities(true);
        click(activity, "nav_wiki");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Back is ignored while the cache clear runs. Its callback, arriving after destroy, must leave
     * the status text empty. An idle launcher finishes on back.
     */
    @Test public void backIsIgnoredWhileBusyAndLateCallbacksDoNothing() throws Exception {
        GramLauncherActivity activity = launch();
        File part = new File(activity.getCacheDir(), "gramrphud-32bit.zip.part");
        write(part, "1");
        view(activity, "clear_download_cache").performClick();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The task clears the cache and posts its callback, which waits on the main looper.
        for (int i = 0; i < 1000 && part.exists(); i++) Thread.sleep(10);
        // The extra pause lets the worker post its callback before destroy, so the callback runs
        // only afterwards.
        Thread.sleep(100);
        controller.destroy();
        idle();
        assertEquals("", text(activity, "maintenance_status"));

        GramLauncherActivity idleActivity = launch();
        idleActivity.onBackPressed();
        assertTrue(idleActivity.isFinishing());
    }
}
