package seltato;

import org.jetbrains.annotations.NotNull;

/**
 * Interface that encapsules the access to a localization component such as a properties file
 */
public interface TextLookup {

  public void setMessage(String language);

  /**
   * message must not be null; a failed lookup is reported as SignException.
   */
  public String lookup(@NotNull String message) throws SignException;

}
