/*
 * Holds the identity data read from a GetIdentityResponse XML node and exposes it through getters.
 * The constructor wraps the node in a SignMeResponse and reads each field once; all fields are
 * final, so an instance does not change after parsing. identityId, username and the verification
 * state are read with getRequiredNodeValue, and the other simple fields with getOptionalNodeValue.
 * The residence address is parsed into a nested PlaceOfResidence, whose parts are reached through
 * the getStreet to getZipCode delegates.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

public class IdentityDetails extends MappableBean
{
    /**
     * Converted by exact constant name, so a value that is not an IdentityVerificationState name
     * makes the constructor throw IllegalArgumentException.
     */
    private final IdentityVerificationState verificationState;
    private final String identityId;
    private final String username;
    private final String emailAddress;
    private final String createdTimestamp;
    private final String modifiedTimestamp;
    private final String preferredLanguage;
    private final String familyNames;
    private final String givenNames;
    private final String academicTitle;
    private final String artisticName;
    private final String dateOfBirth;
    private final String placeOfBirth;
    private final PlaceOfResidence placeOfResidence;
    private final String nationality;
    private final String mobilePhoneNumber;
    private final String creatingOrganizationId;

    /**
     * Any SignMeWrappedException from SignMeResponse or PlaceOfResidence aborts construction, so
     * no partly filled instance is returned.
     */
    public IdentityDetails(@NotNull final XmlElement node)
        throws SignMeWrappedException
    {
        super();
        final SignMeResponse signMeResponse = new SignMeResponse("GetIdentityResponse", node); 
        this.identityId = signMeResponse.getRequiredNodeValue("identityId");
        this.username = signMeResponse.getRequiredNodeValue("username");
        this.verificationState = IdentityVerificationState.parse(signMeResponse.getRequiredNodeValue("identityVerificationState"));
        this.createdTimestamp = signMeResponse.getOptionalNodeValue("createdTimestamp");
        this.modifiedTimestamp = signMeResponse.getOptionalNodeValue("modifiedTimestamp");
        this.emailAddress = signMeResponse.getOptionalNodeValue("emailAddress");
        this.preferredLanguage = signMeResponse.getOptionalNodeValue("preferredLanguage");
        this.familyNames = signMeResponse.getOptionalNodeValue("familyNames");
        this.givenNames = signMeResponse.getOptionalNodeValue("givenNames");
        this.academicTitle = signMeResponse.getOptionalNodeValue("academicTitle");
        this.artisticName = signMeResponse.getOptionalNodeValue("artisticName");
        // Read with the two-name getNodeValue form, which pairs dateOfBirth with dateString and
        // placeOfBirth with freetextPlace.
        this.dateOfBirth = signMeResponse.getNodeValue("dateOfBirth", "dateString");
        this.placeOfBirth = signMeResponse.getNodeValue("placeOfBirth", "freetextPlace");
        // When findNode yields no node, PlaceOfResidence keeps every address part null, and the
        // address getters pass that null on.
        this.placeOfResidence = new PlaceOfResidence(signMeResponse.findNode("placeOfResidence"));
        this.nationality = signMeResponse.getOptionalNodeValue("nationality");
        this.mobilePhoneNumber = signMeResponse.getOptionalNodeValue("mobilePhoneNumber");
        this.creatingOrganizationId = signMeResponse.getOptionalNodeValue("creatingOrganizationId");
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public String getCreatedTimestamp()
    {
        return createdTimestamp;
    }

    public String getModifiedTimestamp()
    {
        return modifiedTimestamp;
    }

    public String getPreferredLanguage()
    {
        return preferredLanguage;
    }

    public String getFamilyNames()
    {
        return familyNames;
    }

    public String getGivenNames()
    {
        return givenNames;
    }

    public String getAcademicTitle()
    {
        return academicTitle;
    }

    public String getArtisticName()
    {
        return artisticName;
    }

    public String getDateOfBirth()
    {
        return dateOfBirth;
    }

    public String getPlaceOfBirth()
    {
        return placeOfBirth;
    }

    public String getNationality()
    {
        return nationality;
    }

    public String getMobilePhoneNumber()
    {
        return mobilePhoneNumber;
    }

    public String getCreatingOrganizationId()
    {
        return creatingOrganizationId;
    }
    
    public String getUsername()
    {
        return username;
    }
    
    @Override
    public String toString()
    {
        // Shows the username and the email address; a missing email prints as null, as in name
        // (null) followed by a trailing space.
        return getUsername() + " (" + getEmailAddress() + ") ";
    }

    /**
     * Each address getter returns null when the residence or that part of it is absent.
     */
    public String getStreet()
    {
        return placeOfResidence != null ? placeOfResidence.getStreet() : null;
    }

    public String getCity()
    {
        return placeOfResidence != null ? placeOfResidence.getCity() : null;
    }

    public String getState()
    {
        return placeOfResidence != null ? placeOfResidence.getState() : null;
    }

    public String getCountry()
    {
        return placeOfResidence != null ? placeOfResidence.getCountry() : null;
    }

    public String getZipCode()
    {
        return placeOfResidence != null ? placeOfResidence.getZipCode() : null;
    }
}
