package unnamed;

/**
 * Stand-in for the ad service's listener base: each event does nothing unless overridden.
 */
public class AdEventListener {

    public void onLoaded() {
    }

    public void onFailed(int errorCode) {
    }

    public void onClosed() {
    }

    public void onLeftApplication() {
    }

    public void onOpened() {
    }
}
