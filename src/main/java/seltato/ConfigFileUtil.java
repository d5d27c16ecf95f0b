/*
 * Converts configuration files between their encrypted transfer form and a map of named text
 * sections. importConfig takes the "file" request parameter, decrypts its bytes with the handler's
 * password, sets every "orgid" value to the handler's org id and parses the result.
 * encryptContents is the outbound path, and getDefaultConfig supplies a minimal text. Failures are
 * logged through logError and come back as null or an empty array rather than as checked
 * exceptions.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ConfigFileUtil {

  // key for encrypting and decrypting the configuration files, 16 bytes long
  private static final byte[] KEY = new byte[]{(byte) 0, (byte) 0,
      (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
      (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
      (byte) 0, (byte) 0, (byte) 0, (byte) 0};


  /**
   * A section opens with a line such as "=== db ===": substring(4, length - 4) strips "=== " from
   * each end, giving "db". Its lines are joined without separators, trimmed, and stored when an
   * "=== END ... ===" line closes it. The open check runs first, so header lines inside an open
   * section become content. A section that is never closed is dropped, and a repeated name
   * overwrites the earlier entry.
   */
  @Nullable
  private static Map<String, String> parseConfigMap(
      @NotNull String fileContents) {
    Objects.requireNonNull(fileContents, "Error while parsing byte array: "
        + "given content must not be null.");

    // Dropping carriage returns makes CRLF files split into the same lines as LF files.
    String[] lines = fileContents.replace("\r", "").split("\n");
    Map<String, String> configMap = new HashMap<>();
    String currentKey = null;
    StringBuilder strBuilder = new StringBuilder();

    for (String line : lines) {
      if (!line.isEmpty()) {
        if ((line.startsWith("===") && line.endsWith("==="))
            && currentKey == null) {
          currentKey = line.substring(4, line.length() - 4).trim();
        } else {
          if ((line.startsWith("=== END") && line.endsWith("==="))
              && currentKey != null) {
            configMap.put(currentKey, strBuilder.toString().trim());
            currentKey = null;
            strBuilder = new StringBuilder();

          } else {
            // This check applies both inside and outside sections. "DB-Version=14.187" becomes key
            // "DB-Version" with value "14.187" and is never added to section content.
            if (line.startsWith("DB-Version")) {
              String[] splitLine = line.split("=");
              configMap.put(splitLine[0].trim(), splitLine[1].trim());

            } else {
              if (currentKey != null) {
                strBuilder.append(line);
              }
            }
          }
        }
      }
    }

    // Input with no closed section and no DB-Version line, such as an empty string, yields null.
    if (configMap.isEmpty()) {
      return null;
    } else {
      return configMap;
    }
  }


  /**
   * The key match is case-sensitive. Quoted or unquoted digits and spaces around the colon are all
   * replaced, so "orgid" : "42" with orgId 7 becomes "orgid":7.
   */
  @NotNull
  private static String replaceOrgId(byte[] fileContents,
      @NotNull Long orgId) {
    Objects.requireNonNull(orgId, "Error while replacing orgID: "
        + "given orgID must not be null.");

    String fileContentsStr = new String(fileContents, StandardCharsets.UTF_8);
    Pattern pattern = Pattern.compile(
        "\"orgid\"\\s*:\\s*\"?\\d+\"?");
    return pattern.matcher(fileContentsStr)
        .replaceAll("\"orgid\":" + orgId);
  }


  @NotNull
  static String getDefaultConfig() {
    return "DB-Version=14.187\n";
  }


  /**
   * Empty contents are logged and return an empty array without calling SecureFileUtil. A
   * CryptoException or IOException is also logged and yields an empty array, so callers must treat
   * a zero length as failure. decryptContents follows the same rules.
   */
  static byte[] encryptContents(@NotNull String fileContents,
      @NotNull ConfigExchangeRequestHandler requestHandler) {
    Objects.requireNonNull(requestHandler, "Error while encrypting file "
        + "contents. Given request handler must not be null.");
    Objects.requireNonNull(fileContents, "Error while encrypting file "
        + "contents. Given file contents must not be null.");

    byte[] input = fileContents.getBytes(StandardCharsets.UTF_8);
    String pass = requestHandler.getPassword();

    if (input.length == 0) {
      requestHandler.logError("Error while encrypting the configuration "
          + "file: given contents are empty.", "80010096: empty file "
          + "contents.");
      return new byte[0];
    }

    requestHandler.logError("Encrypting the configuration file...",
        "80010098");

    try {
      return SecureFileUtil.encryptWithPassword(input, pass, KEY);
    } catch (CryptoException | IOException ex) {
      requestHandler.logError("Error while encrypting the configuration "
          + "file: " + ex, "80010096: " + ex, ex);
    }

    return new byte[0];
  }


  private static byte[] decryptContents(byte[] input,
      @NotNull ConfigExchangeRequestHandler requestHandler) {
    Objects.requireNonNull(requestHandler, "Error while decrypting file "
        + "contents. Given request handler must not be null.");

    String pass = requestHandler.getPassword();

    if (input.length == 0) {
      requestHandler.logError("Error while decrypting the configuration "
          + "file: given contents are empty.", "80010097: empty file "
          + "contents.");
      return new byte[0];
    }

    requestHandler.logError("Decrypting the configuration file...",
        "80010099");

    try {
      return SecureFileUtil.decryptWithPassword(input, pass, KEY);
    } catch (CryptoException | IOException ex) {
      requestHandler.logError("Error while decrypting the configuration "
          + "file: " + ex, "80010097: " + ex, ex);
    }

    return new byte[0];
  }


  /**
   * Any other object, or a List whose first element is not an HttpResponse, gives null.
   */
  private static byte[] extractFileBytes(@NotNull Object file) {
    Objects.requireNonNull(file, "Error while converting sent file to byte "
        + "array: given file must not be null.");

    if (!(file instanceof List)) {
      return null;
    } else {
      Object fileObj = ((List) file).get(0);
      if (!(fileObj instanceof HttpResponse)) {
        return null;
      } else {
        return ((HttpResponse) fileObj).getData();
      }
    }
  }


  @Nullable
  static Map<String, String> importConfig(
      @NotNull ConfigExchangeRequestHandler requestHandler) {
    Objects.requireNonNull(requestHandler, "Error while parsing the "
        + "configuration file: given request handler must not be null.");

    Object fileObj = requestHandler.getParams().get("file");
    byte[] input = extractFileBytes(fileObj);

    requestHandler.logError("Converting sent file to byte array...",
        "80010047");
    if (input == null) {
      requestHandler.logError("Error while importing the configuration "
          + "file: file appears to be empty.", "80010016");
      return null;

    } else {
      // A failed decryption returns an empty array, which becomes an empty string and then a null
      // map, so it ends in the "damaged" branch below.
      byte[] decrypted = decryptContents(input, requestHandler);
      requestHandler.logError("Parsing byte array to json map...",
          "80010048");

      Map<String, String> configMap = parseConfigMap(
          replaceOrgId(decrypted, requestHandler.getOrgId()));

      if (configMap == null) {
        requestHandler.logError("Error while importing the configuration "
            + "file: file appears to be damaged.", "80010016");
        return null;

      } else {
        return configMap;
      }
    }
  }
}
