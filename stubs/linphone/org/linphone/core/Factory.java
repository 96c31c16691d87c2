/* Stand-in for the Linphone SDK's Factory, which no registry serves: makes configs, cores, addresses and auth data, and holds the log settings. */
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static Factory instance;
    private static final VideoDefinition[] VIDEO_DEFINITIONS = {
            new VideoDefinition("1080p"), new VideoDefinition("720p"), new VideoDefinition("vga"),
            new VideoDefinition("cif"), new VideoDefinition("qvga"), new VideoDefinition("qcif")};

    private final LoggingService loggingService = new LoggingService(this);
    String logCollectionPath;
    boolean logCollectionEnabled;
    String loggerDomain = "linphone";
    boolean logcatEnabled = true;

    public static synchronized Factory instance() {
        if (instance == null) {
            instance = new Factory();
        }
        return instance;
    }

    public void setLogCollectionPath(String path) {
        logCollectionPath = path;
    }

    public void enableLogCollection(LogCollectionState state) {
        logCollectionEnabled = state == LogCollectionState.Enabled;
    }

    public void setLoggerDomain(String domain) {
        loggerDomain = domain;
    }

    public void enableLogcatLogs(boolean enabled) {
        logcatEnabled = enabled;
    }

    public LoggingService getLoggingService() {
        return loggingService;
    }

    /**
     * Reads the user rc file, then the factory rc file, whose values win.
     */
    public Config createConfigWithFactory(String path, String factoryPath) {
        return new Config(path, factoryPath);
    }

    /**
     * The context is ignored here, while the SDK uses it on Android.
     */
    public Core createCoreWithConfig(Config config, Context context) {
        return new Core(config);
    }

    /**
     * Accepts "sip:user@host" or "\"Name\" <sip:user@host>".
     */
    public Address createAddress(String address) {
        return new Address(address);
    }

    /**
     * Only username and password are kept, while the SDK also keeps userid, ha1, realm and domain.
     */
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, passwd);
    }

    public VideoDefinition[] getSupportedVideoDefinitions() {
        return VIDEO_DEFINITIONS.clone();
    }
}
