package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the signer's names from the profile into the text lines of a signature appearance: the
 * signature info keys and their values.
 */
public final class SignerNameFormatter {

    private SignerNameFormatter() {
    }

    /**
     * Sets the name lines of the appearance: "name" (title, first and last name, or the common name
     * when these are empty), then "position", "department" and "company" where given. A label, when
     * given, comes first under the key "label". The margin is the number of spaces put before each
     * value.
     */
    public static void applyNames(DocumentInfo docInfo, int margin, String label, String commonName, String title,
            String firstName, String lastName, String position, String department, String companyName) {
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // A negative margin counts as 0.
        String indent = " ".repeat(Math.max(0, margin));
        // Title, first and last name are trimmed and joined by single spaces. Empty parts are left
        // out, so a missing title leaves no leading space.
        String name = String.join(" ", nonEmpty(title, firstName, lastName));
        String[][] lines = {{"label", label}, {"name", name.isEmpty() ? commonName : name},
                {"position", position}, {"department", department}, {"company", companyName}};
        // A line with an empty value is dropped; this includes "name" when the common name is
        // empty too. Keys and values stay index-aligned.
        for (String[] line : lines) {
            if (StringUtils.isNotEmpty(line[1])) {
                keys.add(line[0]);
                values.add(indent + line[1]);
            }
        }
        docInfo.setSignatureInfoKeys(keys.toArray(new String[0]));
        docInfo.setSignatureInfoValues(values.toArray(new String[0]));
    }

    private static List<String> nonEmpty(String... parts) {
        List<String> result = new ArrayList<>();
        for (String part : parts) {
            if (StringUtils.isNotEmpty(part)) {
                result.add(part.trim());
            }
        }
        return result;
    }
}
