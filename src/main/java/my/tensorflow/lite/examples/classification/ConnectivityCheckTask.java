package my.tensorflow.lite.examples.classification;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Checks in the background whether a host can be reached: its name is resolved and a connection
 * to its web port is opened. The result is the host's address, or "" when it cannot be reached.
 */
public class ConnectivityCheckTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... hosts) {
        try (Socket socket = new Socket()) {
            InetAddress address = InetAddress.getByName(hosts[0]);
            socket.connect(new InetSocketAddress(address, 80), 1500);
            return address.getHostAddress();
        } catch (IOException e) {
            return "";
        }
    }
}
