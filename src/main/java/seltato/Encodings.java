package seltato;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Convenience interface providing common charset objects. Primarily UTF8.
 */
public interface Encodings
{
  /* UTF-8 charset (immutable) */
  Charset UTF8 = StandardCharsets.UTF_8;
}
