// Replaces the paging helper: items for a list of keys, loaded a page at a time in the background.
package util.paging;

import android.os.Handler;
import android.os.Looper;
import com.google.common.base.Optional;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PagingUtils<K, V> {
    private static final int PAGE_SIZE = 20;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** Loads the items of some keys; runs in the background. */
    public interface Loader<K, V> {
        List<V> loadItems(List<K> keys);
    }

    public interface Listener<V> {
        void onItemsLoaded(List<V> items);
    }

    private final List<K> keys;
    private final Map<K, V> items = new HashMap<>();
    private final Set<Integer> loadingPages = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Loader<K, V> loader;
    private Listener<V> listener;
    private int generation;

    public PagingUtils(List<K> keys, Loader<K, V> loader) {
        this.keys = new ArrayList<>(keys);
        this.loader = loader;
    }

    public void setLoader(Loader<K, V> loader) {
        this.loader = loader;
    }

    public void setListener(Listener<V> listener) {
        this.listener = listener;
    }

    public synchronized List<K> getKeys() {
        return new ArrayList<>(keys);
    }

    public synchronized int size() {
        return keys.size();
    }

    /** The item at the position if loaded; otherwise starts loading its page. */
    public synchronized Optional<V> getItem(int position) {
        if (position < 0 || position >= keys.size()) {
            return Optional.absent();
        }
        V item = items.get(keys.get(position));
        if (item != null) {
            return Optional.of(item);
        }
        loadPage(position / PAGE_SIZE);
        return Optional.absent();
    }

    public synchronized boolean remove(K key) {
        items.remove(key);
        return keys.remove(key);
    }

    /** Forgets every loaded item; they load again when asked for. */
    public synchronized void reset() {
        items.clear();
        loadingPages.clear();
        generation++;
    }

    private void loadPage(int page) {
        if (loader == null || !loadingPages.add(page)) {
            return;
        }
        final int from = page * PAGE_SIZE;
        final List<K> pageKeys = new ArrayList<>(keys.subList(from, Math.min(keys.size(), from + PAGE_SIZE)));
        final Loader<K, V> pageLoader = loader;
        final int loadGeneration = generation;
        EXECUTOR.execute(() -> {
            List<V> loaded = pageLoader.loadItems(pageKeys);
            synchronized (PagingUtils.this) {
                loadingPages.remove(page);
                if (loadGeneration != generation || loaded == null) {
                    return;
                }
                for (int i = 0; i < pageKeys.size() && i < loaded.size(); i++) {
                    if (loaded.get(i) != null) {
                        items.put(pageKeys.get(i), loaded.get(i));
                    }
                }
            }
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onItemsLoaded(loaded);
                }
            });
        });
    }
}
