/*
 * Static int helpers that combine four values; overflow wraps as Java int arithmetic does.
 */
package unnamed;

public final class IntAddSub {

	public static int addThenSubtract(int a, int b, int c, int d) {
		return (a + b + c - d);
	}

	public static int addAll(int a, int b, int c, int d) {
		return (a + b + c + d);
	}
}
