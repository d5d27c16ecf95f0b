package seltato;

/**
 * One component of a form as the renderer places it: a field with its label and value, or a
 * fixed component (an image), at a position on a page.
 */
public class FormComponent2 extends TransferObject {

	/**
	 * Changing this breaks reading instances serialised with the current value.
	 */
	private static final long serialVersionUID = 20250801001L;

	private Long id;
	private String name;
	private Integer sequence;
	private Integer page;
	private Integer posX;
	private Integer posY;
	private Integer width;
	private Integer height;
	private Boolean required;
	private FieldTO field;
	private SeltaToExtendedTO component;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	/** The left edge on the page. */
	public Integer getX() {
		// The getter is getX but the setter is setPosX, so bean introspection sees two unpaired
		// properties, "x" and "posX".
		return posX;
	}

	public void setPosX(Integer posX) {
		this.posX = posX;
	}

	/** The top edge on the page. */
	public Integer getY() {
		return posY;
	}

	public void setPosY(Integer posY) {
		this.posY = posY;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	/**
	 * True only when the component is marked as required.
	 */
	public boolean isRequired() {
		// A null required counts as not required, unlike getRequired, which returns the null.
		return Boolean.TRUE.equals(required);
	}

	/** The field of a field component, null for a fixed component. */
	public FieldTO getField() {
		// Exactly one of field and component is meant to be set; nothing here enforces it.
		return field;
	}

	public void setField(FieldTO field) {
		this.field = field;
	}

	/** The fixed component (an image), null for a field component. */
	public SeltaToExtendedTO getComponent() {
		return component;
	}

	public void setComponent(SeltaToExtendedTO component) {
		this.component = component;
	}
}
