package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.BlkSgnPStepSigner;
import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;

/**
 * The signers of a bulk signature as columns: each key names a column ("SecSignId", "E-Mail",
 * "Vorname", "Nachname", ...) and the lists hold one value per signer, so that the n-th entries of
 * all lists describe the n-th signer. A signer is named by a SecSignID or by an e-mail address.
 */
public final class SignerMaps {

    public static final String SECSIGNID = "SecSignId";
    public static final String EMAIL = "E-Mail";
    public static final String FIRST_NAME = "Vorname";
    public static final String LAST_NAME = "Nachname";

    /** The columns every signer map has after {@link #normalizeSignerMap(Map)}. */
    private static final String[] COLUMNS = { SECSIGNID, EMAIL, FIRST_NAME, LAST_NAME };

    /** The entries of the session parameters that hold the imported signers. */
    private static final String[] SOURCES = { "importedFromCSV", "importedFromText", "importedFromSecSignID", "importedFromGroup" };

    private SignerMaps() {
    }

    /**
     * Reads the signers of an uploaded CSV file: the first line names the columns, each further
     * line is one signer. Values are separated by semicolons, or by commas when the header has no
     * semicolon; double quotes enclose values that hold a separator. Blank lines are skipped.
     */
    public static Map<String, List<String>> readCsvSigners(HttpResponse file) throws ErrorCodeException {
        final byte[] content = file == null ? null : file.getContent();
        if (content == null || content.length == 0) {
            throw new ErrorCodeException("The CSV file of the signers is empty.", 422);
        }
        String text = new String(content, StandardCharsets.UTF_8);
        // A UTF-8 byte order mark decodes to U+FEFF. Left in place, it would become part of the
        // first header name, so a leading "SecSignId" column would not be found.
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        // Lines are split before quotes are read, so a quoted value cannot span lines. Trailing
        // empty lines are dropped by split, and leading blank ones are skipped below.
        final String[] lines = text.split("\r\n|\r|\n");
        int first = 0;
        while (first < lines.length && lines[first].trim().isEmpty()) {
            first++;
        }
        if (first == lines.length) {
            throw new ErrorCodeException("The CSV file of the signers has no header line.", 422);
        }
        // The separator is chosen from the header alone and then used for every row. For example,
        // a header "E-Mail,Vorname" gives a comma.
        final char separator = lines[first].indexOf(';') >= 0 ? ';' : ',';
        final List<String> header = splitCsvLine(lines[first], separator);
        final Map<String, List<String>> signers = new LinkedHashMap<>();
        // Each trimmed header name becomes a column. The LinkedHashMap keeps the header order.
        for (String column : header) {
            signers.put(column.trim(), new ArrayList<>());
        }
        for (int i = first + 1; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            final List<String> values = splitCsvLine(lines[i], separator);
            // Values beyond the header are dropped and missing ones become "", so every column
            // gains exactly one entry per non-blank row.
            for (int c = 0; c < header.size(); c++) {
                signers.get(header.get(c).trim()).add(c < values.size() ? values.get(c).trim() : "");
            }
        }
        return signers;
    }

    /**
     * Splits one line at separators outside double quotes. The quotes themselves are dropped, and
     * a doubled quote inside quotes is one literal quote: a;"b;c";"d""e" gives a, b;c and d"e. The
     * result always has at least one value: an empty line gives one "", and a trailing separator
     * gives a trailing "".
     */
    private static List<String> splitCsvLine(String line, char separator) {
        final List<String> values = new ArrayList<>();
        final StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == separator && !quoted) {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        values.add(value.toString());
        return values;
    }

    /**
     * Checks the signers read from a CSV file: it needs a SecSignId or an E-Mail column and at
     * least one signer.
     *
     * @throws ErrorCodeException 422 naming the file when a check fails
     */
    public static void validateCsv(HttpResponse file, Map<String, List<String>> signers) throws ErrorCodeException {
        final String name = file == null ? null : file.getFileName();
        // The column check runs before normalizeSignerMap, which adds both columns and would hide
        // that they are missing.
        if (!signers.containsKey(SECSIGNID) && !signers.containsKey(EMAIL)) {
            throw new ErrorCodeException("The CSV file '" + name + "' has neither a column '" + SECSIGNID + "' nor a column '" + EMAIL + "'.", 422);
        }
        if (countSigners(signers) == 0) {
            throw new ErrorCodeException("The CSV file '" + name + "' holds no signers.", 422);
        }
        normalizeSignerMap(signers);
        validateSignerMap(signers);
    }

