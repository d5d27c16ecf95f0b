/*
 * Stores per-org, per-user JobThrottle settings as NotificationConf rows through the BusinessLogic
 * base, whose newBo supplies empty rows. findOrCreate reads through findByOrg and writes a fresh
 * JobThrottle only when none maps, and updateConfiguration upserts changes. All three convert with
 * NotificationConfMapper and work on the caller's connection.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.notifications.bo.NotificationConf;

public class NotificationConfDao extends BusinessLogic<NotificationConf> {

    public NotificationConfDao(AppContext context, SecAppServerThread secAppServerThread) {
        super(context, secAppServerThread);
    }

    @Override
    protected NotificationConf newBo() {
        return new NotificationConf();
    }

    /**
     * If a stored throttle maps, it is returned as is. Otherwise a new JobThrottle(orgId, userId)
     * is upserted and that same in-memory object is returned, not a re-read row.
     */
    public JobThrottle findOrCreate(final Long orgId, final Long userId, final Connection conn) throws SQLException, IOException, BoException, StatusException {
        final Optional<JobThrottle> existingActiveNotificationJob = findByOrg(orgId, userId, conn);
        if (existingActiveNotificationJob.isPresent()) {
            return existingActiveNotificationJob.get();
        }
        final JobThrottle newActiveNotificationJob = new JobThrottle(orgId, userId);
        upsertBo(NotificationConfMapper.toConf(newActiveNotificationJob), conn);
        return newActiveNotificationJob;
    }

    public Optional<JobThrottle> findByOrg(final Long orgId, final @NotNull Long userId, final Connection conn) throws SQLException {
        Objects.requireNonNull(userId, "OrgId is required and cannot be null.");
        final NotificationConf conf = new NotificationConf();
        conf.setOrgId(orgId);
        conf.setUserId(userId);
        // Queries by example on org and user. Rows whose toModel result is empty are dropped, and
        // the first remaining row wins; no sort order is set on the example.
        return findByExample(conf, conn).stream()
                .map(NotificationConfMapper::toModel)
                .filter(Optional::isPresent).map(Optional::get)
                .findFirst();
    }

    public void updateConfiguration(final JobThrottle notificationConf, final Connection conn) throws SQLException, StatusException, LookupException, IOException {
        // Only orgId is checked before the converted row is upserted.
        Objects.requireNonNull(notificationConf.getOrgId(), "OrgId is required and cannot be null.");
        upsertBo(NotificationConfMapper.toConf(notificationConf), conn);
        Logger.logInfo("Successfully updated NotificationConfiguration " + notificationConf);
    }
}
