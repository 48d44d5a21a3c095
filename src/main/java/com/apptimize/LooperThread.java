/*
 * Runs an Android Looper on a dedicated thread and gives the caller access to it. startNew builds
 * the thread, starts it and blocks on a one-count latch until run has prepared the Looper and
 * stored it, then logs it; run then stays in Looper.loop handling messages.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread {
    private final static String tag;
    /**
     * Counted down once, just after looper is set; the await in awaitReady orders that write
     * before any getLooper call that follows startNew.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Written only by run, on the new thread.
     */
    private Looper looper;
    private static final String[] strings;

    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        tag = LooperThread.class.getSimpleName();
    }

    // XOR-decodes an obfuscated string with a five-value key cycle
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Returns only once awaitReady has stopped waiting.
     */
    public static LooperThread startNew() {
        LooperThread looperThread = new LooperThread();
        looperThread.awaitReady();
        return looperThread;
    }

    private LooperThread() {
        super(strings[1]);
    }

    public Looper getLooper() {
        return looper;
    }

    private void awaitReady() {
        // The thread must be started before awaiting, because the only countDown happens inside
        // run; awaiting first would block forever.
        start();
        try {
            readyLatch.await();
        } catch (InterruptedException ignored) {}
        Log.e(tag, strings[0] + looper);
    }

    @Override
    public void run() {
        // prepare must come before myLooper, which otherwise returns null; the latch is released
        // before loop because loop does not return until the looper quits.
        Looper.prepare();
        looper = Looper.myLooper();
        readyLatch.countDown();
        Looper.loop();
    }
}
