/*
 * Thrown when a disk offers fewer free megabytes than a step needs; both figures go into the
 * English message.
 */
package com.company.product.updater.database;

import com.company.product.services.i18n.LangPlatformComponents;

public class DatabaseNotEnoughFreeSpace extends DatabaseManagementServiceException {
    public DatabaseNotEnoughFreeSpace(long neededMb, long freeMb) {
        super(LangPlatformComponents.get("service.db.not.enough.free.space", neededMb, freeMb));
    }
}
