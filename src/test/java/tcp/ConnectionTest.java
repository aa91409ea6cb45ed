/*
 * Wraps the ends of a loopback socket pair in Connection. The first test pins down what readln
 * returns as bytes trickle in. The second checks that raw bytes cross in both directions. Each
 * test gets a fresh pair, which is closed after it.
 */
package tcp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConnectionTest {

    Socket near;
    Socket far;

    @BeforeEach
    void connectPair() throws IOException {
        // The listener only forms the pair, and closing it leaves the accepted socket open.
        try (ServerSocket servsock = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            servsock.setSoTimeout(5000);
            far = ServerTest.connect(servsock.getLocalPort());
            near = servsock.accept();
            near.setSoTimeout(5000);
        }
    }

    @AfterEach
    void closePair() throws IOException {
        near.close();
        far.close();
    }

    @Test
    void readlnReturnsWhatHasArrivedUpToNewline() throws Exception {
        Connection conn = new Connection(near);
        assertNull(conn.readln());
        OutputStream out = far.getOutputStream();
        out.write("hi\npar".getBytes());
        // Waits until all six bytes are buffered, so the readln calls that follow see all of them.
        ServerTest.waitFor(() -> conn.socIn.available() >= 6);
        assertEquals("hi", conn.readln());
        // The unterminated tail comes back as a line of its own, so the newline that arrives
        // later, read on its own, is expected to yield null rather than an empty string.
        assertEquals("par", conn.readln());
        out.write("\n".getBytes());
        ServerTest.waitFor(() -> conn.socIn.available() >= 1);
        assertNull(conn.readln());
    }

    @Test
    void bytesCrossBothWays() {
        Connection nearConn = new Connection(near);
        Connection farConn = new Connection(far);
        nearConn.write(new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, farConn.read(3));
        farConn.write(new byte[] {4, 5});
        assertArrayEquals(new byte[] {4, 5}, nearConn.read(2));
    }
}
