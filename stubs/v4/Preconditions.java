package v4;

/**
 * Stand-in for the unserved firebase-database library: its argument checks.
 */
public final class Preconditions {
    public static void checkArgument(boolean valid) {
        if (!valid) {
            throw new IllegalArgumentException();
        }
    }
}
