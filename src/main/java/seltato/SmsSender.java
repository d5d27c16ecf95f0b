/*
 * Picks an SMS provider per organisation and sends through it. sendSms asks createProvider for a
 * sender implementation and the resolved sender name. It counts the SMS against the licence, and
 * only then calls the subclass doSend. isSmsAvailable runs the same provider setup as a dry run
 * and turns any failure into false. Subclasses only implement doSend, receiving the resolved
 * sender.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

/**
 * Base class for sending SMS messages.
 * <p/>
 * Send an SMS via the {@link SmsSender#sendSms} method.
 * <p/>
 * If the organisation has a websms access token (getWebSmsAccessToken) configured, websms is used. Otherwise Nexmo
 * is used, which needs an API Key (getNexmoApiKey) and a Signature Secret (getNexmoReqSigSecret).
 * <p/>
 * The sender is taken from SenderNameOrNmbr if none is given.
 */
public abstract class SmsSender
{

   /**
    * The licence is counted before doSend runs, so a send that fails afterwards has still been
    * counted. The count uses the message's own sender, while doSend receives the sender resolved
    * by createProvider.
    */
   public static void sendSms(@NotNull SmsMessage message, @NotNull Long orgId, String sender, Connection connection)
         throws StatusException
   {
      KeyValuePair<SmsSender, String> provider = createProvider(orgId, sender);
      SmsSender smsProvider = provider.getKey();
      String senderNameOrNumber = provider.getValue();

      try
      {
         // A ContingentException keeps its own message when wrapped. Other licence counter errors
         // are prefixed to mark them as licence problems.
         LicenceCounters.getInstance().countSms(1, message.getId(), orgId, message.getSender());
      }
      catch (ContingentException ex)
      {
         throw new StatusException(ex.getMessage(), ex);
      }
      catch (LicenceCounterException ex)
      {
         throw new StatusException("Could not approve the SMS due to a license problem: " + ex.getMessage(), ex);
      }

      smsProvider.doSend(senderNameOrNumber, message);
   }

   /**
    * Checks the licence flag first. Then it builds a provider without a sender, so any
    * configuration or licence failure is logged as a warning and reported as false, not thrown.
    */
   public static boolean isSmsAvailable(@NotNull Long orgId)
   {
      boolean enabledInLicence = getLicence().getLicenceInfo().isSmsEnabled();
      if (!enabledInLicence)
         return false;

      String sender = null;
      try
      {
         createProvider(orgId, sender);
         return true;
      }
      catch (Exception e)
      {
         Logger.logWarning("SMS sending not possible: " + e.getMessage());
         return false;
      }
   }

   /**
    * The licence check is repeated here, so sendSms fails on its own even when isSmsAvailable was
    * not called first. Each call loads the organisation's configuration anew and builds a new
    * sender object.
    */
   private static KeyValuePair<SmsSender, String> createProvider(@NotNull Long orgId, String sender)
         throws StatusException
   {
      AppContext licence = getLicence();
      boolean enabledInLicence = licence.getLicenceInfo().isSmsEnabled();
      if (!enabledInLicence)
         throw new StatusException("Can't send SMS because it's not enabled in the licence");

      SmsProvConfig smsConfig;
      try
      {
         SecPkiSessionRegistry secPkiSessionRegistry = SecPkiSessionRegistry.getInstance();
         smsConfig = secPkiSessionRegistry.getSmsProvConfigService().getConfig(orgId);
      }
      catch (SQLException | StatusException | ErrorCodeException e)
      {
         throw new StatusException("Cannot load SMS provider configuration.", e);
      }

      if (sender == null)
         sender = smsConfig.getSenderNameOrNmbr();
      SmsSender smsSender;

      if (null != smsConfig.getWebSmsAccessToken())
      {
         // The websms sender gets a callback URL built for this organisation, plus a per-message
         // SMS limit taken from the configuration.
         String callbackUrl = UrlBuilder.build(orgId, "websms-at-notification-callback");
         smsSender = new WebSmsSender(smsConfig.getWebSmsAccessToken(), licence.getTlsSessionCache(),
               callbackUrl, smsConfig.getWebSmsMaxSmsPerMsg().intValue());
      }
      else
      {
         // Nexmo needs both the API key and the signature secret. A missing value gives a distinct
         // error, naming websms too when no provider is configured at all.
         if (null == smsConfig.getNexmoApiKey())
         {
            throw new StatusException(
                  "Cannot send an SMS via Nexmo nor websms.at since neither in configured in the dashboard.");
         }
         String nexmoReqSigSecret = smsConfig.getNexmoReqSigSecret();
         if (nexmoReqSigSecret == null)
         {
            throw new StatusException(
                  "Cannot send an SMS via Nexmo since the Signature Secret is not configured in the dashboard.");
         }
         smsSender = new NexmoSmsSender(smsConfig.getNexmoApiKey(), nexmoReqSigSecret, licence.getTlsSessionCache());
      }
      return KeyValuePair.of(smsSender, sender);
   }

   private static AppContext getLicence()
   {
      return AppContext.getInstance();
   }

   /**
    * Sends one message with the resolved sender and reports any failure as a StatusException.
    */
   protected abstract void doSend(String senderNameOrNumber, SmsMessage smsMessage) throws StatusException;

}
