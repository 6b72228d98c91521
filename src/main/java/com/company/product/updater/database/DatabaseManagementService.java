/*
 * Manages the product's database for the updater: creating or upgrading its schema with Liquibase,
 * checking whether another running product still holds it, checking whether an existing database
 * is compatible with this product, and reading or overwriting its stored connection settings.
 * Connection settings come from UserdataSettingsService and become a DatabaseConfiguration;
 * getStrategy then picks the embedded or remote strategy by isEmbedded(). Each database operation
 * opens its own Hibernate SessionFactory and Session from a classpath config resource and closes
 * both when it finishes. The in-use check polls a heartbeat on worker threads until the database
 * is free, the timeout passes or the caller asks to stop.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.updater.ProductUpdateState;
import com.company.product.updater.database.call.BackupDatabaseRequest;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.ReadDatabaseSettingsResponse;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.updater.database.call.RunScriptsResponse;
import com.company.product.updater.database.call.UpdateCheckResponse;
import com.company.product.updater.database.strategy.DatabaseManagementStrategy;
import com.company.product.updater.database.strategy.EmbeddedDatabaseManagementStrategy;
import com.company.product.updater.database.strategy.RemoteDatabaseManagementStrategy;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;
import com.company.product.utils.hibernate.HibernateUtils;
import com.ibm.icu.text.MessageFormat;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.FastCheckService;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor for the single final field, userdataSettingsService, which Spring
 * uses to inject it; the strategies and constants are static and shared by every instance.
 */
@RequiredArgsConstructor
@Service
public class DatabaseManagementService {
	/**
	 * Built with a null settings service, so only methods that never touch userdataSettingsService
	 * can run on this instance.
	 */
	public static final DatabaseManagementService EMPTY = new DatabaseManagementService(null);
	/**
	 * Set on the calling thread only while runLiquibaseScripts runs, with the flag true when the
	 * tenant id is the master tenant uuid, and reset to null in that method's finally block.
	 */
	public static final ThreadLocal<DatabaseChangeContext> CHANGESET_CONTEXT = new ThreadLocal<>();

	private final UserdataSettingsService userdataSettingsService;

	/**
	 * getStrategy returns this one when the configuration is embedded and the remote one
	 * otherwise.
	 */
	private static final EmbeddedDatabaseManagementStrategy embeddedDatabaseManagementStrategy = new EmbeddedDatabaseManagementStrategy();
	private static final RemoteDatabaseManagementStrategy remoteDatabaseManagementStrategy = new RemoteDatabaseManagementStrategy();
	private static final Logger log = AbstractLoggingService.getLoggerByName(PlatformConstants.LOG_NAME_MAIN);
	private static final String CONTEXT_NAME = "production";
	/**
	 * Pause between two in-use attempts; the last pause is shortened to whatever remains of the
	 * overall timeout.
	 */
	private static final long WAIT_FOR_DELAY = 2000L;
	/**
	 * With these values the in-use check runs for at most about 60 s overall, caps each attempt at
	 * 30 s, pauses 2 s between attempts and checks the stop request every 200 ms.
	 */
	private static final long CHECK_DATABASE_BEING_USED_TIMEOUT_MS = 60_000L;
	private static final long CHECK_DATABASE_BEING_USED_ATTEMPT_CAP_MS = 30_000L;
	private static final long CHECK_DATABASE_BEING_USED_STOP_POLL_MS = 200L;

	/**
	 * Builds the configuration from the stored settings, lets the strategy check its
	 * prerequisites, which may throw DatabaseNotEnoughFreeSpace, and only then runs the initial
	 * and changelog scripts without tracking update changesets.
	 */
	public void createDatabase(CreateDatabaseRequest request) throws DatabaseManagementServiceException, DatabaseNotEnoughFreeSpace {
		DatabaseConfiguration dc = getConfigurationFor(request.getTid(), request.getIsMaster());
		DatabaseManagementStrategy strategy = getStrategy(dc);
		strategy.checkCreateDatabasePrerequisites(dc);

		RunScriptsRequest runRequest = new RunScriptsRequest()
				.setDc(dc)
				.setTrackUpdateChangesets(false)
				.setConfigPath(request.getDbConfigPath())
				.setEmptyCheckQuery(request.getDbEmptyCheckQuery())
				.setCurrentBuild(request.getCurrentBuild())
				.setInitialDbSchemaPath(request.getDbInitialSchemaPath())
				.setChangelogDbSchemaPath(request.getDbChangelogSchemaPath());

		runLiquibaseScripts(runRequest);
	}

