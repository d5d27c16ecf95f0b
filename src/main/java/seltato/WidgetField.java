/*
 * Base for form field data items that place a widget on a page. The constructor validates the
 * name, page and location, then stores them with defaults. Subclasses build the concrete
 * annotation in toAnnotation and call applyProperties to copy the shared settings onto it. Border
 * width starts at 1 and visible at true, while the colors and border style start as null.
 */
package seltato;

import java.awt.Color;

public abstract class WidgetField extends FormFieldDataItem
{

	private static final long serialVersionUID = 531287334985686609L;
	protected final int pageNumber;
	protected final PdfFieldParent rect;
	private Color borderColor;
	private Color textColor;
	private int borderWidth;
	private boolean visible;
	private Color backgroundColor;
	private Fonts.StandardFont borderStyle;
	private Boolean required = Boolean.FALSE;
	protected String value2;

	
	protected WidgetField(String name, Object value, int pageNumber, PdfFieldParent rect, boolean required) throws PdfException
	{
		super(name, value);		
		
		// An empty name, a negative page, a null rect or a rect outside the media box each throws
		// PdfException; page zero is accepted.
		if (StringUtils.isNullOrEmpty(name)) throw new PdfException("Cannot add a formfield at page number "+pageNumber+". The formfield name is null.");
		if (pageNumber < 0) throw new PdfException("Cannot add a formfield at page number "+pageNumber+". The page number must be positive.");
		if (rect ==null) throw new PdfException("Cannot add a formfield at page number "+pageNumber+". The location is null.");
		if (!rect.isWithinMediaBox()) throw new PdfException("Cannot add a formfield at page number "+pageNumber+" at location "+rect+". The location is not within the mediabox.");
		
		this.pageNumber = pageNumber;
		this.rect = rect;
		
		// apply defaults
        this.borderWidth = 1;
        this.visible = true;

        // The constructor argument replaces the FALSE initializer, so required always reflects the
        // caller's value.
        this.required = required;
	}


	/**
	 * Converts this data item to a form field.
	 * @return the form field
	 */
	@Converter
	public abstract FormField toAnnotation();

	
	/**
	 * Copies the name, tooltip, rect shape, colors, border width and visibility onto the given
	 * field and returns that same field.
	 */
	protected FormField applyProperties(FormField field)
	{		
		field.setFieldName (this.getName());
		field.setTooltip(this.getTooltip());
		field.setBackgroundShape(rect.toShape());
		
		//borderColor
		field.setBackgroundColor(borderColor);
		
		//textColor
		field.setBorderColor(this.textColor);

		field.setBorderWidth(borderWidth);
		
		field.setVisible(visible);
		
		field.setFontColor(backgroundColor);
		
		return field;
	}

	
	public int getPageNumber()
	{
		return pageNumber;
	}

	
	public PdfFieldParent getRect()
	{
		return rect;
	}

	
	/**
	 * The tooltip is value2, which only setValue writes; it is separate from the value passed to
	 * the constructor.
	 */
	public String getTooltip()
	{
		return value2;
	}


	public boolean isVisible()
	{
		return visible;
	}

	
	public void setValue(String value)
	{
		this.value2 = value;
	}


	public Color getBackgroundColor()
	{
		return backgroundColor;
	}


	/**
	 * @return the borderStyle
	 */
	public Fonts.StandardFont getBorderStyle()
	{
		return borderStyle;
	}


	public void setBorderWidth(int borderWidth)
	{
		this.borderWidth = borderWidth;
	}


	/**
	 * @return the required
	 */
	public Boolean getRequired()
	{
		return required;
	}

}
