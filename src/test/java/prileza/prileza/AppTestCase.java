/*
 * Base for the app's Robolectric tests, which the subclasses inherit, runner included. After each
 * test it stops the server. The helpers drive the paused main looper, because answers reach the UI
 * only when it is idled, and they read what a RecyclerView's adapter would display.
 */
package prileza.prileza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prileza.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import prileza.prileza.Util.AppConstants;

// Starts the backend stand-in on a free port of 127.0.0.1 and points the app's settings at it.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the system pick a free port; url() then reports the port actually bound, so
        // the URLs below carry the real one.
        backend = new Backend(0);
        // These are static fields that the app reads when it builds each request, so each test
        // must set them before any activity starts.
        AppConstants.baseUrl = backend.url();
        AppConstants.volunteerApiUrl = backend.url() + "api_v1/";
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected SharedPreferences login() {
        return app.getSharedPreferences("login", Context.MODE_PRIVATE);
    }

    // Runs the main looper, where the network's answers arrive, until the condition holds.
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds. The sleep gives network threads time to
        // answer between idles, and the assert after the loop makes a timeout fail the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void idle() throws InterruptedException {
        // A fixed 20 rounds, about half a second, for checking that something did not happen,
        // where there is no condition to wait for.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    // The text each item of the list shows: a book's title, or a download's name.
    protected static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position instead of reading the list's
            // children, so every item counts even if the list was never laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView instanceof TextView ? (TextView) holder.itemView
                    : holder.itemView.findViewById(R.id.book_title);
            texts.add(text.getText().toString());
        }
        return texts;
    }
}
