/*
 * Static logging that the enabled flag switches on and off. Every message goes out under the
 * single tag "AutoUpdater" with the name prefixed in brackets, for example "[IHttpUtils] request:
 * ...".
 */
package com.lanvenor.autoupdater.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
  /**
   * Can be changed at run time; false suppresses every level.
   */
  public static boolean enabled = true;

  public static void debug(String name, String message) {
    if (enabled) {
      Log.d("AutoUpdater", format(name, message));
    }
  }

  public static void warn(String name, String message) {
    if (enabled) {
      Log.w("AutoUpdater", format(name, message));
    }
  }

  public static void warnWithException(String name, String message, Throwable throwable) {
    if (enabled) {
      // The full stack trace is appended to the message text rather than passed as a separate
      // throwable.
      Log.w("AutoUpdater",
              format(name, message + " Exception: " + stackTraceToString(throwable)));
    }
  }

  public static void error(String name, String message) {
    if (enabled) {
      Log.e("AutoUpdater", format(name, message));
    }
  }

  private static String format(String name, String message) {
    return "[" + name + "] " + message;
  }

  private static String stackTraceToString(Throwable throwable) {
    StringWriter writer = new StringWriter(1024);
    PrintWriter printWriter = new PrintWriter(writer);
    throwable.printStackTrace(printWriter);
    printWriter.close();
    return writer.toString();
  }
}
