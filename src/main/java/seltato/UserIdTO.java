/*
 * Carries a single user id as a transfer object; it is null until set.
 */
package seltato;

public class UserIdTO extends TransferObject
{
	private static final long serialVersionUID = 20250327001L;
	private Long userId;

	public Long getUserId()
	{
		return this.userId;
	}

	public void setUserId(Long userId)
	{
		this.userId = userId;
	}
}
