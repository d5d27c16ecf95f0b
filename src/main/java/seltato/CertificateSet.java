/*
 * Keeps certificates as elements of an ASN.1 sequence and turns each element into a certificate
 * object only when it is read, trying X.509 first and attribute certificate second. The encoding
 * and length methods pass straight through to that sequence. add keeps duplicates out with a hash
 * set. Its first call fills that set by parsing every element already present. Afterwards add
 * updates list and set together, so the set matches the list only while the list is changed
 * through add.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashSet;

/** Wrapper for a certificate set with a parsing routine from an ASN.1 sequence to the defined certificate file formats. */
public class CertificateSet extends AsnObject implements AsnEncodable {
	
	/**
	 * Elements may be plain SEQUENCEs, tagged SEQUENCEs or certificate objects stored by add, and
	 * get handles all three forms.
	 */
	private Asn1Sequence certList;
	private HashSet<AbstractCertificate> knownCerts;
	
	public CertificateSet () {
		certList = new Asn1Sequence(false);
	}
	
	public CertificateSet(Asn1Sequence certificates) {
		certList = certificates;
	}
	
	public void add (AbstractCertificate certificate) throws ParseException {
		if (null == knownCerts) {
			knownCerts = new HashSet<AbstractCertificate>();
			// Every existing element is parsed here, so one element of an unknown type makes the
			// first add throw a ParseException.
			for (int idx=0; idx<certList.size(); idx++) {
				knownCerts.add(get(idx));
			}
		}
		// Duplicates are judged by the certificate classes' equals and hashCode.
		if (! knownCerts.contains(certificate)) {
			certList.addElement(certificate);
			knownCerts.add(certificate);
		}
	}
	
	/**
	 * Parses anew on every call, since nothing is cached, so printing or seeding the set repeats
	 * the work.
	 */
	public AbstractCertificate get(int idx) throws ParseException {
		AsnObject encoded = certList.getElement (idx); 
		if (encoded instanceof Asn1Sequence) {
			return parseCertificate ((Asn1Sequence)encoded,idx);
		} else if (encoded instanceof Asn1TaggedObject) {
			// A tagged element is read as an implicit SEQUENCE, universal tag 16, before the same
			// two parse attempts.
			return parseCertificate((Asn1Sequence)((Asn1TaggedObject) encoded).getImplicitObject(16),idx);
		} else {
			return (AbstractCertificate)encoded;
		}
	}
	
	/**
	 * Both failures and the hex encoding are logged before throwing, and idx becomes the
	 * ParseException error offset.
	 */
	private static AbstractCertificate parseCertificate (Asn1Sequence seq, int idx) throws ParseException {
		try {
			return new X509CertImpl (seq);
		} catch (Exception ex) {
			try {
				return new AttributeCertificate(seq);
			} catch (Exception ex1) {
				Logger.logException(ex);
				Logger.logException(ex1);
				Logger.logInfo(HexUtil.toHexString(seq.getEncoded()));
				throw new ParseException("unknown certificate type in Certificates.", idx);	
			} 
			
		}
	}

	public int size() {
		return certList.size();
	}
	
	/** DER-encoding of all certificates. */
	@Override
	public byte[] getContent() {
		return certList.getContent();
	}

	/** DER-encode and write the universal/constructed/sequence ASN.1 tag and all certificates. */
	@Override
	public void encodeTo(OutputStream out) throws IOException {
		
		certList.encodeTo(out);
	}

	/** Compute the length of the DER-encoding of all certificates. */
	@Override
	public long getContentLength() {
		return certList.getContentLength();
	}
	
	@Override
	public long getEncodedLength() {
		return certList.getEncodedLength();
	}

	@Override
	public String toIndentedString(String indent, boolean withOffsets)
			throws ParseException {
		String nestedIndent = indent + "    ";
		StringBuilder builder = new StringBuilder();
		if (withOffsets) builder.append (indent);
		builder.append("{\n");
		for (int certNo=0; certNo<size(); certNo++) {
			builder.append (get(certNo).toIndentedString(nestedIndent,true)+'\n');
		}
		builder.append(indent+"}");
		return builder.toString();
	}
}
