// Stands in for the app's own API server: its HTTP routes (Api) and its Socket.IO channel at /socket.io/
// on one Jetty port of 127.0.0.1, with the data held in memory, seeded afresh from seed.json at every start.
// Start it with StubServer.start(0) in a test, or as a program: java stubserver.StubServer [port].
package stubserver;

import io.socket.engineio.server.EngineIoServer;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class StubServer {
    /** Seconds between the "ping" events sent to every authenticated socket. */
    private static final int PING_SECONDS = 5;

    private final Server jetty;
    private final ServerConnector connector;
    private final EngineIoServer engine = new EngineIoServer();
    private final Map<SocketIoSocket, Long> sockets = new ConcurrentHashMap<>();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stubserver-ping");
        t.setDaemon(true);
        return t;
    });
    private final Api api;

    private StubServer(int port) throws Exception {
        try (InputStreamReader seed = new InputStreamReader(StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            api = new Api(this, (JSONObject) JSONValue.parseWithException(seed));
        }
        SocketIoNamespace namespace = new SocketIoServer(engine).namespace("/");
        namespace.on("connection", args -> {
            SocketIoSocket socket = (SocketIoSocket) args[0];
            socket.on("authenticate", a -> {
                Long member = a.length > 0 ? api.memberForToken(a[0]) : null;
                if (member == null) {
                    socket.send("disconnected", "unknown token");
                } else {
                    sockets.put(socket, member);
                    socket.send("connected", Api.obj("member_id", member).toJSONString());
                }
            });
            socket.on("pong", a -> { }); // the answer to "ping": taken, nothing to reply
            socket.on("disconnect", a -> sockets.remove(socket));
        });
        pinger.scheduleAtFixedRate(() -> sockets.keySet().forEach(s -> s.send("ping", "ping")), PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);

        QueuedThreadPool threads = new QueuedThreadPool();
        threads.setDaemon(true);
        threads.setName("stubserver");
        jetty = new Server(threads);
        connector = new ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        jetty.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder socketIo = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                engine.handleRequest(req, resp);
            }
        });
        socketIo.setAsyncSupported(true);
        context.addServlet(socketIo, "/socket.io/*");
        ServletHolder routes = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                answer(req, resp);
            }
        });
        routes.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(routes, "/*");
        jetty.setHandler(context);
        jetty.start();
    }

    /** Starts a server on the port (0 = a free one) with the seed data loaded afresh. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + connector.getLocalPort();
    }

    public void stop() {
        pinger.shutdownNow();
        engine.shutdown();
        try {
            jetty.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in API server on " + server.getUrl() + " (user fahrer@example.com / geheim)");
        server.jetty.join();
    }

    /** Sends the event to every socket authenticated as the member. */
    void emitTo(long member, String event, String json) {
        sockets.forEach((socket, m) -> {
            if (m == member) socket.send(event, json);
        });
    }

    private void answer(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        List<String> path = new ArrayList<>();
        for (String segment : req.getRequestURI().split("/")) {
            if (!segment.isEmpty()) path.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        Map<String, Object> params = new HashMap<>();
        addForm(req.getQueryString(), params);
        String type = req.getContentType();
        if (type != null && type.startsWith("multipart/")) {
            try {
                for (Part part : req.getParts()) {
                    byte[] bytes = part.getInputStream().readAllBytes();
                    params.put(part.getName(), part.getSubmittedFileName() != null ? bytes : new String(bytes, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                params.put("multipart_error", e.toString());
            }
        } else {
            String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{") || body.startsWith("[")) addJson(body, params); else addForm(body, params);
        }
        Api.Reply reply;
        try {
            reply = api.handle(req.getMethod(), path, params, req.getHeader("Authorization"));
        } catch (RuntimeException e) {
            reply = new Api.Reply(500, e.toString());
        }
        JSONObject out = Api.obj("status", (long) reply.status, "result", reply.result);
        resp.setStatus(reply.status);
        resp.setContentType("application/json; charset=utf-8");
        resp.getOutputStream().write(out.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Form fields name=value&...; a field with an empty name and a JSON value (how the app's queue
     * replays a request), or a JSON name with an empty value, adds the JSON's keys.
     */
    private static void addForm(String form, Map<String, Object> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (name.isEmpty() && value.trim().startsWith("{")) addJson(value, params);
            else if (value.isEmpty() && name.trim().startsWith("{")) addJson(name, params);
            else params.put(name, value);
        }
    }

    /** A JSON object's keys, or a JSON array as "items". */
    @SuppressWarnings("unchecked")
    private static void addJson(String text, Map<String, Object> params) {
        Object json = JSONValue.parse(text);
        if (json instanceof JSONObject) params.putAll((JSONObject) json);
        else if (json != null) params.put("items", json);
    }
}
