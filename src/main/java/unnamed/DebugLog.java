/*
 * Prints tagged messages with a fixed prefix to standard error or standard output.
 */
package unnamed;

class DebugLog {
  static void logError(String tag, String msg) {
    System.err.println("devuser: " + tag + ": " + msg);
  }

  static void logInfo(String tag, String msg) {
    System.out.println("devuser: " + tag + ": " + msg);
  }
}
