/*
 * Wraps a button field that is neither a push button nor a radio button, and sets its checked
 * state. It picks a matching state name from the field's normal appearance dictionary, writes that
 * name to both the value and appearance-state entries, and registers the dictionary with the
 * document.
 */
package seltato;

import java.text.ParseException;
import java.util.Map;

public class CheckBoxField3 extends FormField2 {
    public CheckBoxField3(FormField2 field) throws ParseException {
        super(field.getDictionary());
        if (!field.isCheckBox())
            throw new ParseException("Field cannot parsed as a checkbox.", 0);
    }

    public void applyValue(PdfDocument document, boolean value) throws ParseException {
        if (!isCheckBox()) {
            Logger.logWarning("Cannot set value for form field because it's not an field \"" + getFullName() + "\" is not a checkbox.");
            return;
        }

        PdfDictionary appearanceStreamDict = getNormalAppearanceDict();
        if(appearanceStreamDict == null) {
            Logger.logWarning("Cannot set value for form field because AP/N dictionary was not found for field " + getFullName());
            return;
        }

        Map<String, ?> appearanceStream = appearanceStreamDict.getEntries();
        String appearanceKey = null;
        // The first key whose name reads as the requested state wins, in the map's iteration
        // order. With keys "Off" and "Yes", true picks "Yes" and false picks "Off", while a key
        // such as "Checked" matches neither.
        for (Map.Entry<String, ?> entry : appearanceStream.entrySet()) {
            String key = entry.getKey();
            boolean offState = isFalseValue(key);
            boolean onState = !offState && isTrueValue(key);

            if ((offState && !value) || (onState && value)) {
                appearanceKey = key;
                break;
            }
        }

        if(appearanceKey == null) {
            Logger.logWarning("Cannot set value for form field because no state in AP/N dictionary was found for field " + getFullName());
            return;
        }

        // V and AS get the same name, so the stored value and the displayed appearance state
        // agree.
        dictionary.put("V", new PdfName("/" + appearanceKey));
        dictionary.put("AS", new PdfName("/" + appearanceKey));
        document.createEntry(dictionary);
    }
}
