package unnamed;

import android.content.Context;

/**
 * Stand-in for the ad service's interstitial, which can't be had here: nothing loads, so
 * isLoaded answers false and show is never reached.
 */
public class FullScreenAd {

    private String unitId;
    private AdEventListener listener;

    public FullScreenAd(Context context) {
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void load(AdParams params) {
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
