package com.fenvetro.rtd;

/**
 * Exception thrown when native API is not available on current platform.
 */
public class NativeApiNotAvailable extends Exception{

    /**
     * Checked exception thrown where Windows native calls cannot be made.
     */
    public NativeApiNotAvailable() {
        super();
    }

    public NativeApiNotAvailable(String message) {
        super(message);
    }

    public NativeApiNotAvailable(String message, Throwable cause) {
        super(message, cause);
    }

    public NativeApiNotAvailable(Throwable cause) {
        super(cause);
    }
}
