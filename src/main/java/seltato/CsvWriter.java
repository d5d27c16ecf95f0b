package seltato;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes business objects as CSV (RFC 4180, UTF-8): the columns are given as attribute names, the
 * header line is written before the first row, and each object gives a line of the values of those
 * attributes. The separator is the one the settings name (secappserver.csv.separator, default
 * semicolon).
 */
public class CsvWriter implements Closeable {

    private final Writer writer;
    private final String separator;
    private final List<String> columns = new ArrayList<>();
    private boolean headerWritten;

    public CsvWriter(OutputStream out) {
        this.writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        AppContext context = AppContext.getCurrent();
        String configured = context != null ? context.getServerOptions().getCsvSeparator() : null;
        // Any non-empty setting is used whole, even one longer than a character; an empty or
        // absent setting gives semicolon.
        this.separator = configured != null && !configured.isEmpty() ? configured : ";";
    }

    /**
     * Adds columns (attribute names) to the header.
     */
    public void writeHeader(String[] attributeNames) {
        // Columns are fixed once the header line is out, because rows already written would no
        // longer match.
        if (headerWritten) {
            throw new IllegalStateException("The header of the CSV file has already been written.");
        }
        for (String name : attributeNames) {
            // Blank names are dropped and the rest trimmed, so "a, b,,c" gives columns a, b and c.
            if (name != null && !name.trim().isEmpty()) {
                columns.add(name.trim());
            }
        }
    }

    /**
     * Adds columns given as a comma separated list.
     */
    public void writeHeader(String attributeNames) {
        if (attributeNames != null) {
            // This comma only splits the argument; it does not change the separator of the file.
            writeHeader(attributeNames.split(","));
        }
    }

    private void ensureHeader() throws IOException {
        if (!headerWritten) {
            writeLine(new ArrayList<>(columns));
            headerWritten = true;
        }
    }

    /**
     * Writes a line per object with the values of the header's attributes.
     */
    public void writeRows(List<? extends Entity> rows) throws IOException {
        ensureHeader();
        // A new format on every call, because SimpleDateFormat must not be shared between threads;
        // it uses the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Entity row : rows) {
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                Object value;
                try {
                    value = BusinessLogic.getAttribute(row, column);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    value = null;
                }
                values.add(value == null ? "" : value instanceof Date ? dateFormat.format((Date) value) : value.toString());
            }
            writeLine(values);
        }
    }

    private void writeLine(List<String> values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                line.append(separator);
            }
            line.append(quote(values.get(i)));
        }
        // Every line, the header too, ends with CRLF.
        line.append("\r\n");
        writer.write(line.toString());
    }

    private String quote(String value) {
        // A value is quoted only if it holds the separator, a quote or a line break, and inner
        // quotes are doubled: a"b becomes "a""b".
        if (value.contains(separator) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    /**
     * Writes the header if no row was written, and flushes; the stream stays open.
     */
    @Override
    public void close() throws IOException {
        // An export with no rows still gets its header line; the flush pushes out the text the
        // OutputStreamWriter holds back.
        ensureHeader();
        writer.flush();
    }
}
