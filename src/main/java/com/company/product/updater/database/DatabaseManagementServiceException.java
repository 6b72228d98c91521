/*
 * Checked exception of the database management calls, wrapping a cause such as an SQLException or
 * carrying a plain message.
 */
package com.company.product.updater.database;

public class DatabaseManagementServiceException extends Exception {
    public DatabaseManagementServiceException(Throwable cause) {
        super(cause);
    }

    public DatabaseManagementServiceException(String message) {
        super(message);
    }
}
