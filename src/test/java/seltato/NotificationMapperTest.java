/*
 * Checks that a share invitation survives a round trip through NotificationMapper: toNotification
 * gives the stored form, two times are then set on that stored form only, and toEntity reads it
 * back. The result must be a SharedAccessInvitation again, with the same id and resource name
 * parameter. The stored archive time must read back as the displayed time, and the last e-mail
 * time as the last mail sent time.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

import welroren.notifications.bo.Notification;

/** A stored notification (the share invitation of the portal) is read back as its type with its state. */
class NotificationMapperTest {

    @Test
    void storedInvitationReadsBackAsItsTypeWithItsTimes() throws Exception {
        final SharedAccessInvitation invitation = new SharedAccessInvitation(new GenericUserGroupId(5L), 1L,
                SharedAccessInvitation.ResourceType.FOLDER, "Contracts", 3L, "admin", 1L, 7L);
        final Notification stored = NotificationMapper.toNotification(invitation);
        // The times are set on the stored form, not on the invitation, so the asserts show that
        // toEntity reads them from the stored notification.
        stored.setArchivedAt(Date.from(Instant.parse("2026-01-02T03:04:05Z")));
        stored.setLastEmailSent(Date.from(Instant.parse("2026-02-03T04:05:06Z")));

        final Notification2 read = NotificationMapper.toEntity(stored);

        assertInstanceOf(SharedAccessInvitation.class, read);
        assertEquals(invitation.getId(), read.getId());
        assertEquals(invitation.getParameters().get("RESSOURCE_NAME"), read.getParameters().get("RESSOURCE_NAME"));
        // The archive time of the stored form comes back as the time shown.
        assertEquals(Instant.parse("2026-01-02T03:04:05Z"), read.getDisplayedAt().orElseThrow());
        assertEquals(Instant.parse("2026-02-03T04:05:06Z"), read.getLastMailSentAt().orElseThrow());
    }
}
