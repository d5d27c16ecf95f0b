package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Util class to read a resource as byte[].
 */
public final class ResourceLoader {

  /**
   * Loads and converts the resource to byte[].
   * @param relativePathToResource relative Path to the resource
   * @return Resource as byte[]
   * @throws IOException thrown when reading resource fails
   */
  public static byte[] readResource(@NotNull String relativePathToResource) throws IOException {
    Objects.requireNonNull(relativePathToResource,
        "Can not load Resource as path is null");

    // Resolved through Class.getResourceAsStream. A path without a leading slash is relative to
    // the seltato package. The stream is always closed.
    try (final InputStream resourceAsStream = ResourceLoader
        .class.getResourceAsStream(relativePathToResource)) {
      // A missing resource comes back as null and is turned into an IOException, so callers handle
      // a single failure type.
      if (resourceAsStream == null) {
        throw new IOException("Can not load required resource. Requested "
            + "resource not found: " + relativePathToResource);
      }
      return StreamUtils.readBytes(resourceAsStream);
    }
  }

}
