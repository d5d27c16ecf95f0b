package seltato;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of a CSV file: the field names of its header line and one record per further line. A record
 * maps each field name to the values of that field in the line (a name that heads several columns has
 * several values).
 */
public class CsvData {

	private final String[] fieldNames;
	private final List<Map<String, String[]>> rows;

	public CsvData(String[] fieldNames, List<Map<String, String[]>> rows) {
		// The names are copied in and out, so no caller can change the header; null gives no
		// fields.
		this.fieldNames = fieldNames == null ? new String[0] : fieldNames.clone();
		// The row list is kept, not copied: later changes to the caller's list show through
		// getRows.
		this.rows = rows == null ? new ArrayList<>() : rows;
	}

	/** The field names in the order of the header line. */
	public String[] getFieldNames() {
		return fieldNames.clone();
	}

	public int getFieldCount() {
		return fieldNames.length;
	}

	/** The records, one a line after the header line, in the order of the file. */
	public List<Map<String, String[]>> getRows() {
		// Read-only view of the list only; the maps and arrays inside can still be changed.
		return Collections.unmodifiableList(rows);
	}

	/** The same as {@link #getRows()}. */
	public List<Map<String, String[]>> getRecords() {
		return getRows();
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * The values of each field, line by line: for every field name, a map from the line number of a record
	 * (1 for the first record) to the values of the field in that record. Lines without a value of the
	 * field are left out.
	 */
	public Map<String, Map<String, List<String>>> getFieldToValues() {
		Map<String, Map<String, List<String>>> fieldToValues = new LinkedHashMap<>();
		for (String fieldName : fieldNames) {
			Map<String, List<String>> valuesByLine = new LinkedHashMap<>();
			for (int i = 0; i < rows.size(); i++) {
				String[] values = rows.get(i).get(fieldName);
				// Fields absent from a record and fields with an empty array are both left out.
				if (values != null && values.length > 0) {
					// Keys are 1-based line numbers as strings, so the third record is "3";
					// Arrays.asList is a fixed-size view backed by the stored array.
					valuesByLine.put(String.valueOf(i + 1), Arrays.asList(values));
				}
			}
			fieldToValues.put(fieldName, valuesByLine);
		}
		return fieldToValues;
	}
}
