/*
 * Immutable name and value pair describing one form field change. Equality and hashing use only
 * the name, so a set keeps at most one item per name regardless of value.
 */
package seltato;

import java.io.Serializable;

/**
 * Data class that holds pdf form parameters to change in the pdf document
 * 
 */
public class FormFieldDataItem implements Serializable {

	private static final long serialVersionUID = 20230102001L;

	protected final String name;

	protected final Object value;

	public FormFieldDataItem(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FormFieldDataItem))
			return false;

		return name.equals(((FormFieldDataItem) obj).name);
	}

	@Override
	public String toString() {
		return "PDFFormFieldDataItem [name=" + name + ", value=" + value + "]";
	}

}
