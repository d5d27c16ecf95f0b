/*
 * Finds an organization's external user by hashing a username and matching that hash together with
 * the org id, allowing at most one record, and returns the result's user id in a TenantIdTO.
 */
package seltato;

import java.util.List;

import welroren.user.bo.ExternalUser;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class ExternalUserResolver {

	@Injectable
	private ExternalUserRepository externalUserRepository;

	public ExternalUser getExternalUser(String externalUsername, Long orgId)
			throws StatusException {
		// A blank username or a null org id fails with StatusException before any hashing.
		if (StringUtils.isBlank(externalUsername)) {
			throw new StatusException("Cannot get external user. External username is null.");
		}
		if (orgId == null) {
			throw new StatusException("Cannot get external user. OrgId is null.");
		}
		String usernameHash = ExternalUserService.hashUsername(externalUsername);
		return findExternalUser(usernameHash, orgId);
	}

	private final ExternalUser findExternalUser(String usernameHash, Long orgId) throws StatusException {
		if (StringUtils.isBlank(usernameHash)) {
			throw new StatusException("Cannot get external user. External username hash is null.");
		}
		if (orgId == null) {
			throw new StatusException("Cannot get external user. OrgId is null.");
		}
		ExternalUser matcher = new ExternalUser();
		matcher.setOrgId(orgId);
		matcher.setEmailAddressSha256(usernameHash);
		List<ExternalUser> resultList;
		try {
			resultList = externalUserRepository.findMatching(matcher);
		} catch (DaoException e) {
			throw new StatusException("Error while getting external user " + matcher, e);
		}
		// No match returns null, and more than one match raises a StatusException.
		if (resultList.isEmpty()) {
			return null;
		}
		if (resultList.size() > 1) {
			throw new StatusException("Found " + resultList.size() + " entries in ExternalUser for irg with ID '" + orgId + "' and hash " + usernameHash + ". Must be exactly 1.");
		}
		return resultList.get(0);
	}


	public TenantIdTO getExternalUserId(String username, Long orgId) throws ErrorCodeException {
		try {
			ExternalUser externalUser = getExternalUser(username, orgId);
			TenantIdTO tenantId = new TenantIdTO();
			if (externalUser != null) {
				tenantId.setTenantId(externalUser.getUserIdId());
			}
			return tenantId;
		} catch (Exception e) {
			throw new ErrorCodeException("Error while getting userid for external user", e);
		}
	}
}
