/*
 * Reads text values out of a sign-me response element. getNodeValue follows a path of child names
 * from the response node, while the single-name methods look only at its direct children through
 * findNode. A missing child gives null, or an exception in getRequiredNodeValue. Parse failures
 * are wrapped in SignMeWrappedException, with the response name and node in the message.
 */
package seltato;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Parses the sign-me XML and returns values for given nodes names.
 *
 */
public
class SignMeResponse
{

  @NotNull
  private String responseName;
  @NotNull
  private XmlElement responseNode;


  public
  SignMeResponse(@NotNull String responseName, @NotNull XmlElement responseNode)
  {
    this.responseName = Objects.requireNonNull(responseName, "Response name is null in sign-me response parser.");
    this.responseNode = Objects.requireNonNull(responseNode, "Response node is null in sign-me response parser.");
  }

  
  /**
   * For ("a", "b") it takes child a of the response node, then child b of that; an empty argument
   * list returns the response node's own text.
   */
  public String getNodeValue(@NotNull String... nodeNames)
  throws SignMeWrappedException
  {
    Objects.requireNonNull(nodeNames, "Cannot get node value. NodeNames are null.");

    XmlElement node = responseNode;
    for (String nodeName : nodeNames)
    {
      try
      {
        node = childNode(node, nodeName);
      }
      catch (ParseException e)
      {
        throw new SignMeWrappedException("Cannot traverse response node using " + Arrays.toString(nodeNames) + ": " + e.getMessage(), e);
      }
      // The first missing step ends the walk with null rather than an exception.
      if (null == node)
        return null;
    }

    return node.getText();
  } // end getNodeValue


  /**
   * Returns the value of the given child node, or null if it is missing.
   */
  public String getOptionalNodeValue(@NotNull String name)
  throws SignMeWrappedException
  {
    Objects.requireNonNull(name, "Cannot get node value. NodeName is null.");

    XmlElement child = findNode(name);

    return null != child ? child.getText() : null;
  } // end getOptionalNodeValue


  public String getRequiredNodeValue(@NotNull String name)
  throws SignMeWrappedException
  {
    XmlElement child = findNode(name);

    if (null == child)
      throw new SignMeWrappedException(name + " node not found in the sign-me's " + responseName + " '" + responseNode + "'.");

    return child.getText();
  } // end getRequiredNodeValue()


  public XmlElement findNode(@NotNull String name)
  throws SignMeWrappedException
  {
    try
    {
      return childNode(responseNode, name);
    }
    catch (ParseException e)
    {
      throw new SignMeWrappedException
        ("Could not parse the " +name + " node in sign-me's " + responseName + " '" + responseNode + "': " +e.getMessage(), e);
    }
  } // end findNode


  private final
  XmlElement childNode(@NotNull XmlElement node, @NotNull String nodeName)
  throws ParseException
  {
    // Callers treat a null result as a missing child.
    XmlElement child = node.getChild(nodeName);

    return child;
  } // end childNode


} // end public class SignMeResponse
