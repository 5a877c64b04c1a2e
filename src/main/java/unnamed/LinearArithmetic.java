package unnamed;

public final class LinearArithmetic {

  /**
   * Returns {@code value * factor - first - second}.
   */
  public static int combine(int value, int factor, int first, int second) {
    return value * factor - first - second;
  }
}
