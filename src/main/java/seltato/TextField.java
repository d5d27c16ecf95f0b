/*
 * Text field with no behaviour beyond its PdfTextField parent.
 */
package seltato;

public class TextField extends PdfTextField {

}
