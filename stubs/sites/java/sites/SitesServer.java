package sites;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Replacement for the outside web sites the program reaches: an HTTP proxy on this machine. It answers
 * absolute-URI requests by host from the handlers in {@link Sites#ALL}; CONNECT to a known host ends TLS
 * here with a self-signed key store ({@link #trustStore()}); an unknown host gets 502.
 */
public final class SitesServer {
    private static final String PASSWORD = "changeit";
    private static SSLContext tls;
    private final ServerSocket server;
    private final Thread loop;

    private SitesServer(ServerSocket server) {
        this.server = server;
        loop = new Thread(this::accept, "sites-server");
        loop.setDaemon(true);
        loop.start();
    }

    public static SitesServer start(int port) {
        try {
            return new SitesServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
        } catch (IOException e) {
            throw new IllegalStateException("sites server: port " + port, e);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        SitesServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("sites server on 127.0.0.1 port " + s.port());
        System.out.println("trust store: " + trustStore().getPath() + " (password " + PASSWORD + ")");
        s.loop.join();
    }

    /**
     * The key store (JKS, password "changeit") of one certificate for every known host:
     * ~/.sites-server/sites.jks, made with keytool, made again when the hosts change.
     */
    public static synchronized File trustStore() {
        TreeSet<String> hosts = new TreeSet<>();
        for (Site site : Sites.ALL) hosts.addAll(Arrays.asList(site.hosts()));
        File dir = new File(System.getProperty("user.home"), ".sites-server");
        File store = new File(dir, "sites.jks"), hostList = new File(dir, "sites.hosts");
        try {
            if (store.isFile() && hostList.isFile() && Files.readString(hostList.toPath()).equals(hosts.toString()))
                return store;
            dir.mkdirs();
            StringBuilder san = new StringBuilder("SAN=dns:localhost");
            for (String host : hosts) san.append(",dns:").append(host);
            File made = new File(dir, "sites.jks." + ProcessHandle.current().pid());
            made.delete();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sites", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=sites", "-ext", san.toString(),
                    "-storetype", "JKS", "-keystore", made.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + out);
            Files.move(made.toPath(), store.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.writeString(hostList.toPath(), hosts.toString());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return store;
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(trustStore())) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        }
        return tls;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                if (server.isClosed()) { // accepted while stop() closed the port: a stopped server answers nothing
                    socket.close();
                    break;
                }
                new Thread(() -> serve(socket), "sites-connection").start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private static Site site(String host) {
        for (Site site : Sites.ALL)
            for (String h : site.hosts())
                if (h.equalsIgnoreCase(host)) return site;
        return null;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Request r = read(s.getInputStream());
            if (r == null) return;
            if ("CONNECT".equals(r.method)) {
                if (site(r.host) == null) {
                    write(s.getOutputStream(), Reply.status(502));
                    return;
                }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // The port given in CONNECT is dropped when the request is read, so TLS is ended
                // here for a known host whatever port the client asked for, where a real proxy
                // would relay the bytes to that port unchanged.
                try (SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(s, r.host, 443, true)) {
                    ssl.setUseClientMode(false);
                    Request inner = read(ssl.getInputStream());
                    if (inner == null) return;
                    inner.https = true;
                    if (inner.host == null) inner.host = r.host;
                    write(ssl.getOutputStream(), answer(inner));
                }
                return;
            }
            write(s.getOutputStream(), answer(r));
        } catch (Exception e) {
            // the client went away
        }
    }

    private static Reply answer(Request r) {
        Site site = r.host == null ? null : site(r.host);
        if (site == null) return Reply.text("text/plain", "sites server: unknown host " + r.host).code(502);
        try {
            Reply reply = site.answer(r);
            if (reply == null && r.path.equals("/")) // every known site has a home page
                return Reply.text("text/html", "<html><body><h1>" + r.host + "</h1></body></html>");
            return reply != null ? reply : Reply.text("text/plain", "Not found: " + r.url()).code(404);
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.text("text/plain", "sites server: " + e).code(500);
        }
    }

    /** Reads one request: request line, headers, body (Content-Length). */
    private static Request read(InputStream in) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) return null;
        // method, target, version: the target may hold spaces the client did not encode
        int first = line.indexOf(' '), last = line.lastIndexOf(' ');
        Request r = new Request();
        r.method = first < 0 ? line : line.substring(0, first);
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) r.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
        }
        String target = first < 0 ? "/" : last > first ? line.substring(first + 1, last) : line.substring(first + 1);
        if (r.method.equals("CONNECT")) {
            r.host = target.replaceFirst(":\\d+$", "").toLowerCase();
            return r;
        }
        if (target.startsWith("http://") || target.startsWith("https://")) {
            URI uri = URI.create(target.replace(" ", "%20").replace("|", "%7C"));
            r.host = uri.getHost();
            r.https = target.startsWith("https://");
            target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } else if (r.header("Host") != null) {
            r.host = r.header("Host").replaceFirst(":\\d+$", "");
        }
        if (r.host != null) r.host = r.host.toLowerCase();
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        if (r.path.isEmpty()) r.path = "/";
        r.query = q < 0 ? null : target.substring(q + 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Only a Content-Length body is read: a chunked body, which HTTP/1.1 allows, is not
        // decoded and is left unread.
        if (r.header("Content-Length") != null)
            body.write(in.readNBytes(Integer.parseInt(r.header("Content-Length"))));
        r.body = body.toByteArray();
        return r;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Reply reply) throws IOException {
        List<String> lines = new ArrayList<>();
        // Every code below 400 gets the reason phrase OK and every other code Error, unlike the
        // standard phrases (302 Found, 404 Not Found, 502 Bad Gateway).
        lines.add("HTTP/1.1 " + reply.code + " " + (reply.code < 400 ? "OK" : "Error"));
        for (String[] h : reply.headers) lines.add(h[0] + ": " + h[1]);
        lines.add("Content-Length: " + reply.data.length);
        // Each connection carries one request and one reply and is then closed, with no keep-alive
        // as HTTP/1.1 would allow by default.
        lines.add("Connection: close");
        out.write((String.join("\r\n", lines) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(reply.data);
        out.flush();
    }
}
