/*
 * A transfer object that declares no properties of its own to carry.
 */
package seltato;

public class EmptyTransferObject extends TransferObject
{
	private static final long serialVersionUID = 202402132001L;
}
