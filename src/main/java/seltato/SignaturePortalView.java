/*
 * Holds no data of its own: read only enforces the read-only check, update and delete are refused,
 * access is decided by isAccessGranted, and editing depends on the kind of session.
 */
package seltato;

import java.sql.Connection;
import java.util.Set;

public class SignaturePortalView extends BaseWorkflowProtocolResource
{

	@Override
	protected Set<Integer> getAllowedStatuses()
	{
		return allowedStatuses;
	}

	@Override
	public boolean isEditable()
	{
		// An external portal session may edit without a logged-in user; otherwise a user is
		// needed, and a missing access checker means not editable.
		if(accessChecker instanceof PortalExternalSession2)
		{
			return true;
		}

		return accessChecker != null && accessChecker.hasUser();
	}

	@Override
	protected boolean checkAccess()
	{
		return isAccessGranted();
	}

	@Override
	protected void read(AppContext appContext, Connection connection)
			throws ErrorCodeException
	{
		if(isReadOnly())
		{
			throw createReadOnlyException();
		}
	}

	@Override
	protected void update(AppContext appContext, Connection connection) throws ErrorCodeException
	{
		throw createUnsupportedException();
	}

	@Override
	protected void delete(AppContext appContext, Connection connection) throws ErrorCodeException
	{
		throw createUnsupportedException();
	}
}
