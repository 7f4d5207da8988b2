// Stand-in for the unavailable PSPDFKit SDK: the editable part of a form field.
package com.pspdfkit.forms;

public class FormElement {

    private final FormField field;
    private String text;

    FormElement(FormField field) {
        this.field = field;
    }

    public FormField getFormField() {
        return field;
    }

    public String getText() {
        return text;
    }

    /** Sets the value as a user edit would, telling the provider's listeners. */
    public void setText(String text) {
        this.text = text;
        field.provider.changed(field, false);
    }

    public void reset() {
        text = null;
        field.provider.changed(field, true);
    }
}
