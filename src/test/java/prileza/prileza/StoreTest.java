/*
 * Checks the store fragment against the local backend. The catalogue is split into devotional and
 * other books in the device's language. The signed-in user's purchases are listed, or their
 * section is hidden when there are none. With no network, a notice shows and the purchase list
 * gets no adapter.
 */
package prileza.prileza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prileza.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import prileza.prileza.Activity.MainActivity;

public class StoreTest extends AppTestCase {

    private MainActivity openStore() throws InterruptedException {
        // The purchase list is fetched by this email, so the email is stored before the activity
        // starts.
        login().edit().putString("userEmail", "ana@example.com").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_store).performClick();
        idle();
        return activity;
    }

    @Test
    public void showsTheCatalogueOfTheDeviceLanguageAndTheUsersPurchases() throws Exception {
        // Book 4 is a Spanish-language catalogue entry, yet it is expected among the purchases
        // while the catalogue lists only English books, so purchases are not filtered by language.
        backend.purchases.put("ana@example.com", new CopyOnWriteArrayList<>(List.of("4")));
        MainActivity activity = openStore();
        RecyclerView devotionals = activity.findViewById(R.id.id_all_books);
        RecyclerView others = activity.findViewById(R.id.rv_all_other_books);
        RecyclerView purchased = activity.findViewById(R.id.rv_all_purchased_books);
        waitFor(() -> devotionals.getAdapter() != null && others.getAdapter() != null && purchased.getAdapter() != null);

        // English titles are expected, so the test relies on the environment's default locale
        // having the language en, which the backend matches against each book's language.
        assertEquals(List.of("Morning Light", "Daily Bread"), texts(devotionals));
        assertEquals(List.of("Letters of Hope"), texts(others));
        assertEquals(List.of("Luz de la mañana"), texts(purchased));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_purchases).getVisibility());

        activity.findViewById(R.id.cv_others).performClick();
        idle();
        // Tapping the others card should scroll the archive view until the top edge of the others
        // section sits at the scroll position.
        assertEquals(activity.findViewById(R.id.ll_others).getTop(), activity.findViewById(R.id.nsv_archives).getScrollY());
    }

    @Test
    public void hidesThePurchasesWhenThereAreNone() throws Exception {
        MainActivity activity = openStore();
        waitFor(() -> activity.findViewById(R.id.ll_purchases).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.view_partition).getVisibility());
    }

    @Test
    public void offlineShowsNoInternetAndAsksNothing() throws Exception {
        // With a null active network, isOnline reports the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = openStore();

        assertEquals(activity.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_internet).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_devos).getVisibility());
        assertNull(((RecyclerView) activity.findViewById(R.id.rv_all_purchased_books)).getAdapter());
    }
}
