// Stand-in for the unavailable PSPDFKit SDK: form listener interfaces.
package com.pspdfkit.forms;

import androidx.annotation.NonNull;

public final class FormListeners {

    private FormListeners() {
    }

    public interface OnFormFieldUpdatedListener {
        void onFormFieldUpdated(@NonNull FormField formField);

        void onFormFieldReset(@NonNull FormField formField, @NonNull FormElement formElement);
    }
}
