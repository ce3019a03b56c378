// Stand-in for Google Mobile Ads' ResponseInfo (the ad SDK is not served here): only the type
// exists, so getResponseInfo() has something to return (always null here).
package com.google.android.gms.ads;

public class ResponseInfo {

    private ResponseInfo() {
    }
}
