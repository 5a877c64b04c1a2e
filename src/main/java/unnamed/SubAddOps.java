/*
 * Returns seed - a - b + addend in int arithmetic, wrapping on overflow.
 */
package unnamed;

public final class SubAddOps {

    public static int subtractAndAdd(int seed, int a, int b, int addend) {
        return seed - a - b + addend;
    }
}
