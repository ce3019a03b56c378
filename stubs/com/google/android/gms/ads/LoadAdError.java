// Stand-in for Google Mobile Ads' LoadAdError (the ad SDK is not served here): the error every ad
// request in these stand-ins ends with (code 3, "No fill.").
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** No ad is ever served here, so there is no response to describe. */
    public ResponseInfo getResponseInfo() {
        return null;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + getCode() + ", message='" + getMessage()
                + "', domain='" + getDomain() + "'}";
    }
}
