package seltato;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;

/**
 * Only GET is implemented; POST and PUT are always rejected.
 */
public class SecSignIdActivationResource extends RestRequestHandler
{
	private static final Set<Integer> ACTIVATION_METHODS = GET_POST_PUT_METHODS;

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
	
	/**
	 * The activation data of a SecSign ID that is still to be created in the app (see
	 * {@link #getAppCreationQrCode(String, String, Long, AppContext, Connection)}). A browser on
	 * the mobile device opens the creation link itself and gets no QR code.
	 */
	private Map<String, Object> getCreationQrCode(String secSignId, String email, MobileUserAgentCheck client,
			AppContext appContext, Connection conn) throws ErrorCodeException
	{
		Map<String, Object> result = getAppCreationQrCode(secSignId, email, getEffectiveOrgId(), appContext, conn);
		if (client.isMobileUserAgent())
			result.remove("qrcodebase64");
		return result;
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
