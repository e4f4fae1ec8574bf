/*
 * Runs the launcher screen. It reads a download address and expected hash from a bundled JSON
 * asset, lets the player choose a nickname and a language, and then either starts the game or
 * first downloads and installs the data pack into the gramrphud folder on external storage. Slow
 * work runs on a two-thread executor and posts its results back with runOnUiThread: storage scans,
 * cache clearing, data reset, download and install, and a UDP server query. The busy flag
 * serialises the play and maintenance actions, and the destroyed flag turns posted UI callbacks
 * into no-ops. Before launching, a pending HUD-settings backup is restored and the nickname is
 * written into SAMP/settings.ini through AtomicFile.
 */
package com.fenretor.hudeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.AtomicFile;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 32-bit launcher: nickname entry, external data download/installation and storage maintenance. */
public final class GramLauncherActivity extends Activity {
    private static final String TAG = "GramLauncher32";
    /**
     * Two threads let the server query started from onCreate run alongside a storage scan or a
     * download. onDestroy calls shutdownNow on this pool to interrupt whatever is still running.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private SharedPreferences preferences;
    private EditText nickname;
    /**
     * Chosen UI language. It is read from preferences with Persian as the default and switched by
     * language(), after which every label is rewritten through tr.
     */
    private boolean persian;
    /**
     * Set on the UI thread before a reset, cache clear or download starts, and cleared in that
     * task's completion callback. While it is set, play, maintenance, storage refresh and the back
     * button do nothing.
     */
    private boolean busy;
    /**
     * Set in onDestroy. Background tasks may still finish afterwards, so each callback they post
     * checks this flag before touching views.
     */
    private boolean destroyed;
    /**
     * Filled from the bundled config. An empty URL means there is no download source: the labels
     * switch to manual-copy wording and play() never starts a download.
     */
    private String dataUrl = "";
    /**
     * Expected hash read from the same config; it is passed unchanged to
     * DataPackInstaller.download together with the URL.
     */
    private String dataHash = "";
    /**
     * These settings views are created in code by buildSettings and appended to the settings card.
     * settingsLabels returns early while they are still null.
     */
    private CheckBox unmetered;
    private CheckBox keepHud;
    private Button clearCache;
    private Button resetData;
    private TextView dataSummary;
    private TextView settingsHint;
    private TextView maintenanceStatus;
    private TextView versionInfo;

