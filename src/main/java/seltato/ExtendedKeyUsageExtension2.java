/*
 * Represents an extended key usage list, either decoded from a SEQUENCE of OIDs or built from
 * boolean arguments. Decoding sets one flag per recognised purpose and collects the rest in
 * unrecognizedPurposes. Building goes the other way, adding an OID for each true argument to a new
 * critical SEQUENCE. The lookups for trust list signing, smartcard logon and document signing
 * search unrecognizedPurposes, so they only see purposes that came through decoding.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extended key usage extension.
 */
@SuppressWarnings("serial")
public class ExtendedKeyUsageExtension2
	extends CertificateExtension
{
	/**
	 * The purpose SEQUENCE; both constructors make it the same object as extensionValue, and
	 * toIndentedString prints from it.
	 */
	private Asn1Sequence purposes;

	private boolean serverAuth;
	private boolean clientAuth;
	private boolean codeSigning;
	private boolean ipsecEndSystem;
	private boolean emailProtection;
	private boolean ipsecTunnel;
	private boolean timeStamping;
	private boolean ipsecUser;
	private boolean ocspSigning;
	private boolean anyExtendedKeyUsage;
	private boolean serverGatedCrypto;
	/**
	 * Each OID that matched none of the named flags, in sequence order with duplicates kept; the
	 * building constructor leaves it empty.
	 */
	private List<Asn1ObjectId> unrecognizedPurposes = new ArrayList<Asn1ObjectId>();

	public ExtendedKeyUsageExtension2(final Asn1ObjectId extensionId, final boolean critical, final AsnObject extensionValue)
	{
		this.extensionId = extensionId;
		this.critical = critical;
		this.extensionValue = extensionValue;
		
		purposes = (Asn1Sequence)extensionValue;
		
		// A repeated recognised OID just sets its flag again, while a repeated unrecognised OID is
		// listed twice. A non-OID element throws ClassCastException.
		for (int i=0; i<purposes.size(); i++)
		{
			final Asn1ObjectId purpose = (Asn1ObjectId)purposes.getElement(i);
			// The chain stops at the first matching constant, so each element sets at most one
			// flag.
			if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_SERVER_AUTH)))
				serverAuth = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_CLIENT_AUTH)))
				clientAuth = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_CODE_SIGNING)))
				codeSigning = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_EMAIL_PROTECTION)))
				emailProtection = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_IPSEC_END_SYSTEM)))
				ipsecEndSystem = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_IPSEC_TUNNEL)))
				ipsecTunnel = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_IPSEC_USER)))
				ipsecUser = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_TIME_STAMPING)))
				timeStamping = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_OCSP_SIGNING)))
				ocspSigning = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_ANY_EXTENDED_KEY_USAGE)))
				anyExtendedKeyUsage = true;
			else if (purpose.equals(Asn1ObjectId.intern(Asn1ObjectId.OID_SERVER_GATED_CRYPTO)))
				serverGatedCrypto = true;
			else
				unrecognizedPurposes.add(purpose);
		}
	}
	
	/**
	 * Creates a critical extended key usage extension whose value is an {@link Asn1Sequence}
	 * holding an {@link Asn1ObjectId} for each argument that is <code>true</code>.
	 */
	public ExtendedKeyUsageExtension2(final boolean serverAuth, final boolean clientAuth, final boolean codeSigning,
			final boolean ipsecEndSystem, final boolean emailProtection, final boolean ipsecTunnel,
			final boolean timeStamping, final boolean ocspSigning, final boolean anyExtendedKeyUsage, final boolean serverGatedCrypto)
	{
		// ipsecUser has no argument in this constructor and stays false.
		extensionId = Asn1ObjectId.intern(Asn1ObjectId.OID_EXTENDED_KEY_USAGE_2);
		critical = true;
		
		this.serverAuth = serverAuth;
		this.clientAuth = clientAuth;
		this.codeSigning = codeSigning;
		this.emailProtection = emailProtection;
		this.ipsecEndSystem = ipsecEndSystem;
		this.ipsecTunnel = ipsecTunnel;
		this.ocspSigning = ocspSigning;
		this.timeStamping = timeStamping;
		this.anyExtendedKeyUsage = anyExtendedKeyUsage;
		this.serverGatedCrypto = serverGatedCrypto;
		
		// OIDs are added in a fixed order, with email protection before the IPsec purposes,
		// whatever the argument order. With no true arguments the SEQUENCE is empty.
		purposes = new Asn1Sequence(true);
		if (serverAuth)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_SERVER_AUTH));
		if (clientAuth)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_CLIENT_AUTH));
		if (codeSigning)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_CODE_SIGNING));
		if (emailProtection)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_EMAIL_PROTECTION));
		if (ipsecEndSystem)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_IPSEC_END_SYSTEM));
		if (ipsecTunnel)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_IPSEC_TUNNEL));
		if (timeStamping)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_TIME_STAMPING));
		if (ocspSigning)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_OCSP_SIGNING));
		if (anyExtendedKeyUsage)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_ANY_EXTENDED_KEY_USAGE));
		if (serverGatedCrypto)
			purposes.addElement(Asn1ObjectId.intern(Asn1ObjectId.OID_SERVER_GATED_CRYPTO));
		
		// Setting extensionValue is what gives getExtensionValue and the encoding methods bytes to
		// write; otherwise toDerValue would throw.
		extensionValue = purposes;
	}
	
	public boolean getServerAuth()
	{
		return serverAuth;
	}

	public boolean getClientAuth()
	{
		return clientAuth;
	}

	public boolean getCodeSigning()
	{
		return codeSigning;
	}

	public boolean getIpsecEndSystem()
	{
		return ipsecEndSystem;
	}

	public boolean getEmailProtection()
	{
		return emailProtection;
	}
	
	public boolean getIpsecTunnel()
	{
		return ipsecTunnel;
	}

	public boolean getTimeStamping()
	{
		return timeStamping;
	}

	public boolean getIpsecUser()
	{
		return ipsecUser;
	}

	public boolean getOcspSigning()
	{
		return ocspSigning;
	}

	public boolean getAnyExtendedKeyUsage()
	{
		return anyExtendedKeyUsage;
	}

	public boolean getServerGatedCrypto()
	{
		return serverGatedCrypto;
	}
	
	/**
	 * 
	 * @return an unmodifiable list of the purpose IDs not recognized by this implementation
	 */
	public List<Asn1ObjectId> getUnrecognizedPurposes() {
	    return Collections.unmodifiableList(unrecognizedPurposes);
	}
	
	@Override
	public String toIndentedString(final String inset, final boolean neednl)
		throws java.text.ParseException
	{
	    final StringBuilder sb = new StringBuilder();
	    final String inset2 = inset + "    ";
		if (neednl)
			sb.append(inset);

		// Every purpose, the first included, is preceded by a newline, so output starts with a
		// line break after the optional inset. An empty list yields just the inset or an empty
		// string.
		for (int i=0; i<purposes.size(); i++)
		{
			sb.append('\n');
			sb.append(purposes.getElement(i).toIndentedString(inset2, true));
		}

		return sb.toString();
	}

	// The purposes under the names of the boolean accessors.

	public boolean isServerAuth()
	{
		return getServerAuth();
	}

	public boolean isClientAuth()
	{
		return getClientAuth();
	}

	public boolean isCodeSigning()
	{
		return getCodeSigning();
	}

	public boolean isEmailProtection()
	{
		return getEmailProtection();
	}

	public boolean isTimeStamping()
	{
		return getTimeStamping();
	}

	public boolean isOcspSigning()
	{
		return getOcspSigning();
	}

	/**
	 * Whether the purpose trust list signing (ETSI TS 119 612, 0.4.0.2231.3.0) is among the
	 * purposes; it is not one of the named ones, so it is looked up among the others.
	 */
	public boolean isTrustListSigning()
	{
		// Matches by the dotted identifier string and returns at the first hit.
		for (Asn1ObjectId purpose : unrecognizedPurposes)
		{
			if ("0.4.0.2231.3.0".equals(purpose.getIdentifier()))
				return true;
		}
		return false;
	}

	/**
	 * Whether the purpose smartcard logon (1.3.6.1.4.1.311.20.2.2) is among the other purposes.
	 */
	public boolean isSmartcardLogon()
	{
		// Depends on Asn1ObjectId equality between the looked-up constant and the decoded OIDs in
		// the list.
		return unrecognizedPurposes.contains(Asn1ObjectId.of(Asn1ObjectId.SMARTCARD_LOGON));
	}

	/**
	 * Whether the purpose document signing (1.3.6.1.5.5.7.3.36) is among the other purposes.
	 */
	public boolean isDocumentSigning()
	{
		return unrecognizedPurposes.contains(Asn1ObjectId.of(Asn1ObjectId.DOCUMENT_SIGNING));
	}

	public boolean isAnyExtendedKeyUsage()
	{
		return getAnyExtendedKeyUsage();
	}

	/**
	 * Returns the same unmodifiable view as getUnrecognizedPurposes.
	 */
	public List<Asn1ObjectId> getUnrecognizedOids()
	{
		return getUnrecognizedPurposes();
	}
}
