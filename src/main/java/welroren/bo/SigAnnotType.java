package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A type of signature annotation (the visible appearance of a signature in a PDF document). Each
 * type id also stands in a legacy form, the id plus 1000.
 */
public class SigAnnotType extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * description has no field in this class; validate reads it through getDescription.
	 */
	private static final String[] attributeNames = {
		"description"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
		checkRequired("description", getDescription());
		checkMaxLength("description", getDescription(), 255);
	}

	/** the annotation of a signature */
	public static final int SIGNATURE = 6;
	/** the annotation that shows a QR code leading to the document */
	public static final int QR_CODE = 7;
	/** the annotation of a text field */
	public static final int TEXT = 8;
	/** the offset of the legacy form of a type id */
	public static final int LEGACY_OFFSET = 1000;

	/** every type, in the order the defaults are built */
	public static final int[] ALL_TYPES = {SIGNATURE, QR_CODE, TEXT};
	/**
	 * TYPES and typeIds are the same array object as ALL_TYPES, so changing an element through one
	 * name changes it for all three.
	 */
	public static final int[] TYPES = ALL_TYPES;
	public static final int[] typeIds = ALL_TYPES;

	/**
	 * @return whether the id (current or legacy form) is that of the QR code annotation
	 */
	public static boolean isQrCodeType(Integer typeId) {
		// Accepts both forms, 7 and 1007 (QR_CODE plus LEGACY_OFFSET); null gives false.
		return typeId != null && (typeId.intValue() == QR_CODE || typeId.intValue() == QR_CODE + LEGACY_OFFSET);
	}
}
