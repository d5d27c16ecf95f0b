/*
 * Carries one downloadable certificate stack: a name, two URL strings and the stack bytes, with
 * DateChanged listed as an attribute. Only the name and the bytes have setters. The class declares
 * no id and no standard attributes.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class CertStackDownld
extends Entity {
	
	private static final long serialVersionUID = 20180827001L;

	private String certStackName;
	private String certStackNameUrl;
	private String certStackUrl;
	/**
	 * Getter and setter pass this array by reference, without copying.
	 */
	private byte[] certStack;
	
	/**
	 * Protected, static and not final; DateChanged has no field in this class.
	 */
	protected static String[] attributeNames = {
		"CertStackName", 
		"CertStackNameURL", 
		"CertStackURL", 
		"DateChanged", 
		"certStack", 
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean hasStandardAttributes() { 
		return false;
	}

	public String getCertStackName() { 
		return certStackName; 
	}

	public void setCertStackName(String certStackName) {
		this.certStackName = certStackName; 
	}
	
	public String getCertStackNameUrl() { 
		return certStackNameUrl; 
	}

	public String getCertStackUrl() { 
		return certStackUrl; 
	}

	public byte[] getCertStack() {
		return certStack;
	}

	public void setCertStack(byte[] certStack) {
		this.certStack = certStack;
	}

	@Override
	public boolean hasIdAttribute() { 
		return false; 
	}
}
