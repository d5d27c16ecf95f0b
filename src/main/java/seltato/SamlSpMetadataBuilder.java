/*
 * Builds the service-provider metadata sent to a SAML identity provider, as an XmlElement tree in
 * the md namespace that the caller serializes. The tree holds one SPSSODescriptor that requires
 * signed assertions. That descriptor carries the NameID format from the provider's policy, one
 * HTTP-POST assertion consumer endpoint and the requested attributes taken from the provider's
 * attribute mappings.
 */
package seltato;

import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SamlIdentityProv;

public class SamlSpMetadataBuilder {

    /**
     * entityId serves both as the entityID attribute and as the base of the consumer URL;
     * accountId becomes the service name.
     */
    public static XmlElement buildSpMetadata(String entityId, SamlIdentityProv identityProv, String accountId) throws SamlException {
        XmlElement entityDescriptor = new XmlElement("md", "EntityDescriptor");
        entityDescriptor.setAttribute("entityID", entityId);
        entityDescriptor.declareNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");

        XmlElement spSsoDescriptor = new XmlElement("md", "SPSSODescriptor");
        spSsoDescriptor.setAttribute("WantAssertionsSigned","true");
        spSsoDescriptor.setAttribute("protocolSupportEnumeration","urn:oasis:names:tc:SAML:2.0:protocol");
        entityDescriptor.addChild(spSsoDescriptor);

        XmlElement nameIdFormat = new XmlElement("md", "NameIDFormat");
        // SamlIdentityProvDao.toNameIdFormat converts the provider's NameID policy into the format
        // string.
        nameIdFormat.addChild(new XmlText(SamlIdentityProvDao.toNameIdFormat(identityProv.getNameIdPolicy())));
        spSsoDescriptor.addChild(nameIdFormat);

        XmlElement assertionConsumerService = new XmlElement("md", "AssertionConsumerService");
        assertionConsumerService.setAttribute("index", "1");
        assertionConsumerService.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        // The login endpoint is the entity id plus a fixed path and the provider name: entityId E
        // and name P give E/SamlIdentityBrokerLogin/P.
        assertionConsumerService.setAttribute("Location", entityId + "/SamlIdentityBrokerLogin/" + identityProv.getName());
        spSsoDescriptor.addChild(assertionConsumerService);

        XmlElement attributeConsumingService = new XmlElement("md","AttributeConsumingService");
        attributeConsumingService.setAttribute("index","1");

        XmlElement serviceName = new XmlElement("md","ServiceName");
        serviceName.setAttribute("xml:lang", "en");
        serviceName.addChild(new XmlText(accountId));
        attributeConsumingService.addChild(serviceName);

                // Keys are the friendly names; values are the provider's configured SAML attribute
                // names, which may be null or empty.
                Map<String, String> requestedAttributes = new HashMap<>();
                requestedAttributes.put("username", identityProv.getAttrForUsername());
                requestedAttributes.put("lastName", identityProv.getAttrForLastName());
                requestedAttributes.put("firstName", identityProv.getAttrForFirstName());
                requestedAttributes.put("email", identityProv.getAttrForEmail());
                requestedAttributes.put("country", identityProv.getAttrForCountry());
                requestedAttributes.put("state", identityProv.getAttrForState());
                requestedAttributes.put("location", identityProv.getAttrForLocation());
                requestedAttributes.put("department", identityProv.getAttrForDepartmnt());
                requestedAttributes.put("company", identityProv.getAttrForCompany());
                requestedAttributes.put("position", identityProv.getAttrForPosition());
                requestedAttributes.put("userPrincipalName", identityProv.getAttrForUpn());
                requestedAttributes.put("guid", identityProv.getAttrForAdGuid());
                requestedAttributes.put("sid", identityProv.getAttrForAdSid());

        // Request only the attributes for which a SAML attribute name is configured
        requestedAttributes.forEach((friendlyName, attrName) -> {
            // Unconfigured mappings are skipped: if only email and username are set, two
            // RequestedAttribute elements result. Their order follows HashMap iteration, not the
            // order of the puts.
            if (attrName != null && !attrName.isEmpty()) {
                XmlElement requestedAttribute = new XmlElement("md","RequestedAttribute");
                requestedAttribute.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:basic");
                requestedAttribute.setAttribute("Name", attrName);
                requestedAttribute.setAttribute("FriendlyName", friendlyName);
                attributeConsumingService.addChild(requestedAttribute);
            }
        });

        // Added last, so it follows NameIDFormat and AssertionConsumerService among the
        // descriptor's children.
        spSsoDescriptor.addChild(attributeConsumingService);

        return entityDescriptor;
    }
}
