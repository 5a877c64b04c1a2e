/*
 * Static int helpers that mix the product a*b with c and d; overflow wraps without error.
 */
package unnamed;

public final class IntMulAdd {

	public static int multiplyThenAdd(int a, int b, int c, int d) {
		return (a * b) + c + d;
	}

	public static int addThenSubtractProduct(int a, int b, int c, int d) {
		return c + d - (a * b);
	}
}