    /**
     * Resolves a resource by adding the gram_launch_ prefix, so id("play_button", "id") looks up
     * gram_launch_play_button. getIdentifier returns 0 when nothing matches.
     */
    private int id(String name, String type) {
        return getResources().getIdentifier("gram_launch_" + name, type, getPackageName());
    }
    private View v(String name) { return findViewById(id(name, "id")); }
    private TextView t(String name) { return (TextView) v(name); }
    private String tr(String en, String fa) { return persian ? fa : en; }
    /**
     * Game data root: the gramrphud folder directly under primary external storage. Readiness
     * checks, installs, resets and settings.ini access all build on this path.
     */
    private File dataRoot() { return new File(Environment.getExternalStorageDirectory(), "gramrphud"); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(id("activity_game_splash", "layout"));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        preferences = getSharedPreferences("gram_launcher32", MODE_PRIVATE);
        persian = preferences.getBoolean("persian", true);
        nickname = (EditText) v("player_name_input");
        nickname.setText(preferences.getString("player_name", "Gram_Player"));
        // Both overlays and the settings card start hidden. The download overlay is shown only
        // while play() runs a download and install.
        v("startup_loading_overlay").setVisibility(View.GONE);
        v("data_download_overlay").setVisibility(View.GONE);
        v("settings_card").setVisibility(View.GONE);
        // Reads the whole asset into memory in 4 KB chunks and parses it as UTF-8 JSON. Missing
        // keys give empty strings. Any failure leaves both fields empty, so the launcher behaves
        // as if no download source were configured.
        try (InputStream input = getAssets().open("gram_launcher.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; int count;
            while ((count = input.read(chunk)) != -1) buffer.write(chunk, 0, count);
            JSONObject json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            dataUrl = json.optString("data_url", ""); dataHash = json.optString("data_sha256", "");
        } catch (Exception ignored) { Log.w(TAG, "Data configuration unavailable"); }
        // The settings views must exist before labels() runs, because labels() ends in
        // settingsLabels(), which sets their texts.
        buildSettings();
        v("play_button").setOnClickListener(view -> play());
        v("nav_play").setOnClickListener(view -> play());
        v("nav_settings").setOnClickListener(view -> {
            View settings = v("settings_card");
            settings.setVisibility(settings.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (settings.getVisibility() == View.VISIBLE) {
                refreshStorageInfo();
                v("content_scroll").post(() -> ((ScrollView) v("content_scroll")).smoothScrollTo(0, settings.getTop()));
            }
        });
        v("telegram_link_text").setOnClickListener(view -> open("https://t.me/example_channel"));
        v("nav_telegram").setOnClickListener(view -> open("https://t.me/example_channel"));
        v("nav_panel").setOnClickListener(view -> open("https://panel.launcher.example"));
        v("nav_wiki").setOnClickListener(view -> open("https://launcher.example"));
        v("language_english_option").setOnClickListener(view -> language(false));
        v("language_persian_option").setOnClickListener(view -> language(true));
        // The server query starts here in the background; until it answers, the status views keep
        // their layout defaults.
        labels(); refreshServer();
        Log.i(TAG, "Launcher opened; dataReady=" + DataPackInstaller.ready(dataRoot()) + " cdnConfigured=" + !dataUrl.isEmpty());
    }

    /**
     * Persists the choice, rewrites all labels, and re-runs the server query so the status text
     * appears in the new language.
     */
    private void language(boolean fa) {
        persian = fa; preferences.edit().putBoolean("persian", persian).apply(); labels(); refreshServer();
    }
    private void labels() {
        t("launcher_title_label").setText(tr("Gram RP Launcher", "لانچر گرام رول پلی"));
        t("launcher_subtitle_label").setText(tr("Choose your nickname and enter the city.", "نام خود را وارد کنید و وارد شهر شوید."));
        nickname.setHint(tr("Player nickname", "نام بازیکن"));
        t("news_title_label").setText(tr("GRAM RP • 32-BIT HUD CLIENT", "گرام رول پلی • نسخه ۳۲ بیت"));
        // Readiness is checked on every call and decides the chip, button and subtitle. With data
        // ready the button reads PLAY; otherwise it reads DOWNLOAD DATA, and the subtitle also
        // depends on whether a download URL exists.
        boolean ready = DataPackInstaller.ready(dataRoot());
        t("ready_chip_label").setText(ready ? tr("READY", "آماده") : tr("DATA", "دیتا"));
        t("play_button_text").setText(ready ? tr("PLAY", "ورود به بازی") : tr("DOWNLOAD DATA", "دانلود دیتا"));
        t("news_subtitle_label").setText(ready ? tr("Your game data is ready.", "دیتای بازی آماده است.") : dataUrl.isEmpty() ? tr("32-bit data CDN link is pending. Existing installed data can still be used.", "لینک دیتای ۳۲ بیت هنوز تنظیم نشده است.") : tr("Game data downloads and installs automatically.", "دیتای بازی به صورت خودکار دانلود و نصب می‌شود."));
        t("settings_title_label").setText(tr("Settings", "تنظیمات"));
        t("settings_subtitle_label").setText(tr("Downloads and storage", "دانلود و حافظه"));
        t("language_label").setText(tr("Language", "زبان"));
        t("nav_play").setText(tr("PLAY", "بازی")); t("nav_panel").setText(tr("PANEL", "پنل")); t("nav_settings").setText(tr("SETTINGS", "تنظیمات"));
        t("nav_telegram").setText(tr("TELEGRAM", "تلگرام")); t("nav_wiki").setText(tr("WEBSITE", "وب‌سایت"));
        settingsLabels();
    }
    /**
     * Converts dp to pixels, rounding to nearest. At density 2.75, dp(10) is 10 * 2.75 + 0.5 =
     * 28.0, giving 28 px.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * Appends each settings view to the end of the settings card at full width with a 10 dp top
     * gap, so the call order in buildSettings sets the on-screen order.
     */
    private void settingsRow(View row) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10); ((LinearLayout) v("settings_card")).addView(row, params);
    }
    private TextView settingsText(String name) {
        TextView text = new TextView(this); text.setId(id(name, "id")); text.setTextColor(0xffc8d1e2); text.setTextSize(12); settingsRow(text); return text;
    }
    private Button settingsButton(String name) {
        Button button = new Button(this); button.setId(id(name, "id")); button.setTextColor(0xffeeeeee); button.setTextSize(12);
        button.setMinHeight(dp(48)); button.setBackgroundResource(id("launcher_glass_card", "drawable")); settingsRow(button); return button;
    }

