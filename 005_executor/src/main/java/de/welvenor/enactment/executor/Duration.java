/*
 * Formats a millisecond span by repeatedly taking the remainder and quotient through the unit
 * table, prepending each part so the largest unit comes first.
 */
package de.welvenor.enactment.executor;

/**
 * Represents a time duration and it's String representation.
 */
public class Duration {

  private static final class Time {
    public final long range;
    public final String suffix;

    Time(final long range, final String suffix) {
      this.range = range;
      this.suffix = suffix;
    }
  }

  /**
   * Each range is how many of this unit make the next one; Long.MAX_VALUE leaves all remaining
   * time in days.
   */
  private static final Time[] times = new Time[]{
    new Time(1000L, "ms"),
    new Time(60L, "s"),
    new Time(60L, "m"),
    new Time(24L, "h"),
    new Time(Long.MAX_VALUE, "d")
  };

  private final long duration;

  public Duration(final long duration) {
    this.duration = duration;
  }

  public Duration(final long start, final long end) {
    this(end - start);
  }

  public long getDuration() {
    return this.duration;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    long current = this.duration;
    for (final Time time : times) {
      // Zero or negative durations produce an empty string. Example: 60000 gives "1m 0s 0ms",
      // because middle zero parts are still printed.
      if (current <= 0) {
        break;
      }

      final long value = current % time.range;
      current /= time.range;
      if (value >= 0) {
        builder.insert(0, time.suffix);
        builder.insert(0, value);
        builder.insert(0, ' ');
      }
    }

    if (builder.length() > 0) {
      // Drops the leading space added before the first part.
      return builder.substring(1);
    }

    return builder.toString();
  }

}
