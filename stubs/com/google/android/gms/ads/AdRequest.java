// Stand-in for Google Mobile Ads' AdRequest (the ad SDK is not served here): an empty request
// object made with new AdRequest.Builder().build(). It carries nothing, since no ad is ever served.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
