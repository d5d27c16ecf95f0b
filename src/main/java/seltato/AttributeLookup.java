package seltato;

/**
 * Looks up a value stored under a binary name, such as the encrypted key stored under the DER
 * encoding of a recipient certificate.
 */
public interface AttributeLookup extends SignatureOptions
{
	/**
	 * @return the value stored under the name, null if there is none
	 */
	byte[] getAttribute(byte[] name);
}
