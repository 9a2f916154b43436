/*
 * Builds a store screen that lists books from a web service in three horizontally scrolling
 * sections: devotionals, other materials and the current user's purchases. onCreateView binds the
 * views, sets the activity's title, starts loading and wires three buttons that scroll the page to
 * each section. When the device is online, loadArchives sends two independent Volley GET requests.
 * onArchivesLoaded and onPurchasesLoaded parse the replies into BookItem lists and hand each
 * non-empty list to a BookGridAdapter. When purchases come back empty, that section and its
 * partition view are hidden.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.prileza.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prileza.prileza.Util.AppConstants;
import prileza.prileza.Util.AppUtils;
import prileza.prileza.Util.ConnectionUtil;

import app.main.adapters.BookGridAdapter;
import app.main.models.BookItem;

public class ArchivesFragment extends Fragment {
    TextView titleView, noInternetView;
    Button devotionalsButton, purchasesButton, othersButton;
    RecyclerView othersRecycler, devotionalsRecycler, purchasedRecycler;
    BookGridAdapter othersAdapter, devotionalsAdapter;
    NestedScrollView scrollView;
    View rootView, partitionView;
    Context context;
    ProgressBar progressBar;
    LinearLayout othersLayout, devotionalsLayout, purchasesLayout;
    /**
     * Reassigned by setupRecycler and by onPurchasesLoaded each time a grid is set up. Each
     * RecyclerView keeps the manager it was given, so this field only holds the most recent one.
     */
    StaggeredGridLayoutManager layoutManager;
    /**
     * Static, so every instance shares the reference; fetchPurchases reads it again from the
     * "login" preferences file just before using it.
     */
    private static SharedPreferences loginPrefs;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_archives, container, false);
        purchasesButton = rootView.findViewById(R.id.cv_purchases);
        purchasesLayout = rootView.findViewById(R.id.ll_purchases);
        partitionView = rootView.findViewById(R.id.view_partition);
        purchasedRecycler = rootView.findViewById(R.id.rv_all_purchased_books);

        devotionalsRecycler = rootView.findViewById(R.id.id_all_books);
        othersRecycler = rootView.findViewById(R.id.rv_all_other_books);
        progressBar = rootView.findViewById(R.id.id_archives_progress);
        scrollView = rootView.findViewById(R.id.nsv_archives);
        devotionalsButton = rootView.findViewById(R.id.cv_devotionals);
        othersButton = rootView.findViewById(R.id.cv_others);
        noInternetView = rootView.findViewById(R.id.tv_no_internet);
        devotionalsLayout = rootView.findViewById(R.id.ll_devos);
        othersLayout = rootView.findViewById(R.id.ll_others);
        // Used later by the network callbacks for toasts and by setupRecycler for the screen-size
        // lookup.
        context = rootView.getContext();

        // The title view lives in the host activity's layout, not this fragment's, so the activity
        // must contain greet_title for setText to succeed.
        titleView = getActivity().findViewById(R.id.greet_title);
        titleView.setText(getString(R.string.your_store));

        // Must run after all the lookups above, because both the offline branch and the response
        // callbacks touch these fields.
        loadArchives(); // load and fetch archives to recyclerviews
        devotionalsButton.setOnClickListener(v -> scrollToView(devotionalsLayout));
        othersButton.setOnClickListener(v -> scrollToView(othersLayout));
        purchasesButton.setOnClickListener(v -> scrollToView(purchasesLayout));

        return rootView;
    }

    private void loadArchives() {
        // When offline, the spinner and both book sections are hidden and the no-internet message
        // is shown; no request is made, so the purchases section keeps its layout default.
        if (!ConnectionUtil.isOnline(getActivity())) {
            Toast.makeText(context, this.getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
            progressBar.setVisibility(View.GONE);
            noInternetView.setVisibility((View.VISIBLE));
            othersLayout.setVisibility(View.GONE);
            devotionalsLayout.setVisibility(View.GONE);
            noInternetView.setVisibility(View.VISIBLE);
        } else {
            // The two fetches are independent: each creates its own queue, and their callbacks may
            // arrive in either order.
            fetchArchives(rootView);
            fetchPurchases();
        }
    }

    //Scroll the parent Nested scroll view to the position of the collection.
    private final void scrollToView(final View view) {
        // Posting defers the scroll until the scroll view's pending layout pass has run, so getTop
        // reflects the section's laid-out position; getTop is measured relative to the section's
        // parent.
        scrollView.post(() -> scrollView.smoothScrollTo(0, view.getTop()));
    }

    public void setupRecycler(RecyclerView recycler, BookGridAdapter adapter) {
        // Hiding the spinner here means the first non-empty book section to arrive ends the
        // loading state.
        progressBar.setVisibility(View.GONE);

        //Setting up the layout manager
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Every screen-size bucket, including the default, gets the same two-row horizontal
        // staggered grid, so books flow left to right in pairs.
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE: //the above checking is used to determine the screen type of a device

                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
                break;
            default:
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
                break;
        }
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
    }

    public void fetchArchives(final View view) {
        //To show all devotionals
        final List<BookItem> devotionalData = new ArrayList<>();

        //To show all other materials
        final List<BookItem> otherData = new ArrayList<>();
        // A fresh queue is built per call, and the finished listener stops it once its single
        // request completes, whether it succeeded or failed.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.addRequestFinishedListener(request -> queue.stop());
        // The query selects the store listing in the app's current language, giving baseUrl +
        // "?store&lang=" + the language code.
        String linkAppend = "?store" + "&lang=" + AppUtils.getLanguage();
        final String TAG = "Archives link";
        String store_url = AppConstants.baseUrl + linkAppend;
        Log.e(TAG, store_url);
        // Success passes the two empty lists created above to onArchivesLoaded. A network failure
        // hides the spinner and shows a generic error toast.
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, store_url, null,
                response -> onArchivesLoaded(devotionalData, otherData, response),
                error -> {
                    Log.e("DYNA LOG", error.toString());
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, R.string.unexpected_network_error, Toast.LENGTH_SHORT).show();
                }
        );

        queue.add(objectRequest);
    }

    public void fetchPurchases(){
        //To show purchased materials
        final List<BookItem> purchasesData = new ArrayList<>();
        // Same one-shot queue pattern as fetchArchives.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.addRequestFinishedListener(request -> queue.stop());
        loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        // Purchases are keyed by the email saved at login. Uri.encode escapes characters such as
        // "@" and "+", so the address stays a single query value.
        String userEmail = loginPrefs.getString("userEmail", null);
        String linkAppend = "?purchase" + "&fetch" + "&email=" + Uri.encode(userEmail) + "&lang=" + AppUtils.getLanguage();
        String store_url = AppConstants.baseUrl + linkAppend;

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, store_url, null,
                response -> onPurchasesLoaded(purchasesData, response),
                error -> {
                    // Failures are only logged; the purchases section is left as laid out and the
                    // spinner is not touched.
                    Log.e("DYNA LOG", error.toString());
                }
        );
        queue.add(objectRequest);
        // Each attempt times out after ten seconds, with up to three retries and a backoff
        // multiplier of 1.0, so the timeout does not grow between attempts.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                3,
                1.0f));
    }

    private void onArchivesLoaded(List<BookItem> devotionalData, List<BookItem> otherData, JSONObject response) {
        try {
            Log.e("ARCHIVES RES", response.toString());
            // Expects {"books":{"devotional":[...],"others":[...]}}. A missing key or wrong type
            // throws JSONException and jumps to the catch before any grid is built.
            JSONObject responseObject = response.getJSONObject("books");
            Log.e("ResponseObject", responseObject.toString());
            JSONArray devotionalArray = responseObject.getJSONArray("devotional");
            JSONArray otherArray = responseObject.getJSONArray("others");

            Log.e("ARCHIVES ARRAY", devotionalArray.toString());
            //To add all books in devotionals to devotionalData list
            for (int i = 0; i < devotionalArray.length(); i++) {
                JSONObject bookObj = devotionalArray.getJSONObject(i);
                Log.e("ARCH ARRAY2", devotionalArray.toString());
                BookItem bookItem = new BookItem();
                // Each entry needs id, book_title and book_cover_img readable by getString; a
                // single bad entry aborts the whole parse.
                bookItem.id = bookObj.getString("id");
                bookItem.title = bookObj.getString("book_title");
                bookItem.cover = bookObj.getString("book_cover_img");
                devotionalData.add(bookItem);
            }
            //To add all books in others to otherData list
            for (int i = 0; i < otherArray.length(); i++) {
                JSONObject bookObj = otherArray.getJSONObject(i);
                BookItem bookItem = new BookItem();
                bookItem.id = bookObj.getString("id");
                bookItem.title = bookObj.getString("book_title");
                bookItem.cover = bookObj.getString("book_cover_img");
                otherData.add(bookItem);
            }
            //setup up recyclerView
            if (!devotionalData.isEmpty()) {
                // The cast requires the host activity to be an AppCompatActivity.
                devotionalsAdapter = new BookGridAdapter(((AppCompatActivity) getActivity()), devotionalData, "latest");
                setupRecycler(devotionalsRecycler, devotionalsAdapter);
            }
            if (!otherData.isEmpty()) {
                othersAdapter = new BookGridAdapter((AppCompatActivity) getActivity(), otherData, "latest");
                setupRecycler(othersRecycler, othersAdapter);
            }
        } catch (JSONException jsonException) {
            Log.e("volleyerror", jsonException.toString());
            progressBar.setVisibility(View.GONE);
            Toast.makeText(context, R.string.unexpected_network_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void onPurchasesLoaded(List<BookItem> purchasesData, JSONObject response) {
        try {
            // The purchases reply has the form {"response":[{book_id, bk_name, book_cover}, ...]},
            // with field names that differ from the store listing.
            JSONArray purchasesArray = response.getJSONArray("response");
            Log.e("BOOK PURCHASE RES", purchasesArray.toString());
            //To add all books in purchases to purchasesData list
            for (int i = 0; i < purchasesArray.length(); i++) {
                JSONObject bookObj = purchasesArray.getJSONObject(i);
                Log.e("BOOK PURCHASE ARRAY2", purchasesArray.toString());
                BookItem bookItem = new BookItem();
                bookItem.id = bookObj.getString("book_id");
                bookItem.title = bookObj.getString("bk_name");
                bookItem.cover = bookObj.getString("book_cover");
                purchasesData.add(bookItem);
            }
            //setup up recyclerView
            if (!purchasesData.isEmpty()) {
                // One row instead of two, so purchased books form a single horizontal strip.
                layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                purchasedRecycler.setLayoutManager(layoutManager);
                devotionalsAdapter = new BookGridAdapter(((AppCompatActivity) getActivity()), purchasesData, "latest");
                purchasedRecycler.setAdapter(devotionalsAdapter);
            } else{
                //hide elements horizontal book recycler elements if data is not available
                partitionView.setVisibility(View.GONE);
                purchasesLayout.setVisibility(View.GONE);
            }
        } catch (JSONException jsonException) {
            // Parse errors are only logged; nothing is shown to the user and the section stays as
            // laid out.
            Log.e("volleyerror", jsonException.toString());
        }
    }
}
