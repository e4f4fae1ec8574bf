/*
 * Gate activity that checks storage and microphone access each time it resumes, asks the system
 * once per launch for whatever is missing, then either starts GramLauncherActivity with the
 * incoming extras or closes. evaluate() is the single decision point: it passes the current grants
 * to PermissionPolicy and acts on the result, and onRequestPermissionsResult() calls it again when
 * the dialog returns. The attempted and in-flight flags survive recreation through saved state, so
 * a rotation while the dialog is open neither asks again nor decides early.
 */
package com.fenretor.hudeditor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public final class PermissionActivity extends Activity {
  private static final String TAG = "GramPermissions";
  /**
   * Matches this activity's own request in onRequestPermissionsResult.
   */
  private static final int REQUEST_CODE = 0x100b;
  private boolean attemptedThisLaunch;
  private boolean inFlight;
  private boolean gameStarted;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    if (saved != null) {
      attemptedThisLaunch = saved.getBoolean("attemptedThisLaunch");
      inFlight = saved.getBoolean("inFlight");
    }
  }

  @Override public void onResume() {
    super.onResume();
    // Posting defers the check until after resume completes. onResume also fires when the
    // permission dialog closes, and the inFlight guard absorbs that call.
    getWindow().getDecorView().post(this::evaluate);
  }

  @Override public void onSaveInstanceState(Bundle state) {
    state.putBoolean("attemptedThisLaunch", attemptedThisLaunch);
    state.putBoolean("inFlight", inFlight);
    super.onSaveInstanceState(state);
  }

  private boolean allowed(String value) {
    // Before API 23 permissions are granted at install time, so every check passes.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        || checkSelfPermission(value) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Storage counts as available with both runtime grants, or without them when the gramrphud
   * folder on external storage is already readable and writable.
   */
  private boolean hasStorage() {
    if (allowed(Manifest.permission.READ_EXTERNAL_STORAGE)
        && allowed(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      return true;
    }
    File root = new File(Environment.getExternalStorageDirectory(), "gramrphud");
    return root.isDirectory() && root.canRead() && root.canWrite();
  }

  private boolean hasMicrophone() {
    return allowed(Manifest.permission.RECORD_AUDIO);
  }

  private void evaluate() {
    // While a request is in flight, the result callback makes the next decision instead of this
    // call.
    if (isFinishing() || gameStarted || inFlight) return;
    boolean storage = hasStorage();
    boolean microphone = hasMicrophone();
    PermissionPolicy.Action action = PermissionPolicy.decide(
        storage, microphone, attemptedThisLaunch);
    Log.i(TAG, "SystemOnly storage=" + storage
        + " microphone=" + microphone
        + " attemptedThisLaunch=" + attemptedThisLaunch
        + " action=" + action);
    if (action == PermissionPolicy.Action.START_GAME) launchGame();
    else if (action == PermissionPolicy.Action.REQUEST) requestMissing();
    else {
      Log.i(TAG, "Required files unavailable; closing without custom UI");
      finish();
    }
  }

  private void requestMissing() {
    if (isFinishing() || gameStarted || inFlight || attemptedThisLaunch) return;
    // Below API 23 nothing can be missing, so evaluate() starts the game instead of coming back
    // here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      evaluate();
      return;
    }
    ArrayList<String> permissions = new ArrayList<>();
    // Storage permissions are requested only when the folder fallback also fails.
    if (!hasStorage()) {
      if (!allowed(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      }
      if (!allowed(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
    }
    if (!hasMicrophone()) permissions.add(Manifest.permission.RECORD_AUDIO);
    if (permissions.isEmpty()) {
      evaluate();
      return;
    }
    // Both flags are set before the request, so a resume or recreation while the dialog shows is
    // ignored and no second request is made this launch.
    attemptedThisLaunch = true;
    inFlight = true;
    Log.i(TAG, "Requesting missing permissions this launch; count=" + permissions.size());
    requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
  }

  @Override public void onRequestPermissionsResult(
      int code, String[] permissions, int[] grants) {
    super.onRequestPermissionsResult(code, permissions, grants);
    if (code != REQUEST_CODE) return;
    // attemptedThisLaunch stays true, so this evaluation can only start the game or close.
    inFlight = false;
    evaluate();
  }

  private void launchGame() {
    if (!hasStorage() || gameStarted || isFinishing()) return;
    // Set first so a later evaluate() can't start a second launch.
    gameStarted = true;
    Log.i(TAG, "Starting game; microphone=" + hasMicrophone());
    Intent intent = new Intent();
    intent.setClassName(getPackageName(), "com.fenretor.hudeditor.GramLauncherActivity");
    if (getIntent() != null && getIntent().getExtras() != null) {
      intent.putExtras(getIntent().getExtras());
    }
    try {
      startActivity(intent);
      finish();
    } catch (RuntimeException exception) {
      Log.e(TAG, "Game launch failed", exception);
      finish();
    }
  }
}
