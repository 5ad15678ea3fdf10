/*
 * Receives exactly one of four outcomes of a version check from UpdateChecker.notifyResult, with
 * the context and the caller's callback passed through unchanged.
 */
package com.lanvenor.autoupdater.checker;

import android.content.Context;

import com.lanvenor.autoupdater.version.VersionProfile;

public interface UpdateCheckListener {
  void versionReady(Context context, VersionProfile versionInfo, UpdateResultCallback callback);

  void versionUpToDate(Context context, UpdateResultCallback callback);

  void unpublished(Context context, UpdateResultCallback callback);

  void error(Context context, int errorType, UpdateResultCallback callback);
}
