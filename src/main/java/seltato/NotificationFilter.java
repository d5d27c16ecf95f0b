/*
 * Immutable filter for listing notifications, made of optional type, archived and read criteria
 * plus a sort order.
 */
package seltato;

import java.util.Optional;

public class NotificationFilter {

    final Optional<NotificationType> type;
    final Optional<Boolean> archived;
    final Optional<Boolean> read;

    /**
     * Unlike the three criteria this is not optional, but the constructor accepts whatever is
     * passed, including null.
     */
    final NotificationSortOrder sortOrder;

    public NotificationFilter(Optional<NotificationType> type, Optional<Boolean> archived, Optional<Boolean> read, NotificationSortOrder sortOrder) {
        this.type = type;
        this.archived = archived;
        this.read = read;
        this.sortOrder = sortOrder;
    }

    public Optional<NotificationType> getType() {
        return type;
    }

    public Optional<Boolean> getRead(){
        return read;
    }

    public Optional<Boolean> getArchived() {
        return archived;
    }

    public NotificationSortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Each constant carries an order clause of field names and directions, which getOrderBy
     * returns.
     */
    public enum NotificationSortOrder {
        /**
         * DEFAULT orders by requiredAction descending first, then newest first by dateCreated
         * where the requiredAction values are equal.
         */
        DEFAULT("requiredAction DESC, dateCreated DESC"),
        BY_ARCHIVED_AT_DESC("archivedAt DESC"),
        BY_DATE_CREATED_ASC("dateCreated ASC"),
        BY_DATE_CREATED_DESC("dateCreated DESC"),
        BY_REQUIRED_ACTION_ASC("requiredAction ASC"),
        BY_REQUIRED_ACTION_DESC("requiredAction DESC");

        private final String orderBy;

        NotificationSortOrder(String orderBy) {
            this.orderBy = orderBy;
        }

        public String getOrderBy() {
            return orderBy;
        }

    }
}
