/*
 * Carries a request to add one user to, or take them out of, groups given by ids or names. It is
 * filled from a request map through TransferObject.fromMapWithAliases, whose per-property hook
 * convertValue is overridden here for the ids and the add flag.
 */
package seltato;

import java.util.ArrayList;
import java.util.List;

public class GroupFilterTO extends TransferObject
{
	private static final long serialVersionUID = 20250910001L;
	private Boolean addToGroup;
	private List<String> groupNames;
	private List<Long> groupIds;
	private Long userId;

	public Boolean getAddToGroup()
	{
		return this.addToGroup;
	}

	public List<String> getGroupNames()
	{
		return this.groupNames;
	}

	public List<Long> getGroupIds()
	{
		return this.groupIds;
	}

	public Long getUserId()
	{
		return this.userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}

	/** Whether the user is added to the groups (else taken out of them); the request's "add". */
	public void setAdd(Boolean add)
	{
		this.addToGroup = add;
	}

	public void setGroupNames(List<String> groupNames)
	{
		this.groupNames = groupNames;
	}

	public void setGroupIds(List<Long> groupIds)
	{
		this.groupIds = groupIds;
	}

	@Override
	protected Object convertValue(String property, Object value, Class<?> destType)
	{
		// Each entry is turned into text and then parsed, so [3, "7"] gives [3, 7]. A non-numeric
		// or null entry throws NumberFormatException; fromMapWithAliases catches it as an
		// IllegalArgumentException, logs it and leaves groupIds unset.
		if (property.equalsIgnoreCase("groupIds")) {
			List<Long> ids = new ArrayList<>();
			if (value instanceof List && !((List<?>) value).isEmpty()) {
				for (Object entry : (List<?>) value) {
					ids.add(Long.valueOf(String.valueOf(entry)));
				}
			}
			// A missing value, a non-list value or an empty list all yield an empty list, never
			// null.
			return ids;
		}
		if (property.equalsIgnoreCase("add")) {
			// Only the text "true", in any case, gives TRUE; null and anything else give FALSE.
			return Boolean.valueOf(String.valueOf(value));
		}
		return super.convertValue(property, value, destType);
	}
}
