/*
 * Common abstract parent of both shared access handlers; it declares nothing itself.
 */
package seltato;

abstract class SharedAccessHandlerBase
extends PortalRequestHandler
{
}
