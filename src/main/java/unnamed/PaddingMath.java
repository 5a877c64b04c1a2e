/*
 * Returns headerSize - (offset - size % alignment); alignment 0 throws ArithmeticException.
 */
package unnamed;

public final class PaddingMath {
    public static int paddingFor(int size, int alignment, int offset, int headerSize) {
        return headerSize - (offset - size % alignment);
    }
}
