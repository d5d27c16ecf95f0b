package seltato;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Helper that converts SIDs byte array to resp. from strings.
 *
 */
public class SidConverter
{

   /**
    * Prints a byte-array in the SID string format S-n.
    *
    * @param sidBytes the SID in bytes
    * @return the SID string
    * @throws ParseException when the SID bytes are bad
    */
   public static String toSidString(byte[] sidBytes) throws ParseException
   {
      if (sidBytes == null)
      {
         throw new ParseException("The SID bytes are null.", 0);
      }

      // A well-formed SID is 8 header bytes plus 4 bytes per sub-authority, so 12 bytes means at
      // least one sub-authority.
      if (sidBytes.length < 12)
      {
         throw new ParseException("The SID " + HexUtil.toHex(sidBytes) +
                                  " is to short: " + sidBytes.length + ".", 0);
      }

      // all clear? print out the SID
      StringBuilder sb = new StringBuilder();


      // revision, one byte
      int sidRevision = sidBytes[0] & 0xFF;

      // check the revision, only 0x01 is allowed
      if (1 != sidRevision)
      {
         throw new ParseException("SID revision " + sidRevision + " not supported.", 0);
      }

      sb.append("S-1-");

      // sub authorities, one byte
      int subAuthorities = sidBytes[1] & 0xFF;

      // identifier authorities, 6 bytes
      byte[] authorityBytes = new byte[6];
      System.arraycopy(sidBytes, 2, authorityBytes, 0, 6);
      // The six authority bytes are read as one unsigned big-endian number. For example, 00 00 00
      // 00 00 05 prints as 5.
      BigInteger AuthorityBigInt = new BigInteger(1, authorityBytes);
      sb.append(AuthorityBigInt);

      int offset = 8;
      int size = 4; // 32-bit (4 bytes) for each sub authority
      for (int i = 0; i < subAuthorities; i++)
      {
         if (sidBytes.length < (offset + size))
         {
            throw new ParseException("The SID " + HexUtil.toHex(sidBytes) +
                                     " is to short: " + sidBytes.length + ".", 0);
         }


         byte[] rid = new byte[size];
         System.arraycopy(sidBytes, offset, rid, 0, size);
         sb.append("-");
         // Each 4-byte sub-authority goes through swapByteOrder before being read as unsigned, so
         // values up to 4294967295 never print negative.
         BigInteger rind = new BigInteger(1, ByteUtils.swapByteOrder(rid));
         sb.append(rind);

         offset += size;
      }

      // Trailing bytes beyond the declared sub-authority count are rejected.
      if (sidBytes.length != offset)
      {
         throw new ParseException("The SID " + HexUtil.toHex(sidBytes) +
                                  " has a wrong length: " + sidBytes.length + ".", 0);
      }


      return sb.toString();
   }


   /**
    * Translates a SID in the format S-1-5-21-2127521184-1604012920-1887927527-19009
    * in a byte-arry.
    *
    * @param sidString the SID string
    * @return the SID bytes
    * @throws ParseException when the SID string is bad
    */
   public static byte[] parseSid(String sidString) throws ParseException
   {
      if (sidString == null)
      {
         throw new ParseException("The SID string is null.", 0);
      }
      String[] sidSplit = sidString.split("-");

      // "S-1-5" is the shortest accepted form. It gives 3 parts and an 8-byte result with no
      // sub-authorities.
      if (sidSplit.length < 3)
      {
         throw new ParseException("The SID string '" + sidString +
                                  "' contains to few blocks: " + sidSplit.length + ".", 0);
      }
      if (!"S".equals(sidSplit[0]) ||
          !"1".equals(sidSplit[1]))
      {
         throw new ParseException("The SID string '" + sidString +
                                  "' does not start with S-1.", 0);
      }

      // One 4-byte slot per part after the third. For "S-1-5-21-1-2-3-4" that is 8 parts, a count
      // of 5, and 8 + 5 * 4 = 28 bytes.
      byte[] sidBytes = new byte[8 + ((sidSplit.length - 3) << 2)];

      // sidsplit[1] must be '1'
      sidBytes[0] = (byte) 1;


      // sidSplit.length-3 will be the sub authority count
      sidBytes[1] = (byte) (sidSplit.length - 3);

      // position 2-7 is the domain/authority code, loaded in a 6 byte long.
      BigInteger authonum = new BigInteger(sidSplit[2]);
      byte[] authobytes = authonum.toByteArray();
      // The authority is right-aligned in bytes 2-7. For 5, toByteArray gives [05], which lands at
      // index 7, and the leading bytes stay zero.
      System.arraycopy(authobytes, 0, sidBytes, 8 - authobytes.length, authobytes.length);

      // start at position 8 for as many blocks as are left
      for (int i = 0; i < (sidSplit.length - 3); i++)
      {

         BigInteger rid = new BigInteger(sidSplit[i + 3]);
         byte[] ridBytes = rid.toByteArray();
         // drop the sign byte of values that use all 32 bits
         if (ridBytes.length > 4)
         {
            // For example, 4294967295 gives 00 FF FF FF FF; the leading sign byte is dropped,
            // leaving the 4 value bytes.
            ridBytes = Arrays.copyOfRange(ridBytes, ridBytes.length - 4, ridBytes.length);
         }
         byte[] rbyte = ByteUtils.swapByteOrder(ridBytes);

         // Shorter values fill only the start of their slot. The remaining bytes stay zero from
         // the allocation.
         System.arraycopy(rbyte, 0, sidBytes, 8 + (i * 4), rbyte.length);
      }

      return sidBytes;
   }

}
