/*
 * Walks MainActivity's four buttons in one test: the library title shows first, the store replaces
 * it, giving starts SubscriptionActivityStripe with no action, and joining adds the dialog under
 * its tag.
 */
package prileza.prileza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.prileza.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.fragments.JoinNetworkDialog;
import prileza.prileza.Activity.MainActivity;
import prileza.prileza.Activity.SubscriptionActivityStripe;

public class StartTest extends AppTestCase {

    @Test
    public void startsOnTheLibraryAndReachesStoreGiveAndJoin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView title = activity.findViewById(R.id.greet_title);
        assertEquals(activity.getString(R.string.your_library), title.getText().toString());

        activity.findViewById(R.id.btn_store).performClick();
        // Fragment transactions commit asynchronously, so the looper runs before the title is read
        // again.
        idle();
        assertEquals(activity.getString(R.string.your_store), title.getText().toString());

        activity.findViewById(R.id.btn_give).performClick();
        // Robolectric only records the started intent and does not launch it, so the test stays on
        // MainActivity.
        Intent give = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivityStripe.class.getName(), give.getComponent().getClassName());
        // No action marks the gift mode; buying a book sets ACTION_BUY_BOOK instead.
        assertNull(give.getAction());

        activity.findViewById(R.id.btn_join).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("join_network") instanceof JoinNetworkDialog);
    }
}
