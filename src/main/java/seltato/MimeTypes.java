package seltato;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Gör uppslagningar av mimetyper utifrån filändelsen via den statiska metoden mimeTypeOf.
 */
public abstract class MimeTypes
{
  /**
   * Listan på kända mimetyper, nycklade på filändelsen. 
   */
  private static HashMap<String, String> mimeTypes = new HashMap<>();

  /* Bygger upp listan med mimetyper, nycklade på filändelsen */
  static
  {
    // Keys are lower case with a leading dot, and mimeTypeOf lower-cases its input before the
    // lookup.
    mimeTypes.put(".htm", "text/html");
    mimeTypes.put(".html", "text/html");
    mimeTypes.put(".txt", "text/plain");
    mimeTypes.put(".log", "text/plain");
    mimeTypes.put(".properties", "text/plain");
    mimeTypes.put(".xml", "text/xml");
    mimeTypes.put(".rtf", "text/rtf");
    mimeTypes.put(".css", "text/css");
    mimeTypes.put(".js", "text/javascript");

    mimeTypes.put(".bmp", "image/bmp");
    mimeTypes.put(".gif", "image/gif");
    mimeTypes.put(".jpg", "image/jpeg");
    mimeTypes.put(".jpeg", "image/jpeg");
    mimeTypes.put(".png", "image/png");
    mimeTypes.put(".tif", "image/tiff");
    mimeTypes.put(".tiff", "image/tiff");
    mimeTypes.put(".svg", "image/svg+xml");
    mimeTypes.put(".ico", "image/x-icon");
    mimeTypes.put(".zip", "application/zip");
    mimeTypes.put(".tgz", "application/x-zip-compressed");
    mimeTypes.put(".gz", "application/x-gzip");
    mimeTypes.put(".gzip", "application/x-gzip");
    mimeTypes.put(".pdf", "application/pdf");
    mimeTypes.put(".ps", "application/postscript");
    mimeTypes.put(".jnlp", "application/x-java-jnlp-file");

    mimeTypes.put(".mp3", "audio/mpeg3");
    mimeTypes.put(".mpa", "audio/mpeg");
    mimeTypes.put(".m3u", "audio/x-mpequrl");
    mimeTypes.put(".mid", "audio/midi");
    mimeTypes.put(".midi", "audio/midi");
    mimeTypes.put(".wav", "audio/wav");
    mimeTypes.put(".xm", "audio/xm");
    mimeTypes.put(".mp4", "video/quicktime"); // MP4 is an mpeg-4 file.
    mimeTypes.put(".m4a", "video/quicktime"); // MP4 is an mpeg-4 file.
    mimeTypes.put(".ogg", "application/ogg");
    mimeTypes.put(".avi", "video/avi");
    mimeTypes.put(".avs", "video/avs-video");
    mimeTypes.put(".mv", "video/x-sgi-movie");
    mimeTypes.put(".mov", "video/quicktime");
    mimeTypes.put(".moov", "video/quicktime");
    mimeTypes.put(".mpg", "video/mpeg3");
    mimeTypes.put(".mpeg", "video/mpeg");
    mimeTypes.put(".mp2", "video/mpeg");
    mimeTypes.put(".qt", "video/quicktime");
    mimeTypes.put(".qtc", "video/x-qtc");
    mimeTypes.put(".asf", "video/x-ms-asf");
    mimeTypes.put(".asx", "video/x-ms-asf");
  }

  /**
   * Returns true if the given filename denotes an image file type.
   * 
   * @param name
   *          filnamn
   * @return true om filen är en bild. 
   */
  public static boolean isImage(@NotNull String name)
  {
    // An unknown extension maps to "binary/octet-stream", so isImage returns false for it.
    return mimeTypeOf(name).startsWith("image/");
  }

  /**
   * Gör uppslagning av kända mime-types. Returnerar "binary/octet-stream" om filändelsen inte är känd. 
   * 
   * @param name
   *          Filnamnet. 
   */
  public static @NotNull String mimeTypeOf(String name)
  {
    if (name != null)
    {
      // For example, "Photo.JPG " becomes "photo.jpg" before the extension is taken.
      String value = name.toLowerCase().trim();

      // get the final extension.
      int lastIndex = value.lastIndexOf('.');
      String extension = value;
      // Without a dot the whole name is used as the key, and it never matches because every key
      // starts with '.'.
      if (lastIndex > -1)
        extension = PathUtils.getExtension(extension);

      // A miss falls through to the default type instead of returning null.
      String mimetype = mimeTypes.get(extension);
      if (mimetype != null)
        return mimetype;
    }

    // Default
    return "binary/octet-stream";
  }

  /**
   * Returns the accurate xml MIME type for a given MIME type.
   * 
   * @param mimeType
   *          MIME typen som frågas. 
   * 
   * @return text/xml
   *          eller application/xml beroende på typ. 
   */
  public static String xmlMimeType(String mimeType)
  {
    // Anything other than exactly "text/xml", including null, gives "application/xml".
    return ("text/xml".equals(mimeType)) ? "text/xml" : "application/xml";
  }
}
