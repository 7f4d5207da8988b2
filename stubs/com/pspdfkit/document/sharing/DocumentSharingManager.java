// Stand-in for the unavailable PSPDFKit SDK: shares a document's file through the app's
// FileProvider (authority package + ".fileProvider") and a chooser.
package com.pspdfkit.document.sharing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.pspdfkit.document.PdfDocument;

public final class DocumentSharingManager {

    private DocumentSharingManager() {
    }

    public static void shareDocument(Context context, PdfDocument document, ShareAction action) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", document.getFile());
        Intent intent = new Intent(action.intentAction)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, document.getFile().getName()));
    }
}
