package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import welroren.pintan.bo.PinTanAdmin;

/**
 * This class contains version information for the server and the secPKI server, plus optional server image,
 * server info message and PIN/TAN settings. It is serialized as an ASN.1 sequence.
 *
 */
public class ServerInfo
{

	/**
	 * Highest sequence version this class understands. It is written by toAsn, and the parser
	 * rejects any larger value, so raising it also changes what older readers accept.
	 */
	private int version = 65536;

	private String		serverName;
	private int			secSignIDVersion;
	private byte[]		serverImagePngData;
	private PinTanAdmin	pinTanAdmin;
	private String		secPKIVersion;
	private String		serverInfoMessage;

	/**
	 * Instantiates a new server info without PIN/TAN values and server info message.
	 *
	 * @param serverName the server name
	 * @param secSignIDVersion the SecSign ID version
	 * @param secPKIVersion the secpki version
	 */
	public ServerInfo(String serverName, int secSignIDVersion, String secPKIVersion)
	{
		super();
		this.serverName = serverName;
		this.secSignIDVersion = secSignIDVersion;
		this.secPKIVersion = secPKIVersion;
	}

	/**
	 * Instantiates a new server info from an ASN.1 Sequence.
	 *
	 * @param asn the seq
	 * @throws ParseException if the sequence is malformed or its version is too new
	 */
	public ServerInfo(Asn1Sequence asn) throws ParseException
	{
		// First check the sequence version.
		int currentElement = 0;
		// Mandatory elements are read in a fixed order: version, server name, secSignIDVersion,
		// secPKIVersion. toAsn must write them in the same order.
		AsnObject rawVersionNumber = asn.getElement(currentElement++);
		if (rawVersionNumber instanceof AsnInteger)
		{
			version = ((AsnInteger) rawVersionNumber).getBigInteger().intValue();
			if (version > 65536)
			{
				throw new ParseException("The version of this server info ASN sequence is too new ("
						+ version + ")!", 0);
			}
		}
		else
		{
			throw new ParseException("The first parameter 'asnSequenceVersionNumber' is not of type ASNInteger", 0);
		}

		// Get server name
		AsnObject rawServerName = asn.getElement(currentElement++);
		if (rawServerName instanceof AsnUtf8String)
		{
			serverName = rawServerName.toString();
		}
		else
		{
			throw new ParseException("Parameter 'serverName' is not of type ASNUTF8String", 0);
		}

		// Get 'secSignIdVersion'
		AsnObject rawSecVersion = asn.getElement(currentElement++);
		if (rawSecVersion instanceof AsnInteger)
		{
			secSignIDVersion = ((AsnInteger) rawSecVersion).getBigInteger().intValue();
		}
		else
		{
			throw new ParseException("Parameter 'secSignIDVersion' is not of type ASNInteger", 0);
		}

		// Get 'secPKIVersion'
		AsnObject rawSecPKIVersion = asn.getElement(currentElement++);
		if (rawSecPKIVersion instanceof AsnUtf8String)
		{
			secPKIVersion = rawSecPKIVersion.toString();
		}
		else
		{
			throw new ParseException("Parameter 'secPKIVersion' is not of type ASNUTF8String", 0);
		}

		// Optional tagged parameters
		for (int i = currentElement; i < asn.size(); i++)
		{
			AsnObject rawOptionalDataElement = asn.getElement(i);
			if (rawOptionalDataElement instanceof Asn1TaggedObject)
			{
				Asn1TaggedObject taggedObject = (Asn1TaggedObject) rawOptionalDataElement;

				switch (taggedObject.getTagNo())
				{
					case 1:
						// Optional: serverImagePngData (OCTET STRING)
						AsnOctetString optionalServerImage = ((AsnOctetString) taggedObject
								.getObject(4));
						// A missing image is only logged. Parsing continues and the field stays
						// null.
						if (optionalServerImage != null)
						{
							try
							{
								serverImagePngData = optionalServerImage.getOctets();
							}
							catch (IOException e)
							{
								throw new ParseException("Could not decode 'serverImagePngData': " + e.getMessage(),
										0);
							}
						}
						else
						{
							Logger.logError("Could not parse parameter tagged as 'serverImagePngData'.");
						}
						break;

					case 2:
						// Optional: serverInfoMessage (UTF8String)
						AsnUtf8String optionalServerInfo = ((AsnUtf8String) taggedObject
								.getObject(12));
						if (optionalServerInfo != null)
						{
							serverInfoMessage = optionalServerInfo.toString();
						}
						else
						{
							Logger.logError("Could not parse parameter tagged as 'serverInfoMessage'.");
						}
						break;

					case 3:
						// Optional: pinTanAdmin (SEQUENCE)
						Asn1Sequence adminSeq = (Asn1Sequence) taggedObject.getObject(16);
						int internalElement = 0;
						PinTanAdmin tmpAdmin = new PinTanAdmin();
						tmpAdmin.setMinPinLength(((AsnInteger) adminSeq.getElement(internalElement++)).getBigInteger()
								.intValue());
						tmpAdmin.setMaxPinLength(((AsnInteger) adminSeq.getElement(internalElement++)).getBigInteger()
								.intValue());
						tmpAdmin.setMinNumDigits(((AsnInteger) adminSeq.getElement(internalElement++)).getBigInteger()
								.intValue());
						tmpAdmin.setMinNumLowerCase(((AsnInteger) adminSeq.getElement(internalElement++)).getBigInteger()
								.intValue());
						tmpAdmin.setMinNumUpperCase(((AsnInteger) adminSeq.getElement(internalElement++)).getBigInteger()
								.intValue());
						tmpAdmin.setMinNumCharacters(((AsnInteger) adminSeq.getElement(internalElement++)).getBigInteger()
								.intValue());
						try
						{
							// The strings are decoded from the raw element content as UTF-8, which
							// matches the AsnUtf8String elements that toAsn writes.
							tmpAdmin.setAllowedCharacters(new String(adminSeq.getElement(internalElement++)
									.getContent(), StandardCharsets.UTF_8));
							tmpAdmin.setForbiddenChars(new String(adminSeq.getElement(internalElement++).getContent(),
									StandardCharsets.UTF_8));
						}
						catch (IOException e)
						{
							throw new ParseException("Cannot decode allowed and forbidden characters: "
									+ e.getMessage(), 0);
						}
						tmpAdmin.setForbidName(((AsnBoolean) adminSeq.getElement(internalElement++)).getValue());
						tmpAdmin.setNumericPIN(((AsnBoolean) adminSeq.getElement(internalElement++)).getValue());
						// Read as an int and widened to Long, so only values that fit in an int
						// survive the round trip.
						tmpAdmin.setAppKeyProtectionId(Long.valueOf(((AsnInteger) adminSeq.getElement(internalElement))
								.getBigInteger().intValue()));

						// Set pinTanAdmin object
						pinTanAdmin = tmpAdmin;
						break;

					default:
						Logger.logError("Unknown optional parameter with tag " + taggedObject.getTagNo() + ".");
						break;
				}
			}
			else
			{
				// A plain element among the optional ones aborts the whole parse.
				throw new ParseException("Optional parameter #" + Integer.valueOf(i)
						+ " is not of type ASNTaggedObject", 0);
			}
		}

	}

