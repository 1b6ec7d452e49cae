/*
 * Loads configuration and builds the shared client with AuthImpl, falling back to placeholder
 * defaults for any missing host, user or password property. It then fetches the value dictionary,
 * test case 54988 and project 8's suites, and logs the last two results.
 */
package ods.einstein.api;

import kernel.core.logger.engine.LogHelper;

import ods.einstein.api.auth.AuthImpl;
import ods.einstein.common.ProvideConfig;

public class Main {

    public static void main(String[] args) {
        ProvideConfig.init();
        EinsteinClient client = EinsteinClient.setup()
                                               .host(ProvideConfig.getProperties().getOrDefault("host", "http://einstein.example"))
                                               .authorizeBy(new AuthImpl())
                                               .user(ProvideConfig.getProperties().getOrDefault("user", "USERNAME"))
                                               .password(ProvideConfig.getProperties().getOrDefault("password", "PASSWORD"))
                                               .build();
        client.getValuesDictionary();
        LogHelper.info(client.getTestsInfo("54988"));
        LogHelper.info(client.getSuites(8));

    }
}
