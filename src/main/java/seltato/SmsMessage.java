/*
 * Value object for one outgoing SMS. Recipient, text, id and sender are fixed at construction, and
 * created holds the construction time. The senders read recipient and text, while
 * SmsSender.sendSms passes id and sender to the licence counter.
 */
package seltato;

import java.util.Date;

public class SmsMessage {
   private String recipient;
   private String text;
   private Date created;
   private Long id;
   private String sender;

   public SmsMessage(String recipient, String text, Long id, String sender) {
      super();
      this.recipient = recipient;
      this.text = text;
      this.id = id;
      this.sender = sender;
      this.created = new Date();
   }

   /**
    * The recipient phone number.
    */
   public String getRecipient() {
      return recipient;
   }

   /**
    * The message text.
    */
   public String getText() {
      return text;
   }

   /**
    * The ID of the message.
    */
   public Long getId() {
      return id;
   }

   public Date getCreated() {
      return created;
   }

   public String getSender() {
      return this.sender;
   }
}
