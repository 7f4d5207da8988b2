// Stand-in for the unavailable PSPDFKit SDK: how a document is shared.
package com.pspdfkit.document.sharing;

import android.content.Intent;

public enum ShareAction {
    SEND(Intent.ACTION_SEND);

    final String intentAction;

    ShareAction(String intentAction) {
        this.intentAction = intentAction;
    }
}
