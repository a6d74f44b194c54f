package org.cydebex.helpers;

/**
 * Throws the errors that the models raise for states that must not happen.
 */
public final class ExceptionHelper {

    private ExceptionHelper() {
    }

    /**
     * This never returns normally; it throws IllegalStateException with the message "Ops".
     */
    public static void throwOps() {
        throwOps("Ops");
    }

    public static void throwOps(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwImplementationIsNecessary() {
        throwImplementationIsNecessary("Implementation is necessary");
    }

    public static void throwImplementationIsNecessary(String message) {
        // The exception is unchecked, so callers need no throws clause.
        throw new UnsupportedOperationException(message);
    }
}
