package tcp;

import MJKUtil.ThreadTimmer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

/**
 * This class extends a thread that creates a TCP connection when started.
 */
public class Client extends Thread {

    InetAddress hostadd;
    int hostport;
    Connection conn;
    boolean stopped;

    public Client() {
        try {
            // If the lookup fails the exception is dropped and hostadd stays null.
            hostadd = InetAddress.getByName("127.0.0.1");
        } catch (Exception ex) {
        }
        hostport = 25712;
        stopped = false;
    }

    /**
     * stopped is not assigned here and keeps its default of false.
     */
    public Client(InetAddress padd, int pport) {
        hostadd = padd;
        hostport = pport;
    }

    public Client(String padd, int pport) {
        try {
            hostadd = InetAddress.getByName(padd);
        } catch (Exception ex) {
            System.out.println("Error! server Address not real");
        }
        hostport = pport;
    }

    public void connect() {
        try {
            conn = new Connection(new Socket(hostadd, hostport));
            conn.start();
            System.out.println("connected to server at: " + hostadd + " on port: " + hostport);
        } catch (Exception ex) {
            ex.printStackTrace();
            // With no connection there is nothing to send to, so run's loop does not start.
            stopped = true;
        }
    }

    @Override
    public void run() {
        connect();
        BufferedReader cin = new BufferedReader(new InputStreamReader(System.in));
        // readLine blocks, so each cycle waits for a console line before the timer's sleep is
        // applied.
        ThreadTimmer timmer = new ThreadTimmer(15.0);
        timmer.start();
        while (!stopped) {
            timmer.newCycle();
            try {
                // At the end of console input readLine gives null, and as nothing more can be sent
                // the loop ends.
                String line = cin.readLine();
                if (line == null) {
                    stopped = true;
                } else {
                    conn.write(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                sleep(timmer.sleepTimeMLS());
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void main(String[] args) {
        if (args.length == 2) {
            new Client(args[0], Integer.parseInt(args[1])).start();
        } else {
            new Client().start();
        }
    }
}
