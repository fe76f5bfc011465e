package testsupport;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import start.Device;

/** Lets the device go on until a condition holds (the flows' server calls run on their own threads). */
public final class Wait {
    private Wait() {
    }

    public static void until(Device device, String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue(what + " not reached: " + device.describe(), System.currentTimeMillis() < end);
            device.waitSeconds(0.5);
        }
    }
}
