/*
 * Checked exception into which EncryptionUtils.decrypt wraps any failure.
 */
package com.company.product.utils.encryption;

public class EncryptionException extends Exception {
    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
