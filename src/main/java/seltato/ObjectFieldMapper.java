package seltato;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * This class can be used to map between Java property names and their representation in e.g JSON.
 * It uses an initial definition of naming and how the object is transformed.
 * 
 * @param <T>
 *          The type of the object that is transformed by the mapper.
 */
public class ObjectFieldMapper<T>
{
  /**
   * The default mapping that is used if no mapping is defined. Maps to an empty Map and uses the
   * object's propertyname as mappingName.
   */
  private static final FieldMapping defaultMapping = new FieldMapping<>((fieldName, object) -> Collections.emptyMap(), null, false);

  /**
   * The mappings for this mapper.
   */
  private Map<String, FieldMapping<T>> mappings = new HashMap<>();
  /**
   * The mapped class, kept only so that getObjectClass can return it.
   */
  private final Class<T> type;
  /**
   * When false, exceptions from a mapping function propagate unchanged from mapObject.
   */
  private boolean ignoreErrors = false;

  /**
   * Create a new ObjectFieldMapper.
   * 
   * @param type
   *          The class of the mapped object.
   */
  public ObjectFieldMapper(Class<T> type)
  {
    this.type = type;
  }

  /**
   * Add a new mapping
   * 
   * @param fieldName
   *          The property name of a java bean.
   * @param mappingFunction
   *          The mapping function that maps the bean into it's external representation <br>
   *          Input data:<br>
   *          String - The property name {@literal (1)}<br>
   *          T - The bean that contains the property <br>
   *          Output data returns a HashMap that contains the native types that can be stored.
   *          <p>
   *          The purpose of this stage is to break down an object into it's properties, where each
   *          property is a key in the map and its value a set of primitives.
   *          </p>
   *          <p>
   *          Needed to handle null values (e.g. remove them from the output)
   *          </p>
   * @param required
   *          Indicates if a field must be present in a user object
   */
  public void addMapping(@NotNull
  String fieldName, @NotNull
  BiFunction<String, T, Map<String, Object>> mappingFunction, boolean required)
  {
    // A null mapped name makes getMappedName fall back to the property name.
    addNamedMapping(fieldName, mappingFunction, null, required);
  }

  /**
   * Add a new mapping that renames the field using a custom mapping
   * 
   * @param fieldName
   *          The property name of a java bean.
   * @param mappingFunction
   *          The mapping function that maps the bean into it's external representation <br>
   *          Input data:<br>
   *          String - The property name {@literal (1)}<br>
   *          T - The bean that contains the property <br>
   *          Output data returns a HashMap that contains the native types that can be stored.
   *          <p>
   *          The purpose of this stage is to break down an object into it's properties, where each
   *          property is a key in the map and its value a set of primitives.
   *          </p>
   *          <p>
   *          Needed to handle null values (e.g. remove them from the output)
   *          </p>
   * @param mappedName
   *          The name which is given to the new attribute.
   * @param required
   *          Indicates if a field must be present in a user object
   */
  public void addNamedMapping(@NotNull
  String fieldName, @NotNull
  BiFunction<String, T, Map<String, Object>> mappingFunction, String mappedName, boolean required)
  {
    Objects.requireNonNull(fieldName, "Cannot add mapping function to object field mapper. Field name is null.");
    Objects.requireNonNull(mappingFunction, "Cannot add mapping function to object field mapper. Mapping function is null.");
    // Adding the same field name again replaces the earlier mapping, so the last one wins.
    this.mappings.put(fieldName, new FieldMapping<>(mappingFunction, mappedName, required));
  }

  /**
   * Determine if the mapper has a mapping for a specific property
   * 
   * @param fieldName
   *          The property name of a java bean.
   * @return true if there's a mapping for the parameter
   */
  public boolean hasField(String fieldName)
  {
    return this.mappings.keySet().contains(fieldName);
  }

