package leica.disto.api.Communication;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import leica.disto.api.Logging.LogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CTcpListener, the library's polling TCP server, run as a caller runs it. */
@RunWith(RobolectricTestRunner.class)
public class CTcpListenerTest {

    /**
     * A client's data reach the handler while the other port has no connection; a second
     * connection from the same host is closed; Terminate ends the loop.
     */
    @Test
    public void servesAClientAndStops() throws Exception {
        int[] ports;
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            ports = new int[] {a.getLocalPort(), b.getLocalPort()};
        }
        CTcpListener listener = new CTcpListener("listener", ports, LogManager.GetLogger("test"));
        StringBuffer received = new StringBuffer();
        listener.ConnectionAccept = (l, s) -> true;
        listener.DataRecv = (l, s) -> {
            byte[] b = new byte[20];
            try {
                received.append(new String(b, 0, ((Socket) s).getInputStream().read(b)));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        };
        listener.Start();
        InetAddress loopback = InetAddress.getByName("127.0.0.1"), client = InetAddress.getByName("127.0.0.5");
        try (Socket first = new Socket(loopback, ports[1], client, 0); Socket second = new Socket(loopback, ports[1], client, 0)) {
            first.getOutputStream().write("dist 1\r".getBytes());
            for (int i = 0; i < 100 && received.length() == 0; i++) Thread.sleep(50);
            assertEquals("dist 1\r", received.toString());
            second.setSoTimeout(5000);
            assertEquals(-1, second.getInputStream().read());
            listener.Terminate();
        }
    }
}
