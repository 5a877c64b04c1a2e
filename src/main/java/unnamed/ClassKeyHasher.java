/*
 * Returns initial minus the length of the class's fully qualified name.
 */
package unnamed;

public final class ClassKeyHasher {
    public static int subtractNameLength(Class<?> cls, int initial) {
        return initial - cls.getName().length();
    }
}
