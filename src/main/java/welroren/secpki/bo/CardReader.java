/*
 * Holds one card reader's stored settings: server id, reader type, port, PC/SC reader name, active
 * flag and activation date. A second group of fields holds the reader's live state: enabled, card
 * inserted, PIN verified, a handle, ATR, card certificate, PIN hash and owner. Only the first
 * group is named in attributeNames. getNames (StringListProvider) returns the names of three of
 * the live boolean flags. validate needs every stored setting except the activation date.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;
import seltato.LookupException;
import seltato.StringListProvider;

import welroren.bo.BoErrorType;

public class CardReader
extends Entity
implements StringListProvider {

	private static final long serialVersionUID = 20211122001L;

	private Long secPkiServerId;
	private Long cardReaderTypeId;
	private Integer port;
	private String pcscReaderName;
	private Boolean active;
	private Date activationDate;

	/**
	 * This class has getters but no setters for these state fields, so within it they keep their
	 * defaults: false, null, or -1 for readerHandle.
	 */
	private boolean enabled;
	private boolean cardInserted;
	private boolean pinVerified;
	/**
	 * Starts at -1 rather than 0.
	 */
	private long readerHandle = -1;
	private byte [] atr;
	private byte[] cardCertificate;
	private byte[] pinHash;
	private Long ownerUserId;

	private static final String[] attributeNames = {
		"SecPKIServerId", 
		"CardReaderTypeID", 
		"port", 
		"pcscReaderName", 
		"Active", 
		"ActivationDate"
	};
	
	/**
	 * One name for each boolean state flag, in field order: enabled, cardInserted, pinVerified.
	 */
	private static final String[] statusFlagNames = {
		"Enabled", 
		"CardInserted", 
		"PinVerified"
	};

	/**
	 * Returns the current attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Checks in order and throws on the first null: server id, reader type, Active, Port, reader
	 * name; activationDate may be null.
	 */
	@Override
	public void validate() throws LookupException {
		if (this.getSecPkiServerId() == null) {
			throw new LookupException(this, "SecPKIServerId", BoErrorType.MISSING_VALUE);
		}
		if (this.getCardReaderTypeId() == null) {
			throw new LookupException(this, "CardReaderTypeID", BoErrorType.MISSING_VALUE);
		}
		if (this.getActive() == null) {
			throw new LookupException(this, "Active", BoErrorType.MISSING_VALUE);
		}
		if (this.getPort() == null) {
			throw new LookupException(this, "Port", BoErrorType.MISSING_VALUE);
		}
		if (this.getPcscReaderName() == null) {
			throw new LookupException(this, "PcscReaderName", BoErrorType.MISSING_VALUE);
		}
	}

	public Long getSecPkiServerId() {
		return secPkiServerId;
	}

	public void setSecPkiServerId(Long secPkiServerId) {
		this.secPkiServerId = secPkiServerId;
	}

	/**
	 * @return the id of the SecPKI server the reader is attached to
	 */
	public Long getServerNodeId() {
		// Returns the same field as getSecPkiServerId.
		return secPkiServerId;
	}

	public Long getCardReaderTypeId() {
		return cardReaderTypeId;
	}

	public void setCardReaderTypeId(Long cardReaderTypeId) {
		this.cardReaderTypeId = cardReaderTypeId;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getPcscReaderName() {
		return pcscReaderName;
	}

	public void setPcscReaderName(String pcscReaderName) {
		this.pcscReaderName = pcscReaderName;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getActive() { 
		return active; 
	}

	/**
	 * No setter in this class, so the activation date stays null unless set elsewhere.
	 */
	public Date getActivationDate() {
		return activationDate;
	}

	public boolean isCardInserted() {
		return cardInserted;
	}

	public boolean isPinVerified() {
		return pinVerified;
	}

	public boolean isEnabled() { 
		return enabled; 
	}

	public long getReaderHandle() { 
		return readerHandle; 
	}
	
	public byte[] getAtr() {
		return atr;
	}

	public byte[] getCardCertificate() {
		return cardCertificate;
	}

	public byte[] getPinHash() {
		return pinHash;
	}

	public Long getOwnerUserId() {
		return ownerUserId;
	}

	@Override
	public String toString() {
		// Prints only type, port and server id, for example "card reader type ID=2, port=1, SecPKI
		// ID=5".
		return "card reader type ID=" + cardReaderTypeId	
			+ ", port=" + port 
			+ ", SecPKI ID=" + secPkiServerId;
	}

	/**
	 * Returns the status flag names, not the attribute names.
	 */
	@Override
	public String[] getNames() {
		return statusFlagNames;
	}
}
