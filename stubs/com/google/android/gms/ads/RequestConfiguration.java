// Stand-in for Google Mobile Ads' RequestConfiguration (the ad SDK is not served here): holds the
// test device ids given to its Builder.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestConfiguration {

    private final List<String> testDeviceIds;

    private RequestConfiguration(List<String> testDeviceIds) {
        this.testDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private List<String> testDeviceIds = Collections.emptyList();

        public Builder() {
        }

        public Builder setTestDeviceIds(List<String> ids) {
            this.testDeviceIds = (ids == null)
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(ids));
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(testDeviceIds);
        }
    }
}
