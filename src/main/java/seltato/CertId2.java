/*
 * Identifies a certificate by its issuer name and an optional serial. The hash is computed once,
 * as the issuer's hashCode XORed with the serial's. equals needs equal issuers and either two null
 * serials or equal serial bytes.
 */
package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CertId2
{
	private DistinguishedName issuer;
	private BinaryData serial;
	private int hash;
	
	public CertId2 ( @NotNull DistinguishedName issuer, byte[] serial) 
	{
		Objects.requireNonNull(issuer, "Issuer null");
		
		this.issuer = issuer;
		this.hash = issuer.hashCode();
		if ( null != serial )
		{
			this.serial = new BinaryData(serial);
			this.hash ^= this.serial.hashCode();
		}
	}
	
	@Override
	public boolean equals ( Object other )
	{
		if ( ! (other instanceof CertId2) )
		{
			return false;
		}
		
		CertId2 id = (CertId2)other;
		if ( ! id.issuer.equals(this.issuer) )
		{
			return false;
		}
		
		if ( id.serial == null != (this.serial == null) )
		{
			return false;
		}
		
		if ( null != serial )
		{
			return serial.equals(id.serial);
		}
		return true;
	}
	
	@Override
	public int hashCode()
	{
		return hash;
	}
}
