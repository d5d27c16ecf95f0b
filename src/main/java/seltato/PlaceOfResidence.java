/*
 * Holds the optional street, city, state, country and zip code parts of a residence address parsed
 * from an XML node.
 */
package seltato;

public class PlaceOfResidence extends MappableBean
{
    private final String street;
    private final String city;
    private final String state;
    private final String country;
    private final String zipCode;
    
    public PlaceOfResidence(XmlElement node) throws SignMeWrappedException
    {
        super();
        // A null node, as when no address was found, gives an instance with every part null
        // instead of an error.
        if (node == null)
        {
            street = null;
            city = null;
            state = null;
            country = null;
            zipCode = null;
        }
        else
        {
            // Parsing errors from SignMeResponse reach the caller as SignMeWrappedException, which
            // is how IdentityDetails construction can fail on an address node.
            final SignMeResponse signMeResponse = new SignMeResponse("GetIdentityResponse", node); 
            this.street = signMeResponse.getOptionalNodeValue("street");
            this.city = signMeResponse.getOptionalNodeValue("city");
            this.state = signMeResponse.getOptionalNodeValue("state");
            this.country = signMeResponse.getOptionalNodeValue("country");
            this.zipCode = signMeResponse.getOptionalNodeValue("zipCode");
        }
    }

    public String getStreet()
    {
        return street;
    }

    public String getCity()
    {
        return city;
    }

    public String getState()
    {
        return state;
    }

    public String getCountry()
    {
        return country;
    }

    public String getZipCode()
    {
        return zipCode;
    }
    
    

}
