// Stand-in for the app's shop server, which can't be had here: a small HTTP server on this machine
// (127.0.0.1, the api_base_url string resource) that answers from state seeded by
// stubs/server/seed.json and keeps what the app sends. Tests and the start command run it in their JVM.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
    public static final int PORT = 18931;
    private static ShopServer running;

    private final HttpServer http;
    private JSONObject state;
    private boolean maintenance;

    private ShopServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    /**
     * Starts the server once per JVM; each call begins again from the seed data.
     */
    public static synchronized ShopServer start() {
        try {
            if (running == null) {
                running = new ShopServer();
            }
            running.reset();
            return running;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server", e);
        }
    }

    private synchronized void reset() throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        maintenance = false;
    }

    /**
     * While set, every call is answered {"status":"maintenance"} with 503.
     */
    public synchronized void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /**
     * What the server holds now under a name, such as "user".
     */
    public synchronized JSONObject get(String name) {
        return state.optJSONObject(name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/api/".length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (maintenance) {
                    send(exchange, 503, "{\"status\":\"maintenance\"}");
                } else if (name.equals("image")) {
                    sendImage(exchange, exchange.getRequestURI().getQuery());
                } else if (name.equals("page")) {
                    sendPage(exchange, exchange.getRequestURI().getQuery());
                } else if (isOperation(name)) {
                    send(exchange, 200, operation(name, body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8))).toString());
                } else if (!state.has(name)) {
                    send(exchange, 404, "{\"status\":\"not_found\"}");
                } else if (exchange.getRequestMethod().equals("POST")) {
                    JSONObject update = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    JSONObject target = state.getJSONObject(name);
                    for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        target.put(key, update.get(key));
                    }
                    send(exchange, 200, target.toString());
                } else {
                    send(exchange, 200, state.get(name).toString());
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, "{\"status\":\"bad_request\"}");
        } finally {
            exchange.close();
        }
    }

    /**
     * The calls that change the state beyond a plain merge into one object.
     */
    private static boolean isOperation(String name) {
        switch (name) {
            // ---- shops and favourites
            case "favorite_add":
            case "favorite_remove":
                return true;

            // ---- stamp card
            case "stamp_add":
            case "stamp_complete":
                return true;

            // ---- settings
            case "profile_image":
            case "user_status":
                return true;

            // ---- timeline
            case "timeline_read":
                return true;

            // ---- popups
            case "popup_count":
                return true;

            default:
                return false;
        }
    }

    private JSONObject operation(String name, JSONObject body) throws JSONException {
        switch (name) {
            // ---- shops and favourites
            case "favorite_add":
            case "favorite_remove": {
                // {"shop_id": N} adds the id at the end of the favourites, or removes it; answers the favourites.
                JSONObject favorites = state.getJSONObject("favorites");
                org.json.JSONArray ids = favorites.getJSONArray("favoriteShopIds");
                int shopId = body.getInt("shop_id");
                for (int i = ids.length() - 1; i >= 0; i--) {
                    if (ids.getInt(i) == shopId) {
                        ids.remove(i);
                    }
                }
                if (name.equals("favorite_add")) {
                    ids.put(shopId);
                }
                return favorites;
            }

            // ---- stamp card
            case "stamp_add":
                return addStamp(body);
            case "stamp_complete": {
                // A full card is done with: counted, and a new empty card begins.
                JSONObject card = state.getJSONObject("stamp");
                card.put("completedCount", card.optInt("completedCount") + 1);
                card.put("stamps", new JSONArray());
                return card;
            }

            // ---- settings
            case "profile_image": {
                // Keeps the user's profile image under a new id.
                JSONObject user = state.getJSONObject("user");
                int id = user.optInt("profileImageId") + 1;
                user.put("profileImageId", id).put("profileImage", body.getString("image"));
                return new JSONObject().put("profileImageId", id);
            }

            case "user_status": {
                // The status of the member with this mobile number: the user held, or refused.
                JSONObject user = state.getJSONObject("user");
                if (body.getInt("mobile_number") != user.getInt("memberNumber")) {
                    throw new JSONException("no member " + body.getString("mobile_number"));
                }
                return user;
            }

            // ---- timeline
            case "timeline_read": {
                // Marks every entry of the member's timeline read.
                org.json.JSONArray entries = state.getJSONObject("timeline").getJSONArray("entries");
                for (int i = 0; i < entries.length(); i++) {
                    entries.getJSONObject(i).put("read", true);
                }
                return state.getJSONObject("timeline");
            }

            // ---- popups
            case "popup_count": {
                // One count per picked position.
                JSONObject counts = state.getJSONObject("popups").getJSONObject("counts");
                String position = body.getString("position");
                counts.put(position, counts.optInt(position) + 1);
                return counts;
            }

            default:
                throw new IllegalArgumentException(name);
        }
    }

    /**
     * Adds a stamp to the card: the one of a QR code id that a stamp point of the settings has
     * (another id is refused), or one of the given code. It is labelled with today's date.
     */
    private JSONObject addStamp(JSONObject body) throws JSONException {
        JSONObject card = state.getJSONObject("stamp");
        JSONObject stamp = new JSONObject();
        if (body.has("qrCodeId")) {
            int qrCodeId = body.getInt("qrCodeId");
            JSONArray points = state.getJSONObject("settings").getJSONArray("stampPoints");
            for (int i = 0; i < points.length() && !stamp.has("code"); i++) {
                if (points.getJSONObject(i).getInt("qrCodeId") == qrCodeId) {
                    stamp.put("code", "qr," + qrCodeId).put("qrCodeId", qrCodeId);
                }
            }
            if (!stamp.has("code")) {
                throw new JSONException("no stamp point for QR code id " + qrCodeId);
            }
        } else {
            stamp.put("code", body.getString("code"));
        }
        stamp.put("label", new SimpleDateFormat("M/d", Locale.ROOT).format(new Date()));
        card.getJSONArray("stamps").put(stamp);
        return card;
    }

    /**
     * A plain placeholder PNG for an image id, its colour taken from the id.
     */
    private void sendImage(HttpExchange exchange, String query) throws IOException {
        String id = query == null ? "" : query.replaceFirst("^id=", "");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /**
     * A plain web page for the destinations that have no screen of their own.
     */
    private void sendPage(HttpExchange exchange, String query) throws IOException {
        byte[] html = ("<html><body><h1>" + query + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, html.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(html);
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
