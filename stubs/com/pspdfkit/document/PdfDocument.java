// Stand-in for the unavailable PSPDFKit SDK: a PDF file with in-memory form values.
package com.pspdfkit.document;

import androidx.annotation.NonNull;

import com.pspdfkit.forms.FormProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class PdfDocument {

    private final File file;
    private final FormProvider formProvider = new FormProvider();

    private PdfDocument(File file) {
        this.file = file;
    }

    /** Opens a file that starts with the PDF header. */
    public static PdfDocument open(@NonNull File file) throws IOException {
        byte[] header = new byte[5];
        try (InputStream in = new FileInputStream(file)) {
            if (in.read(header) != 5 || !"%PDF-".equals(new String(header, StandardCharsets.US_ASCII))) {
                throw new IOException("Not a PDF: " + file);
            }
        }
        return new PdfDocument(file);
    }

    public File getFile() {
        return file;
    }

    public FormProvider getFormProvider() {
        return formProvider;
    }

    /** True once a form field changed since the document was opened. */
    public boolean wasModified() {
        return formProvider.hasChanges();
    }
}
