// Stand-in for the unavailable PSPDFKit SDK: options of a document save (none are needed here).
package com.pspdfkit.document;

public class DocumentSaveOptions {
}