    /**
     * Checkbox states load from preferences, with unmetered-only off and keep-HUD on by default.
     * Each toggle is written straight back, so meteredBlocked and confirmReset always read the
     * current choice.
     */
    private void buildSettings() {
        unmetered = new CheckBox(this); unmetered.setId(id("unmetered_downloads", "id")); unmetered.setTextColor(0xffeeeeee); unmetered.setTextSize(12);
        unmetered.setChecked(preferences.getBoolean("unmetered_only", false)); unmetered.setOnCheckedChangeListener((b, value) -> preferences.edit().putBoolean("unmetered_only", value).apply());
        settingsRow(unmetered);
        keepHud = new CheckBox(this); keepHud.setId(id("keep_hud_settings", "id")); keepHud.setTextColor(0xffeeeeee); keepHud.setTextSize(12);
        keepHud.setChecked(preferences.getBoolean("keep_hud_settings", true)); keepHud.setOnCheckedChangeListener((b, value) -> preferences.edit().putBoolean("keep_hud_settings", value).apply());
        settingsRow(keepHud);
        dataSummary = settingsText("data_summary"); settingsHint = settingsText("settings_hint");
        clearCache = settingsButton("clear_download_cache"); clearCache.setOnClickListener(view -> clearDownloads());
        resetData = settingsButton("reset_data"); resetData.setOnClickListener(view -> confirmReset());
        maintenanceStatus = settingsText("maintenance_status"); versionInfo = settingsText("settings_version");
    }

    /**
     * Also runs on every language switch through labels(). It ends by refreshing the button
     * enabled states and the storage summary.
     */
    private void settingsLabels() {
        if (unmetered == null) return;
        unmetered.setText(tr("Large downloads on unmetered / Wi-Fi only", "دانلود دیتا فقط با اینترنت بدون محدودیت / وای‌فای"));
        keepHud.setText(tr("Keep HUD settings (SAMP/settings.ini) when resetting data", "هنگام حذف دیتا، تنظیمات HUD در settings.ini حفظ شود"));
        clearCache.setText(tr("CLEAR DOWNLOAD CACHE", "پاک کردن کش دانلود"));
        // Without a download URL the button offers only a reset, because nothing would be
        // downloaded afterwards.
        resetData.setText(tr(dataUrl.isEmpty() ? "RESET GAME DATA" : "RESET AND REDOWNLOAD DATA", dataUrl.isEmpty() ? "حذف دیتای بازی" : "حذف و دانلود دوباره دیتا"));
        settingsHint.setText(tr(dataUrl.isEmpty() ?
                "CDN is not configured yet. After resetting data you must copy the full data pack back manually. Download-cache clearing does not remove game data." :
                "Reset removes only gramrphud and downloads a fresh data pack after confirmation. Download cache can be cleared separately.",
                dataUrl.isEmpty() ?
                "لینک CDN هنوز تنظیم نشده است. پس از حذف دیتا باید کل دیتا را دستی کپی کنید. پاک کردن کش دانلود، دیتای بازی را حذف نمی‌کند." :
                "پس از تأیید، فقط پوشه gramrphud حذف و دیتای تازه دانلود می‌شود. کش دانلود جداگانه پاک می‌شود."
        ) + "\n\nویرایشگر HUD / نصب دستی پک\nپیش از جایگزینی فایل‌ها، بازی را ببندید. پک سازگار با نسخه ۳۲ بیت را از حالت فشرده خارج کنید و فایل‌های آن را در این مسیر قرار دهید:\n/storage/emulated/0/gramrphud/\nپوشه‌های SAMP و texdb باید مستقیماً داخل gramrphud باشند. فایل ZIP را فقط در این مسیر کپی نکنید و پوشه اضافی files یا gramrphud/gramrphud نسازید. پیش از جایگزینی پک، از تنظیمات فعلی خود نسخه پشتیبان بگیرید.");
        String version = "1.0.0";
        // Falls back to 1.0.0 if the package info lookup throws.
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        versionInfo.setText(tr("Version ", "نسخه ") + version + " • 32-bit\n" + dataRoot().getAbsolutePath());
        setMaintenanceEnabled(); refreshStorageInfo();
    }