	/**
	 * Try to store all non-null administrative values in an ASN Sequence.
	 *
	 * @return the asn sequence
	 */
	public Asn1Sequence toAsn()
	{
		// The four mandatory elements must stay in this order. Optional elements are written with
		// tags 2, 1, 3, and the parser accepts them in any order.
		Asn1Sequence asn = new Asn1Sequence(true);

		// Sequence version number
		asn.addElement(new AsnInteger(BigInteger.valueOf(version)));

		// Server name
		asn.addElement(new AsnUtf8String(serverName));

		// secSignIdVersion
		asn.addElement(new AsnInteger(BigInteger.valueOf(secSignIDVersion)));

		// secPKIVersion
		asn.addElement(new AsnUtf8String(secPKIVersion));

		// Server info message, optional parameter
		if (serverInfoMessage != null)
		{
			asn.addElement(new Asn1TaggedObject(new AsnUtf8String(serverInfoMessage), 2, true));
		}
		
		// ServerImagePNGData, optional parameter
		if (serverImagePngData != null)
		{
			asn.addElement(new Asn1TaggedObject(new AsnOctetString(serverImagePngData), 1, true));
		}

		// PinTanAdmin, optional parameter
		if (pinTanAdmin != null && pinTanAdmin.getOrgId() != null)
		{
			Asn1Sequence adminSeq = new Asn1Sequence(true);
			// Null numbers are written as 0 and null strings as "", so after a round trip unset
			// values come back as 0 or "".
			adminSeq.addElement(new AsnInteger(Integer.valueOf(pinTanAdmin.getMinPinLength() != null ? pinTanAdmin
					.getMinPinLength() : 0)));
			adminSeq.addElement(new AsnInteger(Integer.valueOf(pinTanAdmin.getMaxPinLength() != null ? pinTanAdmin
					.getMaxPinLength() : 0)));
			adminSeq.addElement(new AsnInteger(Integer.valueOf(pinTanAdmin.getMinNumDigits() != null ? pinTanAdmin
					.getMinNumDigits() : 0)));
			adminSeq.addElement(new AsnInteger(Integer.valueOf(pinTanAdmin.getMinNumLowerCase() != null ? pinTanAdmin
					.getMinNumLowerCase() : 0)));
			adminSeq.addElement(new AsnInteger(Integer.valueOf(pinTanAdmin.getMinNumUpperCase() != null ? pinTanAdmin
					.getMinNumUpperCase() : 0)));
			adminSeq.addElement(new AsnInteger(Integer.valueOf(pinTanAdmin.getMinNumCharacters() != null ? pinTanAdmin
					.getMinNumCharacters() : 0)));
			adminSeq.addElement(new AsnUtf8String(pinTanAdmin.getAllowedCharacters() != null ? pinTanAdmin
					.getAllowedCharacters() : ""));
			adminSeq.addElement(new AsnUtf8String(pinTanAdmin.getForbiddenChars() != null ? pinTanAdmin
					.getForbiddenChars() : ""));

			// The two flags go through different helpers, isExactlyTrue and isNullOrTrue. Swapping
			// them changes how an unset value is encoded.
			adminSeq.addElement(AsnBoolean.valueOf(SoapRequestUtils.isExactlyTrue(pinTanAdmin.getForbidName())));
			adminSeq.addElement(AsnBoolean.valueOf(SoapRequestUtils.isNullOrTrue(pinTanAdmin.getNumericPIN())));

			// A null appKeyProtectionId is written as 1. intValue keeps only the low 32 bits of
			// the long.
			adminSeq.addElement(new AsnInteger(Integer.valueOf(pinTanAdmin.getAppKeyProtectionId() != null ? pinTanAdmin
					.getAppKeyProtectionId().intValue() : 1)));
			
			// allowSpecialChars is written last, after the fields the parser reads
			adminSeq.addElement(AsnBoolean.valueOf(pinTanAdmin.getAllowSpecialChars() != null ? pinTanAdmin.getAllowSpecialChars() : true));			

			// Tag 3 must match the case 3 branch in the parsing constructor.
			asn.addElement(new Asn1TaggedObject(adminSeq, 3, true));
		}

		return asn;
	}

	/**
	 * Sets the custom pin tan admin.
	 *
	 * @param pinTanAdmin the new pin tan admin
	 */
	public void setPinTanAdmin(PinTanAdmin pinTanAdmin)
	{
		this.pinTanAdmin = pinTanAdmin;
	}

	/**
	 * Sets the server image png data.
	 *
	 * @param serverImagePngData the new server image png data
	 */
	public void setServerImagePngData(byte[] serverImagePngData)
	{
		this.serverImagePngData = serverImagePngData;
	}

}
