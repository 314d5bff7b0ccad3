package ru.fenlazo.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.fenlazo.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "site";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "1.6.17";

    public static final boolean SELF_UPDATE = true;

    /** Ключ AppMetrica; пусто — SDK не поднимается ни в каком виде.
     *  Here a placeholder of the form the SDK accepts: the real key is the owner's. */
    public static final String APPMETRICA_KEY = "00000000-0000-4000-8000-000000000000";
}