	/**
	 * Reads all six stored database settings on each call, so a change written by
	 * overwriteDatabaseSettings shows up on the next call.
	 */
	public DatabaseConfiguration getConfigurationFor(String tid, boolean isMaster) {
		ReadDatabaseSettingsResponse response = readDatabaseSettings();
		return DatabaseConfiguration.create(tid, isMaster, response.getUrl(), response.getPath(),
				response.getDriverClass(), response.getDialect(), response.getUsername(), response.getPassword());
	}

	public DatabaseConfiguration getConfigurationFor(String tid, boolean isMaster, String url, String path, String driverClass, String dialect, String username, String password) {
		return DatabaseConfiguration.create(tid, isMaster, url, path, driverClass, dialect, username, password);
	}

	/**
	 * Opens a session through the strategy, then inside one JDBC connection decides whether the
	 * database is empty, applies or syncs the initial schema, runs the unrun changelog changesets
	 * and lets the strategy finish the update. Any failure is wrapped in
	 * DatabaseManagementServiceException, and CHANGESET_CONTEXT is always cleared afterwards.
	 */
	public RunScriptsResponse runLiquibaseScripts(RunScriptsRequest request) throws DatabaseManagementServiceException {
		try {
			DateTime startTime = DateTime.now();

			DatabaseConfiguration dc = request.getDc();
			DatabaseManagementStrategy strategy = getStrategy(dc);

			log.info(LangPlatformComponents.get("service.db.update.about.to.run", String.valueOf(dc)));
			CHANGESET_CONTEXT.set(new DatabaseChangeContext(PlatformConstants.MASTER_TENANT_UUID.equals(dc.getTid())));

			URL url = Thread.currentThread().getContextClassLoader().getResource(request.getConfigPath());

			try (SessionFactory sf = strategy.createSessionFactoryOnUpdateDb(url, dc);
				 Session session = sf.openSession()) {
				// A one-element array, because the lambda passed to doWork can only write to an
				// effectively final holder.
				Integer[] appliedChangesetCount = new Integer[1];

				session.doWork(connection -> {
					try {
						// The database counts as empty when the check query yields no result set
						// or a result set with no rows.
						boolean isEmptyDb = false;
						try (Statement statement = connection.createStatement()) {
							statement.execute(request.getEmptyCheckQuery());

							ResultSet rs = statement.getResultSet();
							if (rs == null || !rs.next()) {
								isEmptyDb = true;
							}
						}
						log.info(LangPlatformComponents.get("service.db.update.db.empty", isEmptyDb));

						Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
						Liquibase liquibaseInitial = new Liquibase(request.getInitialDbSchemaPath(), new ClassLoaderResourceAccessor(), database);
						Contexts contexts = new Contexts(CONTEXT_NAME);

						// An empty database gets the initial schema applied. Otherwise stale
						// Liquibase locks are released and the initial changesets are only marked
						// as run, so the initial schema is never executed twice.
						if (isEmptyDb) {
							liquibaseInitial.update(contexts);
						} else {
							liquibaseInitial.forceReleaseLocks();
							liquibaseInitial.changeLogSync(contexts, new LabelExpression());
						}

						Liquibase liquibaseChangelog = new Liquibase(request.getChangelogDbSchemaPath(), new ClassLoaderResourceAccessor(), database);
						List<ChangeSet> list = liquibaseChangelog.listUnrunChangeSets(contexts, new LabelExpression());
						// Counts only changesets whose failOnError is null or true: with 5 unrun
						// changesets, 2 of them having failOnError false, the count is 3, while
						// the planned update count below grows by all 5.
						appliedChangesetCount[0] = (int) list.stream().filter(changeSet -> changeSet.getFailOnError() == null || changeSet.getFailOnError()).count();

						ProductUpdateState.addPlannedUpdateCount(list.size());

						liquibaseChangelog.setChangeExecListener(new ChangeExecListenerImpl());
						// Clears the fast-check cache held in the current Liquibase scope before
						// the changelog update runs.
						Scope.getCurrentScope().getSingleton(FastCheckService.class).clearCache();
						liquibaseChangelog.update(contexts);

						// H2 cache-size overrides are loaded only for the embedded database of
						// the master tenant, and only after its changelog update succeeded.
						if (dc.isEmbedded() && PlatformConstants.MASTER_TENANT_UUID.equals(dc.getTid())) {
							H2CacheSizeSettings.loadOverrides(connection);
						}

						strategy.finishUpdateDatabase(request.getCurrentBuild(), dc);

						DateTime endTime = DateTime.now();

						log.info(LangPlatformComponents.get("service.db.update.db.done", endTime.getMillis() - startTime.getMillis(), String.valueOf(dc)));
					} catch (Exception exception) {
						// Rolls back only when auto-commit is off; a failed rollback is printed,
						// and the original exception is still rethrown, wrapped in SQLException,
						// which the outer catch wraps again.
						try {
							if(!connection.getAutoCommit()) {
								connection.rollback();
							}
						} catch (SQLException rollbackException) {
							rollbackException.printStackTrace();
						}

						throw new SQLException(exception);
					}
				});

				// Reports the failOnError-filtered count taken before the update ran, not the
				// number of changesets actually executed.
				return new RunScriptsResponse().setUpdateChangesetRunCount(appliedChangesetCount[0]);
			}
		} catch (Exception e) {
			throw new DatabaseManagementServiceException(e);
		} finally {
			// Runs on success and on failure, so a later call on the same pooled thread never sees
			// this run's context.
			CHANGESET_CONTEXT.set(null);
		}
	}

