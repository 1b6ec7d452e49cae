/*
 * Wraps a remote service's HTTP endpoints and returns each raw response body as a string. GET
 * calls add the query to the configured host. POST calls send a form-encoded body through
 * getBodyResponse. Every connection passes through the IAuth instance, which adds an authorization
 * header before the request goes out. ClientSettings collects the host, credentials and auth
 * object, registers the login endpoint and creates one shared client. Bulk keyword updates post
 * the change and then check that the returned job reports it has started.
 */
package ods.einstein.api;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kernel.core.logger.engine.LogHelper;

import ods.einstein.api.auth.IAuth;
import ods.einstein.api.objects.CustomValues;

@SuppressWarnings("SpellCheckingInspection")
public class EinsteinClient {

    /**
     * Shared instance created by the first ClientSettings.build call; later builds return it as it
     * is.
     */
    private static EinsteinClient client;
    private IAuth auth;
    private String host;

    private EinsteinClient(IAuth auth, String host) {
        this.auth = auth;
        this.host = host;
    }

    public static ClientSettings setup() {
        return new ClientSettings();
    }

    /**
     * Opens a connection to the full URL and lets auth add its header, which may first trigger a
     * login. On an IOException the stack trace is printed and null is returned.
     */
    private HttpURLConnection openConnection(String endpoint) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            auth.intercept(connection);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return connection;
    }

    /**
     * Reads the whole body as UTF-8 and then disconnects. Any failure, including an HTTP error
     * status reported through getInputStream, is rethrown as a RuntimeException; a 403 is also
     * logged first.
     */
    private String getResponse(HttpURLConnection connection) {
        String result = "";
        try {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            result = org.apache.commons.io.IOUtils.toString(in, "UTF-8");
            connection.disconnect();
        } catch (IOException e) {
            if (e.getMessage().contains("response code: 403")) {
                LogHelper.error("403 access denied", e);
            }
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    public String getProjects() {
        return getResponse(openConnection(host + "/info/projects"));
    }

    public String getProjectInfo(int projectID) {
        return getResponse(openConnection(host + "/info/project?id=" + projectID));
    }

    public String getSuites(int projectID) {
        return getResponse(openConnection(host + "/expand/project?id=" + projectID + "&withChildren=true"));
    }


    public String getTestCaseInfo(String testCaseId) {
        return getResponse(openConnection(host + "/info/case?id=" + testCaseId));
    }

    public String getKeywords(String projectId) {
        return getResponse(openConnection(host + "/info/projectKeywords?projectId=" + projectId));
    }

    public String getKeywords(int projectId) {
        return getKeywords(String.valueOf(projectId));
    }

    /**
     * The constant names are sent unchanged as the operation form value.
     */
    public enum BULK_OPERATION {
        add,
        delete
    }

    /**
     * For example, test ids 1 and 2, field 7, value 3 and add produce casesIds=[ 1,2 ]&values={
     * "7" : [ "3" ]}&operation=add; each value is quoted, but the test ids are not.
     */
    private String updateBulkCustomValues(Set<Integer> testIds, int customValueID, Set<Integer> values, BULK_OPERATION operation) {
        String post = "casesIds=" + testIds.stream().map(String::valueOf).collect(Collectors.joining(",", "[ ", " ]")) +
            "&values=" + "{ \"" + customValueID + "\" : " + values.stream().map(String::valueOf).collect(Collectors.joining("\", \"", "[ \"", "\" ]")) + "}" +
            "&operation=" + operation.name();
        LogHelper.debug(post);
        return getBodyResponse("/update/bulkCustomValues", post);
    }

    /**
     * Returns true only when job.status in the reply equals STARTED. A reply without a job object
     * or a status key throws instead of returning false.
     */
    private boolean checkJobStarted(String json) {
        LogHelper.info(String.format("Result keywords job:%s", json));
        JsonParser parser = new JsonParser();
        JsonObject jsObj = parser.parse(json).getAsJsonObject();
        String status =
            jsObj.getAsJsonObject("job")
                 .entrySet()
                 .stream()
                 .filter(it -> it.getKey().equals("status"))
                 .findFirst()
                 .get()
                 .getValue()
                 .getAsString();
        return status.equals("STARTED");
    }

    /**
     * Posts the bulk change and passes the started check to LogHelper.verify under the operation's
     * name; it does not wait for the job to finish.
     */
    public void startUpdateKeywords(Set<Integer> ids, int customValueID, Set<Integer> keywords, BULK_OPERATION operation) {
        boolean result = checkJobStarted(updateBulkCustomValues(ids, customValueID, keywords, operation));
        LogHelper.verify(String.format("Job '%s' is started", operation.name()), result);
    }

    public String getRequirementInfo(int reqId) {
        return getResponse(openConnection(host + "/info/index?type=requirement&id=" + reqId + "&versionId=&initial=true"));
    }

    public String getRequirements(int projectId) {
        return getResponse(openConnection(host + "/expandRequirements/project?id=" + projectId + "&withChildren=true"));
    }

    /**
     * Passing a Set selects this overload rather than the Collection one, so all ids go in a
     * single request, for example ids=[3,5].
     */
    public String getTestsInfo(Set<Integer> ids) {
        return getTestsInfo("ids=[" + ids.stream().map(String::valueOf).collect(Collectors.joining(",")) + "]");
    }

    /**
     * Splits the ids into batches of 500 and posts each batch, returning one response per batch in
     * order; 1200 ids give three requests of 500, 500 and 200. An empty collection returns an
     * empty list and sends nothing.
     */
    public List<String> getTestsInfo(Collection<Integer> ids) {
        List<String> results = new ArrayList<>();

        Lists.partition(new ArrayList<>(ids), 500)
            .forEach(it -> {
                LogHelper.debug("Collecting POST response......");
                results.add(
                    getTestsInfo("ids=[" + it.stream()
                                             .map(String::valueOf)
                                             .collect(Collectors.joining(",")) + "]")
                );
            });
        return results;
    }

    /**
     * Joins the given strings unchanged, so getTestsInfo("54988") posts ids=[54988].
     */
    public String getTestsInfo(String... id) {
        return getTestsInfo("ids=[" + String.join(",", id) + "]");
    }


    /**
     * Sends a POST to the bare host with a JSON content type and no body written. The reply is
     * parsed twice: once as a map to inspect the projects list, and once into CustomValues. An
     * empty projects list is only logged, and the dictionary is still returned.
     */
    public CustomValues getValuesDictionary() {
        HttpURLConnection connection = openConnection(host);
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String json = getResponse(connection);
        Gson gson = new GsonBuilder().create();
        HashMap<String, ArrayList> res = new HashMap<>();
        res.putAll(gson.fromJson(json, HashMap.class));
        if (res.get("projects").size() <= 0)
            LogHelper.error("Project list empty", new RuntimeException("Add projects on Einstein UI"));
        return gson.fromJson(json, CustomValues.class);
    }


    /**
     * Builds the form body by plain concatenation, sending the flags as true or false text and
     * always an empty values list.
     */
    public String createCustomField(String name, int typeId, boolean forTestCase, boolean forTestPlan, boolean forRequirement, boolean forTestExecution, String description) {
        String post = "name=" + name +
            "&typeId=" + typeId +
            "&forTestCase=" + forTestCase +
            "&forTestPlan=" + forTestPlan +
            "&forRequirement=" + forRequirement +
            "&forTestExecution=" + forTestExecution +
            "&description=" + description +
            "&values=[]";
        return getBodyResponse("/create/customField", post);
    }


    /**
     * Each value becomes a name entry; for a and b the values field is [ { name :"a"}, { name
     * :"b"} ].
     */
    public String updateCustomField(int id, Set<String> values) {
        String post = "id=" + id +
            "&values=" + values.stream().map(String::valueOf)
                               .collect(Collectors.joining("\"}, { name :\"", "[ { name :\"", "\"} ]"));
        return getBodyResponse("/update/customField", post);
    }


    /**
     * Deletion is a plain GET with the id in the query string, like the delete method below.
     */
    public String deleteCustomField(int id) {
        return getResponse(openConnection(host + "/delete/customField?id=" + id));
    }


    public String deleteCustomValue(int id) {
        return getResponse(openConnection(host + "/delete/customValue?id=" + id));
    }


    /**
     * Common POST path. The body is encoded as UTF-8 bytes so that Content-Length counts bytes
     * rather than characters; for example, ids=[1,2] is 9 bytes. Redirects are not followed and
     * caching is off. The body is written before getResponse reads the reply.
     */
    private String getBodyResponse(String api, String bodyParameters) {
        byte[] postData = bodyParameters.getBytes(StandardCharsets.UTF_8);
        int postDataLength = postData.length;
        HttpURLConnection conn = openConnection(host + api);
        try {
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);
            // Closing the stream through try-with-resources finishes the body before the response
            // is requested.
            try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                wr.write(postData);
            } catch (Exception ignore) {
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        return getResponse(conn);
    }

    /**
     * Every public getTestsInfo overload ends here with a ready-built ids=[...] parameter. Inside
     * this class, a single String argument picks this method over the varargs one, because
     * non-varargs overloads are tried first.
     */
    private String getTestsInfo(String urlParameters) {
        return getBodyResponse("/info/testCases", urlParameters);
    }

    /**
     * Chained builder for the shared client; authorizeBy must be called before build, because
     * build uses the auth object directly.
     */
    public static class ClientSettings {
        private IAuth authorizationManager;
        private String host;
        private String username;
        private String password;

        public ClientSettings authorizeBy(IAuth authorizationManager) {
            this.authorizationManager = authorizationManager;
            return this;
        }

        public ClientSettings host(String host) {
            this.host = host;
            return this;
        }

        public ClientSettings user(String username) {
            this.username = username;
            return this;
        }

        public ClientSettings password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Only the first call creates the client: it registers host plus /api/login, the user and
         * the password with the auth object, then stores the new instance. Later calls return that
         * instance and ignore this builder's values. A malformed host surfaces as a
         * RuntimeException.
         */
        public EinsteinClient build() {
            if (client == null) {
                try {
                    authorizationManager.setupAuthorizationEndpoint(new URL(host + "/api/login"), username, password);
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
                client = new EinsteinClient(authorizationManager, host);
            }
            return client;
        }
    }
}
