package MJKUtil;

/**
 * This class paces a loop to a target number of cycles per second. It starts no thread: the loop
 * calls newCycle at the top of each cycle and sleeps for sleepTimeMLS at its end.
 */
public class ThreadTimmer {

    double cycleMLS;
    long cycleStart;

    public ThreadTimmer(double prate) {
        cycleMLS = 1000.0 / prate;
    }

    public void start() {
        newCycle();
    }

    public void newCycle() {
        cycleStart = System.nanoTime();
    }

    /**
     * The milliseconds left of the current cycle, rounded up so a cycle is never shorter than its
     * length, and never below 0.
     */
    public long sleepTimeMLS() {
        double left = cycleMLS - (System.nanoTime() - cycleStart) / 1000000.0;
        return Math.max(0, (long)Math.ceil(left));
    }
}
