/*
 * Sends one SMS through Nexmo's JSON REST endpoint and checks the reply strictly. doSend builds
 * the form parameters, and postRequest adds the API key, a timestamp and a hex HMAC signature,
 * posts the form-encoded body and parses the JSON reply. doSend then requires a message-count of
 * exactly 1, exactly one entry in messages, and a status of 0 in that entry. Every failed check
 * logs the whole response before throwing StatusException. The credentials and HTTP client are
 * fixed at construction and reused for each send.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class NexmoSmsSender extends SmsSender
{
   private String apiKey;
   private String secret;
   private TlsSessionCache httpClient;

   public NexmoSmsSender(String apiKey, String secret, TlsSessionCache httpClient)
   {
      this.apiKey = apiKey;
      this.secret = secret;
      this.httpClient = httpClient;
   }

   @Override
   protected void doSend(String sender, SmsMessage smsMessage) throws StatusException
   {
      // A null sender fails at this point with a NullPointerException carrying this message,
      // before any parameter is built or any request is made.
      Objects.requireNonNull(sender,
                             "Cannot send an SMS via Nexmo since the Sender is not configured in the dashboard.");

      String url = "https://rest.nexmo.com/sms/json";
      Map<String, String> requestParams = new HashMap<>();
      requestParams.put("api_key", apiKey);
      requestParams.put("from", sender);
      requestParams.put("text", smsMessage.getText());
      requestParams.put("to", smsMessage.getRecipient());
      // The timestamp is in whole seconds, so 12345678 ms becomes "12345". postRequest sets
      // api_key and timestamp again right before signing, so the values sent are the ones it
      // writes.
      requestParams.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));

      JsonObject response = postRequest(url, requestParams);

      // message-count is read as a string and then parsed. A missing field, a non-integer, and any
      // count other than 1 each log the raw response and fail, so only a single-message reply
      // passes.
      String messageCountStr = response.getString("message-count");
      if (null == messageCountStr)
      {
         Logger.logError(response.toString());
         throw new StatusException("Did not receive a message-count from the Nexmo server.");
      }
      int messageCount;
      try
      {
         messageCount = Integer.parseInt(messageCountStr);
      }
      catch (Exception e)
      {
         Logger.logError(response.toString());
         throw new StatusException(
               "Received a non-integer message-count from the Nexmo server: " + e.getMessage(), e);
      }
      if (1 != messageCount)
      {
         Logger.logError(response.toString());
         throw new StatusException(
               "Received a message-count " + messageCount + " instead of 1 from the Nexmo server.");
      }

      JsonArray messagesArray;
      try
      {
         // getArray throws AuthException2 when the field exists but is not an array, and a null
         // return means the field is absent. Both cases are reported separately.
         messagesArray = response.getArray("messages");
      }
      catch (AuthException2 e)
      {
         Logger.logError(response.toString());
         throw new StatusException("The JSON messages field from the Nexmo server is no array: " + e.getMessage(), e);
      }
      if (null == messagesArray)
      {
         Logger.logError(response.toString());
         throw new StatusException("Did not receive the JSON messages field from the Nexmo server.");
      }
      if (1 != messagesArray.size())
      {
         Logger.logError(response.toString());
         throw new StatusException("Received a messages array of size " + messagesArray.size()
               + " instead of 1 from the Nexmo server.");
      }

      JsonObject firstMessageObject;
      try
      {
         firstMessageObject = messagesArray.getJsonObject(0);
      }
      catch (AuthException2 e)
      {
         Logger.logError(response.toString());
         throw new StatusException("The first JSON message field from the Nexmo server is no object: " + e.getMessage(),
                                   e);
      }

      // The status of the single message is read as a string and parsed like message-count. Only 0
      // counts as success, and any other number fails with the text, sender and recipient in the
      // message.
      String messageStatusStr = firstMessageObject.getString("status");
      if (null == messageStatusStr)
      {
         Logger.logError(response.toString());
         throw new StatusException("Did not receive a message status from the Nexmo server.");
      }
      int messageStatus;
      try
      {
         messageStatus = Integer.parseInt(messageStatusStr);
      }
      catch (Exception e)
      {
         Logger.logError(response.toString());
         throw new StatusException(
               "Received a non-integer message status from the Nexmo server: " + e.getMessage(), e);
      }

      if (0 != messageStatus)
      {
         Logger.logError(response.toString());
         throw new StatusException("The sending of the SMS '" + smsMessage.getText() + "' from '" + sender + "' to '"
               + smsMessage.getRecipient() + "' due failed with the status " + messageStatus + " at the Nexmo server.");
      }
   }

   /**
    * Mutates the caller's map: it overwrites api_key and timestamp, then adds sig, and the body is
    * built from that same map. The map must not already hold a sig entry on entry, because any key
    * present here enters the signed base string. Transport and JSON errors are both wrapped into
    * StatusException.
    */
   private final JsonObject postRequest(String url, Map<String, String> requestParams) throws StatusException
   {
      // add / replace common parameters
      requestParams.put("api_key", apiKey);
      requestParams.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));

      // calculate and add signature
      StringBuilder sigBaseStringBuilder = new StringBuilder();
      // The base string is the keys in sorted order, each as &key=value. Example:
      // "&api_key=k&from=S&text=a_b&timestamp=100&to=1" when text is "a&b".
      Set<String> keys = new TreeSet<>(requestParams.keySet());
      for (String key : keys)
      {
         // Only this local copy is altered for signing. requestParams keeps the original value,
         // which is what toQueryString sends, so a text of "a&b" is sent unchanged but signed as
         // "a_b".
         String value = requestParams.get(key);

         // replace any & and = in the parameter values so they cannot disturb the signature base string
         value = value.replace('&', '_').replace('=', '_');

         sigBaseStringBuilder.append('&').append(key).append('=').append(value);
      }
      // The signature is an HMAC built on SHA-256 from the UTF-8 base string and the UTF-8 secret,
      // then hex-encoded. It is computed before sig is put into the map, so the signature never
      // covers itself.
      String sig = HexUtil.toHex(new Hmac(new Sha256Digest()).compute(//
            sigBaseStringBuilder.toString().getBytes(StandardCharsets.UTF_8), //
            secret.getBytes(StandardCharsets.UTF_8)));
      requestParams.put("sig", sig);

      String requestBody = StringUtils.toQueryString(requestParams);

      Map<String, String> requestHeaders = new HashMap<>();
      requestHeaders.put("Accept", "application/json");

      HttpResponse httpResponse;
      try
      {
         // The form-encoded body is posted with an Accept header for JSON. Any exception from the
         // transport becomes a StatusException that carries the cause.
         httpResponse = HttpRequest.httpRequest(url, "POST", requestHeaders,
                                                requestBody.getBytes(StandardCharsets.UTF_8),
                                                "application/x-www-form-urlencoded", false, true, httpClient, 3,
                                                Integer.MAX_VALUE, null, false);
      }
      catch (Exception e)
      {
         throw new StatusException("Could not send the request to Nexmo: " + e.getMessage(), e);
      }

      // The body is decoded with the charset the response declares, falling back to UTF-8 when it
      // declares none.
      String charset = httpResponse.getCharset();
      if (null == charset)
      {
         charset = "UTF-8";
      }

      try
      {
         return JsonParser.parse(new String(httpResponse.getBody(), charset));
      }
      catch (Exception e)
      {
         throw new StatusException("Cannot parse JSON response from Nexmo: " + e.getMessage(), e);
      }
   }
}
