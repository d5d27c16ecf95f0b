/*
 * Static helpers, shared by metadata readers, that turn one named field of a possibly null JSON
 * object into a display string, using an empty string when the object or field is missing.
 */
package seltato;

import java.util.Collection;
import java.util.List;

public class MetadataFieldReader {
    protected static String getStringField(String fieldName, JsonObject statement) {
        return (statement == null || !statement.has(fieldName)) ?
                "" :
                statement.getString(fieldName);
    }

    protected static String getJoinedList(String fieldName, JsonObject statement) {
        if (statement == null || !statement.has(fieldName)) {
            return "";
        }
        try {
            List<String> list = statement.getArray(fieldName).toStringList();
            if (CollectionUtils.isNullOrEmpty((Collection) list)) {
                return "";
            } else {
                // Joins the array's strings with a comma and space, so ["usb", "nfc"] gives "usb,
                // nfc"; an empty or null list gives an empty string.
                return String.join(", ", list);
            }
        } catch (AuthException2 e) {
            Logger.logException(e);
            return "";
        }
    }

    // output the raw json representation of the field content
    protected static String getRawValue(String fieldName, JsonObject statement) {
        if (statement == null || !statement.has(fieldName)) {
            return "";
        }
        try {
            return statement.getObject(fieldName).toString();
        } catch (AuthException2 e) {
            Logger.logException(e);
            return "";
        }
    }
}
