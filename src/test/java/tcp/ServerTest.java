/*
 * Tests the broadcasting server over loopback. A line typed into a piped System.in must reach
 * every connected client, and a removed or departed client must drop out of connlist. A client
 * accepted while a broadcast is stuck must still get the next line, and a taken port must end the
 * thread with an error. Static helpers shared with the other tcp tests swap System.in and
 * System.out, open sockets with five-second timeouts and poll conditions.
 */
package tcp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import org.junit.jupiter.api.Test;

class ServerTest {

    /**
     * Captured when the class loads, so tests that redirect System.out can restore the real
     * stream.
     */
    static final PrintStream stdout = System.out;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits at most five seconds for pcond, then asserts it. */
    static void waitFor(Condition pcond) throws Exception {
        // 500 tries spaced 10 ms apart make the five seconds, and the final check fails the test
        // with an assertion if the condition never held.
        for (int i = 0; i < 500 && !pcond.holds(); i++) {
            Thread.sleep(10);
        }
        assertTrue(pcond.holds());
    }

    /** Makes a pipe the console of the next thread that starts reading System.in. */
    static PipedOutputStream console() throws IOException {
        PipedOutputStream console = new PipedOutputStream();
        System.setIn(new PipedInputStream(console));
        return console;
    }

    static void type(PipedOutputStream pconsole, String pline) throws IOException {
        pconsole.write((pline + "\n").getBytes());
        pconsole.flush();
    }

    static ByteArrayOutputStream captureOut() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        return out;
    }

    static Socket connect(int pport) throws IOException {
        Socket sock = new Socket(InetAddress.getLoopbackAddress(), pport);
        sock.setSoTimeout(5000);
        return sock;
    }

    static String read(Socket psock) throws IOException {
        byte[] data = new byte[64];
        // A single read returns whatever has arrived, up to 64 bytes, so it suits only short lines
        // sent in one piece.
        int length = psock.getInputStream().read(data);
        return new String(data, 0, length);
    }

    Server server;
    PipedOutputStream console;
    Socket first;
    Socket second;

    void startWithTwoClients() throws Exception {
        console = console();
        server = new Server(0);
        server.setDaemon(true);
        server.start();
        // The test takes a non-null connlist as the sign that servsock is open and its port can be
        // read.
        waitFor(() -> server.connlist != null);
        first = connect(server.servsock.getLocalPort());
        second = connect(server.servsock.getLocalPort());
        waitFor(() -> server.connlist.connections.size() == 2);
    }

    @Test
    void consoleLineReachesEveryClient() throws Exception {
        startWithTwoClients();
        type(console, "hello");
        assertEquals("hello", read(first));
        assertEquals("hello", read(second));
    }

    @Test
    void removedConnectionGetsNoMoreLines() throws Exception {
        startWithTwoClients();
        Connection removed = server.connlist.connections.get(0);
        // The list's order is not relied on, so the entry is picked by matching its remote port to
        // first's local port.
        if (removed.clientsock.getPort() != first.getLocalPort()) {
            removed = server.connlist.connections.get(1);
        }
        server.remove(removed);
        type(console, "after");
        assertEquals("after", read(second));
        first.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, () -> read(first));
    }

    @Test
    void clientThatLeavesIsDropped() throws Exception {
        startWithTwoClients();
        first.close();
        waitFor(() -> server.connlist.connections.size() == 1);
    }

    @Test
    void clientJoiningMidBroadcastGetsTheNextLine() throws Exception {
        startWithTwoClients();
        boolean firstIsFirst =
                server.connlist.connections.get(0).clientsock.getPort() == first.getLocalPort();
        Socket blocked = firstIsFirst ? first : second;
        // A line of 1 << 24 bytes is meant to overfill the socket buffers, so writing it to the
        // first listed client cannot finish until that client reads.
        String big = "x".repeat(1 << 24);
        type(console, big);
        waitFor(() -> blocked.getInputStream().available() > 0);
        // The third client connects while that write is stuck, and the server is expected to add
        // it anyway.
        Socket third = connect(server.servsock.getLocalPort());
        waitFor(() -> server.connlist.connections.size() == 3);
        // Both clients are drained in full before the next line is typed.
        blocked.getInputStream().readNBytes(big.length());
        (firstIsFirst ? second : first).getInputStream().readNBytes(big.length());
        type(console, "after");
        assertEquals("after", read(third));
    }

    @Test
    void takenPortPrintsErrorAndEnds() throws Exception {
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ByteArrayOutputStream out = captureOut();
            Server taker = new Server(taken.getLocalPort());
            try {
                // Binding the port that taken holds fails, and the thread is expected to print the
                // error and end within five seconds.
                taker.start();
                taker.join(5000);
            } finally {
                System.setOut(stdout);
            }
            assertFalse(taker.isAlive());
            assertTrue(out.toString().contains("!!---Error Creating ServerSocket on Port: "
                    + taken.getLocalPort()));
        }
    }
}
