package ods.einstein.api;

import kernel.core.logger.engine.LogHelper;

import ods.einstein.api.auth.AuthImpl;

public class Main {

    public static void main(String[] args) {
        EinsteinClient client = EinsteinClient.setup()
                                               .host("http://einstein.example")
                                               .authorizeBy(new AuthImpl())
                                               .user("USERNAME")
                                               .password("PASSWORD")
                                               .build();
        client.getValuesDictionary();
        LogHelper.info(client.getTestsInfo("54988"));
        LogHelper.info(client.getSuites(8));

    }
}
