/*
 * Null-safe equality and the null checks that the app's Java classes run on parameters and on
 * values returned by platform calls.
 */
package runtime;

public final class Checks {

    private Checks() {}

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void checkParameter(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    public static void checkExpression(Object value, String expression) {
        if (value == null) throw new NullPointerException(expression + " must not be null");
    }
}
