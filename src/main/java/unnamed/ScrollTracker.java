package unnamed;

public final class ScrollTracker
{
  private int startTime;
  private int duration;
  private int from;
  private int delta;

  public final void start(int time, int length, int startValue, int endValue)
  {
    startTime = time;
    duration = length;
    from = startValue;
    delta = endValue - startValue;
  }

  /**
   * Linear interpolation that returns exactly the end value once elapsed reaches duration: 0 to 100
   * over 50, elapsed 20 gives 40.
   */
  public final int valueAt(int time)
  {
    int elapsed;

    if ((elapsed = time - startTime) >= duration)
      return from + delta;

    else
      return from + ( (elapsed * delta) / duration );
  }
}
