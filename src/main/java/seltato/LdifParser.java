package seltato;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the entries of an LDIF file (RFC 2849, content records). Entries are separated by empty
 * lines, a line starting with a space continues the line before, lines starting with "#" are
 * comments. Values given by URL ("name:< url") are not read.
 */
public final class LdifParser {

    private LdifParser() {
    }

    /**
     * @param in the LDIF file, UTF-8 encoded
     * @return the entries in file order
     * @throws ParseException if a line is no attribute line or an entry does not start with its dn
     * @throws IOException if the file cannot be read
     */
    public static LdifEntry[] parse(InputStream in) throws ParseException, IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<LdifEntry> entries = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder line = null;
        int lineNumber = 0;
        String raw;
        while ((raw = reader.readLine()) != null) {
            lineNumber++;
            // A leading space folds the line into the open one. After a comment or an empty line
            // no line is open, so such a line starts a line of its own.
            if (raw.startsWith(" ") && line != null) {
                // Only the one leading space is dropped: "dn: cn=ad" and " min" join to "dn:
                // cn=admin".
                line.append(raw, 1, raw.length());
                continue;
            }
            // A logical line stays open until the next non-continuation line, since more folded
            // lines may follow.
            if (line != null) {
                record.add(line.toString());
                line = null;
            }
            // A line of whitespace only ends the record. A run of empty lines gives no empty
            // entries, because addEntry skips empty records.
            if (raw.trim().isEmpty()) {
                addEntry(entries, record, lineNumber);
                record.clear();
            } else if (!raw.startsWith("#")) {
                line = new StringBuilder(raw);
            }
        }
        if (line != null) {
            record.add(line.toString());
        }
        // The last record needs no empty line after it.
        addEntry(entries, record, lineNumber);
        return entries.toArray(new LdifEntry[0]);
    }

    private static void addEntry(List<LdifEntry> entries, List<String> record, int lineNumber) throws ParseException {
        if (record.isEmpty()) {
            return;
        }
        // the version line of the file is no entry
        if (record.size() == 1 && record.get(0).toLowerCase().startsWith("version:")) {
            return;
        }
        // A version line directly before the first dn, with no empty line between them, is skipped
        // as well.
        int first = record.get(0).toLowerCase().startsWith("version:") ? 1 : 0;
        LdifAttribute dn = toAttribute(record.get(first), lineNumber);
        if (!"dn".equalsIgnoreCase(dn.getName())) {
            throw new ParseException("The LDIF record before line " + lineNumber + " does not start with a dn.", lineNumber);
        }
        LdifEntry entry = new LdifEntry(dn.getValue());
        for (String attributeLine : record.subList(first + 1, record.size())) {
            entry.addAttribute(toAttribute(attributeLine, lineNumber));
        }
        entries.add(entry);
    }

    private static LdifAttribute toAttribute(String line, int lineNumber) throws ParseException {
        int colon = line.indexOf(':');
        // No colon, or a colon in first place (an empty name), is no attribute line.
        if (colon <= 0) {
            throw new ParseException("The LDIF record before line " + lineNumber + " has a line without attribute name: " + line, lineNumber);
        }
        String name = line.substring(0, colon).trim();
        String rest = line.substring(colon + 1);
        // "::" marks Base64 and ":<" a URL. The marker is dropped, and a URL is kept as a text
        // value and never fetched.
        boolean base64 = rest.startsWith(":");
        if (base64 || rest.startsWith("<")) {
            rest = rest.substring(1);
        }
        // The trim removes the space after the colon and any trailing spaces: "cn: admin " gives
        // "admin".
        return new LdifAttribute(name, rest.trim(), base64);
    }
}
