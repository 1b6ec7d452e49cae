/*
 * Obtains and caches an access token by posting the username and password as JSON to the login
 * endpoint. setupAuthorizationEndpoint must run before the first intercept, because intercept logs
 * in lazily whenever no token is cached or the cached one has expired. The token string then goes
 * into the Authorization header of each connection it is given.
 */
package ods.einstein.api.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class AuthImpl implements IAuth {
    AccessToken accessToken;
    //    /api/login
    URL loginEndpoint;
    private String user;
    private String password;
    private String charset = "UTF-8";
    Gson gson = new GsonBuilder().create();


    /**
     * Default constructor
     */

    public AuthImpl() {
        super();
    }

    @Override
    public void setupAuthorizationEndpoint(URL loginEndpoint, String user, String password) {
        this.loginEndpoint = loginEndpoint;
        this.user = user;
        this.password = password;
    }

    @Override
    public void intercept(HttpURLConnection endpoint) {
        // Expiry is checked on every call, so a token is reused until its lifetime passes and is
        // then replaced by a fresh login.
        if (accessToken == null || accessToken.expired()) {
            authorize();
        }
        endpoint.setRequestProperty("Authorization", accessToken.access_token);
    }

    /**
     * Parses the login reply into AccessToken. An IO failure, including an error status, becomes a
     * RuntimeException and leaves any earlier token in place.
     */
    private void authorize() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) loginEndpoint.openConnection();
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);

            JSONObject cred = new JSONObject();
            cred.put("username", user);
            cred.put("password", password);
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(cred.toString());
            OutputStream os = connection.getOutputStream();
            os.write(cred.toString().getBytes(charset));
            os.close();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String result = org.apache.commons.io.IOUtils.toString(in, this.charset);
            accessToken = gson.fromJson(result, AccessToken.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (connection != null) {
            connection.disconnect();
        }
    }


    /**
     * Mirrors the access_token and expires_in fields of the login reply; expires_in is treated as
     * seconds.
     */
    private static class AccessToken {
        String access_token;
        long expires_in;
        long created = System.currentTimeMillis();

        public boolean isEmpty() {
            return access_token.isEmpty();
        }

        /**
         * With expires_in 3600, the token counts as expired 3,600,000 ms after created.
         */
        public boolean expired() {
            return System.currentTimeMillis() >= created + expires_in * 1000;
        }

    }
}
