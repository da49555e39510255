/*
 * Test helpers shared by the test classes. context() and idle() give the Robolectric application
 * and run the main looper, where local broadcasts are delivered, so tests call idle() after any
 * code that sends one. await() polls for work that a background thread finishes, and
 * runStartedServices() runs queued service starts one after another. Broadcasts keeps the intents
 * of chosen actions in the order they arrive, and Server answers HTTP requests from a JDK
 * HttpServer on a port the system picks.
 */
package com.bravorio.lgurepvblikoffln;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part in the tests: delivers local broadcasts, runs the services that the code
 * starts, and serves files over HTTP on 127.0.0.1.
 */
final class Host {
    /**
     * Prefix of the action and extra names that the tests build.
     */
    static final String PREFIX = "com.exampledev.lgurepvblikoffln.";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs only tasks already due on the main looper and does not move its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers main-thread work until the condition holds, for work that a background thread finishes. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; it returns quietly when time runs out,
        // so callers must assert the condition afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Runs every service started so far, and those they start, as Android would; returns their classes' simple names. */
    static List<String> runStartedServices() throws Exception {
        List<String> started = new ArrayList<>();
        // Idles first so that services started from pending main-thread work are queued before the
        // loop looks.
        idle();
        Intent next;
        // Each call takes the next queued start, and services started while one is handled join
        // the queue, so the loop ends only once no starts are left.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            started.add(type.getSimpleName());
            Robolectric.buildIntentService(type, next).create().handleIntent();
            idle();
        }
        return started;
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        /**
         * Filled on the main looper during idle() and read by the tests afterwards, in the order
         * of delivery.
         */
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Intents that carry the default category match as well; intents with no category
            // match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers itself on construction; nothing here unregisters it.
            LocalBroadcastManager.getInstance(context()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** The received actions, each without its prefix up to the last dot. */
        List<String> actions() {
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) {
                // For example "...FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return actions;
        }

        Intent last(String action) {
            for (int i = received.size() - 1; i >= 0; i--) {
                // Matching on the dot as well keeps last("PLAYLIST_LOADED") from picking up a
                // ".PLAYLIST_NOT_LOADED" intent.
                if (received.get(i).getAction().endsWith("." + action)) {
                    return received.get(i);
                }
            }
            // The failure lists the actions that did arrive.
            throw new AssertionError("no " + action + " among " + actions());
        }
    }

    /** An HTTP server on 127.0.0.1; paths it does not serve answer 404. */
    static final class Server implements AutoCloseable {
        final HttpServer http;
        /**
         * Volatile because the handler writes these on a server thread while the test thread reads
         * them.
         */
        volatile String lastAccept;
        volatile int requests;

        Server() throws IOException {
            // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.start();
        }

        String serve(String path, String contentType, byte[] body) {
            return serve(path, contentType, body, null, null);
        }

        /** Serves the body; with latches, it tells that the request came and waits for release before answering. */
        String serve(String path, String contentType, byte[] body, CountDownLatch requested, CountDownLatch release) {
            // Registering the same path twice on one server throws IllegalArgumentException, so
            // each test serves distinct paths.
            http.createContext(path, exchange -> {
                requests++;
                lastAccept = exchange.getRequestHeaders().getFirst("Accept");
                try {
                    // requested and release are either both null or both given; release.await has
                    // no timeout and blocks the handler thread.
                    if (requested != null) {
                        requested.countDown();
                        release.await();
                    }
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so an interrupt is wrapped in one.
                    throw new IOException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", contentType);
                // The body's length becomes the Content-Length; a length of 0 would instead make
                // the JDK send the reply chunked.
                exchange.sendResponseHeaders(200, body.length);
                // Closing the body stream completes the exchange.
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            return url(path);
        }

        String url(String path) {
            // Built from the port the server was actually bound to.
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for open exchanges.
            http.stop(0);
        }
    }
}
