// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), kept in stubs/: ad services
// are not rebuilt here. AdError tells why an ad failed.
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
