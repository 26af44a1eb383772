/*
 * Checked exception that can carry a message and underlying cause.
 */
package com.example.recyclebinapp.utils;

public class CryptoException extends Exception {
    public CryptoException() {
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
