package com.talnevex.yocard;

public class Constants {

    /**
     * Same as the manifest's versionName; sent to the server and compared on start to detect an
     * update.
     */
    public static final String APP_VERSION_NAME = "1.0";

    /**
     * Networks the app may use. The ordinal is what the "connection_type" preference stores and
     * what Utils.checkInternet takes: 0 any network, 1 Wi-Fi only.
     */
    public static enum ConnectionType {
        all, wifi
    }
}
