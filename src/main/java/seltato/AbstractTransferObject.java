package seltato;

/**
 * Another descendant of {@link TransferObject}. Offers no further implementation or members.
 */
public abstract class AbstractTransferObject extends TransferObject
{
}
