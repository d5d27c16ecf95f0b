package seltato;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A Swing text field for a calendar date, entered and shown as day.month.year (dd.MM.yyyy).
 */
public class DateInputField extends JTextField {

    private static final long serialVersionUID = 1L;

    private static final String PATTERN = "dd.MM.yyyy";

    public DateInputField() {
        // Ten columns fit one date of the form dd.MM.yyyy.
        super(10);
    }

    /**
     * Shows the given date; null empties the field.
     *
     * @param date the date to be shown
     */
    public void setDate(Date date) {
        setText(null == date ? "" : newFormat().format(date));
    }

    /**
     * @return the date entered, null if the field is empty
     * @throws ParseException if the text is not a date of the form dd.MM.yyyy
     */
    public Date getDate() throws ParseException {
        // Surrounding blanks are dropped, so a field of only spaces reads as no date.
        String text = getText().trim();
        if (text.isEmpty()) {
            return null;
        }
        return newFormat().parse(text);
    }

    /**
     * A new format for each call, since SimpleDateFormat keeps state while it parses and formats.
     */
    private static SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        // Strict parsing rejects a date such as 31.02.2024 instead of rolling it over into March.
        format.setLenient(false);
        return format;
    }
}
