/*
 * Two network helpers: a check for any interface other than loopback that is up, and a GET sent on
 * its own thread whose answer is not used.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;

public class NetUtils {

    /**
     * Whether a network interface other than loopback is up.
     */
    public static boolean isOnline() {
        try {
            // An interface that is up says nothing of a working route, so true does not promise
            // that a request succeeds.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            Utils.log("PhotoRetouch", "can't list network interfaces: " + e);
        }
        // Also false when the interface list can't be read.
        return false;
    }

    /**
     * An HTTP GET on a background thread; the answer is ignored and a failure logged.
     */
    public static void sendRequest(final String url) {
        // A new thread for each call, so a caller on the UI thread never waits on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode sends the request and waits for the status line; the body is
                    // never read.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    Utils.log("PhotoRetouch", "request failed: " + e);
                }
            }
        }).start();
    }
}
