package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * A form instance ready for rendering: page size and the components in form order, each with
 * the value filled in.
 */
public class FormDocument extends TransferObject {

	/**
	 * Changing this breaks reading instances serialised with the current value.
	 */
	private static final long serialVersionUID = 20250801001L;

	private Long id;
	private Integer pageWidth;
	private Integer pageHeight;
	/**
	 * Components keep the order they were added in; the list is never null.
	 */
	private final List<FormComponent2> components = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(Integer pageWidth) {
		this.pageWidth = pageWidth;
	}

	public Integer getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(Integer pageHeight) {
		this.pageHeight = pageHeight;
	}

	public List<FormComponent2> getComponents() {
		// Returns the live list, so changes through it change this document.
		return components;
	}

	public void addComponent(FormComponent2 component) {
		components.add(component);
	}
}
