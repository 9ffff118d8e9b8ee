/*
 * Stand-in for the app's web server, which can't be had here. It serves on this machine the
 * address that the app's base_url and export URL strings name: per device id, the settings list
 * and the event descriptions (seeded from data/ beside this file; "Bad request." where a list is
 * missing), and it stores every export it takes for that device id under its folder, where a test
 * or a user can read it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class WebServer {
    public static final int PORT = 8089;
    private static final File DATA = new File("stubs/hosts/standin/data");

    private final HttpServer server;
    private final File folder;

    /** Serves on 127.0.0.1:8089, keeping each device's files in folder/DEVID/. */
    public WebServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/getinfop.php", exchange -> reply(exchange, lists(form(exchange))));
        server.createContext("/exportevent.php", exchange -> reply(exchange, store(form(exchange), "event", "events.txt")));
        server.createContext("/exportqpigs.php", exchange -> reply(exchange, store(form(exchange), "data", "qpigs.txt")));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A device's folder; its lists are copied from data/ the first time it is asked for. */
    public File device(String devid) throws IOException {
        File device = new File(folder, devid);
        if (device.mkdirs()) {
            for (String name : new String[]{"settings.json", "events.json"})
                Files.copy(new File(DATA, name).toPath(), new File(device, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return device;
    }

    private String lists(Map<String, String> form) throws IOException {
        String devid = form.get("devid");
        String type = form.get("gtype");
        if (devid == null || devid.isEmpty() || !("settings".equals(type) || "events".equals(type))) return "Bad request.";
        File list = new File(device(devid), type + ".json");
        if (!list.exists()) return "Bad request.";
        return new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8);
    }

    /** Appends "date;value" to the device's file. */
    private String store(Map<String, String> form, String field, String file) throws IOException {
        String devid = form.get("devid");
        String date = form.get("date");
        String value = form.get(field);
        if (devid == null || devid.isEmpty() || date == null || value == null) return "Bad request.";
        Files.write(new File(device(devid), file).toPath(), (date + ";" + value + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "Ok";
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return form;
    }

    private static void reply(HttpExchange exchange, String answer) throws IOException {
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
