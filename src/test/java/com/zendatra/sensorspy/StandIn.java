package com.zendatra.sensorspy;

import java.nio.file.Paths;

import statusserver.StatusServer;

/** Starts the status server's stand-in (stubs/server) once, and points the retriever's URL at it. */
public final class StandIn {
    public static synchronized void start() throws Exception {
        // One server per JVM, and later calls reuse its URL. Port 0 lets the system pick a free
        // port.
        if (System.getProperty("sensorspy.url") == null) {
            StatusServer server = new StatusServer(0, Paths.get("stubs/server/accounts.json"));
            System.setProperty("sensorspy.url", server.url());
        }
    }
}
