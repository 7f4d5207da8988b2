// Stand-in for the unavailable PSPDFKit SDK: its runtime exception.
package com.pspdfkit.exceptions;

public class PSPDFKitException extends RuntimeException {
    public PSPDFKitException(String message) {
        super(message);
    }
}
