package com.zendatra.sensorspy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, MainActivity launched as the launcher launches it, and prints
 * the JavaScript that the bridge sends the page. Run by name (README), not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Started first, so the retriever's URL is set before the app runs.
        StandIn.start();
        for (String script : new Page().sent()) {
            System.out.println("To the page: " + script);
        }
    }
}
