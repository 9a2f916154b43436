/*
 * Hosts the top-level screens. Two buttons swap the library or store fragment into one container,
 * one starts the giving screen with no action set, and one opens the join dialog under the tag
 * join_network.
 */
package prileza.prileza.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.prileza.R;

import app.fragments.ArchivesFragment;
import app.fragments.JoinNetworkDialog;
import app.fragments.LibraryFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_library).setOnClickListener(v -> show(new LibraryFragment()));
        findViewById(R.id.btn_store).setOnClickListener(v -> show(new ArchivesFragment()));
        findViewById(R.id.btn_give).setOnClickListener(v -> startActivity(new Intent(this, SubscriptionActivityStripe.class)));
        findViewById(R.id.btn_join).setOnClickListener(v ->
                JoinNetworkDialog.newInstance(0).show(getSupportFragmentManager(), "join_network"));
        // Only on a fresh start: after recreation the fragment manager restores the shown fragment
        // itself, and showing the library here would replace it.
        if (savedInstanceState == null)
            show(new LibraryFragment());
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }
}
