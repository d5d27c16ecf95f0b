/*
 * Converts notifications between the legacy Notification object and the Notification2 entity.
 * toNotification copies entity fields into the legacy setters, unwrapping optionals to null,
 * converting Instants to Dates and serialising the parameter map to JSON. buildEntity goes the
 * other way through a NotificationBuilder and parses the JSON details back into a map. tryToEntity
 * and toEntity both use buildEntity and differ only in how they report a failure: an empty
 * Optional with a logged warning, or a checked NotificationMappingException.
 */
package seltato;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import welroren.notifications.bo.Notification;

/**
 * Maps between the {@link Notification} and {@link Notification2} classes.
 */
public class NotificationMapper {

   /**
    * Any failure inside, such as a null createdAt rejected by Date.from or a null id, comes out as
    * an unchecked RuntimeException that carries the entity's string form, not as the declared
    * IOException.
    */
   public static Notification toNotification(Notification2 notification2) throws IOException {
      try {
         Notification oldObject = new Notification();

         // The legacy id receives the secondary user ID, while the entity's own ID goes into refId
         // below; buildEntity reads both back the same way.
         oldObject.setId(notification2.getSecondaryUserId());
         oldObject.setUserId(notification2.getUserId());
         oldObject.setOrgId(notification2.getOrgId());

         // An empty optional group ID or role key becomes null in the legacy object.
         oldObject.setGenericUserGroupId(notification2.getGenericUserGroupId().map(GenericUserGroupId::getValue).orElse(null));
         oldObject.setTag(notification2.getRoleKey().map(AuthTag::getValue).orElse(null));

         // Date.from keeps millisecond precision only, so any finer part of createdAt is dropped.
         oldObject.setDateCreated(Date.from(notification2.getCreatedAt()));

         oldObject.setRefId(notification2.getId().toString());
         oldObject.setNotificationType(notification2.getType().getKey());
         oldObject.setDetails(JsonFormatter.toJson(notification2.getParameters()));

         oldObject.setRequiredAction(notification2.isActionable());
         oldObject.setPeriodicCheck(notification2.isPinned());
         oldObject.setIsRead(notification2.isEnabled());
         oldObject.setIsArchived(notification2.isDisplayed());
         oldObject.setReminderEmails(notification2.isMailPending());
         oldObject.setLastEmailSent(notification2.getLastMailSentAt().map(Date::from).orElse(null));
         oldObject.setIsResolved(notification2.isRecurring());
         oldObject.setArchivedAt(notification2.getDisplayedAt().map(Date::from).orElse(null));
         oldObject.setReminderCount(notification2.getMailCount());

         return oldObject;
      } catch (Exception e) {
         throw new RuntimeException("Error mapping notification to entity: " + notification2, e);
      }
   }

   /**
    * Maps a legacy notification SQL object to a {@link Notification2} entity and returns it.
    *
    * @param oldObject legacy object
    * @return entity, if successful, otherwise empty
    */
   public static Optional<Notification2> tryToEntity(Notification oldObject) {
      try {
         // Any exception, including runtime ones, is caught below; only its message is logged,
         // without the stack trace.
         return Optional.of(buildEntity(oldObject));
      } catch (Exception e) {
         Logger.logWarning("Error while mapping Notification entity " + e.getMessage());
         return Optional.empty();
      }
   }

   /**
    * Unlike tryToEntity, every exception from buildEntity, checked or not, is rethrown wrapped
    * together with its cause.
    */
   public static Notification2 toEntity(Notification oldObject) throws NotificationMappingException {
      try {
         return buildEntity(oldObject);
      } catch (Exception e) {
         throw new NotificationMappingException("Error while mapping Notification entity", e);
      }
   }

   /**
    * Exceptions from the type lookup, ID parsing, JSON parsing or a null creation date propagate
    * to the two public callers, which decide how to report them.
    */
   private static Notification2 buildEntity(Notification oldObject)
           throws JsonParseException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {

      // First, build a notification with the result from the database.
      NotificationBuilder builder = new NotificationBuilder(
              oldObject.getId(),
              oldObject.getUserId(), oldObject.getOrgId(),
              NotificationType.fromKey(oldObject.getNotificationType()),
              NotificationId.fromString(oldObject.getRefId()));


      // Nullable timestamps stay null instead of being converted; each column is read back into
      // the field toNotification wrote it from.
      Notification2 newObject = builder
              .setParameters(JsonParser.parse(oldObject.getDetails()).toMap())
              .setCreatedAt(Instant.ofEpochMilli(oldObject.getCreationDate().getTime()))
              .setDisplayed(oldObject.getIsArchived())
              .setLastMailSentAt(oldObject.getLastEmailSent() == null ? null : Instant.ofEpochMilli(oldObject.getLastEmailSent().getTime()))
              .setMailPending(oldObject.getReminderEmails())
              .setEnabled(oldObject.getIsRead())
              .setDisplayedAt(oldObject.getArchivedAt() == null ? null : Instant.ofEpochMilli(oldObject.getArchivedAt().getTime()))
              .setRecurring(oldObject.getIsResolved())
              .setMailCount(oldObject.getReminderCount())
              .setGenericUserGroupId(oldObject.getGenericUserGroupId())
              .setRoleKey(oldObject.getTag())
              .build();

      return newObject;
   }
}
