/*
 * Contract for checks yielding notifications per organization and user, plus their types.
 */
package seltato;

import java.util.List;

public interface Check {

    public List<Notification2> check(final Long orgId, final Long userId);

    public List<NotificationType> getTypes();
}
