/*
 * Opens a server socket on the chosen port, 25712 by default, and starts a ConnectionListener to
 * accept clients on it. It then reads console lines and sends each one to every connected client,
 * sleeping between reads for a time given by a ThreadTimmer. The listener is created only in run,
 * after the socket opens, so remove and writeToAll rely on run having got that far. Each
 * Connection calls remove when its peer closes.
 */
package tcp;

import MJKUtil.ThreadTimmer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * This class creates a TCP server socket if given a portNumber
 * and sends console input to all connected clients.
 */
public class Server extends Thread {

    ServerSocket servsock;
    ConnectionListener connlist;
    int port;
    boolean stopped;

    public Server() {
        port = 25712;
        stopped = false;
    }

    public Server(int pport) {
        port = pport;
        stopped = false;
    }

    @Override
    public void run() {
        try {
            servsock = new ServerSocket(port);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("!!---Error Creating ServerSocket on Port: " + port);
            // Without a socket no listener is started, so the server thread simply ends.
            return;
        }
        System.out.println("Server started on port:" + servsock.getLocalPort());
        // Passing this lets each accepted connection reach remove on this server.
        connlist = new ConnectionListener(servsock, this);
        connlist.start();
        BufferedReader cin = new BufferedReader(new InputStreamReader(System.in));
        ThreadTimmer timmer = new ThreadTimmer(15.0);
        timmer.start();
        while (!stopped) {
            timmer.newCycle();
            try {
                String line = cin.readLine();
                // At the end of console input there is nothing more to send, so the loop ends.
                if (line == null) {
                    stopped = true;
                } else {
                    this.writeToAll(line);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                sleep(timmer.sleepTimeMLS());
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void remove(Connection pcon) {
        connlist.remove(pcon);
    }

    public void processClient(String message) {
        System.out.println(message);
    }

    public void writeToAll(String message) {
        connlist.writeToAll(message);
    }

    public static void main(String[] args) {
        // One argument is taken as the port, so "9000" gives Server(9000); any other number of
        // arguments uses the default port.
        if (args.length == 1) {
            new Server(Integer.parseInt(args[0])).start();
        } else {
            new Server().start();
        }
    }
}
