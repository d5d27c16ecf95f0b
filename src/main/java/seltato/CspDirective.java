package seltato;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * <p>
 * Representerar ett CSP direktiv med namn och källor.
 * </p>
 */
public class CspDirective
{
  /* Direktivets namn */
  private final String name;
  /* Alla källor i std formen */
  private final Set<String> sources;

  /**
   * Factory med ett enda direktiv.
   * 
   * @param name Direktivets namn.
   * @param source Direktivets källa.
   * @return Den skapade CspDirective instansen.
   */
  public static CspDirective of(String name, String source)
  {
    // The singleton set is immutable and holds exactly one source.
    return new CspDirective(name, Collections.singleton(source));
  }

  /**
   * Factory for multiple directive source definitions.
   * 
   * @param name Direktivets namn.
   * @param sources En samling av källor.
   * @return Den skapade CspDirective instansen.
   */
  public static CspDirective of(String name, Set<String> sources)
  {
    return new CspDirective(name, sources);
  }

  /**
   * Formaterar sets av källor.
   * 
   * @param name Direktivets namn.
   * @param sources En samling av källor.
   * @return Den formaterade strängen.
   */
  public static String format(String name, Set<String> sources)
  {
    return of(name, sources).toString();
  }

  /**
   * Constructor that initializes the name and the sources.
   * 
   * @param name Direktivets namn
   * @param sources direktivets källor.
   */
  public CspDirective(String name, Set<String> sources)
  {
    this.name = Objects.requireNonNull(name);
    // The set is stored as given, so later changes to it show up in getSources and toString.
    this.sources = Objects.requireNonNull(sources);
  }

  /**
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return the sources
   */
  public Collection<String> getSources()
  {
    // A read-only view over the same set, not a copy.
    return Collections.unmodifiableCollection(sources);
  }

  @Override
  public String toString()
  {
    // For example, "script-src" with {"'self'"} gives "script-src 'self'". Sources follow the
    // set's iteration order, and an empty set leaves a trailing space.
    return name + ' ' + String.join(" ", sources);
  }
}
