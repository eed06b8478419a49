// Stands in for the hotel's back end that the tasks in network.requests call: it serves the paths and
// parameters of the url_path_* and url_param_* strings, computing each answer from the request and
// from backend-data.json beside it. Run from the project folder: mvn -q compile exec:java
// -Dexec.mainClass=backend.BackendServer [-Dbackend.port=N], or java backend.BackendServer [port [data file]]; port 8765 by default.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    // The Reservation JSON fields, and the ReservationInfo JSON fields with the data fields they come from.
    private static final String[] RESERVATION = {"DoorId", "InvitationCode", "CheckInDate", "CheckInTime",
            "CheckOutDate", "CheckOutTime", "CompanyID", "LockProvider", "SaltoKey"};
    private static final String[][] INFO = {{"ResBookingCode", "Code"}, {"ResCheckInDate", "CheckInDate"},
            {"ResCheckInTime", "CheckInTime"}, {"ResCheckOutDate", "CheckOutDate"}, {"ResCheckOutTime", "CheckOutTime"},
            {"ResKeyType", "KeyType"}, {"ResMail", "Mail"}, {"ResName", "Name"}, {"ResReference", "Reference"},
            {"ResRoomNumber", "DoorId"}, {"SaltoKey", "SaltoKey"}};

    private record Reply(int status, String body) {}

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Set<String> checkedOut = new HashSet<>();
    private final JsonArray events = new JsonArray();
    private final JsonObject kept = new JsonObject();
    private final HttpServer server;

    public BackendServer(int port, Path dataFile) throws IOException {
        kept.add("Events", events);
        data = JsonParser.parseString(Files.readString(dataFile, UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8765);
        new BackendServer(port, Path.of(args.length > 1 ? args[1] : "stubs/backend/backend-data.json"));
        System.out.println("Back end stand-in listening on http://127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()), body);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            reply = error(400, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Reply answer(String method, String path, Map<String, String> query, String body) {
        boolean get = method.equals("GET");
        if (!get && !method.equals("POST")) return error(405, method);
        switch (path) {
            case "/registerPhone": {
                if (get) return error(405, method);
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                String phone = text(request, "PhoneId"), code = text(request, "ReservationCode");
                if (phone == null || code == null) return error(400, "PhoneId and ReservationCode are required");
                JsonObject reservation = reservation(code);
                // A JSON string instead of a Reservation object: the app reads it as an invalid code.
                if (reservation == null) return ok(gson.toJson("Unknown reservation code " + code));
                System.out.println("Phone " + phone + " registered for reservation " + code);
                return ok(gson.toJson(pick(reservation, RESERVATION)));
            }
            case "/companyInfo": {
                if (!get) return error(405, method);
                return byCompany("companies", Integer.parseInt(required(query, "cid")), 400);
            }
            case "/styleInfo": {
                if (!get) return error(405, method);
                JsonObject reservation = reservation(required(query, "bookingCode"));
                if (reservation == null) return error(400, "Unknown booking code");
                return byCompany("styles", reservation.get("CompanyID").getAsInt(), 404);
            }
            case "/dynamicMenu": {
                if (!get) return error(405, method);
                if (query.containsKey("companyId")) return byCompany("menus", Integer.parseInt(query.get("companyId")), 404);
                JsonObject reservation = reservation(required(query, "reservationCode"));
                if (reservation == null) return error(400, "Unknown reservation code");
                return byCompany("menus", reservation.get("CompanyID").getAsInt(), 404);
            }
            case "/reservationInfo": {
                if (!get) return error(405, method);
                JsonObject reservation = reservation(required(query, "bookingCode"));
                if (reservation == null) return error(410, "Reservation checked out or unknown");
                JsonObject info = new JsonObject();
                for (String[] field : INFO) info.add(field[0], reservation.get(field[1]));
                return ok(gson.toJson(info));
            }
            case "/checkoutPhone": {
                if (get) return error(405, method);
                String code = required(query, "reservationCode");
                if (reservation(code) == null) return error(404, "Unknown reservation code");
                checkedOut.add(code);
                System.out.println("Reservation " + code + " checked out");
                return ok("");
            }
            case "/submitDoorEvents": {
                if (get) return ok(gson.toJson(kept));
                JsonArray list = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("Events");
                if (list == null) return error(400, "Events is required");
                for (JsonElement event : list) {
                    events.add(event.getAsJsonObject());
                    System.out.println("Door event: " + event);
                }
                return ok("");
            }
            default:
                return error(404, path);
        }
    }

    // The reservation with this code, unless it is unknown or checked out.
    private JsonObject reservation(String code) {
        if (checkedOut.contains(code)) return null;
        for (JsonElement r : data.getAsJsonArray("reservations")) {
            if (code.equals(text(r.getAsJsonObject(), "Code"))) return r.getAsJsonObject();
        }
        return null;
    }

    private Reply byCompany(String list, int companyId, int missing) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("CompanyID").getAsInt() == companyId) return ok(gson.toJson(e));
        }
        return error(missing, "Nothing in " + list + " for company " + companyId);
    }

    private static JsonObject pick(JsonObject from, String[] names) {
        JsonObject to = new JsonObject();
        for (String name : names) to.add(name, from.get(name));
        return to;
    }

    private static String text(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) throw new IllegalStateException(name + " is required");
        return value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    private Reply ok(String body) {
        return new Reply(200, body);
    }

    private Reply error(int status, String message) {
        return new Reply(status, gson.toJson(message));
    }
}
