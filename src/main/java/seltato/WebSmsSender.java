/*
 * Sends one SMS through the websms REST API as a JSON POST with a bearer token. The request
 * carries a single recipient, an optional alphanumeric sender, the text, a per-message SMS limit
 * and an optional callback URL. The reply must hold statusMessage, statusCode and smsCount. Only
 * codes 2000 (sent) and 2001 (queued) count as success, and a count above one is just logged.
 * Parse and encoding failures are logged with the raw response and rethrown as StatusException.
 */
package seltato;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebSmsSender extends SmsSender
{
   private String token;
   private TlsSessionCache httpClient;
   private String callbackUrl;
   /**
    * Kept as a string because it is placed into the JSON request map as given.
    */
   private String maxSmsPerMessage;

   public WebSmsSender(String token, TlsSessionCache httpClient, String callbackUrl, int maxSmsPerMessage)
   {
      this.token = token;
      this.httpClient = httpClient;
      this.callbackUrl = callbackUrl;
      this.maxSmsPerMessage = String.valueOf(maxSmsPerMessage);
   }

   @Override
   protected void doSend(String senderNameOrNumber, SmsMessage smsMessage) throws StatusException
   {
      String url = "https://api.websms.com/rest/smsmessaging/text";

      Map<String, String> httpHeaders = new HashMap<>();
      httpHeaders.put("Authorization", "Bearer " + token);

      Map<String, Object> requestMap = new HashMap<>();
      // The recipient list always holds exactly this one number.
      requestMap.put("recipientAddressList", new String[] { smsMessage.getRecipient() });

      // With no sender, both sender fields are left out of the request. When a sender is given, it
      // is always marked alphanumeric, even if it is a number.
      if (null != senderNameOrNumber)
      {
         requestMap.put("senderAddress", senderNameOrNumber);
         requestMap.put("senderAddressType", "alphanumeric");
      }

      requestMap.put("messageContent", smsMessage.getText());
      requestMap.put("maxSmsPerMessage", maxSmsPerMessage);
      if (null != callbackUrl)
         requestMap.put("notificationCallbackUrl", callbackUrl);
      // The map is serialised to JSON and sent as UTF-8 bytes.
      byte[] requestBody = JsonFormatter.toJson(requestMap).getBytes(StandardCharsets.UTF_8);

      HttpResponse httpResponse;
      String responseJsonString;
      try
      {
         httpResponse = HttpRequest.httpRequest(url, "POST", httpHeaders, requestBody, "application/json", false, true,
                                                httpClient, 0, Integer.MAX_VALUE, null, false);
         // The string stays null until the body is decoded, so the error messages below contain
         // null when decoding itself fails.
         responseJsonString = null;
      }
      catch (Exception e)
      {
         throw new StatusException("Could not send a TextSmsSendRequest request to websms at " + url + ": "
               + e.getMessage(), e);
      }

      try
      {
         // Decoding uses the declared charset or UTF-8. An unknown charset name leads to the
         // UnsupportedEncodingException branch.
         String charset = httpResponse.getCharset();
         if (null == charset)
         {
            charset = "UTF-8";
         }
         responseJsonString = new String(httpResponse.getBody(), charset);

         JsonObject responseJson = JsonParser.parse(responseJsonString);

         String statusMessage = responseJson.getString("statusMessage");
         if (null == statusMessage)
         {
            throw new StatusException("Missing statusMessage in the TextSmsSendRequest response of websms at " + url
                  + ": " + responseJsonString);
         }

         JsonValueNode statusCodeNode = responseJson.getValueNode("statusCode");
         if (null == statusCodeNode)
         {
            throw new StatusException("Missing statusCode in the TextSmsSendRequest response of websms at " + url + ": "
                  + responseJsonString);
         }

         // Both success codes continue on to the smsCount check, and any other code throws with
         // the server's message.
         int statusCode = statusCodeNode.getNumber().intValue();
         if (statusCode == 2000)
         {
            Logger.logInfo("websms has sent the SMS with message " + statusMessage);
         }
         else if (statusCode == 2001)
         {
            Logger.logInfo("websms has queued the SMS with message " + statusMessage);
         }
         else
         {
            throw new StatusException("websms has returned the error status code " + statusCode + " with message '"
                  + statusMessage + "'.");
         }

         JsonValueNode smsCountNode = responseJson.getValueNode("smsCount");
         if (null == smsCountNode)
         {
            throw new StatusException("Missing smsCount in the TextSmsSendRequest response of websms at " + url + ": "
                  + responseJsonString);
         }

         int smsCount = smsCountNode.getNumber().intValue();
         // A text split into several SMS is accepted and only logged.
         if (smsCount > 1)
         {
            // no exception here
            Logger.logInfo("websms has sent " + smsCount + " SMS for this message");
         }
      }
      catch (AuthException2 e)
      {
         // The raw response text goes into both the log and the exception message.
         String message = "Unparseable response for the TextSmsSendRequest request from websms at " + url + ": "
               + responseJsonString;
         Logger.logError(message);
         throw new StatusException(message + ": " + e.getMessage(), e);
      }
      catch (UnsupportedEncodingException e)
      {
         String message = "Unsupported encoding of the response for the TextSmsSendRequest request from websms at "
               + url + ": " + responseJsonString;
         Logger.logError(message);
         throw new StatusException(message + ": " + e.getMessage(), e);
      }
   }
}
