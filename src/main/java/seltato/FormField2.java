/*
 * Classifies PDF button fields from their dictionary flags and parent, and reads their on/off
 * state. createButtonField checks the parent before the field itself to pick a radio widget, radio
 * group, push button or checkbox wrapper. The static true and false word sets decide, ignoring
 * case, how state strings are read.
 */
package seltato;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FormField2 extends FormField3 {
    /**
     * Input is lowercased before lookup, so "OFF", "Off" and "off" are all false values. A string
     * in neither set, such as "maybe", is neither true nor false.
     */
    private static final Set<String> FALSE_VALUES  = Stream.of("no", "nein", "off", "false", "0").collect(Collectors.toCollection(HashSet::new));
    private static final Set<String> TRUE_VALUES   = Stream.of("yes", "ja", "on", "true", "1").collect(Collectors.toCollection(HashSet::new));

    public static boolean isTrueValue(String value) {
        if(value == null)
            return false;
        return TRUE_VALUES.contains(value.toLowerCase());
    }

    public static boolean isFalseValue(String value) {
        if(value == null)
            return false;
        return FALSE_VALUES.contains(value.toLowerCase());
    }

    public static FormField2 createButtonField(PdfDictionary dictionary) throws ParseException {
        FormField2 field = new FormField2(dictionary);
        FormField2 parent = null;

        PdfDictionary parentDictionary = dictionary.getAs("Parent", PdfDictionary.class);
        if (parentDictionary != null)
            parent = new FormField2(parentDictionary);

        // A parent with no flags at all also counts as a radio group. This check runs before the
        // group check, so a kid without FT under such a parent becomes a RadioButtonWidget even if
        // it has Kids of its own.
        boolean isRadioGroupWidget = parent != null && (parent.isRadioButton() || !parent.hasFlags());
        if (isRadioGroupWidget && !field.getDictionary().containsKey("FT"))
            return new RadioButtonWidget(dictionary);

        boolean hasKids = field.dictionary.containsKey("Kids");
        if (field.isRadioButton() || (!field.hasFlags() && hasKids)) 
            return new RadioButtonGroup(field);

        if (field.isPushButton())
            return field;

        // Reaching here means the field is neither radio nor push, so isCheckBox holds and the
        // CheckBoxField3 constructor does not throw.
        return new CheckBoxField3(field);
    }

    protected FormField2(PdfDictionary dictionary) throws ParseException {
        super(dictionary);
    }

    public boolean isRadioButton() {
        return hasFlag(32768);
    }

    public boolean isPushButton() {
        return hasFlag(65536);
    }

    public boolean isCheckBox() {
        return !isPushButton() && !isRadioButton();
    }

    public String getButtonType() {
        if (isRadioButton())
            return "RadioButton";
        if (isPushButton())
            return "PushButton";
        return "Checkbox";
    }

    public Boolean getState() throws ParseException {
        String value = super.getValue();

        // A missing value reads as unchecked, and an unrecognised string raises ParseException
        // carrying the dictionary's offset.
        if(value == null)
            return false;
        else if(isFalseValue(value))
            return false;
        else if(isTrueValue(value))
            return true;
        else
            throw new ParseException("Value " + value + " is neither On state nor Off state", dictionary.getOffset());
    }

    public boolean hasOnOffState() {
        String fieldValue = super.getValue();

        if(fieldValue == null)
            return false;
        else
            return isFalseValue(fieldValue) || isTrueValue(fieldValue);
    }
}
