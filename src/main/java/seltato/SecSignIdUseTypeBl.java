package seltato;

import welroren.mobile.bo.SecSignIDUseType;

/**
 * <p>
 * Title: Business logic for SecSignIDUseType
 * </p>
 * <p>
 * Description: manage SecSignIDUseType business objects in the database
 * </p>
 */
public class SecSignIdUseTypeBl extends BusinessLogic<SecSignIDUseType> {

	/**
	 * Primary use types; loginUseTypeIds is a subset of these.
	 */
	public static final int[] primaryUseTypeIds = { 3, 4, 5, 34, 15, 16, 28, 29, 31, 32, 35, 36, 46, 47, 39, 40 };

	public static final int[] loginUseTypeIds = { 3, 28, 31, 35, 46, 39 };

	/**
	 * Secondary types, disjoint from the primary ones that findUsesSince joins them with.
	 */
	public static final int[] secondaryUseTypeIds = { 1, 22, 23, 25, 12, 11, 27, 7, 8, 9, 33 };

	public SecSignIdUseTypeBl(final AppContext context, final SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected SecSignIDUseType newBo() {
		return new SecSignIDUseType();
	}

}
