/*
 * Models an X.500 distinguished name. An ASN.1 sequence of RDNs is decoded into the rdns list,
 * into fields for common attribute types, into an index of value strings by type OID, and into an
 * escaped text name. Setters edit rdns and then rebuild the text name by parsing a fresh instance
 * from the re-encoded sequence. Every encoding method builds a DER sequence from rdns anew.
 * Equality matches attributes by type and value regardless of RDN grouping; hashCode and the
 * display formatters each use a few chosen attributes.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class DistinguishedName extends AsnObject implements Comparable<DistinguishedName>, AsnEncodable {

	/**
	 * Text form built by populate, with the last RDN first; every getName-style accessor returns
	 * it.
	 */
	private String name;
	/**
	 * RDNs in encoded order; each entry holds two-element sequences of an OID and a value.
	 */
	private List<Asn1Sequence> rdns;
	/**
	 * Maps raw OID content bytes to every value string indexed for that type, in order of
	 * indexing.
	 */
	private TreeMap<BinaryData, Collection<String>> valuesByCert = new TreeMap<>();
	
	private List<AsnObject> commonNames = new ArrayList<AsnObject>();
	private AsnObject country;
	private AsnObject locality;
	private AsnObject state;
	private AsnObject street;
	private AsnObject organization;
	private List<AsnObject> organizationalUnits = new ArrayList<AsnObject>();
	private AsnObject userId;
	private AsnObject domainComponent;
	private AsnObject surname;
	private AsnObject givenName;
	private AsnObject pseudonym;
	private AsnObject title;
	private AsnObject serialNumber;
	private AsnObject description;
	
	public DistinguishedName(Asn1Sequence obj) {
        populate(obj);
    }
	
	public DistinguishedName() 
	{
        rdns = new ArrayList<>();
    }
	
	/**
	 * RDNs are walked from last to first and each is inserted at index 0, so rdns keeps the
	 * encoded order while the text lists the last RDN first. Example: encoded [C=DE, O=Org,
	 * CN=Ann] gives "CN=Ann,O=Org,C=DE". Values inside one multi-valued RDN are joined with '+'.
	 */
	private final void populate(Asn1Sequence obj)
	{
		commonNames = new ArrayList<AsnObject>();
		rdns = new ArrayList<>(obj.size());
		StringBuilder nameSb = new StringBuilder();
		
		for (int rdnIdx = obj.size()-1; rdnIdx>=0; rdnIdx--)
		{
			Asn1Sequence rdn = (Asn1Sequence) obj.getElement(rdnIdx);
			rdns.add(0, rdn);
			for(int atIdx=0; atIdx<rdn.size(); atIdx++)
			{
				if(atIdx>0)
					nameSb.append('+');
				Asn1Sequence at = (Asn1Sequence) rdn.getElement(atIdx);
				Asn1ObjectId oid = (Asn1ObjectId) at.getElement(0);
				AsnObject val = at.getElement(1);
				
				indexValue ( oid.getContent(), val );
				
				String shortName = oid.getShortName();
				
				if ( oid.matches(Asn1ObjectId.COMMON_NAME) )
				{
					this.commonNames.add(val);
					shortName = "CN";
				}
				else if ( oid.matches(Asn1ObjectId.COUNTRY) )
				{
					this.country = val;
					shortName = "C";
				}
				else if ( oid.matches(Asn1ObjectId.LOCALITY) )
				{
					this.locality = val;
					shortName = "L";
				}
				else if ( oid.matches(Asn1ObjectId.STATE) )
				{
					this.state = val;
					shortName = "ST";
				}
				else if ( oid.matches(Asn1ObjectId.STREET) )
				{
					this.street = val;
					shortName = "STREET";
				}
				else if ( oid.matches(Asn1ObjectId.ORGANIZATION) )
				{
					this.organization = val;
					shortName = "O";
				}
				else if ( oid.matches(Asn1ObjectId.ORGANIZATIONAL_UNIT) )
				{
					this.organizationalUnits.add(val);
					shortName = "OU";
				}
				else if ( oid.matches(Asn1ObjectId.USER_ID) )
				{
					this.userId = val;
				}
				else if ( oid.matches(Asn1ObjectId.DOMAIN_COMPONENT) )
				{
					this.domainComponent = val;
				}
				else if ( oid.matches(Asn1ObjectId.GIVEN_NAME) )
				{
					this.givenName = val;
				}
				else if ( oid.matches(Asn1ObjectId.SURNAME) )
				{
					this.surname = val;
				}
				else if ( oid.matches(Asn1ObjectId.PSEUDONYM) )
				{
					this.pseudonym = val;
				}
				else if ( oid.matches(Asn1ObjectId.TITLE) )
				{
					this.title = val;
				}
				else if ( oid.matches(Asn1ObjectId.DESCRIPTION) )
				{
					this.description = val;
				}
				else if ( oid.matches(Asn1ObjectId.SERIAL_NUMBER) )
				{
					this.serialNumber = val;
				}
				
				nameSb.append(shortName).append('=').append(escapeValue(val.toString()));
				
				
			}
			
			if(rdnIdx==0)	// no comma at the end of the string
				continue;
			nameSb.append(',');
		}
		name = nameSb.toString();
	}
	
	/**
	 * Special characters get a backslash in front; '#' counts only at the start and a space only
	 * at either end. A second set of characters is written as a backslash plus two hex digits.
	 * Example: "a,b" becomes "a\,b", '(' becomes "\28", and a newline gives hex "a", padded to
	 * "\0a".
	 */
	private static String escapeValue(String val) {
		StringBuilder sb= new StringBuilder();
		int len = val.length();
		for(int i=0; i<len; i++) {
			char c = val.charAt(i);
			if(	(c==',') ||
				(c=='+') ||
				(c=='"') ||
				(c=='\\') ||
				(c=='<') ||
				(c=='>') ||
				(c==';') ||
				(c=='#' && i==0) ||
				(c==' ' && (i==0||i==len-1))) {
				sb.append('\\');
				sb.append(c);
			}
			else if( (c=='\n') ||
				(c=='&') ||
				(c=='(') ||
				(c==')') ||
				(c=='~') ||
				(c=='*') ||
				(c=='=') ||
				(c=='/')) {
				// escaped as two hex digits
				sb.append('\\');
				String hex = Integer.toHexString(c);
				if(hex.length()<2)
					hex = "0" + hex;
				sb.append(hex);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}
	
	private static Asn1Sequence buildRdn(byte[] type, AsnObject value) {
		Asn1Sequence tmpRdn = new Asn1Sequence(false);
		Asn1Sequence result = new Asn1Sequence(true);
		tmpRdn.addElement(result);
		result.addElement(Asn1ObjectId.of(type));
		result.addElement(value);
		return tmpRdn;
	}
	
	/**
	 * Collects every type/value pair of the given OID across all RDNs, so matchesNames can accept
	 * any of several values of one type.
	 */
	private static List<Asn1Sequence> findAttributes(List<Asn1Sequence> rdns, byte[] type) {
		List<Asn1Sequence> result = new ArrayList<>();
		for(Asn1Sequence rdn : rdns) {
			for(int i=0; i<rdn.size(); i++) {
				Asn1Sequence at = (Asn1Sequence) rdn.getElement(i);
				Asn1ObjectId oid = (Asn1ObjectId)at.getElement(0);
				if(oid.matches(type))
					result.add(at);
			}
		}
		return result;
	}
	
	private static Asn1Sequence findFirstAttribute(List<Asn1Sequence> rdns, byte[] type) {
		for(Asn1Sequence rdn : rdns) {
			for(int i=0; i<rdn.size(); i++) {
				Asn1Sequence at = (Asn1Sequence) rdn.getElement(i);
				Asn1ObjectId oid = (Asn1ObjectId)at.getElement(0);
				if(oid.matches(type))
					return at;
			}
		}
		return null;
	}
	
	/**
	 * The first existing attribute of this type keeps its position and only has its value
	 * replaced; otherwise a new single-valued RDN is appended, which puts it first in the text
	 * name.
	 */
	private final void addAttribute(byte[] type, AsnObject value) {
		Asn1Sequence atv = findFirstAttribute(rdns, type);
		if(atv!=null)
			atv.replaceElement(value, 1);
		else {
			Asn1Sequence rdnSeq = buildRdn(type, value);
			rdns.add(rdnSeq);
		}
		
		indexValue(type, value);
		// A temporary instance parsed from the re-encoded RDNs supplies the new text; its other
		// fields are discarded.
		name = new DistinguishedName(toSequence()).name;
	}
	
	private final Asn1Sequence toSequence() {
		Asn1Sequence result = new Asn1Sequence(true);	// DER
		for(Asn1Sequence rdn : rdns) {
			result.addElement(rdn);
		}
		return result;
	}

	/**
	 * One CN is returned as is, several are joined with commas in encoded order (CNs "A" and "B"
	 * give "A,B"), and none gives null.
	 */
	public String getCommonName() 
	{	
		int size = commonNames.size();
		if ( size < 1 )
		{
			return null;
		}
		if ( size == 1 )
		{
			return commonNames.get(0).toString();
		}
		
		StringBuilder cns = new StringBuilder();
		for ( AsnObject cn : commonNames )
		{
			if ( cns.length() > 0 )
			{
				cns.append(',');
			}
			cns.append ( cn.toString() );
		}
		
		return cns.toString();
	}
	
	/**
	 * The list is reset to just the new value, while addAttribute changes only the first CN in
	 * rdns.
	 */
	public void setCommonName ( String cn )
	{
		this.commonNames = new ArrayList<>();
		AsnObject val = new AsnUtf8String(cn);
		this.commonNames.add(val);
		
		addAttribute(Asn1ObjectId.COMMON_NAME, val);
	}

	public String getCountry() 
	{	
		return ( null != this.country ) ? this.country.toString() : null;
	}
	
	public void setCountry ( String country )
	{
		this.country = new AsnUtf8String(country);
		addAttribute(Asn1ObjectId.COUNTRY, this.country );
	}

	public String getLocality() 
	{	
		return ( null != this.locality ) ? this.locality.toString() : null;
	}
	
	public void setLocality ( String loc )
	{
		this.locality = new AsnUtf8String(loc);
		addAttribute(Asn1ObjectId.LOCALITY, this.locality );
	}
	
	public String getState() 
	{	
		return ( null != this.state ) ? this.state.toString() : null;
	}
	
	public void setState ( String state )
	{
		this.state = new AsnUtf8String(state);
		addAttribute(Asn1ObjectId.STATE, this.state );
	}

	public String getStreet() 
	{	
		return ( null != this.street ) ? this.street.toString() : null;
	}
	
	public void setStreet ( String street )
	{
		this.street = new AsnUtf8String(street);
		addAttribute(Asn1ObjectId.STREET, this.street );
	}
	
	public String getOrganization() 
	{	
		return ( null != this.organization ) ? this.organization.toString() : null;
	}
	
	public void setOrganization ( String org )
	{
		this.organization = new AsnUtf8String(org);
		addAttribute(Asn1ObjectId.ORGANIZATION, this.organization );
	}
	
	public String getOrganizationalUnit() 
	{
		return this.organizationalUnits.isEmpty() ? null : this.organizationalUnits.get(0).toString();
	}
	
	/**
	 * Always appends a new OU RDN rather than replacing one. The value goes to index 0 of
	 * organizationalUnits, so getOrganizationalUnit returns the most recently added OU.
	 */
	public void addOrganizationalUnit ( String ou )
	{
		if ( this.organizationalUnits.isEmpty() )
		{
			this.organizationalUnits.add(new AsnUtf8String(""));
		}
		
		this.organizationalUnits.add(0, new AsnUtf8String(ou));
		rdns.add(buildRdn(Asn1ObjectId.ORGANIZATIONAL_UNIT, this.organizationalUnits.get(0)));
		indexValue(Asn1ObjectId.ORGANIZATIONAL_UNIT, this.organizationalUnits.get(0));
		name = new DistinguishedName(toSequence()).name;
	}
	
	public String getUserId() 
	{
		return ( null != this.userId ) ? this.userId.toString() : null;
	}
	
	public void setUserId ( String id )
	{
		this.userId = new AsnUtf8String(id);
		addAttribute(Asn1ObjectId.USER_ID, this.userId );
	}

	public String getDomainComponent() 
	{
		return ( null != this.domainComponent ) ? this.domainComponent.toString() : null;
	}
	
	public void setDomainComponent ( String domain )
	{
		this.domainComponent = new AsnUtf8String(domain);
		addAttribute(Asn1ObjectId.DOMAIN_COMPONENT, this.domainComponent );
	}
	
	public String getGivenName() 
	{
		return ( null != this.givenName ) ? this.givenName.toString() : null;
	}
	
	public void setGivenName ( String name )
	{
		this.givenName = new AsnUtf8String(name);
		addAttribute(Asn1ObjectId.GIVEN_NAME, this.givenName );
	}
	
	public String getSurname() 
	{	
		return ( null != this.surname ) ? this.surname.toString() : null;
	}
	
	public void setSurname ( String name )
	{
		this.surname = new AsnUtf8String(name);
		addAttribute(Asn1ObjectId.SURNAME, this.surname );
	}
	
	/**
	 * Postal code and e-mail have no field of their own; attributeValue reads them back.
	 */
	public void setPostalCode ( String code )
	{
		addAttribute(Asn1ObjectId.oid("2.5.4.17"), new AsnUtf8String(code));
	}
	
	public void setEmail ( String email )
	{
		// 22 is the ASN.1 universal tag for IA5String; characters outside US-ASCII become '?' in
		// the bytes.
		addAttribute(Asn1ObjectId.oid("1.2.840.113549.1.9.1"), new AsnIa5String(email.getBytes(StandardCharsets.US_ASCII), (byte) 22));
	}
	
	public String getPseudonym() 
	{	
		return ( null != this.pseudonym ) ? this.pseudonym.toString() : null;
	}
	
	public void setPseudonym ( String name )
	{
		this.pseudonym = new AsnUtf8String(name);
		addAttribute(Asn1ObjectId.PSEUDONYM, this.pseudonym );
	}
	
	public String getTitle() 
	{	
		return ( null != this.title ) ? this.title.toString() : null;
	}
	
	public void setTitle ( String title )
	{
		this.title = new AsnUtf8String(title);
		addAttribute(Asn1ObjectId.TITLE, this.title );
	}
	
	public String getDescription() 
	{	
		return ( null != this.description ) ? this.description.toString() : null;
	}
	
	public String getSerialNumber() 
	{	
		return ( null != this.serialNumber ) ? this.serialNumber.toString() : null;
	}



	private final void indexValue(byte[] type, AsnObject value) 
	{
		BinaryData key = new BinaryData(type);
		
		Collection<String> values = this.valuesByCert.computeIfAbsent(key, k -> new ArrayList<>());
		values.add(value.toString());
	}
	
	/**
	 * Returns the internal map itself, so a caller's changes affect this name.
	 */
	public NavigableMap<BinaryData, Collection<String>> getValuesByCert()
	{
		return this.valuesByCert;
	}
	
	/**
	 * These methods each build a new DER sequence from rdns, so their results reflect every setter
	 * call made so far.
	 */
	@Override
	public byte[] getContent() {
		return toSequence().getContent();
	}

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		toSequence().encodeTo(out);
	}

	@Override
	public long getContentLength() {
		return toSequence().getContentLength();
	}

	@Override
	public long getEncodedLength() {
		return toSequence().getEncodedLength();
	}

	/**
	 * Orders names by comparing their full encodings with ByteUtils.compare.
	 */
	@Override
	public int compareTo(DistinguishedName other) {
		return ByteUtils.compare(getEncoded(), other.getEncoded(), false);
	}


	@Override
	public boolean equals (Object o ) 
	{
		return matchesNames(o, true);
	}
	
	/**
	 * Every attribute here must find, among the other name's attributes of the same type, one with
	 * an equal value, and the total attribute counts must also be equal. Example: {CN=A} against
	 * {CN=A, O=B} matches its CN, but the counts 1 and 2 differ, so the result is false. Any
	 * exception while reading the structures yields false.
	 */
	public boolean matchesNames ( Object o , boolean checkStringContents) {
		if(!(o instanceof DistinguishedName))
			return false;
		
		try
		{
			int countAtvsTo = 0;
			List<Asn1Sequence> rdnsTo = ((DistinguishedName)o).rdns;
			for(Asn1Sequence rdnTo : rdnsTo) {
				countAtvsTo += rdnTo.size();
			}
	
			int countAtvsFrom = 0;
			for(Asn1Sequence rdnFrom : rdns) {
				for(int i=0; i<rdnFrom.size(); i++) {
					countAtvsFrom++;
					Asn1Sequence atvFrom = (Asn1Sequence) rdnFrom.getElement(i);
					Asn1ObjectId type = (Asn1ObjectId)atvFrom.getElement(0);
					List<Asn1Sequence> atvsTo = findAttributes(rdnsTo, type.getContent());
					if(atvsTo.isEmpty())
						return false;
					boolean match = false;
					for(Asn1Sequence atvTo : atvsTo) {
						AsnObject aoFrom = atvFrom.getElement(1);
						AsnObject aoTo = atvTo.getElement(1);
						// When string checking is off or either value is not text, the ASN.1
						// objects themselves are compared with equals.
						if(!checkStringContents || !aoFrom.isText() || !aoTo.isText())
						{
							if ( atvFrom.getElement(1).equals ( atvTo.getElement(1) ) )
							{
								match = true;
								break;
							}
						}
						// text values are compared by their string form
						else if ( aoFrom.toString().equals ( aoTo.toString() ) )
						{
							match = true;
							break;
						}
					}
					if ( !match )
						return false;
				}
			}
			return countAtvsTo == countAtvsFrom;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	@Override
	public int hashCode() {
		// DO NOT mess with hashes!
		Sha1Digest md = new Sha1Digest();
		// Only the first present of CN, O and C feeds the digest; with none of them, the digest of
		// empty input is used.
		if(getCommonName()!=null)
			md.update(getCommonName().getBytes(StandardCharsets.UTF_8));
		else if(getOrganization()!=null)
			md.update(getOrganization().getBytes(StandardCharsets.UTF_8));
		else if(getCountry()!=null)
			md.update(getCountry().getBytes(StandardCharsets.UTF_8));
		byte[] digest = md.digest();
		// The first four digest bytes form the int in big-endian order; bytes 0x12, 0x34, 0x56,
		// 0x78 give 0x12345678.
		int result =
				((digest[0]&0xFF) << 24) |
				((digest[1]&0xFF) << 16) |
				((digest[2]&0xFF) << 8) |
				(digest[3]&0xFF);
		return result;
	}

	/**
	 * This accessor and the name aliases below it all return the same name field.
	 */
	public String getRfcString() {
		return name;
	}

	/**
	 * The name as text (RFC 2253 order of the attributes as encoded, short names).
	 */
	public String getName() {
		return name;
	}

	public String getNameString() {
		return name;
	}

	public String getIssuerString() {
		return name;
	}

	public String getDn() {
		return name;
	}

	public String toRfc2253String() {
		return name;
	}

	public String getCommonNameString() {
		return getCommonName();
	}

	public String getStateOrProvince() {
		return getState();
	}

	/**
	 * @return the value of the first attribute of the given type, or null
	 */
	private String attributeValue(String oid) {
		// Searches rdns directly, so it also finds types that have no field, such as those written
		// by setPostalCode and setEmail.
		Asn1Sequence atv = rdns != null ? findFirstAttribute(rdns, Asn1ObjectId.oid(oid)) : null;
		return atv != null ? atv.getElement(1).toString() : null;
	}

	public String getPostalCode() {
		return attributeValue("2.5.4.17");
	}

	/**
	 * The e-mail address attribute (PKCS#9 emailAddress), or null.
	 */
	public String getEmailAddress() {
		return attributeValue("1.2.840.113549.1.9.1");
	}

	/**
	 * The name of the person as shown to the user, see {@link #toShortString()}.
	 */
	public String getDisplayName() {
		return toShortString();
	}

	/**
	 * Appends the title, then "surname givenName" when both exist, otherwise the common name with
	 * a leading copy of the title cut off. It returns null when nothing was appended. Example:
	 * title "Dr." and CN "Dr. Ann Lee" give "Dr. Ann Lee", not "Dr. Dr. Ann Lee".
	 */
	public String toShortString() 
	{
		StringBuilder sb = new StringBuilder();
		
		int counter = 0;
		
		String oTitle = null;
		if (title != null )
		{
			oTitle = title.toString();
			sb.append(title);
			counter++;
		}
		
		if (surname != null && givenName != null )
		{
			if ( counter > 0 )
				sb.append(" ");
			sb.append(surname);
			counter++;
			sb.append(" ");
			sb.append(givenName);
			counter++;
		}
		else
		{
			if ( counter > 0 )
				sb.append(" ");
	
			String oCommonName = getCommonName();
			if (null != oCommonName)
			{
				if ( null != oTitle && oCommonName.startsWith(oTitle) )
				{
					sb.append(StringUtils.stripLeading(oCommonName.substring(oTitle.length())));
				}
				else
					sb.append(oCommonName);
				counter++;
			}
		}
		
		if ( counter < 1 )
			return null;
		
		return sb.toString();
	}
	
	/**
	 * Appends the title and the common name (with any leading title removed). When includeOU is
	 * true it then appends the organization and the first OU, the OU only when an organization
	 * exists and differs from it. Country is used only when nothing else was appended, otherwise
	 * the result may be empty. Example: CN=Ann, O=Org, OU=Dev gives "Ann, Org, Dev".
	 */
	public String formatName (boolean includeOU)
	{
		StringBuilder sb = new StringBuilder();
		
		int counter = 0;
		
		String oTitle = null;
		if (title != null )
		{
			oTitle = title.toString();
			sb.append(title);
			counter++;
		}

		String commonName = getCommonName();
		if ( commonName != null )
		{
			if ( counter > 0 )
				sb.append(" ");
			
			if ( null != oTitle && commonName.startsWith(oTitle) )
			{
				sb.append(StringUtils.stripLeading(commonName.substring(oTitle.length())));
			}
			else
				sb.append(commonName);
			counter++;
		}
		
		if ( includeOU )
		{
			if ( organization != null ) 
			{
				if ( counter > 0 )
					sb.append(", ");
				sb.append(organization);
				counter++;
			}
	
			if ( !organizationalUnits.isEmpty() ) {
				AsnObject ou = organizationalUnits.get(0);
				
				if ( null != ou && null != organization && !ou.toString().equals(organization.toString()))
				{
					if ( counter > 0 )
						sb.append(", ");
					sb.append(ou);
					counter++;
				}
			}
		}
		
		if ( counter < 1 && country != null ) 
		{
			sb.append(country);
		}
		
		return sb.toString();
	}
	
	public String format(boolean includeOU)
	{
		return formatName(includeOU);
	}

	/**
	 * The name of the person or entity the DN names, without the organisation.
	 */
	public String getSignerName()
	{
		return formatName(false);
	}

	public String toDisplayString() 
	{
		return formatName(true);
	}

	@Override
	public String toIndentedString(String sCurrentIndent, boolean noLineLeader) throws ParseException
	{
		return formatWith(sCurrentIndent, noLineLeader, "{", "}", "\n", true, true);
	}
	
	/**
	 * Writes each attribute as "OID = value", one indent level deeper, and date-of-birth values
	 * are formatted as Asn1Time. When lastElementNewLine is false, lineBreaker is written only
	 * between attributes of the same RDN.
	 */
	public String formatWith (String 	sCurrentIndent, 
							  boolean 	noLineLeader, 
							  String 	openBracket,
							  String 	closeBracket, 
							  String	lineBreaker, 
							  boolean 	openBracketNewLine, 
							  boolean	lastElementNewLine) throws ParseException
	{
		toSequence();
		String sIndent = sCurrentIndent + "    ";
		StringBuilder sb = new StringBuilder();
		if(noLineLeader)
			sb.append(sCurrentIndent);
		
		if (openBracket != null)
			sb.append ( openBracket );
		
		if ( openBracketNewLine ) {
			sb.append(lineBreaker);
		}
		
		for(Asn1Sequence rdn : rdns) 
		{
			for(int i=0; i<rdn.size(); i++) 
			{
				Asn1Sequence at = (Asn1Sequence) rdn.getElement(i);
				Asn1ObjectId oid = (Asn1ObjectId) at.getElement(0);
				AsnObject val = at.getElement(1);
				String sDateFormatted;
				if (oid.matches(Asn1ObjectId.DATE_OF_BIRTH)) 
				{
					Asn1Time time = (Asn1Time) val;
					sDateFormatted = time.formatTime(sIndent, false);
				} 
				else
				{
					sDateFormatted = val.toIndentedString(sIndent, false);
				}
				
				sb.append ( oid.toIndentedString (sIndent,true) );  
				sb.append ( " = " );  
				sb.append ( sDateFormatted );
					
				if ( lastElementNewLine )
				{
					sb.append(lineBreaker);
				}
				else
				{
					if ( i<rdn.size()-1 )
					{
						sb.append(lineBreaker);
					}
				}	
			}
		}
		
		sb.append(sCurrentIndent);
		if (closeBracket != null)
			sb.append ( closeBracket );

		return sb.toString();
	}
}
