/*
 * Drives the join dialog opened from MainActivity. A complete form reaches the backend's volunteer
 * list and closes the dialog. An empty name, or a zone left unchanged, is stopped in the app and
 * nothing is sent.
 */
package prileza.prileza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.prileza.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import prileza.prileza.Activity.MainActivity;

public class JoinNetworkTest extends AppTestCase {
    private MainActivity activity;
    private View sheet;

    private void openSheet() throws InterruptedException {
        // Stored before the activity starts, because the test expects the dialog's email field to
        // be filled from this login value; commit writes it at once.
        login().edit().putString("userEmail", "ana@example.com").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btn_join).performClick();
        // show() commits the dialog's transaction asynchronously, so the looper must run before
        // the fragment can be found by its tag.
        idle();
        sheet = activity.getSupportFragmentManager().findFragmentByTag("join_network").getView();
    }

    private EditText field(int id) {
        return sheet.findViewById(id);
    }

    @Test
    public void sendsTheFormAndCloses() throws Exception {
        openSheet();
        assertEquals("ana@example.com", field(R.id.textFieldEmail).getText().toString());
        field(R.id.textFieldName).setText("Ana María");
        ((Spinner) sheet.findViewById(R.id.textFieldZone)).setSelection(2);
        field(R.id.textFieldLang).setText("es");
        // The backend records a volunteer only when name, email, zone and lang are all non-empty;
        // position 2 of the zone list is expected to arrive as South.
        sheet.findViewById(R.id.btn_get_started).performClick();

        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("join_network") == null);
        assertEquals("Enviado con éxito", ShadowToast.getTextOfLatestToast());
        assertEquals(1, backend.volunteers.size());
        assertEquals("Ana María", backend.volunteers.get(0).get("name"));
        assertEquals("South", backend.volunteers.get(0).get("zone"));
    }

    @Test
    public void anEmptyFieldOrTheZonePromptSendsNothing() throws Exception {
        openSheet();
        field(R.id.textFieldLang).setText("es");
        sheet.findViewById(R.id.btn_get_started).performClick();
        assertEquals(activity.getString(R.string.required_fieled), field(R.id.textFieldName).getError().toString());

        field(R.id.textFieldName).setText("Ana");
        sheet.findViewById(R.id.btn_get_started).performClick();
        // With the name filled, a zone still at its first entry is refused by a toast rather than
        // by a field error.
        assertEquals(activity.getString(R.string.required_fieled), ShadowToast.getTextOfLatestToast());
        // Idling gives any request that had been sent time to reach the backend before the list is
        // checked.
        idle();
        assertTrue(backend.volunteers.isEmpty());
    }
}
