/*
 * Wraps a single text string, read through getText and used as the caption of a MailSettingsGroup.
 */
package seltato;

public class Label extends TransferObject {

    private static final long serialVersionUID = 20250211001L;

    private String text;

    public String getText() {
        return this.text;
    }
}
