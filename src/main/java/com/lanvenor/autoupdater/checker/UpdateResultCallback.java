/*
 * Outcomes of an update check: a found update shown or not, up to date, unpublished, or an error
 * code.
 */
package com.lanvenor.autoupdater.checker;

import com.lanvenor.autoupdater.version.VersionProfile;

public interface UpdateResultCallback {
  void foundUpdateAndShowIt(VersionProfile profile);

  void foundUpdateAndDontShowIt(VersionProfile profile);

  void returnUpToDate();

  void returnUnpublished();

  void returnError(int error);
}
