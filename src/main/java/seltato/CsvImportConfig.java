package seltato;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a CSV import maps: the database fields the rows can fill, the text keys of their labels, and
 * the CSV header names (lower case) that stand for a database field.
 */
public class CsvImportConfig {

  private final List<String> dbFields;
  private final Map<String, String> translationKeys;
  /**
   * Keys are expected in lower case; nothing here converts them.
   */
  private final Map<String, String> fieldNameMappings;

  /**
   * @param dbFields          the database fields, in the order they are offered
   * @param translationKeys   the text key of the label of each database field
   * @param fieldNameMappings the database field of each known CSV header name (lower case)
   */
  public CsvImportConfig(List<String> dbFields, Map<String, String> translationKeys, Map<String, String> fieldNameMappings) {
    // Null arguments become empty, read-only collections. Other arguments are kept as given, not
    // copied, so the getters return the caller's own collections.
    this.dbFields = dbFields == null ? Collections.emptyList() : dbFields;
    this.translationKeys = translationKeys == null ? Collections.emptyMap() : translationKeys;
    this.fieldNameMappings = fieldNameMappings == null ? Collections.emptyMap() : fieldNameMappings;
  }

  public List<String> getDbFields() {
    return dbFields;
  }

  public Map<String, String> getTranslationKeys() {
    return translationKeys;
  }

  public Map<String, String> getFieldNameMappings() {
    return fieldNameMappings;
  }
}