	/**
	 * Runs the caller's Work on a connection from a session built by the strategy; a null title
	 * only skips the log line, and any failure is wrapped in DatabaseManagementServiceException.
	 */
	@Deprecated
	public void runCustomUpdate(DatabaseConfiguration dc, String title, String configPath, Work work) throws DatabaseManagementServiceException {
		try {
			if (title != null) {
				log.info(LangPlatformComponents.get("service.db.update.custom.about.to.run", title, String.valueOf(dc)));
			}

			URL url = Thread.currentThread().getContextClassLoader().getResource(configPath);

			try (SessionFactory sf = getStrategy(dc).createSessionFactoryOnUpdateDb(url, dc);
				 Session session = sf.openSession()) {
				session.doWork(work);
			}
		} catch (Exception e) {
			throw new DatabaseManagementServiceException(e);
		}
	}

	/**
	 * The strategy for dc alone decides whether the given build requires a database update.
	 */
	public UpdateCheckResponse doesRequireUpdate(String currentBuild, DatabaseConfiguration dc) throws DatabaseManagementServiceException {
		DatabaseManagementStrategy strategy = getStrategy(dc);
		return strategy.doesRequireUpdate(currentBuild, dc);
	}

	/**
	 * Always backs up the master configuration for the given tenant uuid, built from the stored
	 * settings, and passes this service to the strategy for any further database work.
	 */
	public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request) throws DatabaseManagementServiceException {
		String masterTenantUuid = request.getMasterTenantUuid();
		DatabaseConfiguration dc = getConfigurationFor(masterTenantUuid, true);
		DatabaseManagementStrategy strategy = getStrategy(dc);
		strategy.runDatabaseBackupOnSchedule(request, this);
	}

	public void runDatabaseBackupOnUpgrade(BackupDatabaseRequest request) throws DatabaseManagementServiceException {
		DatabaseManagementStrategy strategy = getStrategy(request.getConfiguration());
		strategy.runDatabaseBackupOnUpgrade(request);
	}

	private DatabaseManagementStrategy getStrategy(DatabaseConfiguration configuration) {
		return configuration.isEmbedded() ? embeddedDatabaseManagementStrategy : remoteDatabaseManagementStrategy;
	}

	/**
	 * Uses HibernateUtils directly instead of a strategy and returns Connection.isValid(timeout),
	 * where JDBC reads timeout in seconds; any exception, such as a missing config resource or a
	 * refused connection, is logged and yields false.
	 */
	public boolean checkDatabaseConnection(DatabaseConfiguration dc, String dbConfigPath, int timeout) {
		try {
			URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
			try (SessionFactory sf = HibernateUtils.create(url, dc);
				 Session session = sf.openSession()) {

				Boolean[] result = new Boolean[1];
				result[0] = false;

				session.doWork(connection -> {
					result[0] = connection.isValid(timeout);
				});

				return result[0];
			}
		} catch (Exception e) {
			log.error(Utils.getStacktrace(e));
			return false;
		}
	}

	public boolean checkDatabaseBeingUsed(DatabaseConfiguration dc, String dbConfigPath, String productAliveQuery, String dbEmptyCheckQuery, Integer aliveInSeconds) throws DatabaseManagementServiceException {
		// Never asks to stop, so the result is true only for NOT_USED; a timeout with a live
		// heartbeat gives false, and a timeout after failed attempts throws.
		return checkDatabaseBeingUsed(dc, dbConfigPath, productAliveQuery, dbEmptyCheckQuery, aliveInSeconds, () -> false) == DatabaseUseState.NOT_USED;
	}

	/**
	 * The config URL is resolved once here and reused by every sampling attempt.
	 */
	public DatabaseUseState checkDatabaseBeingUsed(DatabaseConfiguration dc, String dbConfigPath,
												   String productAliveQuery, String dbEmptyCheckQuery, Integer aliveInSeconds,
												   BooleanSupplier stopRequested) throws DatabaseManagementServiceException {
		log.info(LangPlatformComponents.get("service.db.about.to.check.being.used", String.valueOf(dc)));

		URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
		return waitUntilDatabaseNotUsed(
				() -> sampleProductAlive(url, dc, productAliveQuery, dbEmptyCheckQuery, aliveInSeconds),
				stopRequested, aliveInSeconds,
				CHECK_DATABASE_BEING_USED_TIMEOUT_MS, CHECK_DATABASE_BEING_USED_ATTEMPT_CAP_MS,
				WAIT_FOR_DELAY, CHECK_DATABASE_BEING_USED_STOP_POLL_MS
		);
	}

	/**
	 * Polls the sampler until a sample reports free (NOT_USED), the stop supplier turns true
	 * (STOPPED) or timeoutMs runs out. On timeout the result is USED only when the last attempt
	 * succeeded and some attempt saw a live heartbeat; otherwise the last attempt's error is
	 * thrown. With 60000 ms timeout and 2000 ms delay, a busy database that answers quickly is
	 * sampled about every 2 s for about a minute.
	 */
	DatabaseUseState waitUntilDatabaseNotUsed(Callable<ProductAliveSample> sampler, BooleanSupplier stopRequested,
											  int aliveInSeconds, long timeoutMs, long attemptCapMs, long delayMs,
											  long pollMs) throws DatabaseManagementServiceException {
		// System.nanoTime is used for all timing so changes to the wall clock cannot shorten or
		// stretch the wait.
		long startNanos = System.nanoTime();
		ProductAliveSample lastSample = null;
		int attempt = 0;
		long leftMs;

		do {
			if (stopRequested.getAsBoolean()) {
				log.info(LangPlatformComponents.get("service.db.being.used.stopped"));
				return DatabaseUseState.STOPPED;
			}
			// Attempts are numbered from 1; the number appears in the worker thread name and in
			// the failure log.
			attempt++;

			Exception attemptError = null;
			ProductAliveSample sample = null;
			try {
				sample = runSample(sampler, stopRequested, attemptCapMs, pollMs, attempt);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DatabaseManagementServiceException(e);
			} catch (Exception e) {
				// A failed attempt does not stop the poll; only its description is logged.
				attemptError = e;
				log.warn(LangPlatformComponents.get("service.db.being.used.attempt.failed", attempt, Utils.getDescription(e)));
			}

			// Checked again after the attempt, so a stop requested while an attempt ran wins over
			// that attempt's result.
			if (stopRequested.getAsBoolean()) {
				log.info(LangPlatformComponents.get("service.db.being.used.stopped"));
				return DatabaseUseState.STOPPED;
			}

			long elapsedSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startNanos);
			if (sample != null) {
				// A free sample ends the wait at once; the released message is logged only when an
				// earlier attempt had seen a live heartbeat.
				if (sample.isFree()) {
					if (lastSample != null) {
						log.info(LangPlatformComponents.get("service.db.being.used.released", sample.getAgeSeconds(), elapsedSeconds));
					}
					return DatabaseUseState.NOT_USED;
				}

				// The heartbeat message is logged once, on the first busy sample, not on every
				// attempt.
				if (lastSample == null) {
					log.info(LangPlatformComponents.get("service.db.being.used.heartbeat", sample.getAgeSeconds(), aliveInSeconds, TimeUnit.MILLISECONDS.toSeconds(timeoutMs)));
				}
				lastSample = sample;
			}

			// Worked from elapsed time after the attempt: if 1500 ms remain, the next pause is
			// min(2000, 1500) = 1500 ms, so the loop never pauses past the timeout.
			leftMs = timeoutMs - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
			if (leftMs <= 0) {
				// On timeout: still used if the last attempt succeeded and saw a heartbeat, otherwise an error.
				if (attemptError == null && lastSample != null) {
					log.error(LangPlatformComponents.get("service.db.being.used.timeout", aliveInSeconds,
							elapsedSeconds, lastSample.getAgeSeconds()));
					return DatabaseUseState.USED;
				}
				throw new DatabaseManagementServiceException(attemptError);
			}
		} while (sleepUnlessStopped(Math.min(delayMs, leftMs), pollMs, stopRequested));

		log.info(LangPlatformComponents.get("service.db.being.used.stopped"));
		return DatabaseUseState.STOPPED;
	}

	/**
	 * Runs one sampler call on a new daemon thread, so a hung query cannot keep the JVM alive, and
	 * waits for it in pollMs slices so a stop request is noticed within one slice. It returns the
	 * sample, returns null when stop is requested, throws TimeoutException after attemptCapMs, or
	 * rethrows the sampler's own exception.
	 */
	private static ProductAliveSample runSample(Callable<ProductAliveSample> sampler,
												BooleanSupplier stopRequested, long attemptCapMs, long pollMs,
												int attempt) throws Exception {
		FutureTask<ProductAliveSample> task = new FutureTask<>(sampler);
		Thread thread = new Thread(task, "Database use check #" + attempt);
		thread.setDaemon(true);
		// The worker gets the caller's context class loader, so class loading inside the sampler
		// behaves as it would on the calling thread.
		thread.setContextClassLoader(Thread.currentThread().getContextClassLoader());
		thread.start();

		long capNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(attemptCapMs);
		try {
			while (!stopRequested.getAsBoolean()) {
				long leftNanos = capNanos - System.nanoTime();
				if (leftNanos <= 0) {
					throw new TimeoutException("The heartbeat check did not finish in " + attemptCapMs + " ms.");
				}
				try {
					// Each wait lasts at most one poll slice or the time left to the cap,
					// whichever is shorter: with pollMs 200 and 50 ms left it waits 50 ms.
					return task.get(Math.min(TimeUnit.MILLISECONDS.toNanos(pollMs), leftNanos), TimeUnit.NANOSECONDS);
				} catch (TimeoutException ignored) {
					// The check is still running — poll again and watch the stop marker.
				} catch (ExecutionException e) {
					Throwable cause = e.getCause();
					// The sampler's own Exception is rethrown unwrapped; an Error cause stays
					// wrapped in the ExecutionException.
					throw (cause instanceof Exception ? (Exception) cause : e);
				}
			}
			// Reached only when stop was requested before the task finished.
			return null;
		} finally {
			// A task still running after a stop, timeout or interrupt is cancelled with
			// interruption of its worker thread.
			if (!task.isDone()) {
				task.cancel(true);
			}
		}
	}

	/**
	 * Sleeps delayMs in pollMs slices and returns true when the full delay has passed, or false as
	 * soon as stop is requested, including before the first slice. A zero or negative delay
	 * returns true at once unless stop was already requested.
	 */
	private static boolean sleepUnlessStopped(long delayMs, long pollMs, BooleanSupplier stopRequested)
			throws DatabaseManagementServiceException {
		long endNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs);
		while (!stopRequested.getAsBoolean()) {
			long leftNanos = endNanos - System.nanoTime();
			if (leftNanos <= 0) {
				return true;
			}
			try {
				TimeUnit.NANOSECONDS.sleep(Math.min(TimeUnit.MILLISECONDS.toNanos(pollMs), leftNanos));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DatabaseManagementServiceException(e);
			}
		}
		return false;
	}

	/**
	 * Each attempt builds and closes its own connection-check session factory, so no connection is
	 * held between attempts.
	 */
	private ProductAliveSample sampleProductAlive(URL url, DatabaseConfiguration dc, String productAliveQuery, String dbEmptyCheckQuery, int aliveInSeconds) {
		try (SessionFactory sf = HibernateUtils.createForConnectionCheck(url, dc);
			 Session session = sf.openSession()) {
			return session.doReturningWork(connection -> sampleProductAlive(connection, productAliveQuery, dbEmptyCheckQuery, aliveInSeconds));
		}
	}

	/**
	 * Auto-commit is turned on before reading, so each query runs as its own transaction instead
	 * of joining one left open on the connection.
	 */
	ProductAliveSample sampleProductAlive(Connection connection, String productAliveQuery, String dbEmptyCheckQuery, int aliveInSeconds) throws SQLException {
		connection.setAutoCommit(true);
		return readProductAlive(connection, productAliveQuery, dbEmptyCheckQuery, aliveInSeconds);
	}

	/**
	 * Returns true when the query yields no result set or no rows, and false as soon as it has one
	 * row.
	 */
	public boolean checkDatabaseEmpty(Connection connection, String dbEmptyCheckQuery) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(dbEmptyCheckQuery);

			try (ResultSet rs = statement.getResultSet()) {
				return rs == null || !rs.next();
			}
		}
	}

	/**
	 * The connection-level form of the in-use check; it returns true when the database is free,
	 * with no polling and no timeout.
	 */
	public boolean checkDatabaseBeingUsed(Connection connection, String productAliveQuery, String dbEmptyCheckQuery, Integer aliveInSeconds) throws SQLException {
		return readProductAlive(connection, productAliveQuery, dbEmptyCheckQuery, aliveInSeconds).isFree();
	}

	/**
	 * Reads one heartbeat sample: the query returns the database's current time and the
	 * product's last alive timestamp. The database counts as free when it is empty, when
	 * there is no heartbeat, or when the heartbeat is older than {@code aliveInSeconds}.
	 */
	private ProductAliveSample readProductAlive(Connection connection, String productAliveQuery, String dbEmptyCheckQuery, int aliveInSeconds) throws SQLException {
		if (checkDatabaseEmpty(connection, dbEmptyCheckQuery)) {
			return new ProductAliveSample(true, null);
		}

		try (Statement statement = connection.createStatement()) {
			statement.execute(productAliveQuery);

			try (ResultSet rs = statement.getResultSet()) {
				// No heartbeat row counts as free, and the sample carries no age.
				if (rs == null || !rs.next()) {
					return new ProductAliveSample(true, null);
				}

				long dbNow = rs.getLong(1);
				long productAliveTimestamp = rs.getLong(2);

				// Both columns must be in the unit of aliveInSeconds: with dbNow 1000, heartbeat
				// 900 and aliveInSeconds 60, 960 < 1000 gives free with age 100; with heartbeat
				// 980, 1040 is not below 1000, so the database is busy with age 20. An exact tie
				// counts as busy.
				return new ProductAliveSample(productAliveTimestamp + aliveInSeconds < dbNow,
						dbNow - productAliveTimestamp);
			}
		}
	}

	/**
	 * One poll result of the database use check.
	 */
	static final class ProductAliveSample {
		private final boolean free;
		/**
		 * Null when the database was free because it was empty or had no heartbeat row.
		 */
		private final Long ageSeconds;

		ProductAliveSample(boolean free, Long ageSeconds) {
			this.free = free;
			this.ageSeconds = ageSeconds;
		}

		boolean isFree() {
			return free;
		}

		Long getAgeSeconds() {
			return ageSeconds;
		}
	}

	/**
	 * Returns only the compatible flag of the detailed check.
	 */
	public boolean checkCompatibleDatabase(DatabaseConfiguration dc, String dbConfigPath, String productVersion,
										   boolean multitenancyModeEnabled, String productVersionQuery,
										   String multitenancyModeQuery, String dbEmptyCheckQuery,
										   String dbEncryptionKey, String dbEncryptionQuery) throws DatabaseManagementServiceException {
		return checkCompatibleDatabaseDetailed(dc, dbConfigPath, productVersion, multitenancyModeEnabled,
				productVersionQuery, multitenancyModeQuery, dbEmptyCheckQuery,
				dbEncryptionKey, dbEncryptionQuery).isCompatible();
	}

	/**
	 * Runs the connection-level compatibility check on a session built from dbConfigPath and
	 * returns its response; any failure, including a SQL error, is wrapped in
	 * DatabaseManagementServiceException.
	 */
	public CheckCompatibleDatabaseResponse checkCompatibleDatabaseDetailed(DatabaseConfiguration dc, String dbConfigPath, String productVersion,
																		   boolean multitenancyModeEnabled, String productVersionQuery,
																		   String multitenancyModeQuery, String dbEmptyCheckQuery,
																		   String dbEncryptionKey, String dbEncryptionQuery) throws DatabaseManagementServiceException {
		try {
			log.info(LangPlatformComponents.get("service.db.about.to.check.compatibility", String.valueOf(dc)));

			URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
			try (SessionFactory sf = HibernateUtils.create(url, dc);
				 Session session = sf.openSession()) {

				CheckCompatibleDatabaseResponse[] result = new CheckCompatibleDatabaseResponse[1];

				session.doWork(connection -> {
					result[0] = checkCompatibleDatabase(connection, productVersion, multitenancyModeEnabled,
							productVersionQuery, multitenancyModeQuery, dbEmptyCheckQuery,
							dbEncryptionKey, dbEncryptionQuery);
				});

				return result[0];
			}
		} catch (Exception e) {
			throw new DatabaseManagementServiceException(e);
		}
	}

	/**
	 * Returns true when no DATABASECHANGELOG table is listed in information_schema, in either
	 * letter case; otherwise true only when that table has a row with the ID
	 * InsertProductConfiguration.
	 */
	private boolean isProductConfigurationChangeSetApplied(Connection connection) {
		try {
			try (Statement statement = connection.createStatement()) {
				statement.execute(PlatformConstants.DB_CHANGELOG_PRESENT_QUERY);
				ResultSet rs = statement.getResultSet();
				if (rs == null || !rs.next()) {
					return true;
				}
			}

			try (Statement changeSetStatement = connection.createStatement()) {
				changeSetStatement.execute(PlatformConstants.DB_CHANGESET_APPLIED_QUERY);
				ResultSet rs = changeSetStatement.getResultSet();
				return rs != null && rs.next();
			}
		} catch (SQLException e) {
			// A failed check is logged and counted as applied.
			log.warn(LangPlatformComponents.get("updater.update.db.changeset.check.failed",
					PlatformConstants.PRODUCT_CONFIGURATION_CHANGESET_ID, Utils.getDescription(e)));
			return true;
		}
	}

	/**
	 * Checks in a fixed order and stops at the first failure: emptiness, stored version,
	 * multitenancy mode, then the encryption check value. An empty database is compatible at once.
	 * Only the two encryption failures set the second constructor argument to true, and only a
	 * missing version row reports whether the product configuration changeset was applied.
	 */
	public CheckCompatibleDatabaseResponse checkCompatibleDatabase(Connection connection, String productVersion,
																   boolean multitenancyModeEnabled, String productVersionQuery,
																   String multitenancyModeQuery, String dbEmptyCheckQuery,
																   String dbEncryptionKey, String dbEncryptionQuery) throws SQLException {
		if (checkDatabaseEmpty(connection, dbEmptyCheckQuery)) {
			return new CheckCompatibleDatabaseResponse(true, false, "").setEmptyDatabase(true);
		}

		try (Statement statement = connection.createStatement()) {
			statement.execute(productVersionQuery);

			ResultSet rs = statement.getResultSet();
			if (rs == null || !rs.next()) {
				log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.no.version", productVersionQuery));
				return new CheckCompatibleDatabaseResponse(false, false, "")
						.setProductConfigurationChangeSetApplied(isProductConfigurationChangeSetApplied(connection));
			}

			String dbProductVersion = rs.getString(1);
			// Only a positive comparison result rejects the database, so a stored version equal to
			// productVersion passes, and the response carries the stored version.
			if (VersionComparator.compare(dbProductVersion, productVersion) > 0) {
				log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.wrong.version", dbProductVersion, productVersion));
				return new CheckCompatibleDatabaseResponse(false, false, dbProductVersion);
			}
		}

		try (Statement statement = connection.createStatement()) {
			statement.execute(multitenancyModeQuery);

			ResultSet rs = statement.getResultSet();
			if (rs == null || !rs.next()) {
				log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.no.mt", multitenancyModeQuery));
				return new CheckCompatibleDatabaseResponse(false, false, "");
			}

			// Any value other than a case-insensitive "true", including null, reads as
			// multitenancy off.
			boolean dbMultitenancyModeEnabled = Boolean.parseBoolean(rs.getString(1));
			// Rejected as SINGLE_TO_MULTI when the product runs single-tenant but the database is
			// in multitenancy mode; the opposite mismatch below is MULTI_TO_SINGLE.
			if (!multitenancyModeEnabled && dbMultitenancyModeEnabled) {
				log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.wrong.mt1"));
				return new CheckCompatibleDatabaseResponse(false, false, "", CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI);
			}

			if (multitenancyModeEnabled && !dbMultitenancyModeEnabled) {
				log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.wrong.mt2"));
				return new CheckCompatibleDatabaseResponse(false, false, "", CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE);
			}
		}

		try (Statement statement = connection.createStatement()) {
			statement.execute(dbEncryptionQuery);

			ResultSet rs = statement.getResultSet();
			if (rs == null || !rs.next()) {
				log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.no.encryption", dbEncryptionQuery));
				return new CheckCompatibleDatabaseResponse(false, false, "");
			}

			String dbEncryptedValue = rs.getString(1);

			try {
				// The configured key is Base64 text that decodes to the password; the stored value
				// is Base64-decoded, decrypted with that password, the platform salt and the named
				// password-based algorithm, and then compared with a fixed expected string.
				String databaseEncryptionPassword = new String(Base64.decodeBase64(dbEncryptionKey), StandardCharsets.UTF_8);
				byte[] decrypted = EncryptionUtils.decrypt(
						Base64.decodeBase64(dbEncryptedValue), PlatformConstants.DATABASE_ENCRYPTION_SALT,
						"PBFKoilATO013Tpv556WtsMPH-OSC-IC", databaseEncryptionPassword);
				String decryptedStr = new String(decrypted, StandardCharsets.UTF_8);

				// A decrypted value that differs and a decryption error both make the database
				// incompatible with the encryption flag set.
				if(!decryptedStr.equals(PlatformConstants.DATABASE_ENCRYPTION_TEST_VALUE)) {
					log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.wrong.encryption"));
					return new CheckCompatibleDatabaseResponse(false, true, "");
				}
			} catch (EncryptionException ex) {
				log.warn(LangPlatformComponents.get("updater.update.db.not.compatible.error.encryption",
						Utils.getDescription(ex)));
				return new CheckCompatibleDatabaseResponse(false, true, "");
			}

			// Reached only when every earlier check passed.
			return new CheckCompatibleDatabaseResponse(true, false, "");
		}
	}

	/**
	 * Formats productConfigSaveSql once per entry, with the quoted key as argument {0} and the
	 * quoted value as {1}, and runs each as a callable statement inside one transaction that is
	 * committed only after every entry ran; any failure rolls it back and is wrapped. For
	 * key a and value b'c the arguments are 'a' and 'b''c'.
	 */
	public void saveProductConfiguration(DatabaseConfiguration dc, String dbConfigPath, String productConfigSaveSql, Map<String, String> properties) throws DatabaseManagementServiceException {
		try {
			log.info(LangPlatformComponents.get("service.db.about.to.save.product.configuration", String.valueOf(dc)));

			URL url = Thread.currentThread().getContextClassLoader().getResource(dbConfigPath);
			try (SessionFactory sf = HibernateUtils.create(url, dc);
				 Session session = sf.openSession()) {
				Transaction tx = session.beginTransaction();

				try {
					session.doWork(connection -> {
						for (Map.Entry<String, String> entry : properties.entrySet()) {
							try (CallableStatement call = connection.prepareCall(MessageFormat.format(productConfigSaveSql, wrapValue(entry.getKey()), wrapValue(entry.getValue())))) {
								call.executeUpdate();
							}
						}
					});
				} catch (RuntimeException e) {
					// Closing the session hands the connection back to Hibernate's pool, which
					// turns auto-commit on and so would commit the rows that ran.
					tx.rollback();
					throw e;
				}

				tx.commit();
			}
		} catch (Exception e) {
			throw new DatabaseManagementServiceException(e);
		}
	}

	/**
	 * Writes the six connection settings one key at a time; a null path is stored as an empty
	 * string, and any Throwable is wrapped in DatabaseManagementServiceException.
	 */
	public void overwriteDatabaseSettings(OverwriteDatabaseSettingsRequest request) throws DatabaseManagementServiceException {
		try {
			userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DRIVER_CLASS, request.getDriverClass());
			userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DIALECT, request.getDialect());
			userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_URL, request.getUrl());
			userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_PATH, request.getPath() != null ? request.getPath() : "");
			userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DRIVER_USER, request.getUsername());
			userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DRIVER_PASSWORD, request.getPassword());
		} catch (Throwable t) {
			throw new DatabaseManagementServiceException(t);
		}
	}

	public void overwriteDatabaseUrl(String url) throws DatabaseManagementServiceException {
		try {
			userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_URL, url);
		} catch (Throwable t) {
			throw new DatabaseManagementServiceException(t);
		}
	}

	public void overwriteDatabaseDialect(String dialect) throws DatabaseManagementServiceException {
		try {
			userdataSettingsService.addSetting(PlatformConstants.CONFIG_DB_DIALECT, dialect);
		} catch (Throwable t) {
			throw new DatabaseManagementServiceException(t);
		}
	}

	/**
	 * Reads the same keys overwriteDatabaseSettings writes, in constructor order: driver class,
	 * dialect, URL, path, user, password.
	 */
	public ReadDatabaseSettingsResponse readDatabaseSettings() {
		return new ReadDatabaseSettingsResponse(
				userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DRIVER_CLASS),
				userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DIALECT),
				userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_URL),
				userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_PATH),
				userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DRIVER_USER),
				userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DRIVER_PASSWORD)
		);
	}

	/**
	 * The remaining getters each read one stored setting on every call.
	 */
	public String getDatabaseEncryptionKey() {
		return userdataSettingsService.getValue(PlatformConstants.CONFIG_DATABASE_ENCRYPTION_KEY);
	}

	public String getDatabaseUrl() {
		return userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_URL);
	}

	public String getDatabaseDialect() {
		return userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_DIALECT);
	}

	public String getDatabasePath() {
		return userdataSettingsService.getValue(PlatformConstants.CONFIG_DB_PATH);
	}

	private String wrapValue(String s) {
		// Single quotes inside the value are doubled so it stays one SQL string literal.
		String escaped = s == null ? null : s.replace("'", "''");
		return "'" + escaped + "'";
	}

	/**
	 * NOT_USED: a sample reported the database free; USED: the timeout passed while a heartbeat
	 * was still live; STOPPED: the caller's stop supplier turned true.
	 */
	public enum DatabaseUseState {
		NOT_USED,
		USED,
		STOPPED
	}
}
