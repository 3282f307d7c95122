// Stand-in for Facebook Audience Network's AdError, written for this project: not the vendor's
// code. Carries the message the listeners log.
package com.facebook.ads;

public class AdError {

    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
