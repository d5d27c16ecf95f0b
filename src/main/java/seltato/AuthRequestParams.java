package seltato;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The attributes an eID identification asks the identity card for (BSI TR-03130), each with the
 * flag whether it is required or only wanted: GivenNames, FamilyNames, AcademicTitle,
 * DateOfBirth, PlaceOfBirth, Nationality, PlaceOfResidence.
 */
public class AuthRequestParams {

    public static final String GIVEN_NAMES = "GivenNames";
    public static final String FAMILY_NAMES = "FamilyNames";
    public static final String ACADEMIC_TITLE = "AcademicTitle";
    public static final String DATE_OF_BIRTH = "DateOfBirth";
    public static final String PLACE_OF_BIRTH = "PlaceOfBirth";
    public static final String NATIONALITY = "Nationality";
    public static final String PLACE_OF_RESIDENCE = "PlaceOfResidence";

    /** The requested attributes in the order they were asked for, with their required flag. */
    private final Map<String, Boolean> attributes = new LinkedHashMap<>();

    /**
     * Asking for an attribute adds it as required (TRUE) only if it is not yet there, so a flag
     * set before is kept. Turning the request off removes the attribute and its flag.
     */
    private AuthRequestParams request(String attribute, boolean request) {
        if (request) {
            attributes.putIfAbsent(attribute, Boolean.TRUE);
        } else {
            attributes.remove(attribute);
        }
        return this;
    }

    /**
     * Even with false the attribute stays requested, as only wanted. Putting an existing key again
     * keeps its place in the order.
     */
    private AuthRequestParams require(String attribute, boolean required) {
        attributes.put(attribute, required);
        return this;
    }

    public AuthRequestParams setRequestGivenNames(boolean request) {
        return request(GIVEN_NAMES, request);
    }

    public AuthRequestParams setRequestFamilyNames(boolean request) {
        return request(FAMILY_NAMES, request);
    }

    public AuthRequestParams setRequestDateOfBirth(boolean request) {
        return request(DATE_OF_BIRTH, request);
    }

    public AuthRequestParams setRequestPlaceOfBirth(boolean request) {
        return request(PLACE_OF_BIRTH, request);
    }

    /** The address: the place of residence. */
    public AuthRequestParams setRequestAddress(boolean request) {
        return request(PLACE_OF_RESIDENCE, request);
    }

    /** The first names: the same as {@link #setRequestGivenNames(boolean)}. */
    public AuthRequestParams requestFirstName(boolean request) {
        return setRequestGivenNames(request);
    }

    /** The last name: the same as {@link #setRequestFamilyNames(boolean)}. */
    public AuthRequestParams requestLastName(boolean request) {
        return setRequestFamilyNames(request);
    }

    /** Asks for the attribute, required or only wanted. */
    public AuthRequestParams setGivenNamesRequired(boolean required) {
        return require(GIVEN_NAMES, required);
    }

    public AuthRequestParams setFamilyNamesRequired(boolean required) {
        return require(FAMILY_NAMES, required);
    }

    public AuthRequestParams setAcademicTitleRequired(boolean required) {
        return require(ACADEMIC_TITLE, required);
    }

    public AuthRequestParams setDateOfBirthRequired(boolean required) {
        return require(DATE_OF_BIRTH, required);
    }

    public AuthRequestParams setPlaceOfBirthRequired(boolean required) {
        return require(PLACE_OF_BIRTH, required);
    }

    public AuthRequestParams setNationalityRequired(boolean required) {
        return require(NATIONALITY, required);
    }

    public AuthRequestParams setPlaceOfResidenceRequired(boolean required) {
        return require(PLACE_OF_RESIDENCE, required);
    }

    /**
     * The requested attributes with their required flag, in the order they were asked for.
     */
    public Map<String, Boolean> getAttributes() {
        // A copy: changing the returned map does not change the request.
        return new LinkedHashMap<>(attributes);
    }

    public boolean isRequested(String attribute) {
        return attributes.containsKey(attribute);
    }

    public boolean isRequired(String attribute) {
        // Also false for an attribute that was never asked for.
        return Boolean.TRUE.equals(attributes.get(attribute));
    }

    /**
     * The content of the AuthnRequestExtension (SAML): the element RequestedAttributes with one
     * RequestedAttribute a requested attribute.
     */
    public List<XmlElement> getChildren() {
        // With no attributes this still yields one empty RequestedAttributes element.
        XmlElement requested = new XmlElement("eid", "RequestedAttributes");
        for (Map.Entry<String, Boolean> a : attributes.entrySet()) {
            XmlElement attribute = new XmlElement("saml2", "RequestedAttribute");
            attribute.setAttribute("Name", a.getKey());
            // Written as "true" or "false".
            attribute.setAttribute("isRequired", String.valueOf(a.getValue()));
            requested.addChild(attribute);
        }
        List<XmlElement> children = new ArrayList<>();
        children.add(requested);
        return children;
    }

    /**
     * The query parameter of an OpenID Connect authorization request that asks for the attributes:
     * "scope=openid GivenNames FamilyNames ..." (URL-encoded).
     */
    public String getParams() {
        // Always starts with openid, so with no attributes the result is the scope "openid" alone.
        // The required flags are not carried here, only the names in insertion order.
        StringBuilder scope = new StringBuilder("openid");
        for (String attribute : attributes.keySet()) {
            scope.append(' ').append(attribute);
        }
        return "scope=" + StringUtils.urlEncode(scope.toString());
    }
}
