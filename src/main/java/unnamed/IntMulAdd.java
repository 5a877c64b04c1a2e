package unnamed;

public final class IntMulAdd {

	public static int multiplyThenAdd(int a, int b, int c, int d) {
		return (a * b) + c + d;
	}
}
