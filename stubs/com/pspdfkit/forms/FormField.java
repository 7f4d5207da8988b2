// Stand-in for the unavailable PSPDFKit SDK: a named form field with one element.
package com.pspdfkit.forms;

public class FormField {

    final FormProvider provider;
    private final String name;
    private final FormElement element = new FormElement(this);

    FormField(FormProvider provider, String name) {
        this.provider = provider;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public FormElement getFormElement() {
        return element;
    }
}
