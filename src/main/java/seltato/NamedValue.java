package seltato;

/**
 * Encapsulates a name-value pair.
 */
public class NamedValue {
  /**
   * Encapsulates a name-value pair.
   * @param name property's name
   * @param value property's value
   */
  public NamedValue(String name, String value) {
    // Both values are stored as given, and null is accepted.
    this.name = name;
    this.value = value;
  }

  private String name;
  private String value;
}
