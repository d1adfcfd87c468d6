/*
 * Sends every message to Android's Log under one fixed tag. There is one static entry point, and
 * the instance methods each pick a level. Most of them pass their arguments through format before
 * writing.
 */
package logging;

import android.util.Log;

/**
 * The app's one logger: writes to Android's Log under one tag. Messages with arguments are
 * String.format patterns.
 */
public final class Logger {
  private static final String TAG = "MushroomApp";

  public static void logMessage(final String message) {
    Log.i(TAG, message);
  }

  /**
   * With no arguments the text is returned unchanged, so a message like "50%" logs safely. With
   * arguments, a malformed pattern makes String.format throw in the caller.
   */
  private static String format(final String format, final Object... args) {
    return args.length == 0 ? format : String.format(format, args);
  }

  public void verbose(final String format, final Object... args) {
    Log.v(TAG, format(format, args));
  }

  /**
   * There is no separate trace level, so these messages land at verbose.
   */
  public void trace(final String format, final Object... args) {
    verbose(format, args);
  }

  public void debug(final String format, final Object... args) {
    Log.d(TAG, format(format, args));
  }

  /**
   * The message goes on with no arguments, so it is never run through String.format.
   */
  public void log(final String message) {
    debug(message);
  }

  public void info(final String format, final Object... args) {
    Log.i(TAG, format(format, args));
  }

  public void warn(final String format, final Object... args) {
    Log.w(TAG, format(format, args));
  }

  public void warn(final Throwable t, final String format, final Object... args) {
    Log.w(TAG, format(format, args), t);
  }

  public void error(final String format, final Object... args) {
    Log.e(TAG, format(format, args));
  }

  public void error(final Throwable t, final String format, final Object... args) {
    Log.e(TAG, format(format, args), t);
  }

  /**
   * This logs at error level with the throwable's stack trace. The message is not formatted.
   */
  public void logException(final Throwable t, final String message) {
    error(t, message);
  }
}
