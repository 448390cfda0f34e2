package oracle.cloud.mobile.logger;

/**
 * Writes the library's log lines to standard error. HTTP logging is switched on at the start from
 * the config entry logHTTP.
 */
public class Logger {
  private static volatile boolean httpLogEnabled;

  public static boolean isHTTPLogEnabled() {
    return httpLogEnabled;
  }

  public static void setHTTPLogEnabled(boolean enabled) {
    httpLogEnabled = enabled;
  }

  public static void info(String tag, String message) {
    log("INFO", tag, message);
  }

  public static void warn(String tag, String message) {
    log("WARN", tag, message);
  }

  public static void error(String tag, String message) {
    log("ERROR", tag, message);
  }

  public static void error(String tag, String message, Throwable t) {
    log("ERROR", tag, message);
    t.printStackTrace();
  }

  private static void log(String level, String tag, String message) {
    System.err.println(level + " " + tag + ": " + message);
  }
}
