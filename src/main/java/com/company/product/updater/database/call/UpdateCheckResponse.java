package com.company.product.updater.database.call;

import lombok.Value;

@Value
public class UpdateCheckResponse {
    boolean updateRequired;
    /**
     * The build the database records; null when it records none.
     */
    String databaseBuild;
}
