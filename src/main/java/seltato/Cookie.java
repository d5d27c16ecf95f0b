package seltato;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 *<p> A cookie that always is set as secure. The cookie can be encoded in base64 and the value may be null. </p>
 */
public class Cookie
{
  /* Namnet på cookien */
  private String name;
  /* Värdet själv */
  private String value;
  /* Domän om den skall anges i cookien */
  private String domain;
  /* Om cookien skall kodas base64 */
  private boolean base64Encoded;
  /* Om cookien bara skall fås tillgång till via Http requests */
  private boolean httpOnly;
  /* Om cookien är så kallad "expired", dvs att servern anser att den inte skall användas */
  private boolean expired;

  /**
   * Constructor that initializes the name and value of the cookie, sets it to be HttpOnly and not base64 encoded.
   *
   * @param name Namn. 
   * @param value Värde. 
   */
  public Cookie(String name, String value)
  {
    // Defaults are no domain, HttpOnly, a plain value and not expired.
    this(name, value, null, true, false, false);
  }

  /**
   * Constructor method.
   * 
   * @param name           Namnet på cookien. 
   * @param value          Värdet på cookien. 
   * @param domain         Cookiens domän. 
   * @param httpOnly       Om den skall fås tillgång till från Http requests enbart. 
   * @param base64Encoded  Om värdet skall kodas base64. 
   * @param expired        Om den skall vara expirerad eller inte. 
   */
  public Cookie(String name, String value, String domain, boolean httpOnly, boolean base64Encoded, boolean expired)
  {
    this.name = name;
    this.value = value;
    this.domain = domain;
    this.httpOnly = httpOnly;
    this.base64Encoded = base64Encoded;
    this.expired = expired;
  }

  /**
   * Returns the header-string representation of this cookie.
   * 
   * @return A cookie string representation.
   */
  public String toHeader()
  {
    // IF the value is null or the expired flag is set, generate a delete cookie.
    // Ett "delete cookie" är en cookie som angetts som Expired.
    if (expired || value == null)
      return deleteHeader();

    StringBuilder builder = new StringBuilder();
    try
    {
      // URL-encoding escapes separators in the name, e.g. '=' becomes %3D and ';' becomes %3B.
      builder.append(URLEncoder.encode(name, "UTF-8")).append('=');

      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      // A plain value is URL-encoded, so "a b;c" becomes "a+b%3Bc"; the base64 output is appended
      // without further encoding.
      if (base64Encoded)
        builder.append(new String(Base64Codec.encode(bytes, false), StandardCharsets.UTF_8));
      else
        builder.append(URLEncoder.encode(value, "UTF-8"));
    }
    catch (UnsupportedEncodingException ex)
    {
      Logger.logException(ex);
      // This shouldn't actually happen, since UTF-8 is always supported, but we wrap it as an IAE
      throw new IllegalArgumentException("Cannot encode cookie with UTF-8: " + ex);
    }
        
    // The domain is appended without encoding.
    if (null != domain)
      builder.append(";DOMAIN=").append(domain);

    // The following string parts should NOT be user-defined
    builder.append(";PATH=/");
    // SECURE is always set, so browsers send the cookie only over HTTPS.
    builder.append(";SECURE");
    
    if (httpOnly)
      builder.append(";HttpOnly");
    builder.append(";Version=\"1\"");
    // SameSite=Lax is added only here, not in the delete header.
    builder.append(";SameSite=Lax");

    return builder.toString();
  }

  /**
   * Returns the "delete cookie" generated when the expired flag is set. 
   * 
   * @return Strängrepresentationen av denna delete-cookie. 
   */
  private final String deleteHeader()
  {
    StringBuilder builder = new StringBuilder();
    try
    {
      builder.append(URLEncoder.encode(name, "UTF-8")).append('=');
      
      // The value is the fixed placeholder "00", encoded the same way a live value would be.
      if (base64Encoded)
        builder.append(new String(Base64Codec.encode("00".getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
      else
        builder.append(URLEncoder.encode("00", "UTF-8"));
    }
    catch (UnsupportedEncodingException ex)
    {
      Logger.logException(ex);
      // This shouldn't actually happen, since UTF-8 is always supported, but we wrap it as an IAE
      throw new IllegalArgumentException("Cannot encode delete-cookie with UTF-8: " + ex);
    }

    // Utgångstiden sätts till en dag bakåt i tiden
    java.util.Date date = new Date();
    // One day is 24*60*60*1000 = 86,400,000 ms, which fits in an int; an expiry in the past makes
    // the browser discard the cookie.
    date.setTime(date.getTime() - (24 * 60 * 60 * 1000));
    // Locale.US keeps the day and month names in English.
    SimpleDateFormat dateformat = new SimpleDateFormat("EEE', 'dd-MMM-yy HH:mm:ss 'GMT'", Locale.US);
    builder.append(";EXPIRES=").append(dateformat.format(date));
    // Max-Age=0 also expires the cookie at once for clients that honour Max-Age.
    builder.append(";Max-Age=0");
        
    if (null != domain)
      builder.append(";DOMAIN=").append(domain);

    // The following string parts should NOT be user-defined
    builder.append(";PATH=/");
    builder.append(";SECURE");
    
    if (httpOnly)
      builder.append(";HttpOnly");
    builder.append(";Version=\"1\"");
    
    return builder.toString();
  }

  public boolean isExpired()
  {
    return expired;
  }

  /**
   * Returns the name of the cookie.
   *
   * @return The name of the cookie.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the hashcode for this cookie, which is the hashcode of its name.
   *
   * @return The hash code of the name.
   */
  @Override
  public int hashCode()
  {
    // The hash depends only on the name, so cookies with the same name share a hash.
    return name.hashCode();
  }

  /**
   * Returns the header-string representation of this cookie.
   * 
   * @return Strängrepresentationen av denna cookie. 
   */
  @Override
  public String toString()
  {
    // Gives the full header, including the encoded value.
    return toHeader();
  }
}
