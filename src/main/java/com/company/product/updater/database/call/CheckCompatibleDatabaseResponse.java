/*
 * Result of the compatibility check, with chained setters. The constructors set only
 * compatibility, the encryption failure flag, the database version and the mismatch type, which
 * the three-argument form leaves null. emptyDatabase and productConfigurationChangeSetApplied
 * start false and are set through their setters.
 */
package com.company.product.updater.database.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CheckCompatibleDatabaseResponse {
    /**
     * Which multitenancy mismatch made the database incompatible.
     */
    public enum COMPATIBLE_TYPE {
        SINGLE_TO_MULTI,
        MULTI_TO_SINGLE
    }

    private boolean compatible;
    private boolean encryptionFailure;
    private String databaseVersion;
    private COMPATIBLE_TYPE compatibleType;
    private boolean emptyDatabase;
    private boolean productConfigurationChangeSetApplied;

    public CheckCompatibleDatabaseResponse(boolean compatible, boolean encryptionFailure, String databaseVersion) {
        this(compatible, encryptionFailure, databaseVersion, null);
    }

    public CheckCompatibleDatabaseResponse(boolean compatible, boolean encryptionFailure, String databaseVersion, COMPATIBLE_TYPE compatibleType) {
        this.compatible = compatible;
        this.encryptionFailure = encryptionFailure;
        this.databaseVersion = databaseVersion;
        this.compatibleType = compatibleType;
    }
}
