/*
 * Reads the Opt entry of a field dictionary into key/value pairs. A nested array element becomes a
 * pair of its first two entries, and any other element becomes a pair with the same text twice.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChoiceOptionsReader extends FormField3 {
    public ChoiceOptionsReader(PdfDictionary dictionary) throws ParseException {
        super(dictionary);
    }

    public List<KeyValuePair<String, String>> getOptions() throws ParseException {
        PdfBaseObject optEntry = dictionary.getEntry("Opt");
        // A missing or non-array Opt yields an immutable empty list; otherwise a fresh ArrayList
        // is returned.
        if ((optEntry != null) && ((optEntry instanceof PdfArray))) {
            PdfArray optArray = (PdfArray) optEntry;
            List<KeyValuePair<String, String>> list = new ArrayList<>(optArray.size());

            for (PdfObject optItem : optArray)
                if ((optItem instanceof PdfArray)) {
                    List itemEntries = ((PdfArray) optItem).getItems();
                    // Nested arrays with fewer than two entries are skipped, and for three entries
                    // such as ["a","b","c"] only "a" and "b" are used.
                    if (itemEntries.size() >= 2) {
                        list.add(new KeyValuePair<>(textOf(itemEntries.get(0)), textOf(itemEntries.get(1))));
                    }
                } else {
                    String name = textOf(optItem);
                    list.add(new KeyValuePair<>(name, name));
                }
            return list;
        }

        return Collections.emptyList();
    }

    private static String textOf(Object item) throws ParseException {
        // PdfValue items give their text value, and anything else falls back to toString.
        return (item instanceof PdfValue) ? ((PdfValue) item).textValue() : item.toString();
    }
}
