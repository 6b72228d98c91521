/*
 * Logs, through the main product logger, each changeset that Liquibase reports as run during a
 * changelog update, together with its exec type. Only ran is overridden, so the other listener
 * events keep the empty behaviour of AbstractChangeExecListener.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.util.logging.AbstractLoggingService;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;

import org.slf4j.Logger;

/**
 * Logs each changeset that ran during a changelog update.
 */
public class ChangeExecListenerImpl extends AbstractChangeExecListener {
    private static final Logger log = AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);

    @Override
    public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, ChangeSet.ExecType execType) {
        // toString(false) names the changeset without its checksum; the message fills in the
        // changeset first and the exec type second.
        log.info(LangPlatformComponents.get("service.db.update.changeset.ran", changeSet.toString(false), execType));
    }
}
