package app.main.downloads;

public class DownloadItem {
    private final String name;
    private final String url;

    public DownloadItem(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    // The book file's name, as it lies in the downloads folder.
    public String getUrl() {
        return url;
    }
}
