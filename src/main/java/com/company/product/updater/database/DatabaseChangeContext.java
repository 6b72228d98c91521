package com.company.product.updater.database;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a changeset can learn of the running update through
 * DatabaseManagementService.CHANGESET_CONTEXT: whether it updates the master database.
 */
@Getter
@AllArgsConstructor
public class DatabaseChangeContext {
    private final boolean master;
}
