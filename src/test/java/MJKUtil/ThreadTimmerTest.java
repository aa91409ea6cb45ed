/*
 * Checks the pacer's countdown at 15 cycles per second, its floor of zero once 110 ms have overrun
 * the cycle, and its reset by newCycle.
 */
package MJKUtil;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ThreadTimmerTest {

    @Test
    void sleepTimeIsWhatIsLeftOfTheCycle() throws Exception {
        ThreadTimmer timmer = new ThreadTimmer(15.0);
        timmer.start();
        long left = timmer.sleepTimeMLS();
        // One cycle is 1000/15.0, about 66.67 ms, so the first reading must be 1 to 67.
        assertTrue(left > 0 && left <= Math.ceil(1000 / 15.0));
        Thread.sleep(30);
        assertTrue(timmer.sleepTimeMLS() < left);
        Thread.sleep(80);
        assertEquals(0, timmer.sleepTimeMLS());
        timmer.newCycle();
        assertTrue(timmer.sleepTimeMLS() > 0);
    }
}
