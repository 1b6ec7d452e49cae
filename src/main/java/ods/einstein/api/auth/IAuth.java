/*
 * Contract for registering login details and adding authorization to connections.
 */
package ods.einstein.api.auth;

import java.net.HttpURLConnection;
import java.net.URL;

public interface IAuth {
    void setupAuthorizationEndpoint(URL loginEndpoint, String user, String password);

    void intercept(HttpURLConnection endpoint);
}