  /**
   * Map a field to its output representation.
   * 
   * @param fieldName
   *          The property name of a java bean.
   * @param object
   *          The bean that contains the property.
   * @return The mapped representation of the property.
   */
  public Map<String, Object> mapObject(String fieldName, T object)
  {
    // An unmapped field gets the shared default: an empty map, not required, and the property name
    // kept as its name.
    FieldMapping<T> mapping = this.mappings.getOrDefault(fieldName, defaultMapping);
    // Without ignoreErrors, exceptions thrown by the mapping function reach the caller.
    if (!ignoreErrors)
      return mapping.map(fieldName, object);
    try
    {
      return mapping.map(fieldName, object);
    }
    catch (Exception ex)
    {
      Log.logWarning("Object could not be mapped: " + ex.getMessage());
      // A failed mapping returns null, unlike an unmapped field, which returns an empty map.
      // Callers must handle both cases.
      return null;
    }
  }

  /**
   * Determine if a field must be present in a user object
   * 
   * @param fieldName
   *          The property name of a java bean
   * @return True if the field must be present.
   */
  public boolean isRequired(String fieldName)
  {
    // An unmapped field falls back to the default mapping and is never required.
    return this.mappings.getOrDefault(fieldName, defaultMapping).isRequired();
  }

  /**
   * Return the mapped Name of a field
   * 
   * @param fieldName
   *          The property name of a java bean
   * @return The mapped propertyName and if there's no mapping the property name.
   */
  public String getMappedName(String fieldName)
  {
    // For example, "firstName" added with the mapped name "given_name" returns "given_name", while
    // an unmapped "lastName" returns "lastName".
    return this.mappings.getOrDefault(fieldName, defaultMapping).getMappedName(fieldName);
  }

  /**
   * Access the type of the mapped object
   * 
   * @return ObjectClass
   */
  public Class<T> getObjectClass()
  {
    return type;
  }

  /**
   * Indicate if mapping errors should be ignored.
   * 
   * @param ignoreErrors
   *          According to the parameter set the status of the mapper.
   */
  public void setIgnoreErrors(boolean ignoreErrors)
  {
    this.ignoreErrors = ignoreErrors;
  }

  /**
   * A field mapping is a mapping for one specific property.
   * 
   * @see ObjectFieldMapper
   * @param <T>
   *          The bean that contains the property that should be mapped.
   */
  private static class FieldMapping<T>
  {
    /**
     * The mapping function that maps a property into it's output representation.
     * 
     * @see ObjectFieldMapper#addMapping(String, BiFunction, boolean)
     */
    @NotNull
    // same input but maps to an output hashmap
    private BiFunction<String, T, Map<String, Object>> mapper;
    // indicates if the field must be present
    private boolean required;
    /**
     * A null value means the property name is used as the output name.
     */
    private String mappedName;

    /***
     * Create a new FieldMapping
     * 
     * @param mapper
     *          The function that maps specific property into it's output representation.
     * @param mappedName
     *          The name which is given to the mapped attribute.
     * @param required
     *          Indicates if a field must be present in a user object
     */
    public FieldMapping(@NotNull
    BiFunction<String, T, Map<String, Object>> mapper, String mappedName, boolean required)
    {
      this.mapper = mapper;
      this.required = required;
      this.mappedName = mappedName;
    }

    /**
     * Apply the stored function to a field and a object to map the field to it's representation.
     * 
     * @param fieldName
     *          The property name of a java bean.
     * @param object
     *          The bean that contains the property which should be transformed
     * @return the mapped representation of the property
     */
    public Map<String, Object> map(String fieldName, T object)
    {
      return mapper.apply(fieldName, object);
    }

    /**
     * Return the required status of the field.
     * 
     * @return Indicates if the field must be included in the internal representation of an user
     *         object.
     */
    public boolean isRequired()
    {
      return required;
    }

    /**
     * Return the name of a field, if a specific mapping name is configured returns that one
     * otherwise the property name.
     * 
     * @param fieldName
     *          The property name of a java bean.
     * @return the mapped name of the field
     */
    public String getMappedName(String fieldName)
    {
      // Falls back to the given property name when no mapped name was configured.
      return StringUtils.valueOrDefault(mappedName, fieldName);
    }
  }
}