    /**
     * Checks that every signer is named by a SecSignID or an e-mail address.
     *
     * @throws ErrorCodeException 400 naming the first signer without either
     */
    public static void validateSignerMap(Map<String, List<String>> signers) throws ErrorCodeException {
        // After normalizing, both lists exist and have the signer count as length, so index i is
        // valid in each.
        normalizeSignerMap(signers);
        final List<String> secSignIds = signers.get(SECSIGNID);
        final List<String> emails = signers.get(EMAIL);
        for (int i = 0; i < emails.size(); i++) {
            if (StringUtils.isBlank(secSignIds.get(i)) && StringUtils.isBlank(emails.get(i))) {
                throw new ErrorCodeException("The signer number " + (i + 1) + " has neither a SecSignID nor an e-mail address.", 400);
            }
        }
    }

    /** Appends the values of each column of the source to the same column of the target. */
    public static void mergeSignerMaps(Map<String, List<String>> source, Map<String, List<String>> target) {
        // Counted before normalizing, which pads target to this same length. New columns start
        // with this many "" so that the n-th entries still line up. For example, a target of 2
        // signers and a source of 3 with a column "Titel" gives Titel = "", "", then the 3 source
        // values, and 5 signers in all.
        final int before = countSigners(target);
        normalizeSignerMap(target);
        final int added = countSigners(source);
        for (String column : source.keySet()) {
            target.computeIfAbsent(column, k -> new ArrayList<>(java.util.Collections.nCopies(before, "")));
        }
        // Every target column, including those the source lacks, gets exactly added values. A
        // missing, short or null source value becomes "".
        for (Map.Entry<String, List<String>> entry : target.entrySet()) {
            final List<String> values = source.get(entry.getKey());
            for (int i = 0; i < added; i++) {
                entry.getValue().add(values != null && i < values.size() && values.get(i) != null ? values.get(i) : "");
            }
        }
    }

    /**
     * Gives every column the length of the longest one, filling with empty values, and adds the
     * columns SecSignId, E-Mail, Vorname and Nachname where they are missing.
     */
    public static void normalizeSignerMap(Map<String, List<String>> signers) {
        for (String column : COLUMNS) {
            signers.putIfAbsent(column, new ArrayList<>());
        }
        final int count = countSigners(signers);
        // Each column is replaced by a new ArrayList, so later add calls work whatever list the
        // caller put in, and the caller's lists are not changed. Null lists and null values become
        // empty.
        for (Map.Entry<String, List<String>> entry : signers.entrySet()) {
            List<String> values = entry.getValue();
            if (values == null) {
                values = new ArrayList<>();
            } else {
                values = new ArrayList<>(values);
                values.replaceAll(v -> v == null ? "" : v);
            }
            while (values.size() < count) {
                values.add("");
            }
            entry.setValue(values);
        }
    }

    /** The number of signers: the length of the longest column. */
    public static int countSigners(Map<String, List<String>> signers) {
        // Null columns count as empty, and an empty map gives 0.
        int count = 0;
        for (List<String> values : signers.values()) {
            if (values != null) {
                count = Math.max(count, values.size());
            }
        }
        return count;
    }

    /**
     * All signers that the session parameters of a bulk signature hold, from every kind of import,
     * in one signer map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<String>> toSignerMap(Map<String, Object> params) {
        final Map<String, List<String>> signers = new LinkedHashMap<>();
        // Without params the map is returned empty, without even the four standard columns.
        if (params == null) {
            return signers;
        }
        // Sources are merged in SOURCES order, so CSV signers come first, then text, SecSignID and
        // group imports. Additions whose "signers" is not a Map are skipped.
        for (String source : SOURCES) {
            for (Map<String, Object> addition : MapValues.getMapList(params, source)) {
                final Object imported = addition.get("signers");
                if (imported instanceof Map) {
                    mergeSignerMaps((Map<String, List<String>>) imported, signers);
                }
            }
        }
        normalizeSignerMap(signers);
        return signers;
    }

    /** A copy of the document without its id, to be stored as the document of one signer. */
    public static WorkflDocument copyDocument(WorkflDocument document) throws CloneNotSupportedException {
        // The id is cleared so that the copy does not carry the id of the source document.
        final WorkflDocument copy = (WorkflDocument) document.clone();
        copy.setId(null);
        return copy;
    }

    /** The link of a copied document to the step of the signer who signs it. */
    public static WflPfBSSgnDocSgn createDocSigner(WorkflPfStep step, WorkflDocument document) {
        final WflPfBSSgnDocSgn docSigner = new WflPfBSSgnDocSgn();
        docSigner.setWflPfStepSignerId(step.getId());
        docSigner.setWorkflowDocumentId(document.getId());
        return docSigner;
    }

    /** The record that ties a step signer to the bulk signature process. */
    public static BlkSgnPStepSigner toSignerRecord(BulkSignProcess bulkProcess, WflPfStepSigner signer) {
        final BlkSgnPStepSigner record = new BlkSgnPStepSigner();
        record.setBulkSignProcessId(bulkProcess.getBulkSignProcessId());
        record.setWflPfStepSignerId(signer.getId());
        return record;
    }
}
