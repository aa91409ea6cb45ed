package tcp;

import MJKUtil.ThreadTimmer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * This class extends a thread that manages a TCP connection with other client or server
 */
public class Connection extends Thread {

    Socket clientsock;
    BufferedOutputStream socOut;
    BufferedInputStream socIn;
    boolean stopped;
    Server server;

    public Connection(Socket psock) {
        clientsock = psock;
        // With a null socket the getOutputStream call below throws, and both streams stay null.
        if (clientsock == null) {
            System.out.println("error socket = null");
        }
        try {
            socOut = new BufferedOutputStream(clientsock.getOutputStream());
            socIn = new BufferedInputStream(clientsock.getInputStream());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Reset on each start so the read loop runs until stopped is set again.
        stopped = false;
        ThreadTimmer timmer = new ThreadTimmer(15.0);
        timmer.start();
        while (!stopped) {
            timmer.newCycle();
            String cltin = readln();
            if (cltin != null) {
                System.out.println(cltin);
            }
            try {
                sleep(timmer.sleepTimeMLS());
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // readln stops the loop once the peer has gone: the socket is closed and, on the server,
        // this connection is dropped from the broadcast list.
        try {
            clientsock.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (server != null) {
            server.remove(this);
        }
    }

    /**
     * Reads only bytes already available (1 ms wait at most), up to a '\n' that is consumed but not
     * returned. With "hi\n" buffered it returns "hi". A partly arrived line is returned as is, and
     * its remainder comes back on a later call. Each byte becomes one char, so multi-byte
     * characters are split.
     */
    public String readln() {
        if (socIn != null && !clientsock.isClosed()) {
            String input = "";
            try {
                int ibyte = 0;
                while (socIn.available() != 0) {
                    ibyte = socIn.read();
                    if (ibyte == '\n') {
                        break;
                    }
                    input += (char)ibyte;
                }
                // With nothing available, a short wait for one byte tells a peer that has closed
                // the connection (-1) from a quiet one (a timeout); a byte that comes is put back.
                if (ibyte == 0) {
                    clientsock.setSoTimeout(1);
                    socIn.mark(1);
                    try {
                        ibyte = socIn.read();
                        socIn.reset();
                    } catch (SocketTimeoutException ex) {
                    }
                    clientsock.setSoTimeout(0);
                }
                if (ibyte == -1) {
                    stopped = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                stopped = true;
                return null;
            }
            // No data, a blank line, the end of the stream and a read error all give null; the last
            // two also stop the run loop.
            if (input.equalsIgnoreCase("")) {
                return null;
            }
            return input;
        }
        return null;
    }

    /**
     * One read may fill fewer than dlength bytes; the unfilled positions stay zero.
     */
    public byte[] read(int dlength) {
        byte[] data = new byte[dlength];
        try {
            socIn.read(data, 0, dlength);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    public void write(byte[] data) {
        if (socOut != null && !clientsock.isClosed()) {
            try {
                socOut.write(data, 0, data.length);
                // Flushing sends the bytes now instead of waiting for the buffer to fill.
                socOut.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void write(String message) {
        // The bytes use the platform default charset, and no newline is added.
        write(message.getBytes());
    }
}
