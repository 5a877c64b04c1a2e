/*
 * Returns a * factor + offset - b in int arithmetic, wrapping on overflow.
 */
package unnamed;

public final class MulAddOps {

    public static int multiplyAddSubtract(int a, int factor, int offset, int b) {
        return a * factor + offset - b;
    }
}
