package seltato;

import java.sql.Connection;
import java.util.Set;

/**
 * Only GET is implemented; POST and PUT are always rejected.
 */
public class SecSignIdActivationResource extends RestRequestHandler
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return ACTIVATION_METHODS;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		// activation data for the given secsignid
		String secSignId = getRequestParam(new String[] {"secsignid"});
		// A missing or empty secsignid is answered with a wrong-parameter-count error. The email
		// parameter is optional and may be null.
		if (!StringUtils.isEmpty(secSignId))
		{
			String email = getRequestParam(new String[] {"email"});
			resultMap = getCreationQrCode(secSignId, email, getClientInfo(), appContext, conn);
		}
		else
			throw wrongParameterCountError();
	}
	
	@Override
	protected void executePost(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}

	@Override
	protected void executePut(AppContext appContext, Connection conn) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
