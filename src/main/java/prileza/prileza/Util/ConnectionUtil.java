/*
 * Network helpers. isOnline checks the platform's active network. openSessionBook sends a GET that
 * returns no result through one lazily built OkHttp client, and it reports the answer or the
 * failure only to the log.
 */
package prileza.prileza.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConnectionUtil {
    static String logTag = "..." + ConnectionUtil.class.getSimpleName();
    private static OkHttpClient client;

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void init() {
        if (client == null)
            client = new OkHttpClient();
    }

    // Tells the backend which book the reading session opened.
    public static void openSessionBook(String id) {
        init();
        Request request = new Request.Builder().url(AppConstants.baseUrl + "?session&bookid=" + id).build();
        // enqueue returns at once. The callbacks run on OkHttp's worker threads, not the main
        // thread, so they must not touch views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(logTag, "session book not sent: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(logTag, "session book answer: " + response.body().string());
            }
        });
    }
}
