package seltato;

import java.util.HashMap;

public class SignMeException extends Exception {

    /** serialVersionUID */
    private static final long serialVersionUID = 2022012100_1L;
    
    /**
     * Short messages, keyed first by language code and then by error code. Only 'en' and 'de'
     * exist.
     */
    private static HashMap<String, HashMap<String, String>> messagesByLanguage = new HashMap<>();
    
    static {
        HashMap<String, String> messages = new HashMap<>();
        HashMap<String, String> messagesDe = new HashMap<>();
        messagesByLanguage.put("en", messages);
        messagesByLanguage.put("de", messagesDe);
        
        messages.put("E001.000.04/040004", "Invalid value");
        messagesDe.put("E001.000.04/040004", "Ungültiger Wert");
    }

    private String errorCode;

    public SignMeException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
    
    /**
     * Returns a nicer error message for a given language.
     * 
     * @param language Two letter language code. Translations exist for 'en' and 'de' only.
     * @return   A short message for the error code if one is available, else {@link #getMessage()}.
     *           For some error codes, a message field value is appended in brackets. 
     */
    public String getMessageFor(String language) {
        String errorCode = getErrorCode();
        // Split from the raw exception message, not the decorated text of getMessage().
        String[] messageparts = getMessageParts();
        
        if (null != messagesByLanguage.get(language)) {
            String nicerMessage = messagesByLanguage.get(language).get(errorCode);
            if (nicerMessage != null) {
                // For this code the second '/'-separated part of the message is appended in
                // brackets, e.g. 'Invalid value (x)'.
                if (messageparts != null && messageparts.length > 1 && "E001.000.04/040004".equals(errorCode)) {
                    nicerMessage += " (" + messageparts[1] + ")";
                 }
                return nicerMessage;
            } else {
                Logger.logWarning("Could not find a SignMe error message for errorcode '" + errorCode + "' and language '" + language + "'.");
            }
        } else {
            Logger.logWarning("Could not find a SignMe error message for language '" + language + "'.");
        }
        return getMessage();
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
   
        try {
            String message = super.getMessage();
            String errorCode = getErrorCode();
            // The translator returns something other than the code itself when it knows the code.
            // That text then wins, and the raw message goes in brackets.
            String callerMessage = ErrorMessageTranslator.translate(errorCode);
            
            if (!callerMessage.equals(errorCode)) {
                return callerMessage + " (" + errorCode + ": " + message + ")";
            }
                
            // A null error code makes this switch throw NullPointerException, which the catch
            // below turns into the plain message.
            switch (errorCode) {
            
            case "E001.000.04/040004"  :
                // message value = invalid value
                break;
               
             case "E002.004.09/084009" : // A SignerIdentity by Name could not determined
               message += " Please sign in at the SignMe Portal and check the signature certificates. Probably you need to create them first.";
               break;
               
             case "E001.000.01/040001" :
              break;
              
             case "E002.001.30/08101e" :
               message += " You should have been sent an email of the SignMe Portal. Please check your mail account and follow the instructions in the mail to login at SignMe Portal and complete the registration.";
              break;
             
            default:
                break;
            }
            
            // Without a translation, the message gets the 'SignMe Portal: ' prefix, plus a hint
            // for some codes.
            return "SignMe Portal: " + message;
            
        } catch (Exception e) {
            Logger.logException(e);
            return super.getMessage();
        }
    }

    /**
     * @return The errorCode that was assigned to this exception.
     *         If no errorcode has been specified ({@link #SignMeException(String, String)}),
     *         the message is parsed in order the determine the error code.
     */
    public String getErrorCode() {
        if (null != errorCode) {
            return errorCode;
        }

        String errorCodeFromMsg = super.getMessage();
        if (null == errorCodeFromMsg) {
            return null;
        }

        // A message with exactly four '/'-separated parts yields the last two, e.g. 'a/b/C/D'
        // gives 'C/D'. Otherwise the whole message is the code.
        String messageParts[] = StringUtils.split(errorCodeFromMsg, '/');
        if (null != messageParts && messageParts.length == 4) {
            return messageParts[2] + '/' + messageParts[3];
        } else {
            return errorCodeFromMsg;
        }
    }
    
    private final String[] getMessageParts() {
        return StringUtils.split(super.getMessage(), '/');
    }
    
    
}
