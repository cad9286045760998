package com.pelrofen.camcard.enterprise;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.Supplier;

/** Waiting in tests for what the app's threads do: the main looper runs, its clock going on, meanwhile. */
public final class Polling {

    /** Waits (up to 40 s) until what gives a value, and returns it; null if it never does. */
    public static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = what.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** Waits until what gives the expected value; returns the last value it gave. */
    public static <T> T await(T expected, Supplier<T> what) throws InterruptedException {
        T value = await(() -> expected.equals(what.get()) ? expected : null);
        return value != null ? value : what.get();
    }
}
