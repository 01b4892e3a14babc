/*
 * Holds a span in milliseconds and renders it as days, hours, minutes, seconds and milliseconds.
 */
package de.welvenor.enactment.executor;

public final class Duration {

  private static final class Time {

    public final long range;

    public final String suffix;

    Time(final long range, final String suffix) {
      this.range = range;
      this.suffix = suffix;
    }
  }

  private static final Time[] times = new Time[]{new Time(1000, "ms"), new Time(60, "s"), new Time(60, "m"), new Time(24, "h"), new Time(Long.MAX_VALUE, "d")};

  private final long duration;

  public Duration(final long duration) {
    this.duration = duration;
  }

  public Duration(final long start, final long end) {
    this(end - start);
  }

  public long getDuration() {
    return duration;
  }

  /**
   * Each step takes the remainder for the current unit, carries the quotient upward and prepends
   * the part, keeping zero parts below the largest unit. For 61001 this gives "1m 1s 1ms", and
   * 60000 gives "1m 0s 0ms". Zero or a negative span gives an empty string.
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    long current = duration;
    for (final Time time : times) {
      if (current <= 0) {
        break;
      }
      final long value = current % time.range;
      current = current / time.range;

      if (value >= 0) {
        builder.insert(0, time.suffix);
        builder.insert(0, value);
        builder.insert(0, ' ');
      }
    }
    if (builder.length() > 0) {
      return builder.substring(1);
    }
    return builder.toString();
  }

}
