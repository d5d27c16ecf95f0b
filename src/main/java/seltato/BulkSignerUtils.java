package seltato;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the bulk signature: reading the signer lists the user enters or uploads, and building
 * the steps of a bulk portfolio from the signer settings of the session.
 *
 * The signer maps have one entry a column ("SecSignId", "E-Mail", ...), each holding the values of
 * that column in row order.
 */
public final class BulkSignerUtils {

    /** Column of the SecSign IDs in a signer map. */
    public static final String SECSIGN_ID = "SecSignId";

    /** Column of the email addresses in a signer map. */
    public static final String EMAIL = "E-Mail";

    private BulkSignerUtils() {
    }

    /**
     * Reads the signers typed in as text: entries separated by line breaks, commas or semicolons.
     * Every entry is a SecSign ID; an entry holding '@' may also be an email address, so it is put
     * in both columns and the bulk service decides which one it is.
     */
    public static Map<String, List<String>> textToMap(String text) {
        List<String> secSignIds = new ArrayList<>();
        List<String> emails = new ArrayList<>();

        if (text != null) {
            // A run of separators counts as one, so "a;;b" gives two entries.
            for (String token : text.split("[\\r\\n,;]+")) {
                String entry = token.trim();
                if (entry.isEmpty()) {
                    continue;
                }
                secSignIds.add(entry);
                // An '@' in the first position does not count, so "@x" is read only as a SecSign
                // ID.
                if (entry.indexOf('@') > 0) {
                    emails.add(entry);
                }
            }
        }

        Map<String, List<String>> signerMap = new HashMap<>();
        signerMap.put(SECSIGN_ID, secSignIds);
        signerMap.put(EMAIL, emails);
        return signerMap;
    }

    /**
     * Reads an uploaded CSV file of signers. The first line names the columns; the separator is a
     * semicolon, or a comma when the first line holds no semicolon. Values may be quoted with '"'.
     * A row with more values than the header has columns is an error.
     */
    public static Map<String, List<String>> toMap(HttpResponse csvFile) throws ParseException, IOException {
        // The map keeps the header's column order.
        Map<String, List<String>> columns = new LinkedHashMap<>();
        if (csvFile == null || !csvFile.hasContent()) {
            return columns;
        }

        Charset charset = StandardCharsets.UTF_8;
        // A charset name that is missing or unsupported falls back to UTF-8.
        if (csvFile.getCharset() != null && Charset.isSupported(csvFile.getCharset())) {
            charset = Charset.forName(csvFile.getCharset());
        }
        String content = new String(csvFile.getContent(), charset);
        // The byte order mark is removed so the first column name does not carry it.
        if (content.startsWith("\uFEFF")) {
            content = content.substring(1);
        }

        try (BufferedReader reader = new BufferedReader(new StringReader(content))) {
            String headerLine = reader.readLine();
            // Blank lines before the header are skipped.
            while (headerLine != null && headerLine.trim().isEmpty()) {
                headerLine = reader.readLine();
            }
            if (headerLine == null) {
                return columns;
            }

            // Only the header decides the separator. A header that holds both a comma and a
            // semicolon splits on ';'.
            char separator = headerLine.indexOf(';') >= 0 ? ';' : ',';
            List<String> header = splitLine(headerLine, separator, 1);
            for (String name : header) {
                // Duplicate column names share one list. For a header "A;A" and a row "1;2",
                // column A gets both values.
                columns.put(name, new ArrayList<>());
            }

            String line;
            // Numbers count physical lines, including the header and blank lines, so the messages
            // point at the line in the file.
            int lineNumber = 1;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (line.trim().isEmpty()) {
                    continue;
                }
                List<String> values = splitLine(line, separator, lineNumber);
                if (values.size() > header.size()) {
                    throw new ParseException("Line " + lineNumber + " of the CSV file has " + values.size() + " values, but the header names "
                            + header.size() + " columns.", lineNumber);
                }
                for (int i = 0; i < header.size(); i++) {
                    // Rows with fewer values are padded with "" so every column keeps one value
                    // per row.
                    columns.get(header.get(i)).add(i < values.size() ? values.get(i) : "");
                }
            }
        }
        return columns;
    }

    private static List<String> splitLine(String line, char separator, int lineNumber) throws ParseException {
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // Inside quotes, a doubled quote stands for one literal quote, so "a""b" reads
                    // as a"b.
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        value.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    value.append(c);
                }
            } else if (c == '"') {
                // A quote may open partway through a value. The text before it stays part of that
                // value.
                quoted = true;
            } else if (c == separator) {
                // Values are trimmed even when quoted, so " a " in quotes becomes "a".
                values.add(value.toString().trim());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        // Lines are read one at a time, so a quoted value spanning lines ends up as an unclosed
        // quote.
        if (quoted) {
            throw new ParseException("Line " + lineNumber + " of the CSV file has an unclosed quote.", lineNumber);
        }
        // The last value is always added. A trailing separator therefore adds an empty value, and
        // "a;b;" has three.
        values.add(value.toString().trim());
        return values;
    }

    /**
     * True when the request carries the documents to sign as uploaded files instead of a CSV file
     * of signers.
     */
    public static boolean isMultipart(HttpRequest3 request) {
        // This is true only when files arrived and none of them is the CSV file of signers.
        return request != null && !request.hasFile("csv_file") && !request.getFiles().isEmpty();
    }

    /**
     * The signer settings of the session in step order: the entries sorted by their key, numeric
     * keys by their number and before the others.
     */
    public static List<Object> sortList(Map<String, Object> params) {
        List<Object> sorted = new ArrayList<>();
        if (params == null) {
            return sorted;
        }

        List<Map.Entry<String, Object>> entries = new ArrayList<>(params.entrySet());
        // Keys compare by number first: "2", "10", "x" sort in that order, where string order
        // would put "10" before "2". Ties, including all non-numeric keys, fall back to string
        // order with null last.
        entries.sort(Comparator.comparing((Map.Entry<String, Object> e) -> stepNumber(e.getKey()))
                .thenComparing(Map.Entry::getKey, Comparator.nullsLast(Comparator.naturalOrder())));
        for (Map.Entry<String, Object> entry : entries) {
            sorted.add(entry.getValue());
        }
        return sorted;
    }

    private static long stepNumber(String key) {
        if (key != null) {
            try {
                // Surrounding spaces are allowed, and negative numbers sort before all others.
                return Long.parseLong(key.trim());
            } catch (NumberFormatException e) {
                // not a step number: sorted after the numbered entries
            }
        }
        return Long.MAX_VALUE;
    }

    /**
     * The steps of the bulk portfolio: one map a signer setting, holding the bulk sign action
     * settings and, under "signers", the signer setting itself.
     */
    public static List<Map<String, Object>> toList(List<Object> signerSettings, Map<String, Object> bulkSignAction) {
        List<Map<String, Object>> steps = new ArrayList<>();
        if (signerSettings == null) {
            return steps;
        }

        for (Object signers : signerSettings) {
            Map<String, Object> step = new LinkedHashMap<>();
            if (bulkSignAction != null) {
                // Each step gets its own shallow copy of the action settings. A "signers" key
                // among them is overwritten below.
                step.putAll(bulkSignAction);
            }
            step.put("signers", signers);
            steps.add(step);
        }
        return steps;
    }
}
