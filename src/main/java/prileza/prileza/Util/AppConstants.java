package prileza.prileza.Util;

import java.util.ArrayList;
import java.util.List;

import app.main.downloads.DownloadItem;
import app.main.storage.DownloadStore;

public class AppConstants {
    // The store and payments server; the system property points it elsewhere, such as at the stand-in in stubs/.
    public static String baseUrl = System.getProperty("prileza.baseUrl", "https://api.payments.example/");
    // The volunteer API, pointed elsewhere the same way.
    public static String volunteerApiUrl = System.getProperty("prileza.volunteerApiUrl", "https://api.app-backend.example/api_v1/");
    public static List<DownloadItem> downloadLists = new ArrayList<>();
    public static DownloadStore downloadStore;
}
