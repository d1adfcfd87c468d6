package time;

/** The wall clock that time-based rules read, in milliseconds. */
public class Clock {
  private static final Clock INSTANCE = new Clock();

  public static Clock instance() {
    return INSTANCE;
  }

  public long now() {
    return System.currentTimeMillis();
  }
}
