/*
 * Plays the game's part in the tests: it sets itself as the static listener, builds the activity,
 * and records answers and events in synchronized lists. Tests block in waitFor or await, which
 * pump the main looper until the wanted answer shows up or ten real seconds pass.
 */
package com.velverel.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velverel.lib.VelverelActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's side in the tests: launches VelverelActivity and keeps every answer and event that
 * reaches its listener.
 */
public class Game implements VelverelActivity.GameListener {

    public static class Answer {
        public final int requestCode;
        public final int code;
        public final String result;

        Answer(int requestCode, int code, String result) {
            this.requestCode = requestCode;
            this.code = code;
            this.result = result;
        }

        @Override
        public String toString() {
            return requestCode + " -> " + code + " " + result;
        }
    }

    /**
     * The list is synchronized because answers may be added from threads other than the test's
     * while await scans it.
     */
    public final List<Answer> answers = Collections.synchronizedList(new ArrayList<>());
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final ActivityController<VelverelActivity> controller;
    public final VelverelActivity activity;

    public Game() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    public Game(Intent intent) {
        // The listener is set before setup so answers during start-up are kept, and a later Game
        // takes over the static listener.
        VelverelActivity.setGameListener(this);
        controller = Robolectric.buildActivity(VelverelActivity.class, intent).setup();
        activity = controller.get();
    }

    @Override
    public void onPluginResult(int requestCode, int code, String result) {
        answers.add(new Answer(requestCode, code, result));
    }

    @Override
    public void onEvent(int type, int code, String data) {
        events.add(type + " " + code + " " + data);
    }

    /** Runs the main looper, its clock moving on, until done holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier done) {
        // Real time bounds the wait rather than looper time, since the looper clock moves only 20
        // ms per pass.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advancing the looper's clock lets delayed posts fire, and the short real sleep gives
            // background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first answer to requestCode, once it comes; it is taken off the list. */
    public Answer await(int requestCode) {
        // A one-slot array lets the lambda hand back what it found.
        Answer[] found = new Answer[1];
        waitFor(() -> {
            // Iterating a synchronized list requires holding its lock, or an answer added
            // meanwhile could break the loop.
            synchronized (answers) {
                for (Answer answer : answers) {
                    if (answer.requestCode == requestCode) {
                        found[0] = answer;
                        // Returning right after the removal means the iterator is never used after
                        // the change; a second answer to the same code waits for the next await.
                        answers.remove(answer);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }
}
