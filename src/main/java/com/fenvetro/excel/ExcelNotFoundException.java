package com.fenvetro.excel;

/**
 * Thrown when Excel or its settings cannot be read from the registry.
 */
public class ExcelNotFoundException extends Exception {

    /**
     * The cause keeps the underlying failure, so its stack trace is logged too.
     */
    public ExcelNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
