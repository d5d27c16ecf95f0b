/*
 * Carries a single tenant id as a transfer object; it is null until set.
 */
package seltato;

public class TenantIdTO extends TransferObject
{
	private static final long serialVersionUID = 20241011001L;
	private Long tenantId;

	public Long getTenantId()
	{
		return this.tenantId;
	}

	public void setTenantId(Long tenantId)
	{
		this.tenantId = tenantId;
	}
}
