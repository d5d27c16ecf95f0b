package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.TenantVisibility;

/**
 * Business logic around tenant visibilities
 */
public class TenantVisibilityBl extends BusinessLogic<TenantVisibility> {

	public TenantVisibilityBl(AppContext pAppContext, SecAppServerThread pSession) {
		super(pAppContext, pSession);
	}

	@Override
	protected TenantVisibility newBo() {
		return new TenantVisibility();
	}
	
	/**
	 * The tenant is visible on the parent and all its tenants
	 */
	public static final Long VISIBLE_ON_PARENT_AND_TENANTS = Long.valueOf(1);
	/**
	 * The tenant is visible only on the parent
	 */
	public static final Long VISIBLE_ONLY_ON_PARENT = Long.valueOf(2);
	/**
	 * The tenant is visible only on all its tenants
	 */
	public static final Long VISIBLE_ONLY_ON_TENANTS = Long.valueOf(3);
	
	/**
	 * Maps the three visibility constants to display names by int value. Any other value gives
	 * "Unknown"; null throws NullPointerException. The cases must stay in step with the constants.
	 */
	@NotNull
	public static String visibilityName(@NotNull final Long visibility) {
		Objects.requireNonNull(visibility, "Can't get visiblity type string because it's null");
		switch (visibility.intValue()) {
		case 1:
			return "Visible on Parent and Tenants";
		case 2:
			return "Visible only on Parent";
		case 3:
			return "Visible only on Tenants";
		default:
			return "Unknown";
		}
	}
}
