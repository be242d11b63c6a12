/*
 * Stand-in for the web server that the app pairs with and polls (its er_sms_api), which can't be
 * had here: an HTTP server on 127.0.0.1 at a port that it picks, form-encoded POST in, JSON out.
 * It keeps its keys, the device info each key was paired with and its messages in memory; the
 * messages come from its caller. Every reply is computed from what it holds.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

public class SmsServer implements AutoCloseable {

    static class Message {
        final int id;
        final String key, phoneNumber, text;
        boolean sent;

        Message(int id, String key, String phoneNumber, String text) {
            this.id = id;
            this.key = key;
            this.phoneNumber = phoneNumber;
            this.text = text;
        }
    }

    private final HttpServer http;
    /** Keys issued, each with the device info it was registered with (null until then). */
    private final Map<String, String> devices = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private int requests;

    public SmsServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/er_sms_api/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized String issueKey() {
        String key = UUID.randomUUID().toString().replace("-", "");
        devices.put(key, null);
        return key;
    }

    /** The QR code's payload for a key: Base64 of the url, one separator character, "_", the key. */
    public String qrPayload(String key) {
        return Base64.getEncoder().encodeToString((url() + "/_" + key).getBytes(StandardCharsets.UTF_8));
    }

    /** The device info that a key was registered with; null while it is not paired. */
    public synchronized String device(String key) {
        return devices.get(key);
    }

    public synchronized int addMessage(String key, String phoneNumber, String text) {
        messages.add(new Message(messages.size() + 1, key, phoneNumber, text));
        return messages.size();
    }

    public synchronized boolean isSent(int id) {
        return messages.get(id - 1).sent;
    }

    public synchronized int requests() {
        return requests;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (NameValuePair pair : URLEncodedUtils.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8)) {
            form.put(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
        }
        String call = exchange.getRequestURI().getPath().substring("/er_sms_api/".length());
        byte[] body = answer(call, form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String call, Map<String, String> form) {
        requests++;
        String key = form.getOrDefault("key", "");
        if (call.equals("register") && devices.containsKey(key)) {
            devices.put(key, form.getOrDefault("info", ""));
            return status("success");
        }
        if (devices.get(key) == null) {
            return status("error");
        }
        for (Message message : messages) {
            if (message.key.equals(key) && !message.sent) {
                if (call.equals("getMessage")) {
                    return "{\"status\":\"success\",\"data\":{\"id\":\"" + message.id + "\",\"phone_number\":"
                            + JSONObject.quote(message.phoneNumber) + ",\"message\":" + JSONObject.quote(message.text) + "}}";
                }
                if (call.equals("setMessageSended") && form.getOrDefault("message_id", "").equals(String.valueOf(message.id))) {
                    message.sent = true;
                    return status("success");
                }
            }
        }
        return status(call.equals("getMessage") ? "empty" : "error");
    }

    private static String status(String status) {
        return "{\"status\":\"" + status + "\"}";
    }
}
