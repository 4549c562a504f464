/*
 * JUnit rule whose before starts a StandInServer and points caltevik.origin at it, and whose after
 * clears that property before stopping the server; origin, area and stop delegate to that server,
 * whose field is null until before runs.
 */
package com.caltevik.mobile;

import org.junit.rules.ExternalResource;

import standin.StandInServer;

/** El stand-in en marcha durante cada prueba, con caltevik.origin apuntando a el. */
final class StandIn extends ExternalResource {
    private StandInServer server;

    @Override protected void before() throws Exception {
        server = StandInServer.start();
        System.setProperty("caltevik.origin", server.origin());
    }

    @Override protected void after() {
        System.clearProperty("caltevik.origin");
        server.stop();
    }

    String origin() { return server.origin(); }

    <T> T area(Class<T> type) { return server.area(type); }

    void stop() { server.stop(); }
}
