package seltato;

/**
 * Roles for (tenant) admin console access.
 */
public enum TenantRole
{
  /**
   * This is the only role. getLabel returns its display text.
   */
  TENANT_ADMIN("Tenant Administrator");

  private final String label;

  TenantRole(String label)
  {
    this.label = label;
  }

  public String getLabel()
  {
    return label;
  }
}
