package com.zalrebex.zangi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrebex.zangi.core.util.AppConstants;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.ReplacementServer;

/**
 * Starts the replacement server on a free loopback port and points the app's service addresses at
 * it; waits for work the app finishes on the main thread.
 */
public class TestServer {

    public static ReplacementServer start() throws Exception {
        ReplacementServer server = new ReplacementServer().start();
        App.getInstance().getConfigurationService().putString(AppConstants.serviceUrlKey, server.getBaseUrl(), true);
        App.getInstance().getConfigurationService().putString(AppConstants.ratesUrlKey, server.getBaseUrl(), true);
        App.getInstance().getConfigurationService().putString(AppConstants.mapUrlKey, server.getBaseUrl(), true);
        App.getInstance().getConfigurationService().putString(AppConstants.s3UrlKey, server.getBaseUrl(), true);
        return server;
    }

    /**
     * Runs the main thread's tasks until the condition holds, for at most thirty seconds (a loaded machine is
     * slow).
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Takes the user's events from the server, as the user's engine would, until the call event named comes (ten
     * seconds at most); returns its call id.
     */
    public static String awaitCallEvent(ReplacementServer server, String user, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (String polled : server.pollAs(user)) {
                if (polled.contains("\"event\":\"" + event + "\"")) {
                    return polled.replaceAll(".*\"callId\":\"([^\"]+)\".*", "$1");
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + event + " for " + user);
    }

    /**
     * Takes the user's events from the server into heard (those taken so far) until one holds all the parts;
     * returns it.
     */
    public static String awaitEvent(ReplacementServer server, String user, List<String> heard, String... parts)
            throws InterruptedException {
        String[] found = new String[1];
        await(() -> {
            heard.addAll(server.pollAs(user));
            for (String event : heard) {
                boolean all = true;
                for (String part : parts) {
                    all &= event.contains(part);
                }
                if (all) {
                    found[0] = event;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
