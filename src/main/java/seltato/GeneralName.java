/*
 * Holds one X.509 GeneralName. The tagged ASN.1 object is kept for encoding, and the parsing
 * constructor extracts the chosen alternative into typed fields. Only the fields for the tag, or
 * for the otherName type OID, are set and the rest stay null. The getters and toIndentedString
 * test those nulls to report what is present. Encoding and length methods read from the stored
 * tagged object, never from the extracted fields. x400Address and ediPartyName tags are refused
 * with a ParseException.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/** General names according to [RFC 5280].
 * ASN.1 specification:
 * <pre>
 *	  GeneralName ::= CHOICE {
 *        otherName                       [0]     OtherName,
 *        rfc822Name                      [1]     IA5String,
 *        dNSName                         [2]     IA5String,
 *        x400Address                     [3]     ORAddress,
 *        directoryName                   [4]     Name,
 *        ediPartyName                    [5]     EDIPartyName,
 *        uniformResourceIdentifier       [6]     IA5String,
 *        iPAddress                       [7]     OCTET STRING,
 *        registeredID                    [8]     OBJECT IDENTIFIER }
 * 
 * 	  OtherName ::= SEQUENCE {
 *                       type-id    OBJECT IDENTIFIER,
 *                       value      [0] EXPLICIT ANY DEFINED BY type-id }
 *                       
 *  EDIPartyName ::= SEQUENCE {
 *       nameAssigner            [0]     DirectoryString OPTIONAL,
 *       partyName               [1]     DirectoryString }   
 * </pre>
 * Not supported are the address name types 'x400Address' (3) and 'ediPartyName' (5).
 */
public class GeneralName extends AsnObject implements AsnEncodable {

	
	/**
	 * The source of every encoding and length result.
	 */
	private Asn1TaggedObject tagged;

	private AsnIa5String email;
	private AsnIa5String dnsName;
	private byte[] ipAddress;
	private DistinguishedName directoryName;
	private AsnIa5String uniformResourceId;
	private Asn1ObjectId registeredId;
	/**
	 * surname, givenName and title are filled only from a personal data otherName.
	 */
	private String surname;
	private String givenName;
	private String title;
	/** MS principal name from an other name entry */
	private AsnObject msPrincipalName;
	/**
	 * Both the untagged and the tagged value end up here as the bare sequence.
	 */
	private Asn1Sequence permanentIdentifier;
	private AsnObject swissZefixId;
	private String czechIkMpsvId;
	private String businessCategory;
	private String registrationNumber;
	private String description;
	
	public GeneralName (DistinguishedName directoryName)
	{
		this.directoryName = directoryName;
		// Tagged [4] in the form the parsing constructor tries first for directory names.
		tagged = new Asn1TaggedObject(directoryName,4,false);
	}
	

	public GeneralName(Asn1TaggedObject encoded) throws ParseException {
		tagged = encoded;
		Asn1Sequence otherName;
		int tagNo = tagged.getTagNo();
		switch(tagNo) {
		// otherName is read as an implicit SEQUENCE of a type OID followed by a tagged value.
		case 0:
			// otherName                   [0]  OtherName,
			otherName = (Asn1Sequence)tagged.getImplicitObject(16);
			// OtherName ::= SEQUENCE {
			Asn1ObjectId type = (Asn1ObjectId)otherName.getElement(0);
			// Personal data carries a distinguished name. It is also stored as directoryName, so
			// getDirectoryName returns it too.
			if (type.matches(Asn1ObjectId.PERSONAL_DATA)) {
				Asn1TaggedObject data = (Asn1TaggedObject)otherName.getElement(1);
				directoryName = new DistinguishedName((Asn1Sequence)data.getObject());
				surname = directoryName.getSurname();
				givenName = directoryName.getGivenName();
				title = directoryName.getTitle();
			
			} else if (type.matches(Asn1ObjectId.MS_UPN)) {
				// Kept as an ASN.1 object, and getMsPrincipalName converts it with toString.
				msPrincipalName = ((Asn1TaggedObject)otherName.getElement(1)).getObject();
			} else if (type.matches(Asn1ObjectId.PERMANENT_IDENTIFIER)) {
				AsnObject value = otherName.getElement(1);
				if (value instanceof Asn1Sequence) {
					// untagged sequence
					permanentIdentifier = (Asn1Sequence)value;
				} else {
					// tagged sequence
					permanentIdentifier = (Asn1Sequence)((Asn1TaggedObject)value).getObject();
				}
			} else if (type.matches(Asn1ObjectId.SWISS_ZEFIX_ID)) {
				swissZefixId = ((Asn1TaggedObject)otherName.getElement(1)).getObject();
			} else if (type.matches(Asn1ObjectId.CZECH_IK_MPSV_ID)) {
				// This type and the next ones keep only the toString of the inner value.
				czechIkMpsvId = ((Asn1TaggedObject)otherName.getElement(1)).getObject().toString();
			} else if (type.matches(Asn1ObjectId.BUSINESS_CATEGORY)) {
				businessCategory = ((Asn1TaggedObject)otherName.getElement(1)).getObject().toString();
			} else if (type.matches(Asn1ObjectId.DESCRIPTION)) {
				description = ((Asn1TaggedObject)otherName.getElement(1)).getObject().toString();
			} else if (type.matches(Asn1ObjectId.DATE_OF_BIRTH)) {
				// not parsed
			} else if (type.matches(Asn1ObjectId.REGISTRATION_NUMBER)) {
				registrationNumber  = ((Asn1TaggedObject)otherName.getElement(1)).getObject().toString();
			} else if (type.matches(Asn1ObjectId.PLACE_OF_BIRTH)) {
				// not parsed
			} else {
				// Unknown types are only logged: no field is set and no exception is thrown.
				Logger.logVerbose("Found unknown type "+type.getIdentifier()+" in subject other name: "+otherName);
			}
			break;
		case 1:
			// rfc822Name                  [1]  IA5String,
			email = (AsnIa5String)tagged.getImplicitObject(22);
			break;
		case 2:
			// dNSName                     [2]   IA5String,
			dnsName = (AsnIa5String)tagged.getImplicitObject(22);
			break;
		case 4:
			// directoryName               [4]  Name,
			try {
				// Tried as an explicit Name first. On a ClassCastException it falls back to
				// reading an implicit SEQUENCE.
				directoryName = new DistinguishedName((Asn1Sequence)tagged.getObject());
			} catch (ClassCastException fromMicrosoftClient) {
				Logger.logWarning ("Trying implicit encoding for General name, directory name.");
				directoryName = new DistinguishedName((Asn1Sequence)tagged.getImplicitObject(16));
			}
			break;
		case 6:
			// uniformResourceIdentifier   [6]  IA5String,
			uniformResourceId=(AsnIa5String)tagged.getImplicitObject(22);
			break;
		case 7:
			// iPAddress                   [7]  OCTET STRING,
			try {
				// Raw octets are stored without a length check, and any failure becomes a
				// ParseException.
				ipAddress = ((AsnOctetString)tagged.getImplicitObject(4)).getOctets();
			} catch (Exception ex) {
				Logger.logException(ex);
				throw new ParseException ("IP address in general name cannot be parsed: "+ex.getMessage(),0);
			}
			break;
		case 8:
			// registeredID                [8]  OBJECT IDENTIFIER}
			registeredId = (Asn1ObjectId) tagged.getImplicitObject(6);
			break;
		default:
			// Reached by tags 3 and 5 and any unknown tag, with the tag number doubling as the
			// error offset.
			throw new ParseException ("General name tag "+tagNo+" not known",tagNo);
		}
	}

