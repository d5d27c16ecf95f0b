/*
 * Wraps an ASN.1 sequence whose first element is a user X.509 certificate and whose optional
 * second element is a sequence of CA certificates. The getters parse lazily through the stale
 * flag, so the first read does the work and later reads return the stored fields. Encoding,
 * content and length calls go straight to the wrapped sequence.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class CertificateWithCaChain extends AsnObject implements AsnEncodable {

	private Asn1Sequence sequence;
	private X509CertImpl userCertificate;
	private Asn1Sequence caCertificates;
	/**
	 * stale starts true, so the first getter call parses the sequence, and parse
	 * resets it.
	 */
	private boolean stale = true;

	/**
	 * Nothing beyond the second element is read. With a single element caCertificates stays null,
	 * and toIndentedString then leaves out the CA block.
	 */
	public void parse() throws ParseException {
		userCertificate = new X509CertImpl ((Asn1Sequence)sequence.getElement(0));
		if (size() > 1) {
			caCertificates = (Asn1Sequence)sequence.getElement(1);
		}
		stale = false;
	}

	public X509CertImpl getUserCertificate() throws ParseException {
		if (stale) {
			parse();
		}
		return userCertificate;
	}

	public Asn1Sequence getCaCertificates() throws ParseException {
		if (stale) {
			parse();
		}
		return caCertificates;
	}

	public int size() {
		return sequence.size();
	}

	@Override
	public byte[] getContent()  {
		return sequence.getContent();
	}

	@Override
	public void encodeTo(OutputStream outstream) throws IOException {
		sequence.encodeTo(outstream);
	}

	@Override
	public long getContentLength() {
		return sequence.getContentLength();
	}

	@Override
	public long getEncodedLength() {
		return sequence.getEncodedLength(); 
	}

	@Override
	public String toIndentedString(String indent, boolean withOffset) throws ParseException {
		String nestedIndent = indent+"    ";
		StringBuilder builder = new StringBuilder();
		if (withOffset) builder.append (indent);
		builder.append ("{\n");
		builder.append(nestedIndent+"user certificate =\n"); 
		builder.append(getUserCertificate().toIndentedString(nestedIndent,true)+'\n');
		if (getCaCertificates() != null) {
			builder.append(nestedIndent+"CA certifcates =\n");
			builder.append(nestedIndent+"{\n");
			Asn1Sequence caCerts = getCaCertificates();
			// Each CA certificate is parsed anew for printing and indented eight spaces beyond
			// indent, one level deeper than the user certificate.
			String doubleIndent = indent+"        ";
			for (int caCertNo=0; caCertNo<caCerts.size(); caCertNo++) {
				builder.append (
						new X509CertImpl ((Asn1Sequence)caCerts.getElement(caCertNo)).toIndentedString(doubleIndent, true) 
						+'\n');
			}
			builder.append(nestedIndent+"}\n");
		}
		builder.append (indent);
		builder.append ("}");
		return builder.toString();
	}

}
