package unnamed;

public final class LinearArithmetic {

  /**
   * Returns {@code left * offset - scale - extra}.
   */
  public static int combine(int left, int offset, int scale, int extra) {
    return left * offset - scale - extra;
  }
}