	public String getSurname() {
		// Returns the field unchanged, null when absent, and the given name and title getters
		// behave the same way.
		return null != surname ? surname : null;
	}

	public String getGivenName() {
		return null != givenName ? givenName : null;
	}

	public String getTitle() {
		return null != title ? title : null;
	}


	public String getEmail() {
		return email != null ? email.toString() : null;
	}
	
	public String getMsPrincipalName() {
		return msPrincipalName != null ? msPrincipalName.toString() : null;
	}
	
	public String getDnsName() {
		return dnsName != null ? dnsName.toString() : null;
	}

	/**
	 * The stored array itself is returned, so changes made by the caller reach this object.
	 */
	public byte[] getIpAddress() {
		return ipAddress != null ? ipAddress : null;
	}

	public DistinguishedName getDirectoryName() {
		return directoryName;
	}

	// x400 and edi not supported yet
	public String getUniformResourceId() {
		return null != uniformResourceId? uniformResourceId.toString() : null;
	}

	@Override
	public long getEncodedLength() {
		return tagged.getEncodedLength();
	}

	@Override
	public long getContentLength() {
		return tagged.getContentLength();
	}
	
	@Override
	public byte[] getContent() throws IOException {
		return tagged.getContent();
	}

	@Override
	public void encodeTo(OutputStream outstream) throws IOException {
		tagged.encodeTo(outstream);
	}

	@Override
	public String toIndentedString(String indent, boolean withOffset)
	throws ParseException {
		StringBuilder builder = new StringBuilder();
		// withOffset only controls the leading indent, and each present field then follows with
		// its label.
		if (withOffset) builder.append(indent);
		if (null != email) {
			builder.append ("E-mail = ");
			builder.append (email.toString()+' ');
		}
		if (null != dnsName) {
			builder.append ("DNS = ");
			builder.append (dnsName.toString()+' ');
		}
		if (null != ipAddress) {
			builder.append ("IP address bytes = ");
			builder.append (HexUtil.toHexString(ipAddress)+' ');
		}
		if (null != directoryName) {
			builder.append ("Directory name = ");			
			// Directory names and permanent identifiers are printed with the same indent and no
			// offset.
			builder.append (directoryName.toIndentedString(indent,false)+' ');
		}
		if (null != uniformResourceId) {
			builder.append ("URI = ");			
			builder.append (uniformResourceId.toString()+' ');
		}
		if (null != registeredId) {
			builder.append ("registered ID = ");			
			builder.append (registeredId.toString()+' ');
		}
		
		if (null != givenName) {
			builder.append ("Given name = "+givenName+' ');
		}
		if (null != surname) {
			builder.append ("Surname = "+surname);
		}
		if (null != title) {
			builder.append ("Title = "+title);
		}
		if (null != description) {
			builder.append ("Description = "+description);
		}
		if (null != msPrincipalName) {
			builder.append ("MS principal name = "+msPrincipalName+' ');
		}
		if (null != permanentIdentifier) {
			builder.append ("Permanent ID = "+permanentIdentifier.toIndentedString(indent,false)+' ');
		}
		if (null != swissZefixId) {
			builder.append ("Swiss ZEFIX ID = "+swissZefixId+' ');
		}
		if (null != czechIkMpsvId) {
			builder.append ("Czech IK MPSV (Ministry of labour and social affairs) = "+czechIkMpsvId+' ');
		}
		return builder.toString();
	}
	
	
}
