package store.tastyplay.cakequote;

public final class BuildConfig {
    public static final String APPLICATION_ID = "store.tastyplay.cakequote";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    public static final String COMMERCE_URL =
        "https://pay.example/apps-pay";

    public static final boolean COMMERCE_READY = true;

    public static final String PRO_PRODUCT =
        "store.tastyplay.cakequote.pro.v1";

    public static final int PRO_PRICE_RUB = 499;
    public static final String PRO_NAME =
                "Цены кондитера: торты и заказы PRO";
    public static final String PRO_VALUE =
                "Библиотека рецептов, до 100 заказов и PDF/CSV-калькуляции";

    public static final String PRO_VALUE_LONG =
        "Библиотека рецептов, до 100 заказов и PDF/CSV-калькуляции";

    /** X.509-ключ подписи лицензий, base64 (DER). */
    public static final String LICENCE_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2DM5tw2Xrm1d2RfZT1Iz/d5QjllXO8cRew6jub5axKR2Vb2NznFnuEYBFi68oYYSw2ZVJ3zhw6MBuHzXGX072bA9qM32pwKU3jYlGjsBkWZ4IQnP3VxIc/HDapCGCPH2vab/uAbZJhZUqaqByVcdNavqW4uSuYeAxM85GnQyTqC0hQJr+SGGFQDJ8hNmQ4RrXidHRWKlM2Xk4/9ELymX3j7rkDTanCvX3DO9YqSt5bwBlLurk1CrLIGXBhel8Zi/XJPZF1qIR2WOlcCtE9geiM8vCduHOGaL9p8p3YWeGukl4qXUHvH/FQv7N2MMsKyZTTATPdhyTEj8ntohQmpAjQIDAQAB";
}
