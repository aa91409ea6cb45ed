/*
 * Plays the server with a loopback listener. It types a line into a piped console and expects the
 * client to put that line on the socket. It then sends a line back and waits for it to show up on
 * captured standard output.
 */
package tcp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;

class ClientTest {

    @Test
    void sendsConsoleLinesAndPrintsWhatArrives() throws Exception {
        try (ServerSocket servsock = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            servsock.setSoTimeout(5000);
            // Both redirections happen before start, so the client thread finds the pipe and the
            // capture in place.
            PipedOutputStream console = ServerTest.console();
            ByteArrayOutputStream out = ServerTest.captureOut();
            try {
                Client client = new Client("127.0.0.1", servsock.getLocalPort());
                client.setDaemon(true);
                client.start();
                Socket sock = servsock.accept();
                sock.setSoTimeout(5000);
                ServerTest.type(console, "hi");
                assertEquals("hi", ServerTest.read(sock));
                sock.getOutputStream().write("back\n".getBytes());
                ServerTest.waitFor(() -> out.toString().contains("back"));
            } finally {
                // Puts the real System.out back even if an assertion fails.
                System.setOut(ServerTest.stdout);
            }
        }
    }
}
