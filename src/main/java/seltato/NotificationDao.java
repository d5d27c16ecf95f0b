/*
 * Reads and writes notifications through the BusinessLogic query-by-example, insertBo and upsertBo
 * calls, converting rows with NotificationMapper. Each finder fills an example Notification with
 * the wanted fields and maps the results, and most finders drop rows that fail to convert. The
 * state-change methods load one notification with getByRefId, apply a transition on the
 * Notification2 and write it through update. applyOnCompletion links this to EmailAction by
 * running the notification's action handler inside an ActionContext. Every method uses the
 * Connection the caller passes in.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.notifications.bo.Notification;

public class NotificationDao extends BusinessLogic<Notification> {

    public NotificationDao(AppContext context, SecAppServerThread secAppServerThread) {
        super(context, secAppServerThread);
    }

    @Override
    protected Notification newBo() {
        return new Notification();
    }

    /**
     * Returns the notifications of the user and org that match the filter.
     */
    public List<Notification2> findByFilter(final Connection conn, final Long userId, final @NotNull NotificationFilter filter, final @NotNull Long orgId) throws SQLException {
        Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");
        Notification notification = new Notification();
        notification.setUserId(userId);
        notification.setOrgId(orgId);
        // Read, archived and type are set on the example only when the filter holds them, so an
        // empty filter leaves them unset. The type goes in as its key, and the filter's sort order
        // becomes the example's order-by. userId is not checked, and rows tryToEntity cannot
        // convert are dropped.
        filter.getRead().ifPresent(notification::setIsRead);
        filter.getArchived().ifPresent(notification::setIsArchived);
        filter.getType().map(NotificationType::getKey).ifPresent(notification::setNotificationType);
        notification.setOrderBy(filter.getSortOrder().getOrderBy());
        return findByExample(notification, conn).stream()
                .map(NotificationMapper::tryToEntity)
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }

    public Notification2 getByRefId(final NotificationId refId, final Long orgId, final Connection conn) throws SQLException, JobException {
        // Turns an absent result from findFirstByRefId into a JobException naming the ref id.
        // Every state-change method below except applyOnCompletion loads through here.
        return findFirstByRefId(refId, orgId, conn)
                .orElseThrow(() -> new JobException("Notification with ref id " + refId + " could not be found."));
    }
    public Optional<Notification2> findFirstByRefId(final NotificationId refId, final @NotNull Long orgId, final Connection conn) throws SQLException {
        Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");
        final Notification notification = new Notification();
        notification.setRefId(refId.toString());
        notification.setOrgId(orgId);
        //Pending actions first
        notification.setOrderBy("requiredAction DESC, dateCreated DESC");
        // When several rows share a ref id, the two descending sort keys make findFirst return the
        // newest row among those ranked highest on requiredAction. Rows that fail to convert are
        // skipped, so the first convertible row wins.
        return findByExample(notification, conn).stream()
                .map(NotificationMapper::tryToEntity)
                .filter(Optional::isPresent).map(Optional::get)
                .findFirst();
    }

    public List<Notification2> findActive(final @NotNull Long orgId, final Connection conn) throws SQLException {
        Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");

        final Notification notification = new Notification();
        // Covers rows that are unread, unarchived and unresolved and have reminderEmails set. No
        // user is set on the example, unlike the other finders, so rows of any user in the org
        // qualify.
        notification.setIsRead(Boolean.FALSE);
        notification.setIsArchived(Boolean.FALSE);
        notification.setIsResolved(Boolean.FALSE);
        notification.setReminderEmails(Boolean.TRUE);
        notification.setOrgId(orgId);
        return findByExample(notification, conn).stream()
                .map(NotificationMapper::tryToEntity)
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * Gets the unresolved periodic-check notifications of the user and org.
     */
    public List<Notification2> findReminderCandidates(final Long userId, final @NotNull Long orgId, final Connection conn) throws SQLException, NotificationMappingException {
        Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");

        final Notification notification = new Notification();
        notification.setUserId(userId);
        notification.setPeriodicCheck(Boolean.TRUE);
        notification.setIsResolved(Boolean.FALSE);
        notification.setOrgId(orgId);
        final List<Notification2> reminderCandidates = new ArrayList<>();
        // Uses toEntity rather than tryToEntity, so one unconvertible row aborts the whole call
        // with NotificationMappingException instead of being skipped.
        for (final Notification candidate : findByExample(notification, conn)) {
            reminderCandidates.add(NotificationMapper.toEntity(candidate));
        }
        return reminderCandidates;
    }

    /**
     * Gets the notifications of the user and org that are not periodic checks.
     */
    public List<Notification2> findNonReminderCandidates(final Long userId, final @NotNull Long orgId, final Connection conn) throws SQLException {
        Objects.requireNonNull(orgId, "OrgId is required and cannot be null.");

        final Notification notification = new Notification();
        // Only periodicCheck FALSE, user and org are set on the example; resolved and archived
        // state are left unset.
        notification.setUserId(userId);
        notification.setPeriodicCheck(Boolean.FALSE);
        notification.setOrgId(orgId);
        return findByExample(notification, conn).stream()
                .map(NotificationMapper::tryToEntity)
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }

    public void archive(final NotificationId refId, final Long orgId, final Connection conn) throws SQLException, StatusException, LookupException, IOException, JobException {
        Logger.logInfo("Archiving initiated for Notification " + refId.toString());
        // Loads through getByRefId, which throws JobException when no row matches, and writes back
        // what display() returns through update. unarchive, markAsRead, markAsUnread and resolve
        // follow the same pattern with hide, enable, disable and displayRecurring.
        update(this.getByRefId(refId, orgId, conn).display(), conn);
    }

    public void unarchive(final NotificationId refId, final Long orgId, final Connection conn) throws SQLException, StatusException, LookupException, IOException, JobException {

        Logger.logInfo("Unarchiving initiated for Notification " + refId.toString());
        update(this.getByRefId(refId, orgId, conn).hide(), conn);
    }

    public void markAsRead(final NotificationId refId, final Long orgId, final Connection conn) throws SQLException, StatusException, LookupException, IOException, JobException {
        Logger.logInfo("Marking as read initiated for Notification " + refId.toString());
        update(this.getByRefId(refId, orgId, conn).enable(), conn);
    }

    public void markAsUnread(final NotificationId refId, final Long orgId, final Connection conn) throws SQLException, StatusException, LookupException, IOException, JobException {
        Logger.logInfo("Unmarking as read initiated for Notification " + refId.toString());
        update(this.getByRefId(refId, orgId, conn).disable(), conn);
    }

    public void resolve(final NotificationId refId, final Long orgId, final Connection conn) throws SQLException, StatusException, LookupException, IOException, JobException {
        Logger.logInfo("Resolving initiated for Notification " + refId.toString());
        update(this.getByRefId(refId, orgId, conn).displayRecurring(), conn);
    }
    public void applyOnCompletion(final NotificationId refId, final Long orgId, final Map<String,Object> parameters, final Connection conn) throws SQLException {
        Logger.logInfo("Application of onCompletion initiated for Notification " + refId.toString());
        final Optional<Notification2> notification =
                this.findFirstByRefId(refId, orgId, conn)
                        .filter(Notification2::hasDetails);
        // A missing notification, or one without details, ends the call silently, so the
        // ActionContext is built only when one exists.
        if (!notification.isPresent()) {
            return;
        }
        // context is the AppContext inherited from BusinessLogic, and parameters pass through
        // unchanged. For example, {"action": "ACTION1"} makes an ExecuteActionPairAction run its
        // first handler.
        final ActionContext actionContext = new ActionContext(context, conn, notification.get(), parameters);
        // Nothing runs when getDetails is empty or the action returns no handler, as
        // OpenDeeplinkAction always does. Since handle declares no checked exceptions, only
        // unchecked exceptions from the handler reach the caller.
        notification.flatMap(notify -> notify.getDetails())
                .flatMap(EmailAction::getAction)
                .ifPresent(actionHandler -> actionHandler.handle(actionContext));
    }

    public boolean incrementReminder(final NotificationId refId, final Long orgId, final Connection conn) {
        // Unlike the void transitions, this catches every exception, logs it with ref id and org,
        // and reports the outcome as a boolean. A missing notification therefore yields false
        // instead of a JobException.
        try{
            Logger.logInfo("Increment Reminder for Notification " + refId.toString());
            update(this.getByRefId(refId, orgId, conn).recordMailSent(), conn);
            return true;
        }catch (final Exception e){
            Logger.logException(e,"Reminder counter for notification " + refId + " and org " + orgId + " could not be incremented. ");
            return false;
        }

    }
    public boolean disableMailReminder(final NotificationId refId, final Long orgId, final Connection conn) {
        try{
            Logger.logInfo("Disable Mail Reminder for Notification " + refId.toString());
            // Same catch-and-return-false contract as incrementReminder, here writing the result
            // of clearMailPending.
            update(this.getByRefId(refId, orgId, conn).clearMailPending(), conn);
            return true;
        }catch (final Exception e){
            Logger.logException(e,"Mail Reminder for notification " + refId + " and org " + orgId + " could not be disabled. ");
            return false;
        }

    }

    public void update(final Notification2 notification,  final Connection conn) throws SQLException, StatusException, LookupException, IOException {
        // Checks the entity's orgId and then writes through insertBo; persist below uses upsertBo
        // instead.
        Objects.requireNonNull(notification.getOrgId(), "OrgId is required and cannot be null.");
        insertBo(NotificationMapper.toNotification(notification),conn);
        Logger.logInfo("Successfully updated notification " + notification.getId());
    }

    public void persistAll(final List<Notification2> notifications, final Connection conn){
        // Each notification gets its own try/catch, so a failure is logged and the loop moves on
        // to the rest. The caller gets no signal of which ones failed.
        notifications.forEach(notification -> {
            try {
                persist(notification, conn);
            } catch (final Exception e) {
                Logger.logException(e, "Persisting new Notification {} was unsuccessful. "  + notification);
            }
        });
    }

    public void persist(final Notification2 notification,  final Connection conn) throws IOException, BoException, StatusException, SQLException {
        // orgId must be non-null before conversion; the converted row is then upserted.
        Objects.requireNonNull(notification.getOrgId(), "OrgId is required and cannot be null.");
        upsertBo(NotificationMapper.toNotification(notification), conn);
        Logger.logInfo("Successfully persisted notification " + notification.getId());
    }
}
