package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CSV text (RFC 4180): the first line names the fields, each further line is a record.
 * Values may be quoted with double quotes, a quote inside is doubled. The separator is the one the
 * settings name (secappserver.csv.separator) when the header line holds it, else the first of
 * semicolon, comma and tab found in the header line. Empty lines are skipped.
 */
public class CsvFileParser {

	private CsvFileParser() {
	}

	/**
	 * @param csv the CSV text
	 * @return the field names and records
	 * @throws ParseException if a quoted value is not closed
	 * @throws IOException if the text cannot be read
	 */
	public static CsvData parse(String csv) throws ParseException, IOException {
		if (csv == null || csv.isEmpty()) {
			return new CsvData(new String[0], new ArrayList<>());
		}
		// a byte order mark is no part of the first field name
		String text = csv.charAt(0) == '\uFEFF' ? csv.substring(1) : csv;
		// The separator is chosen on the raw text, before any quoting is parsed.
		char separator = findSeparator(text);
		List<List<String>> lines = readLines(new StringReader(text), separator);
		if (lines.isEmpty()) {
			return new CsvData(new String[0], new ArrayList<>());
		}
		List<String> header = lines.get(0);
		String[] fieldNames = new String[header.size()];
		for (int i = 0; i < fieldNames.length; i++) {
			// Field names are trimmed; values are not.
			fieldNames[i] = header.get(i).trim();
		}
		List<Map<String, String[]>> rows = new ArrayList<>();
		// Every line after the header is a record, whatever its number of values.
		for (List<String> line : lines.subList(1, lines.size())) {
			Map<String, List<String>> values = new LinkedHashMap<>();
			for (int i = 0; i < fieldNames.length; i++) {
				values.computeIfAbsent(fieldNames[i], name -> new ArrayList<>()).add(i < line.size() ? line.get(i) : "");
			}
			Map<String, String[]> row = new LinkedHashMap<>();
			values.forEach((name, list) -> row.put(name, list.toArray(new String[0])));
			rows.add(row);
		}
		return new CsvData(fieldNames, rows);
	}

	/**
	 * Reads the CSV text from the stream in the given character set, as {@link #parse(String)}.
	 */
	public static CsvData parse(InputStream in, Charset charset) throws ParseException, IOException {
		// Reads the whole stream into memory; the stream is not closed here.
		return parse(new String(in.readAllBytes(), charset));
	}

	/**
	 * Reads the CSV text from the UTF-8 bytes, as {@link #parse(String)}.
	 */
	public static CsvData parse(byte[] csv) throws ParseException, IOException {
		return parse(csv == null ? null : new String(csv, StandardCharsets.UTF_8));
	}

	private static char findSeparator(String text) {
		// The header is the text up to the first line feed.
		int end = text.indexOf('\n');
		String header = end < 0 ? text : text.substring(0, end);
		AppContext context = AppContext.getCurrent();
		String configured = context != null ? context.getServerOptions().getCsvSeparator() : null;
		// The setting wins only if it is a single character found in the header: a setting of "|"
		// with header "a;b" falls back to the scan.
		if (configured != null && configured.length() == 1 && header.indexOf(configured.charAt(0)) >= 0) {
			return configured.charAt(0);
		}
		boolean quoted = false;
		// Separators inside double quotes do not count.
		for (char c : header.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == ';' || c == ',' || c == '\t')) {
				return c;
			}
		}
		// A header with no candidate, such as a single column, gives semicolon.
		return ';';
	}

	private static List<List<String>> readLines(Reader reader, char separator) throws ParseException, IOException {
		List<List<String>> lines = new ArrayList<>();
		List<String> line = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		boolean lineHasText = false;
		int lineNumber = 1;
		int c;
		while ((c = reader.read()) >= 0) {
			if (quoted) {
				if (c == '"') {
					// Two quotes in a row stand for one quote; mark/reset puts back the character
					// after a lone closing quote so it is read normally.
					reader.mark(1);
					int next = reader.read();
					if (next == '"') {
						value.append('"');
					} else {
						quoted = false;
						if (next >= 0) {
							reader.reset();
						}
					}
				} else {
					// Line feeds inside quotes belong to the value but still advance the line
					// number used in the error message.
					if (c == '\n') {
						lineNumber++;
					}
					value.append((char) c);
				}
			} else if (c == '"') {
				quoted = true;
				// A quoted empty value ("") still makes the line count as non-empty.
				lineHasText = true;
			} else if (c == separator) {
				line.add(value.toString());
				value.setLength(0);
				lineHasText = true;
			} else if (c == '\n') {
				endLine(lines, line, value, lineHasText);
				line = new ArrayList<>();
				lineHasText = false;
				lineNumber++;
			} else if (c != '\r') {
				value.append((char) c);
				lineHasText = true;
			}
		}
		// An unclosed quote runs to the end of the text, so the line number given is the last
		// line.
		if (quoted) {
			throw new ParseException("The CSV data has an unclosed quoted value in line " + lineNumber + ".", lineNumber);
		}
		endLine(lines, line, value, lineHasText);
		return lines;
	}

	private static void endLine(List<List<String>> lines, List<String> line, StringBuilder value, boolean lineHasText) {
		// A line with neither text nor separator gives no record, so blank lines are skipped; the
		// value buffer is cleared either way.
		if (lineHasText) {
			line.add(value.toString());
			lines.add(line);
		}
		value.setLength(0);
	}
}
