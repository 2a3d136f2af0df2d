// Stand-in for the photo lab's order server, for running the app and its tests on this machine; it is not that server.
package labserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves POST /OrderInt.svc/OrderSolutionIntimation on the loopback address. Each request's order
 * (Content.CompleteFile + Content.CompleteFile1, hex of the order JSON's UTF-8 bytes) is decoded,
 * recorded and answered with Head.ErrorText "Success"; a request it can't decode gets an
 * ErrorText saying what is wrong.
 */
public class LabServerStandIn {

    public static final String ORDER_PATH = "/OrderInt.svc/OrderSolutionIntimation";

    /** One order the stand-in accepted. */
    public static class ReceivedOrder {
        public final String orderStatus;
        public final JSONObject order;
        public final JSONObject content;

        ReceivedOrder(String orderStatus, JSONObject order, JSONObject content) {
            this.orderStatus = orderStatus;
            this.order = order;
            this.content = content;
        }
    }

    private final HttpServer myServer;
    private final List<ReceivedOrder> myOrders = new CopyOnWriteArrayList<ReceivedOrder>();

    private LabServerStandIn(int port) throws IOException {
        myServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        myServer.createContext(ORDER_PATH, this::handle);
    }

    /** Starts a stand-in on the given loopback port; stop it with stop(). */
    public static LabServerStandIn start(int port) throws IOException {
        LabServerStandIn standIn = new LabServerStandIn(port);
        standIn.myServer.start();
        return standIn;
    }

    public void stop() {
        myServer.stop(0);
    }

    /** The orders accepted so far, oldest first. */
    public List<ReceivedOrder> getReceivedOrders() {
        return new ArrayList<ReceivedOrder>(myOrders);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Lab server stand-in listening on http://localhost:" + port + ORDER_PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String errorText;
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            code = 405;
            errorText = "Only POST is served here";
        } else {
            errorText = accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        String reply;
        try {
            reply = new JSONObject().put("Head", new JSONObject().put("ErrorText", errorText)).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Records the order in the body and returns "Success", or returns what is wrong with it. */
    private String accept(String body) {
        JSONObject content;
        try {
            content = new JSONObject(body).getJSONObject("Content");
        } catch (JSONException e) {
            return "The request is not JSON with a Content object";
        }
        for (String key : new String[]{"CompleteFile", "CompleteFile1", "OrderStatus"}) {
            if (!content.has(key)) {
                return "Content." + key + " is missing";
            }
        }
        ByteArrayOutputStream orderBytes = new ByteArrayOutputStream();
        String orderStatus;
        try {
            orderStatus = content.getString("OrderStatus");
            hexDecode(content.getString("CompleteFile"), orderBytes);
            hexDecode(content.getString("CompleteFile1"), orderBytes);
        } catch (JSONException | IllegalArgumentException e) {
            return "Content.CompleteFile and CompleteFile1 must be hex text: " + e.getMessage();
        }
        String orderText = new String(orderBytes.toByteArray(), StandardCharsets.UTF_8);
        JSONObject order;
        try {
            order = new JSONObject(orderText);
        } catch (JSONException e) {
            return "The decoded order is not a JSON object";
        }
        myOrders.add(new ReceivedOrder(orderStatus, order, content));
        System.out.println("Order " + orderStatus + ": " + orderText);
        return "Success";
    }

    private static void hexDecode(String hex, ByteArrayOutputStream out) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        for (int i = 0; i < hex.length(); i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex digit at " + i);
            }
            out.write(high * 16 + low);
        }
    }
}
