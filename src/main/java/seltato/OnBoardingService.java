/*
 * Exposes a SecSign ID's onboarding state through the OnBoardingRest base. The caller must hold
 * both the getOnBoardingState and the getOnBoardingQrCode permission before buildOnBoardingStatus
 * runs with its flag set to true.
 */
package seltato;

import java.sql.Connection;
import java.util.Map;

public class OnBoardingService extends OnBoardingRest {

	@Override
	protected Map<String, Object> getOnBoardingState(final String secSignId, final AppContext appContext, final Connection conn) throws ErrorCodeException {
		if (!AccessChecker.hasAccess("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingState", appContext, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getUsername() + "' is not allowed to get state of onboarding process of a secsign id.", 403/* FORBIDDEN */);
		}
		// Both rules must pass; failing either gives the same 403 message.
		if (!AccessChecker.hasAccess("welroren.secsignid.rest.v2.OnBoarding.getOnBoardingQrCode", appContext, conn)) {
			throw new ErrorCodeException("User '" + AccessChecker.getUsername() + "' is not allowed to get state of onboarding process of a secsign id.", 403/* FORBIDDEN */);
		}

		return buildOnBoardingStatus(secSignId, true, appContext, conn);
	}

}
