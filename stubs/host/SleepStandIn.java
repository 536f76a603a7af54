package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host stand-in for SystemClock.sleep under Robolectric. On a device the calling thread waits for
 * the time given; Robolectric's paused clock only moves on, so a thread that counts its sleeps to
 * time a wait would not wait at all. This waits for real, then moves Robolectric's clock on as before.
 */
@Implements(SystemClock.class)
public class SleepStandIn extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            // An interrupt ends this wait early; Android's sleep waits out the full time.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // As on a device: the interrupt is kept for the thread's next wait.
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
