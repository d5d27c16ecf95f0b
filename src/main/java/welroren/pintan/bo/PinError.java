package welroren.pintan.bo;

import java.util.Date;

import seltato.Entity;

/**
 * The class PinError stores a PIN together with its id and the date it was used.
 * 
 */
public class PinError extends Entity {

	private static final long serialVersionUID = 100010L;

	protected Long pinId;

	protected String pin;

	protected Date dateUsed;

	private static final String[] attributeNames = { "pinId", "PIN", "dateUsed" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Sets the id of the entity.
	 * 
	 * @param pinId
	 *            Id of the entity
	 */
	public void setPinId(Long pinId) {
		this.pinId = pinId;
	}

	/**
	 * Sets the PIN.
	 * 
	 * @param pin
	 *            PIN
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}

	/**
	 * Sets the date, when this pin was used last.
	 * 
	 * @param dateUsed
	 *            date, when this PIN was used for the last time
	 */
	public void setDateUsed(Date dateUsed) {
		this.dateUsed = dateUsed;
	}

	public Long getPinId() {
		return pinId;
	}

	public String getPin() {
		return pin;
	}

	public Date getDateUsed() {
		return dateUsed;
	}

	// Entity methods .................................................................

	/**
	 * @see seltato.Entity#getKeyAttributes()
	 */
	@Override
	public String getKeyAttributes() {
		// Records are found by the PIN value itself, and hasIdAttribute below returns false, so
		// there is no separate generated id to look them up by.
		return "Pin";
	}

	/**
	 * @see seltato.Entity#hasIdAttribute()
	 */
	@Override
	public boolean hasIdAttribute() {
		return false;
	}

	/**
	 * @see seltato.Entity#hasDefaultAttributes()
	 */
	@Override
	public boolean hasDefaultAttributes() {
		return false;
	}

}
