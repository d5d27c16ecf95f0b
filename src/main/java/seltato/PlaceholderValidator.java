package seltato;

import java.util.Map;

import welroren.workflow.bo.WorkflPfStep;

/**
 * Checks the signer that a placeholder of a workflow step is set to: a known signer type
 * ("signer_type") other than a placeholder, and a name ("name") or, for an external signer, an
 * e-mail address ("emailaddress" or "email").
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class PlaceholderValidator {

    /**
     * @throws ErrorCodeException 400 for a missing or unusable value
     */
    public void validate(Long tenantId, WorkflPfStep step, Map<String, Object> properties) throws ErrorCodeException {
        // step must not be null, because its id goes into every error message.
        if (properties == null) {
            throw new ErrorCodeException("No signer given for the placeholder of workflow step " + step.getId() + ".", 400);
        }
        final String signerType = MapValues.getString(properties, "signer_type");
        // A placeholder cannot be filled with another placeholder.
        if (StringUtils.isBlank(signerType) || new SignerType(signerType).isPlaceholder()) {
            throw new ErrorCodeException("The signer_type '" + signerType + "' cannot be set for the placeholder of workflow step " + step.getId() + ".", 400);
        }
        // signerType is known not to be blank here, because of the check above.
        final boolean external = new SignerType(signerType).isExternal();
        // A name is required unless the signer is external and has an e-mail address under either
        // key.
        if (StringUtils.isBlank(MapValues.getString(properties, "name"))
                && !(external && StringUtils.isNotBlank(MapValues.getString(properties, "emailaddress", "email")))) {
            throw new ErrorCodeException("No name given for the signer of the placeholder of workflow step " + step.getId() + ".", 400);
        }
    }
}
