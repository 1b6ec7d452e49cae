/*
 * Exercises EinsteinClient against a local HTTP server that is started once on a system-chosen
 * loopback port and seeded from a JSON data file. All tests share that client and server, and the
 * server keeps its data in memory, so keyword, custom-field and value changes made by some tests
 * persist for later ones. Answers are checked by parsing the client's JSON strings with Gson. The
 * token test instead drives AuthImpl directly, with a connection that only records the headers set
 * on it.
 */
package ods.einstein.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import einstein.EinsteinServer;
import ods.einstein.api.EinsteinClient.BULK_OPERATION;
import ods.einstein.api.auth.AuthImpl;
import ods.einstein.api.objects.CustomValues;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EinsteinClientTest {

    private static HttpServer server;
    private static EinsteinClient client;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick an unused port; the real port is read back from the server's
        // address so the client's host matches it.
        server = EinsteinServer.start(0, "stubs/einstein.json");
        client = EinsteinClient.setup()
                               .host("http://localhost:" + server.getAddress().getPort())
                               .authorizeBy(new AuthImpl())
                               .user("tester")
                               .password("secret")
                               .build();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void reusesTheTokenUntilItExpires() throws Exception {
        URL host = new URL("http://localhost:" + server.getAddress().getPort());
        AuthImpl auth = new AuthImpl();
        auth.setupAuthorizationEndpoint(new URL(host, "/api/login"), "tester", "secret");
        // The connections handed to intercept below do nothing on connect and disconnect and only
        // record each header value, so the equality check compares what each call set; it is a
        // token check only when each call sets one property.
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            auth.intercept(new HttpURLConnection(host) {
                @Override
                public void setRequestProperty(String key, String value) {
                    tokens.add(value);
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            });
        }
        assertEquals(tokens.get(0), tokens.get(1));
        AuthImpl refused = new AuthImpl();
        refused.setupAuthorizationEndpoint(new URL(host, "/api/login"), "tester", "wrong");
        // With the wrong password the server finds no matching user and answers 401 with an empty
        // body; the test requires that to surface as a RuntimeException caused by an IOException.
        RuntimeException failed = assertThrows(RuntimeException.class, () -> refused.intercept((HttpURLConnection) host.openConnection()));
        assertInstanceOf(IOException.class, failed.getCause());
    }

    /**
     * Fetches case 54988 afresh on each call, so checks after a keyword update see the server's
     * current data.
     */
    private static JsonObject caseInfo() {
        return JsonParser.parseString(client.getTestCaseInfo("54988")).getAsJsonObject();
    }

    @Test
    void readsProjects() {
        assertEquals(2, JsonParser.parseString(client.getProjects()).getAsJsonArray().size());
        assertEquals("Back end", JsonParser.parseString(client.getProjectInfo(8)).getAsJsonObject().get("name").getAsString());
        assertThrows(RuntimeException.class, () -> client.getProjectInfo(99));
    }

    @Test
    void suiteTreeHoldsTheCase() {
        // The server nests suites by parentId under the project, starting from those with a null
        // parent, and gives each suite the cases with its suiteId; this takes the first sub-suite
        // of the first top-level suite.
        JsonObject login = JsonParser.parseString(client.getSuites(8)).getAsJsonObject()
                                     .getAsJsonArray("children").get(0).getAsJsonObject()
                                     .getAsJsonArray("children").get(0).getAsJsonObject();
        assertEquals(54988, login.getAsJsonArray("cases").get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    void readsTestCases() {
        assertEquals("Login with a valid password", caseInfo().get("name").getAsString());
        assertEquals(2, JsonParser.parseString(client.getTestsInfo("54988", "60001")).getAsJsonArray().size());
        assertEquals(2, JsonParser.parseString(client.getTestsInfo(Set.of(54988, 54989))).getAsJsonArray().size());
        // IntStream.range excludes its end, giving the 501 ids 54988 through 55488; the client is
        // expected to split them into two requests and return one answer for each.
        List<String> batches = client.getTestsInfo(IntStream.range(54988, 54988 + 501).boxed().collect(Collectors.toList()));
        assertEquals(2, batches.size());
        assertEquals(2, JsonParser.parseString(batches.get(0)).getAsJsonArray().size());
    }

    @Test
    void readsKeywordsOfTheProject() {
        assertTrue(client.getKeywords(8).contains("\"label\":\"Smoke\""));
        assertFalse(client.getKeywords(9).contains("Smoke"));
    }

    @Test
    void updatesKeywordsOfTestCases() {
        JsonPrimitive nightly = new JsonPrimitive(33);
        // For each listed value id the server removes it from the case's field 3 and re-adds it
        // only on add, so repeating an add does not duplicate the id.
        client.startUpdateKeywords(Set.of(54988), 3, Set.of(33), BULK_OPERATION.add);
        assertTrue(caseInfo().getAsJsonObject("customValues").getAsJsonArray("3").contains(nightly));
        client.startUpdateKeywords(Set.of(54988), 3, Set.of(33), BULK_OPERATION.delete);
        assertFalse(caseInfo().getAsJsonObject("customValues").getAsJsonArray("3").contains(nightly));
        // Case 1 is unknown, so the server changes nothing and reports the job as FAILED, which
        // the client is expected to raise as an AssertionError.
        assertThrows(AssertionError.class, () -> client.startUpdateKeywords(Set.of(1), 3, Set.of(33), BULK_OPERATION.add));
    }

    @Test
    void readsRequirements() {
        assertEquals("Tokens expire", JsonParser.parseString(client.getRequirementInfo(701)).getAsJsonObject().get("name").getAsString());
        JsonArray children = JsonParser.parseString(client.getRequirements(8)).getAsJsonObject()
                                       .getAsJsonArray("children").get(0).getAsJsonObject().getAsJsonArray("children");
        assertEquals(701, children.get(0).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    void readsTheValuesDictionary() {
        CustomValues dictionary = client.getValuesDictionary();
        assertEquals(3, dictionary.findIdByName("keywords"));
        assertThrows(RuntimeException.class, () -> dictionary.findIdByName("Owner"));
        assertEquals("", dictionary.findCustomValueById(3, 9).getName());
        CustomValues.CustomValue keywords = dictionary.findCustomValueById(3, 8);
        assertEquals("Regression", keywords.findLabel("32"));
        assertEquals("31", keywords.collectValues().get("smoke"));
    }

    @Test
    void createsUpdatesAndDeletesCustomFields() {
        int id = JsonParser.parseString(client.createCustomField("Team", 1, true, false, false, false, "Owners"))
                           .getAsJsonObject().get("id").getAsInt();
        // Finding "team" for the field created as "Team" means names are expected to match
        // regardless of case.
        assertEquals(id, client.getValuesDictionary().findIdByName("team"));
        client.deleteCustomField(id);
        assertThrows(RuntimeException.class, () -> client.getValuesDictionary().findIdByName("Team"));

        // The server keeps the value id of each name the field already has and numbers new names
        // from one above the largest value id across all fields; Set.of has no fixed order, so
        // Medium is checked only by name.
        client.updateCustomField(4, Set.of("High", "Medium"));
        CustomValues.CustomValue priority = client.getValuesDictionary().findCustomValueById(4, 8);
        assertEquals("High", priority.findLabel("41"));
        assertEquals("", priority.findLabel("42"));
        assertTrue(priority.collectValues().containsKey("medium"));
        // The server removes value 41 from the first custom field holding it.
        client.deleteCustomValue(41);
        assertEquals("", client.getValuesDictionary().findCustomValueById(4, 8).findLabel("41"));
    }
}
