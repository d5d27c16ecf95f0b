package seltato;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class CsvImportService {

  @Injectable
  private AppContext context;

  /**
   * Fill the object of type T with fields values from the csv file.
   *
   * @param params   key value pair from the complete csv File
   * @param mapping  a map pair for the object fields (key) and csv field names (value)
   * @param type     objectClass
   * @param <T>      the type of the object, which is filled with values from the csv file
   * @return         object filled with the specific values from the csv file
   * @throws StatusException  if the object can't be created
   */

  @Nullable
  public static <T> T mapFormValuesToObject(Map<String, String[]> params, Map<String, Object> mapping,
                                            Class<T> type) throws StatusException {
    // Keys are the mapping's object field names, not CSV header names, so the result can be fed
    // straight into fillObjectFromCsvValues.
    Map<String, String[]> values = new HashMap<String, String[]>(params.size());

    mapping.forEach((field, csvValueKey) -> {
      String fieldName = (String)csvValueKey;
      if (!StringUtils.isBlank(fieldName)) {
        String[] value = params.get(fieldName);
        // The exact header is tried first, then its lowercase form. A header missing under both
        // spellings is skipped, so that field's setter is never called.
        if (value == null) { value = params.get(fieldName.toLowerCase()); }

        if (value != null) {
          values.put(field, value);
        }
      }
    });

    // Returns null when no mapped header was found in params.
    return fillObjectFromCsvValues(values, type);
  }

  @Nullable
  private static <T> T fillObjectFromCsvValues(Map<String, String[]> params, Class<T> type) throws StatusException {
    // An empty map yields null, and no instance of type is created.
    if (JsonParams.isMapEmpty(params)) {
      return null;
    } else {
      try {
        // Needs a no-arg constructor reachable through reflection. If it is missing or fails, a
        // StatusException is thrown.
        T instance = type.getDeclaredConstructor().newInstance();
        params.forEach((key, value) -> {
          // Each key must have the form prefix.property, and only the part after the first dot
          // names the setter. For example, "entry.lastName" calls setLastName.
          String[] keys = key.split("\\.", 2);
          String fieldName;
          // A missing or multi-valued CSV entry still calls the setter, but with null, so that
          // property is cleared rather than left untouched.
          if (value == null) {
            fieldName = null;
          } else if (value.length != 1) {
            Logger.logError("Could not set value for " + key + " on ContactDirEntry because there are " + value.length + " values.");
            fieldName = null;
          } else {
            fieldName = value[0];
          }

          // Upper-cases only the first letter: "lastName" becomes "LastName".
          String setMethodName = keys[1].substring(0, 1).toUpperCase() + keys[1].substring(1);

          try {
            // Only public setters taking one String are found. A failure on one field is logged,
            // and the remaining fields are still set.
            type.getMethod("set" + setMethodName, String.class).invoke(instance, fieldName);
          } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            Logger.logException(e, "Could not set value for " + setMethodName + " on ContactDirEntry");
          }

        });
        return instance;
      } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
        throw new StatusException("Could not fillObject with CSV values due to a reflection exception.", e);
      }
    }
  }


  /**
   *
   * Creates a map with the csv field names, their database mappings, the database fields and their translations.
   *
   * @param orgId             id of the organization
   * @param csvData  file to analyse
   * @param config config bean
   * @param language          the locale (Browser Session) used for the translation of the database field names
   * @return  map (key -> list or map of fields)
   */
  public Map<String, Object> getMappingForCsvFile(@NotNull Long orgId, @NotNull CsvData csvData, @NotNull CsvImportConfig config, @Nullable String language) {
    Objects.requireNonNull(csvData, "CSVImportService: Can not getMappingForCSVFile: csv file is null");
    Objects.requireNonNull(orgId, "CSVImportService: Can not getMappingForCSVFile: orgId is null");
    Map<String, Object> csvMapping = new HashMap<>();

    // Header order is kept, and "mappings" below lines up with it index by index.
    List<String> csvFiledNames = Arrays.asList(csvData.getFieldNames());
    List<String> dbFieldsForCsv = getDataBaseMappingFromFieldNames(csvFiledNames, config.getFieldNameMappings());
    csvMapping.put("fieldnames", csvFiledNames);
    csvMapping.put("mappings", dbFieldsForCsv);
    csvMapping.put("dbFields", config.getDbFields());
    csvMapping.put("descriptions", getTranslationsForFieldNames(orgId, config, language));

    return csvMapping;
  }

  private final Map<String, String> getTranslationsForFieldNames(@NotNull Long orgId, CsvImportConfig config, @Nullable String language) {
    Objects.requireNonNull(orgId, "CSVImportService: Can not getTranslationsForFieldNames: orgId is null");
    // Without db fields an empty map is returned and the org theme is never loaded.
    if (CollectionUtils.isNullOrEmpty(config.getDbFields())) return Collections.emptyMap();
    OrgTheme textService = this.context.getOrgTheme(orgId);

    Map<String, String> translations = new HashMap<>();
    for (String key : config.getDbFields()) {
      String fieldName = config.getTranslationKeys().get(key);

      // A db field without a translation key is still listed, with a null description.
      translations.put(key, (fieldName != null ? textService.getTranslatedText(fieldName, language) : null));
    }
    return translations;
  }

  /**
   * Get a list with the same size as the field names, holding the mapped database field at each position.
   * @param csvFieldNames the field names of the imported csv file
   * @param mappings HashMap containing the field name and according field mapping
   * @return a list of the mapped field names with size of the field names list
   */
  private static List<String> getDataBaseMappingFromFieldNames(@Nullable List<String> csvFieldNames, @NotNull Map<String, String> mappings) {
    Objects.requireNonNull(mappings, "CSVImportService: Can not getDataBaseMappingFromFieldNames: fieldNameMappings is null");
    if (csvFieldNames == null) {
      return Collections.emptyList();
    }
    // The lookup uses the lowercased header, so mapping keys must be lowercase. An unmapped header
    // gives "" at its position, keeping both lists the same size.
    return csvFieldNames.stream().map(o -> mappings.getOrDefault(o.toLowerCase(), "")).collect(Collectors.toList());
  }


}
