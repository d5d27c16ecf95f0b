/*
 * Records one revocation list import: the list's hash, its thisUpdate and nextUpdate dates, the
 * import date, the raw bytes, entry counts, a CRL number and the trusted CA URL id. It is a plain
 * bean with no validate override, so nothing is checked here.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.BinaryData;
import seltato.Entity;

public class CRLHistory extends Entity {

	private static final long serialVersionUID = 100030L;

	private String crlHash;
	private Date thisUpdate;
	private Date nextUpdate;
	private Date importDate;
	private byte [] crl;
	/**
	 * Has no entry in attributeNames, unlike the other fields.
	 */
	private BinaryData crlSource;
	private Long trustedCaUrlId;

	/**
	 * crlCount and crlNewCount are Integer; crlNumber is Long.
	 */
	private Integer crlCount;
	private Integer crlNewCount;
	private Long crlNumber;

	
	/**
	 * Ten names; CRLRemovedCount has no matching field in this class. The array is static and not
	 * final, and defAttributes returns it without copying.
	 */
	private static String[] attributeNames = {
		"CRLHash", 
		"ThisUpdate", 
		"NextUpdate",
		"Import",
		"CRLCount",
		"CRLNewCount",
		"CRLRemovedCount",
		"CRLNumber",
		"TrustedCAURLId",
		"CRL"
	};

	/**
	 * Returns the current attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public BinaryData getCrlSource() {
		return crlSource;
	}

	public void setCrlSource(BinaryData crlSource) {
		this.crlSource = crlSource;
	}

	public String getCrlHash() {
		return crlHash;
	}

	public void setCrlHash(String crlHash) {
		this.crlHash = crlHash;
	}

	public Date getThisUpdate() {
		return thisUpdate;
	}

	public void setThisUpdate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	public Date getImportDate() { 
		return importDate;
	}
	
	public void setImportDate(Date importDate) {
		this.importDate = importDate;
	}

	public byte[] getCrl() { 
		return crl; 
	}
	
	/**
	 * Stores the caller's array itself, so later writes to it change the stored list bytes.
	 */
	public void setCrl(byte[] crl) { 
		this.crl = crl; 
	}

	public void setTrustedCaUrlId(Long trustedCaUrlId) {
		this.trustedCaUrlId = trustedCaUrlId;
	}

	public Long getTrustedCaUrlId() {
		return trustedCaUrlId;
	}

	public void setCrlCount(Integer crlCount) {
		this.crlCount = crlCount;
	}

	public Integer getCrlCount() {
		return crlCount;
	}

	public void setCrlNewCount(Integer crlNewCount) {
		this.crlNewCount = crlNewCount;
	}

	public Integer getCrlNewCount() {
		return crlNewCount;
	}

	public void setCrlNumber(Long crlNumber) {
		this.crlNumber = crlNumber;
	}

	public Long getCrlNumber() {
		return this.crlNumber;
	}

}
