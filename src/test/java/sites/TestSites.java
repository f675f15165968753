package sites;

import core.UI;
import listeners.ProxyOptions;

/** For tests: the sites server on a free port, reached through the program's own proxy setting. */
public final class TestSites {
    private TestSites() {
    }

    /** Starts the server, saves and applies the proxy preferences that point at it, trusts its key store. */
    public static SitesServer start() {
        SitesServer server = SitesServer.start(0);
        System.setProperty("javax.net.ssl.trustStore", SitesServer.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        UI.node.putBoolean("UseProxy", true);
        UI.node.put("ProxyIP", "127.0.0.1");
        UI.node.put("ProxyPort", String.valueOf(server.port()));
        ProxyOptions.applyProxy();
        return server;
    }

    /** Stops the server (if any) and turns the program's proxy off again. */
    public static void stop(SitesServer server) {
        if (server != null) server.stop();
        UI.node.putBoolean("UseProxy", false);
        ProxyOptions.applyProxy();
    }
}
