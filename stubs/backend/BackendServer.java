// Stand-in for the Zennelio app's backend server (for tests and tries on this machine; state in memory).
// BackendServer: serves GET /core/api/<method>/<p1>/<p2>/... over HTTPS on 127.0.0.1:<port>, always 200
// with JSON, and appends every "SMS" to the outbox file as "<mobile_no>\t<text>". Its certificate and key
// are the JVM's default key store (javax.net.ssl.keyStore), as stubs/servers.sh makes them.
//
//   javac -d /tmp/backend-classes stubs/backend/*.java
//   java -Djavax.net.ssl.keyStore=<p12> -Djavax.net.ssl.keyStorePassword=<pw> -cp /tmp/backend-classes BackendServer <port> <outboxFile>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class BackendServer {

    static final String PREFIX = "/core/api/";
    static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final Api api;

    BackendServer(Api api) {
        this.api = api;
    }

    /** One line per SMS, flushed and closed after each write. */
    static Api.Sms outbox(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        return new Api.Sms() {
            @Override
            public synchronized void send(String mobile, String text) {
                try (FileWriter w = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                    w.write(mobile + "\t" + text + "\n");
                    w.flush();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    void handle(HttpExchange ex) throws IOException {
        String rawPath = ex.getRequestURI().getRawPath();
        Object answer;
        String method = null;
        try {
            String rest = rawPath.startsWith(PREFIX) ? rawPath.substring(PREFIX.length()) : null;
            if (rest != null) {
                for (String m : api.methods.keySet()) {   // longest matching method path wins
                    if ((rest.equals(m) || rest.startsWith(m + "/")) && (method == null || m.length() > method.length())) method = m;
                }
            }
            if (method == null) {
                answer = Json.obj("error", "Unknown method");
            } else {
                List<String> params = new ArrayList<>();
                if (rest.length() > method.length()) {
                    for (String seg : rest.substring(method.length() + 1).split("/", -1)) {
                        try {
                            params.add(URLDecoder.decode(seg, StandardCharsets.UTF_8));
                        } catch (IllegalArgumentException e) {
                            params.add(seg);
                        }
                    }
                }
                answer = api.call(method, params);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = Json.obj("error", "Internal server error");
        }
        byte[] body = answer == Api.NOT_FOUND ? new byte[0] : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
        System.out.println(LocalDateTime.now().format(LOG_TIME) + " " + ex.getRequestMethod() + " " + rawPath
                + " -> 200 " + body.length + "B" + (isError(answer) ? " error" : " ok"));
    }

    private static boolean isError(Object answer) {
        return answer instanceof Map && ((Map<?, ?>) answer).containsKey("error");
    }

    public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
        if (args.length != 2) {
            System.err.println("usage: java -cp <classes> BackendServer <port> <outboxFile>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Api api = new Api(new Store(), outbox(new File(args[1])));
        BackendServer server = new BackendServer(api);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("Zennelio backend stand-in listening on https://127.0.0.1:" + port + PREFIX + " (SMS outbox: " + args[1] + ")");
    }
}
