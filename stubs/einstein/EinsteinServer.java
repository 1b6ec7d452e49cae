// Stand-in for the Einstein test-management server: a small working replacement on the JDK's HTTP server that
// serves the endpoints the client calls from data held in memory, loaded at start from a JSON data file.
package einstein;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class EinsteinServer {

    private final JsonObject data;
    private final Set<String> tokens = new HashSet<>();
    private int jobs;

    private EinsteinServer(JsonObject data) {
        this.data = data;
    }

    // Arguments: the port and the data file's path
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    public static HttpServer start(int port, String dataFile) throws IOException {
        EinsteinServer einstein = new EinsteinServer(json(Files.readString(Path.of(dataFile))).getAsJsonObject());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", einstein::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        JsonElement answer = null;
        int status = 403;
        if (route.equals("POST /api/login")) {
            answer = login(json(body).getAsJsonObject());
            status = 401;
        } else if (tokens.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer = answer(route, form(Objects.toString(exchange.getRequestURI().getRawQuery(), "") + "&" + body));
            status = 404;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? status : 200, answer == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonElement login(JsonObject credentials) {
        if (where(where(list("users"), "username", credentials.get("username")), "password", credentials.get("password")).isEmpty()) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", 3600);
        return answer;
    }

    // The answer to an authorized request, null when what it asks for is unknown
    private JsonElement answer(String route, Map<String, String> form) {
        JsonElement id = json(form.getOrDefault("id", ""));
        switch (route) {
            case "GET /info/projects":
                return list("projects");
            case "GET /info/project":
                return find(list("projects"), "id", id);
            case "GET /expand/project":
                return expand("suites", id);
            case "GET /info/case":
                return find(list("cases"), "id", id);
            case "POST /info/testCases":
                JsonArray cases = new JsonArray();
                json(form.get("ids")).getAsJsonArray().forEach(it -> cases.addAll(where(list("cases"), "id", it)));
                return cases;
            case "GET /info/projectKeywords":
                JsonArray keywords = new JsonArray();
                JsonElement projectId = json(form.get("projectId"));
                for (JsonElement field : list("customFieldsInfo")) {
                    if (field.getAsJsonObject().getAsJsonArray("projects").contains(projectId)) {
                        keywords.addAll(field.getAsJsonObject().getAsJsonArray("values"));
                    }
                }
                return keywords;
            case "POST /update/bulkCustomValues":
                return bulkCustomValues(json(form.get("casesIds")).getAsJsonArray(), json(form.get("values")).getAsJsonObject(),
                    form.get("operation").equals("add"));
            case "GET /info/index":
                return find(list("requirements"), "id", id);
            case "GET /expandRequirements/project":
                return expand("requirements", id);
            case "POST /":
                JsonObject dictionary = new JsonObject();
                dictionary.add("projects", list("projects"));
                dictionary.add("customFieldsInfo", list("customFieldsInfo"));
                return dictionary;
            case "POST /create/customField":
                JsonObject field = new JsonObject();
                field.addProperty("id", nextId(list("customFieldsInfo"), "id"));
                field.addProperty("name", form.get("name"));
                field.add("values", new JsonArray());
                field.add("projects", new JsonArray());
                list("customFieldsInfo").add(field);
                return field;
            case "POST /update/customField":
                return updateCustomField(find(list("customFieldsInfo"), "id", id), json(form.get("values")).getAsJsonArray());
            case "GET /delete/customField":
                return remove(list("customFieldsInfo"), "id", id);
            case "GET /delete/customValue":
                for (JsonElement each : list("customFieldsInfo")) {
                    JsonElement value = remove(each.getAsJsonObject().getAsJsonArray("values"), "value", id);
                    if (value != null) {
                        return value;
                    }
                }
                return null;
            default:
                return null;
        }
    }

    // The project with the items of a list (suites or requirements) nested by parentId, each suite with its cases
    private JsonElement expand(String items, JsonElement projectId) {
        JsonObject project = find(list("projects"), "id", projectId);
        if (project == null) {
            return null;
        }
        JsonObject result = project.deepCopy();
        result.add("children", children(items, projectId, JsonNull.INSTANCE));
        return result;
    }

    private JsonArray children(String items, JsonElement projectId, JsonElement parentId) {
        JsonArray result = new JsonArray();
        for (JsonElement each : where(where(list(items), "projectId", projectId), "parentId", parentId)) {
            JsonObject item = each.getAsJsonObject().deepCopy();
            item.add("children", children(items, projectId, item.get("id")));
            if (items.equals("suites")) {
                item.add("cases", where(list("cases"), "suiteId", item.get("id")));
            }
            result.add(item);
        }
        return result;
    }

    // Adds the value ids to, or removes them from, each case's values of each field; changes nothing when a case or field is unknown
    private JsonElement bulkCustomValues(JsonArray caseIds, JsonObject values, boolean add) {
        List<JsonObject> cases = new ArrayList<>();
        caseIds.forEach(it -> cases.add(find(list("cases"), "id", it)));
        boolean known = !cases.contains(null)
            && values.keySet().stream().allMatch(it -> find(list("customFieldsInfo"), "id", json(it)) != null);
        for (JsonObject each : known ? cases : List.<JsonObject>of()) {
            JsonObject customValues = each.getAsJsonObject("customValues");
            for (String fieldId : values.keySet()) {
                if (!customValues.has(fieldId)) {
                    customValues.add(fieldId, new JsonArray());
                }
                for (JsonElement valueId : values.getAsJsonArray(fieldId)) {
                    JsonElement value = json(valueId.getAsString());
                    customValues.getAsJsonArray(fieldId).remove(value);
                    if (add) {
                        customValues.getAsJsonArray(fieldId).add(value);
                    }
                }
            }
        }
        JsonObject job = new JsonObject();
        job.addProperty("id", ++jobs);
        job.addProperty("status", known ? "STARTED" : "FAILED");
        JsonObject answer = new JsonObject();
        answer.add("job", job);
        return answer;
    }

    // The field's values become those names: a name it has keeps its value id, a new one gets the next free value id
    private JsonElement updateCustomField(JsonObject field, JsonArray names) {
        if (field == null) {
            return null;
        }
        JsonArray allValues = new JsonArray();
        list("customFieldsInfo").forEach(it -> allValues.addAll(it.getAsJsonObject().getAsJsonArray("values")));
        long nextValueId = nextId(allValues, "value");
        JsonArray values = new JsonArray();
        for (JsonElement name : names) {
            JsonElement label = name.getAsJsonObject().get("name");
            JsonObject value = find(field.getAsJsonArray("values"), "label", label);
            if (value == null) {
                value = new JsonObject();
                value.addProperty("value", nextValueId++);
                value.add("label", label);
            }
            values.add(value);
        }
        field.add("values", values);
        return field;
    }

    private JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    private static JsonArray where(JsonArray items, String key, JsonElement value) {
        JsonArray result = new JsonArray();
        items.forEach(it -> {
            if (Objects.equals(it.getAsJsonObject().get(key), value)) {
                result.add(it);
            }
        });
        return result;
    }

    private static JsonObject find(JsonArray items, String key, JsonElement value) {
        JsonArray found = where(items, key, value);
        return found.isEmpty() ? null : found.get(0).getAsJsonObject();
    }

    private static JsonElement remove(JsonArray items, String key, JsonElement value) {
        JsonObject item = find(items, key, value);
        return item != null && items.remove(item) ? item : null;
    }

    private static long nextId(JsonArray items, String key) {
        long max = 0;
        for (JsonElement each : items) {
            max = Math.max(max, each.getAsJsonObject().get(key).getAsLong());
        }
        return max + 1;
    }

    // Parses leniently: the client sends its forms unencoded, with unquoted names inside
    private static JsonElement json(String text) {
        return JsonParser.parseString(text);
    }

    // Splits a query or form on '&' and then on the first '=', with no URL-decoding
    private static Map<String, String> form(String text) {
        Map<String, String> result = new HashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                result.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return result;
    }
}
