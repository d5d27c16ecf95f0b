package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * A signature in the legacy text form: a PKCS#7 signed data encoded in Base64, bare or as a PEM
 * block, as older clients kept the signatures of their PDF documents beside the document.
 */
public class LegacyPdfSource extends ArchiveSignedData {

	/**
	 * @param signature the Base64 or PEM text of the signed data
	 * @throws ParseException the text holds no signed data
	 */
	public LegacyPdfSource(byte[] signature) throws IOException, ParseException {
		super(decode(signature));
	}

	private static byte[] decode(byte[] signature) throws ParseException {
		byte[] der;
		try {
			if (CertificateHashUtil.isPemEncoded(signature)) {
				BinaryData[] blocks = CertificateHashUtil.decodePemBlocks(signature);
				// Only the first PEM block is used. A PEM text without blocks is rejected below.
				der = blocks.length > 0 ? blocks[0].getBytes() : null;
			} else {
				// Line breaks and other whitespace are removed first. ISO-8859-1 maps each byte to
				// one char, so no byte fails to convert.
				der = Base64Codec.decode(new String(signature, StandardCharsets.ISO_8859_1).replaceAll("\\s", ""));
			}
		} catch (IllegalArgumentException e) {
			throw new ParseException("The legacy signature is not valid Base64: " + e.getMessage(), 0);
		}
		// A DER ContentInfo starts with the SEQUENCE tag 0x30. Anything else is rejected before
		// the signed data parser sees it.
		if (der == null || der.length == 0 || der[0] != 0x30) {
			throw new ParseException("The legacy signature holds no signed data.", 0);
		}
		return der;
	}

	/**
	 * @return whether the signature holds a signer whose signature value is present
	 */
	public boolean hasValidRevision() {
		// No signer gives false. With several signers, every one must carry a signature value.
		if (getSignerCount() < 1) {
			return false;
		}
		for (int i = 0; i < getSignerCount(); i++) {
			AsnOctetString value = signedData.getSignerInfo(i).getSignature();
			if (value == null) {
				return false;
			}
		}
		return true;
	}
}
