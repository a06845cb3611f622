// Stand-in for Youdao's ad SDK (com.youdao.sdk): request parameters and their builder.
package com.youdao.sdk.nativeads;

import android.location.Location;

public class RequestParameters {
    public final Location location;

    RequestParameters(Location location) {
        this.location = location;
    }

    public static final class Builder {
        private Location location;

        public Builder location(Location location) {
            this.location = location;
            return this;
        }

        public RequestParameters build() {
            return new RequestParameters(location);
        }
    }
}
