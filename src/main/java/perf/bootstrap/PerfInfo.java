package perf.bootstrap;

/**
 * Build constants of the performance monitoring library.
 */
public abstract class PerfInfo {

  public static final Boolean DEBUG = false;

  /**
   * Assigned in the static block, so it is not a compile-time constant and other classes read it
   * at runtime.
   */
  public static final String VERSION;

  public static final String LOG_TAG;

  static {
    VERSION = "21.0.1";
    LOG_TAG = "FIREPERF";
  }
}
