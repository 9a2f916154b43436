/*
 * Checks the library screen that MainActivity opens first. Saved downloads are listed only when
 * their file exists in the app's AndroidEBook folder, empty storage gives a toast, and a stored
 * session book id is reported to the backend.
 */
package prileza.prileza;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.prileza.R;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import prileza.prileza.Activity.MainActivity;

public class LibraryTest extends AppTestCase {

    @Test
    public void listsTheSavedDownloadsWhoseFileIsThereAndRecordsTheOthersMissing() throws Exception {
        SharedPreferences downloads = app.getSharedPreferences("downloads", Context.MODE_PRIVATE);
        downloads.edit().putString("items", "[{\"name\":\"Morning Light\",\"url\":\"morning.pdf\"},"
                + "{\"name\":\"Daily Bread\",\"url\":\"bread.epub\"}]").commit();
        // Only morning.pdf is created, so of the two saved entries just Morning Light has its
        // file, and Daily Bread is expected to end up in the missing set.
        File folder = new File(app.getFilesDir(), "AndroidEBook");
        folder.mkdirs();
        new File(folder, "morning.pdf").createNewFile();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView_category_fragment);
        // Polls, because the adapter may not be attached yet when setup returns.
        waitFor(() -> list.getAdapter() != null);

        assertEquals(List.of("Morning Light"), texts(list));
        assertEquals(Set.of("Daily Bread"), downloads.getStringSet("missing", null));
    }

    @Test
    public void nothingSavedGivesTheNoResultsToast() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumingTellsTheBackendTheSessionBook() throws Exception {
        login().edit().putString("sess_book_id", "2").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The backend records a session only for a catalogue id, and 2 is one; the test polls
        // rather than checking once, because the request may still be in flight.
        waitFor(() -> backend.sessions.contains("2"));
    }
}
