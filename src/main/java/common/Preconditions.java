/*
 * Static checks that throw IllegalArgumentException carrying the message's string form, or a
 * NullPointerException with no message, when the condition fails.
 */
package common;

/**
 * Argument checks that fail fast with the standard exceptions.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static void checkArgument(boolean expression, Object message) {
        if (!expression) {
            // String.valueOf turns a null message into the text null.
            throw new IllegalArgumentException(String.valueOf(message));
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