    /**
     * Both the internal and the external app cache directories count as download cache.
     * getExternalCacheDir may return null when external storage is unavailable; the list is passed
     * on to LauncherDataManager as it is.
     */
    private List<File> downloadCaches() { return Arrays.asList(getCacheDir(), getExternalCacheDir()); }
    /**
     * Picks the largest binary unit whose value is at least 1. For example, 1536 gives 1.5 KB,
     * 1073741824 gives 1.00 GB and 900 gives 900 B. Locale.US keeps the decimal separator a dot.
     */
    private String size(long bytes) {
        return bytes >= 1073741824L ? String.format(Locale.US, "%.2f GB", bytes / 1073741824.0) :
                bytes >= 1048576L ? String.format(Locale.US, "%.1f MB", bytes / 1048576.0) :
                        bytes >= 1024L ? String.format(Locale.US, "%.1f KB", bytes / 1024.0) : bytes + " B";
    }
    /**
     * Skipped while busy so a scan never overlaps a reset or cache clear; completion callbacks
     * therefore clear busy before calling it. The scan and the cache total run on the worker, and
     * only the text update returns to the UI thread.
     */
    private void refreshStorageInfo() {
        if (destroyed || busy) return;
        worker.execute(() -> {
            try {
                LauncherDataManager.Stats data = LauncherDataManager.inspect(Environment.getExternalStorageDirectory());
                long cache = LauncherDataManager.cacheBytes(downloadCaches());
                runOnUiThread(() -> {
                    if (!destroyed) dataSummary.setText(tr("Game data: ", "دیتای بازی: ") + size(data.bytes) +
                            " (" + data.files + tr(" files)", " فایل)") + "\n" + tr("Download cache: ", "کش دانلود: ") + size(cache));
                });
            } catch (Exception e) {
                runOnUiThread(() -> { if (!destroyed) dataSummary.setText(tr("Could not inspect data storage.", "بررسی حافظه دیتا ناموفق بود.")); });
            }
        });
    }
    /**
     * Returns before buildSettings has created the buttons. Play and nav_play are disabled
     * together with the maintenance buttons, so no launch can start mid-task.
     */
    private void setMaintenanceEnabled() {
        if (clearCache == null) return; clearCache.setEnabled(!busy); resetData.setEnabled(!busy);
        v("play_button").setEnabled(!busy); v("nav_play").setEnabled(!busy);
    }
    /**
     * Leaves the decision to LauncherDataManager.downloadAllowed, given the saved unmetered-only
     * choice and the current network state. If the connectivity service is unavailable, the
     * network counts as not metered.
     */
    private boolean meteredBlocked() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return !LauncherDataManager.downloadAllowed(preferences.getBoolean("unmetered_only", false),
                manager != null && manager.isActiveNetworkMetered());
    }
    private void clearDownloads() {
        // busy is set on the UI thread before the task is queued, so a second tap is rejected at
        // once.
        if (busy) return; busy = true; setMaintenanceEnabled();
        worker.execute(() -> {
            try {
                long cleared = LauncherDataManager.clearDownloadCache(downloadCaches());
                runOnUiThread(() -> {
                    // busy is cleared before refreshStorageInfo, which would otherwise return
                    // without scanning.
                    if (destroyed) return; busy = false; setMaintenanceEnabled();
                    maintenanceStatus.setText(tr("Download cache cleared: ", "کش دانلود پاک شد: ") + size(cleared)); refreshStorageInfo();
                });
            } catch (Exception e) {
                Log.e(TAG, "Cache clear failed", e);
                runOnUiThread(() -> { if (!destroyed) { busy = false; setMaintenanceEnabled();
                    maintenanceStatus.setText(tr("Download cache could not be cleared.", "پاک کردن کش دانلود ناموفق بود.")); } });
            }
        });
    }
    /**
     * The backup lives in the app's internal files directory, outside gramrphud, so deleting the
     * data root leaves it in place.
     */
    private File settingsBackup() { return new File(getFilesDir(), "gramrphud-hud-settings-reset.ini"); }
    /**
     * AtomicFile writes to a side file and swaps it in on finishWrite. On failure, failWrite drops
     * the partial file and the previous contents remain. The error is rethrown as an IOException.
     */
    private void atomicWrite(File file, byte[] data) throws IOException {
        AtomicFile output = new AtomicFile(file); FileOutputStream stream = null;
        try { stream = output.startWrite(); stream.write(data); output.finishWrite(stream); }
        catch (Exception e) { if (stream != null) output.failWrite(stream); throw new IOException("Could not preserve settings", e); }
    }
    /**
     * Callback handed to LauncherDataManager.reset. With create false, it deletes any old backup
     * and clears the restore flag, failing if the file is still present. With create true, it
     * writes the given bytes when they are non-null. commit is used instead of apply so that a
     * failed save surfaces as an exception inside the reset.
     */
    private void backupSettings(byte[] data, boolean create) throws IOException {
        File backup = settingsBackup();
        if (!create) {
            // Discard any stale backup so a later launch cannot restore it.
            new AtomicFile(backup).delete();
            if (backup.exists()) throw new IOException("Cannot discard old settings backup");
            preferences.edit().remove("restore_settings_after_reset").commit();
            return;
        }
        if (data != null) atomicWrite(backup, data);
        // Only arm the next-launch restore after the backup really exists.
        if (backup.exists() && !preferences.edit().putBoolean("restore_settings_after_reset", true).commit())
            throw new IOException("Cannot save settings-restore state");
    }
    /**
     * Runs only when a backup file exists and the data pack is ready again, so a backup taken
     * during a reset waits across launches until new data is installed. The bytes replace
     * SAMP/settings.ini; then the backup is deleted and the flag removed. A failed delete throws
     * and stops the launch.
     */
    private void restoreSettingsIfNeeded() throws IOException {
        File backup = settingsBackup();
        if (!backup.isFile() || !DataPackInstaller.ready(dataRoot())) return;
        // Bound the backup size before and while reading it into memory.
        // The limit is 256 KiB, or 262144 bytes. The check inside the loop also catches a file
        // that grew after length() was read.
        if (backup.length() > 256L * 1024L) throw new IOException("Unexpected backup size");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream input = new FileInputStream(backup)) {
            byte[] chunk = new byte[4096]; int count;
            while ((count = input.read(chunk)) != -1) {
                if (buffer.size() + count > 256 * 1024) throw new IOException("Unexpected backup size");
                buffer.write(chunk, 0, count);
            }
        }
        atomicWrite(new File(dataRoot(), "SAMP/settings.ini"), buffer.toByteArray());
        if (!backup.delete()) throw new IOException("Cannot finalize settings restore");
        preferences.edit().remove("restore_settings_after_reset").commit();
    }
    /**
     * When a download URL exists, a reset is followed by an automatic redownload, so it is refused
     * up front on a network the unmetered-only setting blocks.
     */
    private void confirmReset() {
        if (busy) return;
        if (!dataUrl.isEmpty() && meteredBlocked()) {
            maintenanceStatus.setText(tr("Connect to an unmetered network before resetting and redownloading.", "برای حذف و دانلود دوباره، ابتدا به اینترنت بدون محدودیت متصل شوید.")); return;
        }
        String message = tr("Delete game files only from:\n", "حذف فایل‌های بازی فقط از:\n") + dataRoot().getAbsolutePath() + "\n\n" +
                (keepHud.isChecked() ? tr("SAMP/settings.ini (HUD settings) and your launcher nickname will be kept.", "فایل SAMP/settings.ini و نام بازیکن در لانچر حفظ می‌شود.") :
                        tr("HUD/game settings in this folder will also be deleted. Launcher preferences are kept.", "تنظیمات بازی و HUD این پوشه هم حذف می‌شود. تنظیمات لانچر حفظ می‌شود.")) + "\n\n" +
                (dataUrl.isEmpty() ? tr("CDN is not configured. You must manually copy your complete data back before playing.", "CDN تنظیم نشده است. برای بازی باید دوباره کل دیتا را دستی کپی کنید.") : tr("The game cannot start until the new data download finishes.", "بازی تا پایان دانلود دیتای تازه اجرا نمی‌شود."));
        new AlertDialog.Builder(this).setTitle(tr("Reset game data?", "دیتای بازی حذف شود؟")).setMessage(message)
                .setNegativeButton(tr("Cancel", "انصراف"), null)
                .setPositiveButton(tr("Delete game data", "حذف دیتای بازی"), (d, w) -> resetConfirmed(keepHud.isChecked()))
                .show();
    }
    private void resetConfirmed(boolean keepHud) {
        if (busy) return; busy = true; setMaintenanceEnabled(); maintenanceStatus.setText(tr("Resetting game data…", "در حال حذف دیتای بازی…"));
        worker.execute(() -> {
            try {
                LauncherDataManager.Stats reset = LauncherDataManager.reset(Environment.getExternalStorageDirectory(), keepHud, this::backupSettings);
                // The download cache is cleared right after the data reset; a failure in either
                // step ends in the same error message.
                LauncherDataManager.clearDownloadCache(downloadCaches());
                runOnUiThread(() -> {
                    // busy is cleared and the labels refreshed first. This returns the button text
                    // to the download state and lets play(), which returns while busy, start the
                    // redownload.
                    if (destroyed) return; busy = false; setMaintenanceEnabled(); labels(); refreshStorageInfo();
                    maintenanceStatus.setText(tr("Game data reset: ", "دیتای بازی حذف شد: ") + size(reset.bytes) +
                            (dataUrl.isEmpty() ? tr(". Copy the full data pack back manually to play.", ". برای بازی، کل دیتا را دوباره دستی کپی کنید.") : ""));
                    Log.i(TAG, "Game-data reset completed; keepSettings=" + keepHud);
                    if (!dataUrl.isEmpty()) play();
                });
            } catch (Exception e) {
                Log.e(TAG, "Data reset failed", e);
                runOnUiThread(() -> { if (!destroyed) { busy = false; setMaintenanceEnabled();
                    maintenanceStatus.setText(tr("Reset did not finish. Reinstall data before playing; any saved settings backup is kept.", "حذف دیتا کامل نشد. پیش از بازی دیتا را نصب کنید؛ نسخه پشتیبان تنظیمات حفظ می‌شود.")); refreshStorageInfo(); } });
            }
        });
    }
    /**
     * Trims the name and turns spaces into underscores, so " Gram Player " becomes "Gram_Player"
     * before NicknameIni.valid checks it. A valid name is saved to preferences even if the later
     * launch fails.
     */
    private void play() {
        if (busy) return;
        String name = nickname.getText().toString().trim().replace(' ', '_');
        if (!NicknameIni.valid(name)) { nickname.setError(tr("Use 3–20 letters, numbers, _ or [].", "نام باید ۳ تا ۲۰ حرف انگلیسی، عدد، _ یا [] باشد.")); return; }
        preferences.edit().putString("player_name", name).apply();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(nickname.getWindowToken(), 0);
        // Without ready data there are three cases. With no URL, the labels are refreshed, and
        // they already tell the player to copy data. A blocked metered network shows a hint.
        // Otherwise download and install run on the worker, and startGame is called from the UI
        // thread on success.
        if (!DataPackInstaller.ready(dataRoot())) {
            if (dataUrl.isEmpty()) { labels(); return; }
            if (meteredBlocked()) {
                t("news_subtitle_label").setText(tr("Connect to unmetered / Wi-Fi internet to download data.", "برای دانلود دیتا به اینترنت بدون محدودیت / وای‌فای متصل شوید.")); return;
            }
            busy = true; setMaintenanceEnabled(); v("data_download_overlay").setVisibility(View.VISIBLE); progress(0, tr("Preparing download", "آماده‌سازی دانلود"));
            worker.execute(() -> {
                try {
                    // The partial file goes to the external cache when one exists, else to
                    // internal cache. Its name is fixed, so every attempt uses the same path.
                    File partDir = getExternalCacheDir(); if (partDir == null) partDir = getCacheDir();
                    if (!partDir.isDirectory() && !partDir.mkdirs()) throw new IOException("Cache unavailable");
                    File part = new File(partDir, "gramrphud-32bit.zip.part");
                    // Both steps report through progress(), which may be called from the worker
                    // because it only posts to the UI thread.
                    DataPackInstaller.download(dataUrl, dataHash, part, this::progress);
                    DataPackInstaller.install(part, dataRoot(), this::progress);
                    part.delete();
                    runOnUiThread(() -> { if (destroyed) return; busy = false; setMaintenanceEnabled(); v("data_download_overlay").setVisibility(View.GONE); labels(); startGame(name); });
                } catch (Exception e) {
                    Log.e(TAG, "Data install failed", e);
                    runOnUiThread(() -> { if (destroyed) return; busy = false; setMaintenanceEnabled(); v("data_download_overlay").setVisibility(View.GONE); t("news_subtitle_label").setText(tr("Data install failed. Check the connection and storage, then retry.", "نصب دیتا ناموفق بود. اینترنت و حافظه را بررسی و دوباره تلاش کنید.")); });
                }
            });
        } else startGame(name);
    }
    /**
     * Updates the bar, the percent text and the detail line. Values below 82 show the downloading
     * status; 82 and above show the installing status.
     */
    private void progress(int value, String detail) {
        runOnUiThread(() -> {
            if (destroyed) return; ((ProgressBar) v("data_download_progress")).setProgress(value); t("data_download_percent").setText(value + "%");
            t("data_download_status").setText(value < 82 ? tr("Downloading game data", "دانلود دیتای بازی") : tr("Installing game data", "نصب دیتای بازی")); t("data_download_detail").setText(detail);
        });
    }
    /**
     * Restores any backup first, so the nickname is merged into the restored file rather than
     * being overwritten by it. A missing settings.ini makes FileInputStream throw, which leads to
     * the error message and no launch.
     */
    private void startGame(String name) {
        try {
            restoreSettingsIfNeeded();
            // Write the nickname back through AtomicFile so a failed write leaves the
            // original settings.ini intact.
            File settings = new File(dataRoot(), "SAMP/settings.ini");
            if (settings.length() > 256L * 1024L) throw new IOException("Unexpected settings size");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = new FileInputStream(settings)) {
                byte[] chunk = new byte[4096]; int count;
                while ((count = input.read(chunk)) != -1) { buffer.write(chunk, 0, count); }
            }
            // NicknameIni.update returns the complete new file content, which then replaces the
            // whole file in one atomic write.
            byte[] updated = NicknameIni.update(buffer.toByteArray(), name);
            AtomicFile output = new AtomicFile(settings); FileOutputStream stream = null;
            try { stream = output.startWrite(); stream.write(updated); output.finishWrite(stream); }
            catch (Exception e) { if (stream != null) output.failWrite(stream); throw e; }
            // Launches the game activity by explicit class name inside this package. The launcher
            // then finishes, so pressing back in the game does not return to it.
            Log.i(TAG, "Starting original 32-bit HUD game"); Intent intent = new Intent(); intent.setClassName(getPackageName(), "com.sawpc.sa.GTASA");
            startActivity(intent); finish();
        } catch (Exception e) {
            // A failed nickname preparation must never reset HUD/gameplay settings.
            Log.e(TAG, "Game launch preparation failed", e);
            t("news_subtitle_label").setText(tr("Game settings could not be saved. No game settings were reset.", "ذخیره تنظیمات ناموفق بود. تنظیمات بازی بازنشانی نشد."));
        }
    }
    /**
     * Any failure to open a link, such as no app able to handle it, is ignored.
     */
    private void open(String value) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); } catch (Exception ignored) {} }
    /**
     * Resolves the server host, takes the first IPv4 address and copies its four bytes into
     * request bytes 4 to 7. It then sends one UDP datagram to port 7777 and waits up to 2.5 s for
     * a reply.
     */
    private void refreshServer() {
        worker.execute(() -> {
            try {
                InetAddress ip = null;
                for (InetAddress candidate : InetAddress.getAllByName("server.launcher.example")) if (candidate.getAddress().length == 4) { ip = candidate; break; }
                if (ip == null) return; byte[] request = new byte[]{'S','A','M','P',0,0,0,0,'a',0x1e,'i'}; System.arraycopy(ip.getAddress(),0,request,4,4);
                try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(2500); socket.send(new DatagramPacket(request, request.length, ip, 7777));
                byte[] response = new byte[2048]; DatagramPacket packet = new DatagramPacket(response, response.length); socket.receive(packet);
                // A reply is accepted only if it is at least 16 bytes long, comes from the same
                // address and port, and has matching header bytes. Otherwise the method returns
                // and the labels stay unchanged.
                if (packet.getLength() < 16 || packet.getPort() != 7777 || !packet.getAddress().equals(ip) ||
                        response[0]!='S'||response[1]!='A'||response[2]!='M'||response[3]!='P'||response[10]!='i') return;
                // Both counts are little-endian 16-bit values, at bytes 12 to 13 and 14 to 15. For
                // example, bytes 0x2C and 0x01 give 44 + 256 = 300.
                int players = (response[12]&255)|((response[13]&255)<<8); int maximum = (response[14]&255)|((response[15]&255)<<8);
                runOnUiThread(() -> {
                    if (destroyed) return;
                    t("player_count_label").setText(String.valueOf(players)); t("server_slots_label").setText(players + "/" + maximum);
                    t("server_status_label").setText(tr("ONLINE", "آنلاین")); t("server_status_label").setTextColor(0xff67ff88);
                });
                }
            } catch (Exception e) { runOnUiThread(() -> { if (!destroyed) t("server_status_label").setText(tr("UNAVAILABLE", "نامشخص")); }); }
        });
    }
    /**
     * Back is ignored while busy, so the launcher stays open while a running task's callbacks
     * still expect its views.
     */
    @Override public void onBackPressed() { if (!busy) super.onBackPressed(); }
    /**
     * shutdownNow interrupts running tasks and drops queued ones. Any callback they have already
     * posted sees destroyed and returns.
     */
    @Override public void onDestroy() { destroyed = true; worker.shutdownNow(); super.onDestroy(); }
}
