package seltato;

import welroren.mobile.bo.LoginType;

/**
 * The codes are what fromCode() maps back from, so they must stay unique and unchanged.
 */
public enum LoginMethod
{
	TWO_FACTOR(1),
	PASSWORD(2),
	TWO_STEP(3),
	MAIL_OTP_WITH_PW(4),
	TOTP_WITH_PW(5),
	FIDO_WITH_PW(6),
	FIDO(7);

	private final int code;

	private LoginMethod(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * A null or unknown code gives null.
	 */
	public static LoginMethod fromCode(Integer code)
	{
		if (code == null)
		{
			return null;
		}

		for (LoginMethod method : values())
		{
			if (code == method.getCode())
			{
				return method;
			}
		}

		return null;
	}

	public static LoginMethod fromLongCode(Long code)
	{
		if (code == null)
		{
			return null;
		}

		// Values outside the int range wrap in intValue() before the lookup.
		return fromCode(code.intValue());
	}

	/**
	 * Checks if the current login method is available for the login phase
	 *
	 * @return true if this method is set to login!
	 */
	public boolean isLoginAllowed()
	{
		return LoginType.isLoginAllowed(code);
	}

	/**
	 * Checks if the current login method is available for the onboarding phase
	 *
	 * @return true if this method is set to be used for onboarding
	 */
	public boolean isOnboardingAllowed()
	{
		return LoginType.isOnboardingAllowed(code);
	}

	public LoginMethod getParentMethod()
	{
		return fromCode(LoginType.getParentType(getCode()));
	}

	public Integer getResourceId()
	{
		// TWO_FACTOR and TWO_STEP share resource 3, and both FIDO variants share 46.
		switch (code)
		{
			case (1):
			case (3):
				return 3;
			case (2):
				return 28;
			case (4):
				return 31;
			case (5):
				return 35;
			case (6):
			case (7):
				return 46;
			default:
				return null;
		}
	}

	public String getLoginTypeName()
	{
		return LoginType.getName(code);
	}

	public String getLoginTypeDescription()
	{
		return LoginType.getDescription(code);
	}

	/**
	 * @return the name of the REST path of the login or onboarding step of this method
	 */
	public String getPathName()
	{
		return LoginType.getPathName(code);
	}
}
