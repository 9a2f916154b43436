/*
 * Shows BookItem values as grid cells, each with a title and a cover fetched over the network. The
 * constructor builds one Volley ImageLoader with its own request queue and a small in-memory
 * cache. Every bind hands the cover URL to that loader through the cell's NetworkImageView, so
 * cells with the same URL can reuse one decoded bitmap. The list is kept by reference, so the grid
 * shows a change to it only after the adapter is notified.
 */
package app.main.adapters;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.prileza.R;

import java.util.List;

import app.main.models.BookItem;

public class BookGridAdapter extends RecyclerView.Adapter<BookGridAdapter.ViewHolder> {
    private final AppCompatActivity activity;
    private final List<BookItem> books;
    private final ImageLoader imageLoader;

    public BookGridAdapter(AppCompatActivity activity, List<BookItem> books, String type) {
        this.activity = activity;
        this.books = books;
        imageLoader = new ImageLoader(Volley.newRequestQueue(activity), new ImageLoader.ImageCache() {
            // LruCache counts entries here, not bytes, because sizeOf is not overridden: at most
            // 20 bitmaps stay cached, and the least recently used one is dropped first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_book, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BookItem book = books.get(position);
        holder.title.setText(book.title);
        // The placeholder is set before the URL, so a recycled cell shows it instead of the
        // previous book's cover while the new image loads.
        holder.cover.setDefaultImageResId(R.drawable.cover_placeholder);
        holder.cover.setImageUrl(book.cover, imageLoader);
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final NetworkImageView cover;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.book_title);
            cover = view.findViewById(R.id.book_cover);
        }
    }
}
