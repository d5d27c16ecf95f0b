/*
 * Check-box field subclass that repeats the parent's name and size checks and otherwise draws and
 * writes exactly like CheckBoxField2.
 */
package seltato;

public class RadioButtonField extends CheckBoxField2 {



    public RadioButtonField(){

    }


    @Override
    public void validate() {
        super.validate();
        if(this.getFieldName() == null || this.getFieldName().isEmpty())
            throw new IllegalStateException("fieldName cannot be null or length of 0");

        if(this.getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");

        if(this.getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");
    }

}
