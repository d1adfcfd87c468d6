/*
 * Checks that a limiter built with 300 passes its first acquire, refuses a second one at once, and
 * passes a third after a 400 ms sleep.
 */
package app.ratelimit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RateLimiterTest {
    @Test
    public void refusesInsideTheIntervalAndAllowsAfterIt() throws Exception {
        RateLimiter limiter = new RateLimiter(300);
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        Thread.sleep(400);
        assertTrue(limiter.tryAcquire());
    }
}
