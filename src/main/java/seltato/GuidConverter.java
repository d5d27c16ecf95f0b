package seltato;

import java.text.ParseException;

/**
 * Helper that converts GUIDs byte array to resp. from strings.
 *
 */
public class GuidConverter
{

   /**
    * Prints a byte-array in the GUID 36 characters format string:
    * 07F46E8C-F4B9-411B-84C2-456A22D3F121
    *
    * @param guidBytes the GUID in bytes
    * @return the GUID string
    * @throws ParseException when the GUID bytes are bad
    */
   public static String toGuidString(byte[] guidBytes) throws ParseException
   {
      // Input must be exactly 16 bytes. A null array or any other length fails with a
      // ParseException at offset 0.
      if (guidBytes == null)
      {
         throw new ParseException("The GUID bytes are null.", 0);
      }

      if (guidBytes.length != 16)
      {
         throw new ParseException("The GUID " + HexUtil.toHex(guidBytes) + " is not 16 bytes long but " +
                                  guidBytes.length + ".", 0);
      }

      StringBuilder sb = new StringBuilder();

      // Groups of 4-2-2-2-6 bytes give 8-4-4-4-12 hex digits, 36 characters with the hyphens. Only
      // the first three groups pass the extra false flag, and parseGuid splits the same way, so
      // both methods must change together.
      sb.append(HexUtil.toHex(guidBytes, 0, 4, false)).
              append("-").append(HexUtil.toHex(guidBytes, 4, 2, false)).
              append("-").append(HexUtil.toHex(guidBytes, 6, 2, false)).
              append("-").append(HexUtil.toHex(guidBytes, 8, 2)).
              append("-").append(HexUtil.toHex(guidBytes, 10, 6));


      // all clear? print out the GUID
      return sb.toString();
   }


   /**
    * Translates the GUID 36 characters string format
    * 07F46E8C-F4B9-411B-84C2-456A22D3F121
    * in a byte-arry.
    *
    * @param guidString the GUID string
    * @return the GUID bytes
    * @throws ParseException when the GUID string is bad
    */
   public static byte[] parseGuid(String guidString) throws ParseException
   {
      if (guidString == null)
      {
         throw new ParseException("The GUID string is null.", 0);
      }

      // Only the length is checked. The four separator positions (8, 13, 18, 23) are skipped, not
      // verified to be hyphens.
      if (guidString.length() != 36)
      {
         throw new ParseException("The GUID string '" + guidString + "' is not 36 characters long" +
                                  " but " + guidString.length() + ".", 0);
      }

      // 07F46E8C-F4B9-411B-84C2-456A22D3F121

      byte[] guidBytes1 = HexUtil.fromHex(guidString.substring(0, 8), false);
      // The substring ranges step over the separators at 8, 13, 18 and 23 and match the 4-2-2-2-6
      // byte split used by toGuidString.
      byte[] guidBytes2 = HexUtil.fromHex(guidString.substring(9, 13), false);
      byte[] guidBytes3 = HexUtil.fromHex(guidString.substring(14, 18), false);
      byte[] guidBytes4 = HexUtil.fromHex(guidString.substring(19, 23));
      byte[] guidBytes5 = HexUtil.fromHex(guidString.substring(24, 36));


      byte[] bytes = new byte[16];

      // join the five into one array
      System.arraycopy(guidBytes1, 0, bytes, 0, 4);
      System.arraycopy(guidBytes2, 0, bytes, 4, 2);
      System.arraycopy(guidBytes3, 0, bytes, 6, 2);
      System.arraycopy(guidBytes4, 0, bytes, 8, 2);
      System.arraycopy(guidBytes5, 0, bytes, 10, 6);

      return bytes;
   }

}
