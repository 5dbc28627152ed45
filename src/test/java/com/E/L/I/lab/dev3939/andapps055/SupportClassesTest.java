/*
 * Pins down three small helpers: time formatting, unique request codes, and the half-second blink
 * timer driven by Robolectric's main looper clock.
 */
package com.E.L.I.lab.dev3939.andapps055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportClassesTest
{
    private int ticks;

    @Test
    public void timesAreMinutesAndTwoDigitSeconds()
    {
        // Milliseconds are cut down to whole seconds, not rounded: 5999 ms shows as 0:05, and a
        // full hour shows as 60 minutes.
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("1:23", TimeFormatter.format(83000));
        assertEquals("60:00", TimeFormatter.format(3600000));
    }

    @Test
    public void requestCodesNeverRepeat()
    {
        Set<Integer> codes = new HashSet<Integer>();
        for (int i = 0; i < 1000; i++)
        {
            assertTrue(codes.add(IdGenerator.next()));
        }
    }

    @Test
    public void blinkTimerTicksEveryHalfSecondUntilStopped()
    {
        BlinkTimer timer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                ticks++;
            }
        });
        timer.start();
        // Starting twice must not double the ticks: 1600 ms allows ticks at 500, 1000 and 1500 ms,
        // which gives 3.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks);
        // After stop, no tick arrives; a restart ticks again after a full 500 ms.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, ticks);
    }
}
