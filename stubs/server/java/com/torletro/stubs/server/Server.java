package com.torletro.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's server (see README, "Stand-ins in stubs/"): answers each call
 * POST /&lt;module&gt;/&lt;method&gt; (form fields; an upload sends its fields in the query and the file
 * as the body) from the state in memory, serves uploaded files at GET /media/file/&lt;id&gt;, and
 * pushes events to the users over XMPP through {@link Relay}. One {@link Module} per module;
 * a later module is added with {@link #add}.
 */
public class Server {
    public final State state = new State();
    public final Relay relay;
    private final Map<String, Module> modules = new HashMap<>();
    private HttpServer http;
    public String baseUrl;

    public Server(Relay relay) {
        this.relay = relay;
        add("user", new UserModule());
        add("account", new AccountModule());
        add("media", new MediaModule());
        add("backup", new BackupModule());
        FriendModule friends = new FriendModule();
        add("friend", friends);
        add("invite", friends);
        add("group", new GroupModule());
        add("groupbulletin", new GroupBulletinModule());
        add("album", new AlbumModule());
        add("chat", new ChatModule());
    }

    /** Returns the module that the handler replaces, if any. */
    public final Module add(String module, Module handler) {
        return modules.put(module, handler);
    }

    /** Starts on 127.0.0.1 at the given port (0: a free one); the relay connects if it can. */
    public Server start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        relay.start(this);
        return this;
    }

    public void stop() {
        relay.stop();
        http.stop(0);
    }

    /** Sends an event (eventType plus the fields its listeners read) to each of the users. */
    public void push(Map<String, String> event, String senderId, Iterable<String> userIds) {
        for (String userId : userIds) {
            State.User user = state.users.get(userId);
            if (user != null) {
                relay.send(user.tempId, new org.json.JSONObject(event).toString(), null, senderId);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        Module.Reply reply;
        try {
            Module module = path.length == 3 || path.length == 4 ? modules.get(path[1]) : null;
            if (module == null) {
                throw new Module.Failure(404, "NoSuchCall");
            }
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            if (path.length == 4) {
                params.put("id", path[3]);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (state) {
                reply = module.call(new Module.Call(this, ex.getRequestMethod(), path[2], params, body));
            }
        } catch (Module.Failure f) {
            reply = Module.Reply.error(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = Module.Reply.error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Standalone: [port (default 8080)] [xmpp host] [xmpp port] [xmpp domain]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Relay relay = new Relay(args.length > 1 ? args[1] : "127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 15223,
                args.length > 3 ? args[3] : "localhost", "server");
        Server server = new Server(relay).start(port);
        System.out.println("server stand-in at " + server.baseUrl + ", XMPP relay " + relay.jid());
    }
}
