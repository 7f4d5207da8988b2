// Stand-in for the unavailable PSPDFKit SDK: a document's form fields, held in memory.
package com.pspdfkit.forms;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FormProvider {

    private final Map<String, FormField> fields = new LinkedHashMap<>();
    private final List<FormListeners.OnFormFieldUpdatedListener> listeners = new CopyOnWriteArrayList<>();
    private boolean changed;

    public void addOnFormFieldUpdatedListener(FormListeners.OnFormFieldUpdatedListener listener) {
        listeners.add(listener);
    }

    /** The stand-in reads no field list from the file: a field exists once it is asked for. */
    public FormField getFormFieldWithFullyQualifiedName(String name) {
        return fields.computeIfAbsent(name, n -> new FormField(this, n));
    }

    public boolean hasChanges() {
        return changed;
    }

    void changed(FormField field, boolean reset) {
        changed = true;
        for (FormListeners.OnFormFieldUpdatedListener listener : listeners) {
            if (reset) {
                listener.onFormFieldReset(field, field.getFormElement());
            } else {
                listener.onFormFieldUpdated(field);
            }
        }
    }
}
