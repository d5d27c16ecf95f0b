package seltato;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Byggare for CSP (Content Security Policy) headers.
 */
public class CspBuilder
{
  /* En map med direktivnamn som nycklar och en set med källor som värden */
  private final Map<String, Set<String>> directives = new LinkedHashMap<>();

  /**
   * Lägger till 'self' som källa i angivet direktiv. 
   * 
   * @param directive Namnet på direktivet
   * @return Denna byggare
   */
  public CspBuilder addSelf(String directive)
  {
    // A null directive is ignored so that chaining still works.
    if (directive == null)
      return this;

    // LinkedHashSet keeps insertion order and drops duplicates, so adding 'self' twice yields it
    // once.
    directives.computeIfAbsent(directive, k -> new LinkedHashSet<>()).add("'self'");
    return this;
  }

  /**
   * Tar en direktivinstans och lägger den till i denna instans. 
   * 
   * @param cspdir Direktivet
   * @return Denna byggare
   */
  public CspBuilder addDirective(CspDirective cspdir)
  {
    // A null directive is ignored.
    if (cspdir != null)
      addSourceList(cspdir.getName(), cspdir.getSources());

    return this;
  }

  /**
   * Adds an source to a directive. Creates the directive if necessary. 
   * 
   * @param directive Namnet på direktivet
   * @param source Källan
   * @return Denna byggare
   */
  public CspBuilder addSource(String directive, String source)
  {
    if (directive == null || source == null)
      return this;

    return addSourceList(directive, Collections.singleton(source));
  }

  /**
   * Lägg till 1+ källor i ett direktiv. Skapar direktivet vid behov.
   * 
   * @param directive Namnet på direktivet
   * @param sources En samling på källor
   * @return Denna byggare
   */
  public CspBuilder addSources(String directive, String... sources)
  {
    if (directive == null || sources == null)
      return this;

    return addSourceList(directive, Arrays.asList(sources));
  }

  /**
   * Lägger till en samling källor till ett direktiv. Skapar direktivet vid
   * behov. 
   * 
   * @param directive Namnet på direktivet
   * @param sources En samling på källor
   * @return Denna byggare
   */
  public CspBuilder addSourceList(String directive, Collection<String> sources)
  {
    if (directive == null || sources == null)
      return this;

    // Sources are merged into an existing directive, which keeps the position of its first
    // insertion.
    directives.computeIfAbsent(directive, k -> new LinkedHashSet<>()).addAll(sources);
    return this;
  }

  /**
   * Lägger till en samling av direktiv. 
   *
   * @param directivelist En lista på direktiv.
   * @return Denna byggare
   */
  public CspBuilder addDirectives(List<CspDirective> directivelist)
  {
    // Each directive is merged like in addSourceList, so repeated names combine into one entry.
    if (CollectionUtils.isNotEmpty(directivelist))
      directivelist.forEach(d -> directives.computeIfAbsent(d.getName(), k ->
          new LinkedHashSet<>()).addAll(d.getSources()));

    return this;
  }

  /**
   * Provides a list of all directive items and their sources.
   * 
   * @return A list of the directives.
   */
  public List<CspDirective> getDirectives()
  {
    // Each CspDirective wraps the builder's own set, so sources added later also appear in the
    // returned directives.
    return directives.entrySet().stream()
        .map((e) -> new CspDirective(e.getKey(), e.getValue())).collect(Collectors.toList());
  }

  /**
   * Formaterar alla direktiv i en enda sträng.  
   * 
   * @return Strängrepresentationen av alla direktiv. 
   */
  public String build()
  {
    // For example, addSelf("default-src") followed by addSource("img-src", "data:") builds
    // "default-src 'self'; img-src data:". There is no trailing separator, and an empty builder
    // gives "".
    return directives.entrySet().stream().map((e) ->
    {
      return CspDirective.format(e.getKey(), e.getValue());
    }).collect(Collectors.joining("; "));
  }

  /**
   * Kolla om instansen är tom. 
   * 
   * @return Sant om det inte finns några direktiv. 
   */
  public boolean isEmpty()
  {
    return directives.isEmpty();
  }
}
