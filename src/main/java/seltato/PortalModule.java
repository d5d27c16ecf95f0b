/*
 * Module constants; every service shown here registers with PORTAL in its Service annotation.
 */
package seltato;

public enum PortalModule
{
	IDSERVER,
	SIGNATURE_PORTAL,
	PORTAL
}
