/*
 * Lists downloaded PDF and EPUB books that are still present on disk. A LoadFilesTask reloads the
 * saved download records into the shared AppConstants.downloadLists and scans the app's private
 * AndroidEBook folder on a worker thread. It keeps each record whose URL text appears in a file
 * path and shows the result in a three-column grid. Records with no matching file are passed to
 * DownloadStore.addMissingItem. Loading runs when the view is created and on pull-to-refresh, and
 * onResume reopens a book whose id is stored under "sess_book_id".
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prileza.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import prileza.prileza.Util.AppConstants;
import prileza.prileza.Util.ConnectionUtil;

import app.main.adapters.DownloadsAdapter;
import app.main.downloads.DownloadItem;
import app.main.storage.DownloadStore;

public class LibraryFragment extends Fragment {
    String logTag = "..." + LibraryFragment.class.getSimpleName();
    TextView titleView;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Filled on the worker thread and read on the main thread in onPostExecute; both lists are
     * cleared at the start of each load.
     */
    private List<File> bookFiles;
    private List<DownloadItem> downloadItems;
    private DownloadsAdapter adapter;
    private String downloadsPath;
    private DownloadStore downloadStore;
    private static SharedPreferences loginPrefs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.download_fragment, container, false);

        titleView = (TextView) getActivity().findViewById(R.id.greet_title);
        titleView.setText(getString(R.string.your_library));
        downloadStore = new DownloadStore(getActivity());

        loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        loginPrefs.edit();

        bookFiles = new ArrayList<>();
        downloadItems = new ArrayList<>();

        // Under getFilesDir, so the folder is private to the app.
        downloadsPath = getActivity().getFilesDir() + "/" + "AndroidEBook" + "/";

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh_category_fragment);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_category_fragment);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_category_fragment);

        progressBar.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setFocusable(false);

        swipeRefresh.setColorSchemeResources(R.color.toolbar);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress bar is visible from onPreExecute to onPostExecute, so it serves as
                // the running flag and a refresh during a load is ignored. The swipe spinner is
                // stopped at once because the grid's own bar shows progress.
                if (progressBar.getVisibility() != View.VISIBLE) {
                    new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                swipeRefresh.setRefreshing(false);
            }
        });
        new LoadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        final String TAG = "sess_book_id";
        // loginPrefs is set in onCreateView, which the fragment lifecycle runs before onResume.
        String bookID = loginPrefs.getString("sess_book_id", null);
        // Only a non-null, non-empty stored id reopens a book.
        if (bookID != null && !bookID.isEmpty()) {
            Log.e(TAG + "->", bookID);
            ConnectionUtil.openSessionBook(bookID);
        }
    }

    class LoadFilesTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            Log.d(logTag, "onPreExecute");
            progressBar.setVisibility(View.VISIBLE);
            Log.d(logTag, "onPreExecute 11");
            // Clearing and reloading happen on the main thread before doInBackground starts, so
            // the worker sees freshly loaded records; the shared DownloadStore in AppConstants is
            // replaced as well.
            AppConstants.downloadLists.clear();
            bookFiles.clear();
            downloadItems.clear();
            AppConstants.downloadStore = new DownloadStore(getContext());
            AppConstants.downloadLists = AppConstants.downloadStore.loadItems();
            Log.d(logTag, "onPreExecute 22");
            Log.d(logTag, "onPreExecute 33");
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.d(logTag, "doInBackground");
            File dir = new File(downloadsPath);
            // Fills bookFiles as a side effect; the returned list is that same object.
            collectBookFiles(dir);
            Log.d(logTag, "inFiles size: " + bookFiles.size());
            // Must follow the scan, because matching reads the collected files.
            matchDownloadLists(bookFiles);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // The fragment may have been detached while the task ran; without a context the
            // results are dropped.
            if (getContext() != null) {
                Log.d(logTag, "onPostExecute");
                Log.d(logTag, "downloadListsCompair sixe: " + downloadItems.size());
                adapter = new DownloadsAdapter(getActivity(), downloadItems);
                recyclerView.setAdapter(adapter);
                progressBar.setVisibility(View.GONE);
                // An empty result still installs an empty adapter, clearing any earlier grid, and
                // shows a no-results toast.
                if (downloadItems.size() <= 0) {
                    Toast.makeText(getContext(), R.string.no_results, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private List<File> collectBookFiles(File dir) {
        try {
            // Only the top level of the folder is scanned, and subdirectories are skipped. If the
            // folder does not exist, listFiles returns null and the resulting exception is caught
            // below, leaving bookFiles empty.
            for (File f : dir.listFiles()) {
                Log.d(logTag, "file!!!: " + f.getPath());
                if (!f.isDirectory()) {
                    if (f.getName().endsWith(".pdf")) {
                        Log.d(logTag, "adding PDF: " + f.getPath());
                        bookFiles.add(f);
                    } else if (f.getName().endsWith(".epub")) {
                        Log.d(logTag, "adding uPub: " + f.getPath());
                        bookFiles.add(f);
                    }
                }

            }
        } catch (Exception e) {
            Log.e("error", e.toString());
        }
        return bookFiles;
    }

    private List<DownloadItem> matchDownloadLists(List<File> files) {
        for (int i = 0; i < AppConstants.downloadLists.size(); i++) {
            Log.d(logTag, "Constant_Api.downloadLists.get(i).getUrl(): " + AppConstants.downloadLists.get(i).getUrl());
            // With no files, the inner loop never runs, so every record is reported missing here
            // instead.
            if (files.isEmpty()) {
                downloadStore.addMissingItem(AppConstants.downloadLists.get(i).getName());
            }
            for (int j = 0; j < files.size(); j++) {
                Log.d(logTag, "getDLista: " + files.get(j).toString());
                Log.d(logTag, "getDListb: " + AppConstants.downloadLists.get(i).getUrl());
                // The match is a substring test of the record's URL against the full file path.
                // Example: with files [.../a.pdf, .../b.epub], a record whose url is "b.epub"
                // misses at j=0 (not the last index) and matches at j=1, so it is added and the
                // loop breaks. A record "c.pdf" misses at j=1, the last index, so it is reported
                // missing.
                if (files.get(j).toString().contains(AppConstants.downloadLists.get(i).getUrl())) {
                    downloadItems.add(AppConstants.downloadLists.get(i));
                    break;
                }
                if (j == files.size() - 1) {
                    downloadStore.addMissingItem(AppConstants.downloadLists.get(i).getName());
                }
            }
        }
        return downloadItems;
    }
}
