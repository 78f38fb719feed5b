/*
 * Stand-in for the static NanoHTTPD class server that SanchoManager starts and stops: it hands on
 * to the served nanohttpd-webserver's SimpleWebServer, which serves the working directory on the
 * given port, so workers can load the master program's classes through java.rmi.server.codebase.
 */
package nanohttpd;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import fi.iki.elonen.SimpleWebServer;

public class NanoHTTPD {

    private static SimpleWebServer server;

    public static synchronized void startServer(int port, boolean quiet) {
        server = new SimpleWebServer(null, port, new File("."), quiet);
        try {
            server.start();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static synchronized void stopServer() {
        server.stop();
    }
}
