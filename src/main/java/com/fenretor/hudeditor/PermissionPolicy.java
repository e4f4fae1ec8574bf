/*
 * A pure three-flag decision that permits at most one request per launch.
 */
package com.fenretor.hudeditor;

/** Decides whether to start the game, request permissions or close. A missing microphone never blocks the game. */
public final class PermissionPolicy {
  public enum Action { START_GAME, REQUEST, CLOSE_STORAGE }

  public static Action decide(
      boolean storageReady, boolean microphoneReady, boolean attemptedThisLaunch) {
    if (storageReady && microphoneReady) return Action.START_GAME;
    if (!attemptedThisLaunch) return Action.REQUEST;
    // After a request, storage alone decides; for example, granted storage with a denied
    // microphone starts the game.
    return storageReady ? Action.START_GAME : Action.CLOSE_STORAGE;
  }

  private PermissionPolicy() {}
}
