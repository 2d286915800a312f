// Stand-in for AdMob's AdRequest and its Builder (older API): an ad request with no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
