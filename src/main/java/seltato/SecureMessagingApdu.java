/*
 * Wraps command APDUs into secure-messaging form and unwraps and verifies card responses. Both
 * methods advance the shared send sequence counter ssc and encrypt it with sessionKeys. That
 * encrypted value feeds the MAC, and, unless useZeroKey is set, the value used for data
 * encryption. Wrapping optionally encrypts the command data, builds data and Le objects, and
 * appends an 8-byte MAC object. Unwrapping parses the response TLVs, checks the MAC before
 * decrypting with decryptKeys, and returns the plain data followed by the status word. Because
 * both calls advance ssc, they must alternate in the command/response order the card follows.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

public class SecureMessagingApdu {
   /**
    * Fixed eight-byte value used instead of the counter-derived value whenever useZeroKey is set.
    */
   private static final byte[] ZERO_KEY = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };

   /**
    * Selects both the fixed ZERO_KEY over a value derived from the counter and SecureChannelMac
    * over CmacAuthenticator, in both directions.
    */
   private boolean useZeroKey;

   private BlockCipher sessionKeys;

   private BlockCipher decryptKeys;

   private BlockCipher macKeys;

   private SecureChannel secureChannel;

   /**
    * Send sequence counter, incremented once per wrap and once per unwrap before it is used.
    */
   private BigInteger ssc;

   public SecureMessagingApdu(boolean useZeroKey, BlockCipher sessionKeys, BlockCipher decryptKeys,
         BlockCipher macKeys, SecureChannel secureChannel, BigInteger ssc) {
      super();
      this.useZeroKey = useZeroKey;
      this.sessionKeys = sessionKeys;
      this.decryptKeys = decryptKeys;
      this.macKeys = macKeys;
      this.secureChannel = secureChannel;
      this.ssc = ssc;
   }

   public byte[] wrapCommandApdu(byte[] apduFromSdp, boolean doEncryption) throws StatusException {
      ssc = ssc.add(BigInteger.ONE);
      byte[] sscEnc;
      try {
         // The counter is padded to the cipher block size and encrypted. Both the MAC and the
         // data-encryption value below depend on this per-call result.
         sscEnc = sessionKeys.encryptBlock(ByteUtils.toFixedLength(ssc.toByteArray(), sessionKeys.getBlockSize()));
      } catch (IOException e) {
         throw new StatusException("SMgen SSC wrong len: " + e, e);
      }
      // Bits 12 (0x0C) of the class byte are the secure-messaging bits. An APDU that already has
      // either bit set is rejected, and otherwise both bits are set, so the header is MACed and
      // sent with the changed class byte.
      int cla = apduFromSdp[0] & 0xFF;
      if ((cla & 12) > 0)
         throw new StatusException("Org APDU has SM class " + cla);
      cla |= 12;
      int offset = 4;
      int apduTransmittedLc = -1;
      byte[] apduPlainData = null;
      // A short APDU of four header bytes carries no data, and one of five bytes carries only an
      // Le byte. From six bytes up, byte 4 is Lc. When Lc is 0, the real length is in bytes 5 and
      // 6, and the data starts at offset 7.
      if (apduFromSdp.length >= 6) {
         apduTransmittedLc = apduFromSdp[4] & 0xFF;
         offset++;
         if (apduTransmittedLc == 0) {
            apduTransmittedLc = (apduFromSdp[5] & 0xFF) << 8 | apduFromSdp[6] & 0xFF;
            offset += 2;
         }
         apduPlainData = new byte[apduTransmittedLc];
         System.arraycopy(apduFromSdp, offset, apduPlainData, 0, apduTransmittedLc);
         offset += apduTransmittedLc;
      }
      int apduTransmittedLe = -1;
      boolean isLeTwoBytes = true;
      // Whatever follows the data is Le. Two or more remaining bytes are read as a two-byte value,
      // and one remaining byte as a single byte. For example, 00 A4 04 00 02 3F 00 00 gives Lc 2,
      // data 3F 00, offset 7, and Le 0.
      if (offset < apduFromSdp.length - 1)
         apduTransmittedLe = (apduFromSdp[offset] & 0xFF) << 8 | apduFromSdp[offset + 1] & 0xFF;
      else if (offset < apduFromSdp.length)
         apduTransmittedLe = apduFromSdp[offset] & 0xFF;
      if (apduTransmittedLc > 65280)
         throw new StatusException("Org LC too big in secure messaging: " + apduTransmittedLc);
      byte[] dataObject = null;
      if (apduPlainData != null) {
         if (doEncryption) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The value passed to the encrypting stream is either ZERO_KEY or derived from the
            // encrypted counter. unwrapResponseApdu makes the same choice for the response
            // cryptogram.
            byte[] sscForEncryption = this.useZeroKey ? ZERO_KEY : this.sessionKeys.deriveKey(sscEnc);
            try {
               OutputStream os = new CipherEncryptStream(baos, this.sessionKeys, sscForEncryption, false,
                     true);
               os.write(apduPlainData);
               os.close();
            } catch (Exception e) {
               throw new StatusException("SM encrypt failed: " + e, e);
            }
            byte[] cryptogram = baos.toByteArray();
            int objLen = cryptogram.length;
            // The object is laid out as the tag byte (135 as unsigned), the marker for a two-byte
            // length that the unwrap parser reads as long form, a length equal to the cryptogram
            // length + 1, a leading byte of 1, and then the cryptogram. unwrapResponseApdu skips
            // that leading byte for tag 135.
            dataObject = new byte[objLen + 5];
            dataObject[0] = -121;
            dataObject[1] = -126;
            dataObject[2] = (byte) (objLen + 1 >> 8 & 0xFF);
            dataObject[3] = (byte) (objLen + 1 & 0xFF);
            dataObject[4] = 1;
            System.arraycopy(cryptogram, 0, dataObject, 5, objLen);
         } else {
            // Without encryption the data is sent in plain under tag 129 (-127) with a two-byte
            // length. An Lc of 2 gives 81 82 00 02 followed by the two data bytes.
            dataObject = new byte[apduTransmittedLc + 4];
            dataObject[0] = -127;
            dataObject[1] = -126;
            dataObject[2] = (byte) (apduTransmittedLc >> 8 & 0xFF);
            dataObject[3] = (byte) (apduTransmittedLc & 0xFF);
            System.arraycopy(apduPlainData, 0, dataObject, 4, apduTransmittedLc);
         }
      }
      byte[] leObject = null;
      // An Le object is created whenever Le was present, including Le 0. It uses tag 151 (-105)
      // and a length of 2 or 1.
      if (apduTransmittedLe >= 0) {
         leObject = new byte[isLeTwoBytes ? 4 : 3];
         leObject[0] = -105;
         if (isLeTwoBytes) {
            leObject[1] = 2;
            leObject[2] = (byte) (apduTransmittedLe >> 8);
            leObject[3] = (byte) (apduTransmittedLe & 0xFF);
         } else {
            leObject[1] = 1;
            leObject[2] = (byte) (apduTransmittedLe & 0xFF);
         }
      }
      int macLength = 8;
      SecureMac csum;
      try {
         csum = this.useZeroKey ? new SecureChannelMac(this.secureChannel, this.macKeys, sscEnc, true)
               : new CmacAuthenticator(this.macKeys);
      } catch (CryptoException e5) {
         throw new StatusException("SM-MAC init failed: " + e5, e5);
      }
      // With CMAC the encrypted counter is the first input. SecureChannelMac instead receives the
      // counter in its constructor, so it is not fed again here.
      if (!this.useZeroKey) {
         csum.update(sscEnc);
      }
      // The MAC covers the changed class byte, INS, P1 and P2, padded to a block, then the data
      // object and the Le object. The card has to compute its MAC over the same header bytes.
      csum.updateByte(cla);
      csum.update(apduFromSdp, 1, 3);
      csum.padBlock();
      if (null != dataObject) {
         csum.update(dataObject);
      }
      if (null != leObject) {
         csum.update(leObject);
      }
      byte[] cs = csum.computeMac(macLength);
      // The checksum object is tag 142 (-114), the length 8, and the first 8 MAC bytes.
      byte[] checksumObject = new byte[10];
      checksumObject[0] = -114;
      checksumObject[1] = 8;
      System.arraycopy(cs, 0, checksumObject, 2, 8);
      ByteArrayOutputStream apdu = new ByteArrayOutputStream();
      apdu.write(cla);
      apdu.write(apduFromSdp, 1, 3);
      int dataLength = checksumObject.length;
      if (null != dataObject) {
         dataLength += dataObject.length;
      }
      if (null != leObject) {
         dataLength += leObject.length;
      }
      // With the two-byte form, Lc is written as 00 followed by two length bytes, and the APDU
      // ends with two zero Le bytes. The one-byte form writes a single Lc byte and a single zero
      // Le byte.
      byte[] lcField;
      if (isLeTwoBytes) {
         lcField = new byte[3];
         lcField[0] = 0;
         lcField[1] = (byte) (dataLength >> 8 & 0xFF);
         lcField[2] = (byte) (dataLength & 0xFF);
      } else {
         lcField = new byte[1];
         lcField[0] = (byte) (dataLength & 0xFF);
      }
      try {
         apdu.write(lcField);
         if (null != dataObject) {
            apdu.write(dataObject);
         }
         if (null != leObject) {
            apdu.write(leObject);
         }
         apdu.write(checksumObject);
         apdu.write(0);
         if (isLeTwoBytes) {
            apdu.write(0);
         }
      } catch (IOException e) {
         throw new StatusException("IOEx in SM-APDU: " + e);
      }
      return apdu.toByteArray();
   }

   /**
    * Needs at least the two status bytes. The loop then walks the TLVs in every byte before them.
    */
   public byte[] unwrapResponseApdu(byte[] apduFromCard) throws StatusException {
      ssc = ssc.add(BigInteger.ONE);
      byte[] sscEnc;
      try {
         sscEnc = sessionKeys.encryptBlock(ByteUtils.toFixedLength(ssc.toByteArray(), sessionKeys.getBlockSize()));
      } catch (IOException e) {
         throw new StatusException("SM SSC wrong len: " + e, e);
      }
      SecureMac csum;
      try {
         csum = this.useZeroKey ? new SecureChannelMac(this.secureChannel, this.macKeys, sscEnc, true)
               : new CmacAuthenticator(this.macKeys);
      } catch (CryptoException e4) {
         throw new StatusException("SM-MAC response init failed: " + e4, e4);
      }
      if (!this.useZeroKey) {
         csum.update(sscEnc);
      }
      if (apduFromCard.length < 2) {
         throw new StatusException("SM response too short: " + HexUtil.toHex(apduFromCard));
      }
      int plainSw1 = apduFromCard[apduFromCard.length - 2] & 0xFF;
      int plainSw2 = apduFromCard[apduFromCard.length - 1] & 0xFF;
      byte[] rmac = null;
      byte[] apduCryptogram = null;
      byte[] apduPlainData = null;
      int tag = 0;
      String cardResponse = HexUtil.toHex(apduFromCard);

      // tlvEnd excludes the trailing status word. A response of 25 TLV bytes plus 90 00 gives
      // tlvEnd 25, and the loop stops once tag reaches 25.
      int tlvEnd = apduFromCard.length - 2;
      while (tag < tlvEnd) {
         int nextTag = apduFromCard[tag] & 0xFF;
         if (tag + 1 >= tlvEnd) {
            throw new StatusException("Truncated SM TLV in " + cardResponse);
         }
         int tlvLen1 = apduFromCard[tag + 1] & 0xFF;
         int tlvLen2 = 0;
         int tlvHdrLen;
         // A first length byte without the high bit is the length itself. With the high bit set,
         // its low 7 bits count the length bytes that follow, so 82 01 00 means 256.
         if ((tlvLen1 & 0x80) == 0) {
            tlvLen2 = tlvLen1;
            tlvHdrLen = 1;
         } else {
            int l = tlvLen1 & 127;
            if (l > tlvEnd - (tag + 2)) {
               throw new StatusException("Truncated SM TLV length in " + cardResponse);
            }
            long len = 0;
            for (int i = 0; i < l; ++i) {
               len = len << 8 | apduFromCard[tag + 2 + i] & 0xFF;
               // The length is checked after each added byte against the response size. This keeps
               // the long from overflowing and makes the cast to int exact.
               if (len > tlvEnd) {
                  throw new StatusException("SM TLV length too big in " + cardResponse);
               }
            }
            tlvLen2 = (int) len;
            tlvHdrLen = 1 + l;
         }
         // The value must fit before the status word. Otherwise arraycopy would read past the TLV
         // area.
         if (tlvLen2 > tlvEnd - (tag + 1 + tlvHdrLen)) {
            throw new StatusException("SM TLV length exceeds response in " + cardResponse);
         }

         byte[] tlvValue = new byte[tlvLen2];
         System.arraycopy(apduFromCard, tag + 1 + tlvHdrLen, tlvValue, 0, tlvLen2);
         switch (nextTag) {
         // Tags 129, 135 and 153 enter the MAC as whole TLVs, with header and value. Tag 142 is
         // the MAC itself and is left out.
         case 129:
            csum.update(apduFromCard, tag, 1 + tlvHdrLen + tlvLen2);
            apduPlainData = tlvValue;
            break;
         // The first value byte of the cryptogram object is dropped, matching the leading 1 that
         // wrapCommandApdu writes, so an empty value has nothing to drop and is rejected.
         case 135:
            if (tlvLen2 < 1) {
               throw new StatusException("Empty SM cryptogram in " + cardResponse);
            }
            csum.update(apduFromCard, tag, 1 + tlvHdrLen + tlvLen2);
            apduCryptogram = new byte[tlvLen2 - 1];
            System.arraycopy(tlvValue, 1, apduCryptogram, 0, tlvLen2 - 1);
            break;
         case 142:
            rmac = tlvValue;
            break;
         // The status inside the MACed object must equal the plain trailing status word, so the
         // unprotected trailer cannot differ from the authenticated one.
         case 153:
            if (tlvValue.length < 2) {
               throw new StatusException("SM status too short in " + cardResponse);
            }
            if (plainSw1 != (tlvValue[0] & 0xFF) || plainSw2 != (tlvValue[1] & 0xFF)) {
               throw new StatusException(
                     "SM status " + HexUtil.toHex(tlvValue) + " != status " + cardResponse);
            }

            csum.update(apduFromCard, tag, 1 + tlvHdrLen + tlvLen2);
            break;
         default:
            throw new StatusException("Unknown SM tag " + nextTag + " in " + cardResponse);
         }

         // Advances past the tag byte, the length header and the value. For 87 09 01 followed by 8
         // bytes, this moves tag on by 11.
         tag += 1 + tlvHdrLen + tlvLen2;
      }

      // The checksum must be present and equal before anything is decrypted, so data from a
      // response that fails the MAC check is never returned.
      byte[] cm = csum.computeMac(8);
      if (null == rmac) {
         throw new StatusException("Card did not send SM checksum in " + cardResponse);
      }
      if (!Arrays.equals(rmac, cm)) {
         throw new StatusException("Wrong SM checksum from card.");
      }
      // The same value as in wrapCommandApdu is written into the CBC decrypt stream ahead of the
      // cryptogram. The result replaces any plain data from tag 129.
      if (null != apduCryptogram) {
         byte[] sscForEncryption = this.useZeroKey ? ZERO_KEY : this.sessionKeys.deriveKey(sscEnc);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         CbcDecryptOutputStream cbcOutputStream = new CbcDecryptOutputStream(baos, this.decryptKeys, false, true);
         try {
            cbcOutputStream.write(sscForEncryption);
            cbcOutputStream.write(apduCryptogram);
            cbcOutputStream.close();
         } catch (IOException e) {
            throw new StatusException("SM decrypt failed: " + e, e);
         }
         apduPlainData = baos.toByteArray();
      }

      // The result is the data followed by SW1 and SW2. With no data object, only the two status
      // bytes are returned.
      byte[] outBa;
      if (null != apduPlainData) {
         outBa = new byte[2 + apduPlainData.length];
         System.arraycopy(apduPlainData, 0, outBa, 0, apduPlainData.length);
      } else {
         outBa = new byte[2];
      }

      outBa[outBa.length - 2] = (byte) plainSw1;
      outBa[outBa.length - 1] = (byte) plainSw2;
      return outBa;
   }
}
