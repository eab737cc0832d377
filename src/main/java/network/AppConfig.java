package network;

/**
 * The one setting for the server address: every request goes to baseUrl + "<file>.php".
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public String baseUrl = "https://android.12stepapp.com/11/";

    public static AppConfig getInstance() {
        return instance;
    }
}
