/*
 * Accepts incoming TCP connections on a server socket in its own thread, wraps each in a
 * Connection that is started and kept in a shared list, and lets the owning Server broadcast to
 * every listed connection or drop one.
 */
package tcp;

import java.net.ServerSocket;
import java.util.Vector;

public class ConnectionListener extends Thread {

    ServerSocket servsock;
    Server server;
    /**
     * Vector is synchronized, so adds from the accept loop and removes from connection threads can
     * happen at the same time.
     */
    Vector<Connection> connections;
    boolean stopped;

    public ConnectionListener(ServerSocket pservsock, Server pserver) {
        servsock = pservsock;
        server = pserver;
        connections = new Vector<Connection>();
    }

    @Override
    public void run() {
        stopped = true;
        // With no server socket there is nothing to accept, so the thread ends at once.
        if (servsock == null) {
            return;
        }
        System.out.println("Listening for connection on port: "
                + servsock.getLocalPort());
        while (true) {
            try {
                Connection conn = new Connection(servsock.accept());
                connections.add(conn);
                // The server reference lets the connection remove itself from this list once its
                // peer has closed.
                conn.server = server;
                conn.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void remove(Connection pcon) {
        connections.remove(pcon);
    }

    public void writeToAll(String message) {
        // A copy is walked, so a connection added or removed meanwhile cannot break the loop.
        for (Connection conn : new Vector<Connection>(connections)) {
            conn.write(message);
        }
    }
}
