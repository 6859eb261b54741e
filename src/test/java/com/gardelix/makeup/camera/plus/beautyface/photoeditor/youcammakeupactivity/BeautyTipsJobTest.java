/*
 * Runs the more-makeup page and the pages it opens against a loopback HTTP server whose single
 * handler routes by path suffix: API init, category list, makeup item list, a generated zip, films
 * and notices. The server URL reaches the app through a system property and requestInit, and the
 * finally block clears the property and reinitialises so later tests do not reuse this server.
 * Each step taps a view, reads the intent it started from the shadow, builds that activity from
 * the intent, and uses waitUntil to poll while the main looper is idled. The small tree-walk
 * helpers find views that have no id lookup.
 */
package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.R;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.BeautyCategoryItem;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The more makeup page lists the server's makeup categories and a tapped category's item is
 * downloaded from the server; its premium collections row opens the store's collections; its
 * entries open the beauty tips (categories, then a category's videos from the server, a tapped
 * video opens) and the server's notices.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyTipsJobTest {

    @Test
    public void moreMakeupPageDownloadsAndOpensTipsAndNotices() throws Exception {
        // Bound to loopback on port 0 so the system picks a free port, read back once the server
        // starts.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A one-slot array lets the handler build URLs from a base known only after start;
        // requests arrive after it is set.
        final String[] base = new String[1];
        // Counts zip downloads so the test can wait until tapping the category has fetched its
        // item.
        final AtomicInteger zipRequests = new AtomicInteger();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] bytes;
            // The zip is built per request with one entry, lash-1.xml, holding a minimal makeup
            // element.
            if (path.endsWith("/items/lash-1.zip")) {
                zipRequests.incrementAndGet();
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry("lash-1.xml"));
                    out.write("<makeup/>".getBytes(StandardCharsets.UTF_8));
                }
                bytes = zip.toByteArray();
            } else {
                String body;
                if (path.endsWith("/init")) {
                    // The init reply names the local server as the API domain and base[0] +
                    // "/collections" as the collection URL; the store redirect check below relies
                    // on the latter.
                    body = "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base[0] + "\"},\"info\":{\"collectionUrl\":\"" + base[0] + "/collections\"}}";
                } else if (path.endsWith("/getCategoryList")) {
                    // Category 5 pairs with item lash-1's categoryId 5; film category 20003 with
                    // maxFilmId 11 and showNew matches the tile and film used below.
                    body = "{\"status\":\"OK\",\"beautyTip\":5,\"categories\":[{\"id\":5,\"name\":\"Eye lashes\"}],"
                            + "\"filmCategories\":[{\"categoryId\":20003,\"maxFilmId\":11,\"showNew\":true,\"lastModified\":1000}]}";
                } else if (path.endsWith("/getMakeupItemList")) {
                    // The item's download URL points back at the zip path handled above.
                    body = "{\"status\":\"OK\",\"items\":[{\"guid\":\"lash-1\",\"categoryId\":5,\"downloadurl\":\"" + base[0] + "/items/lash-1.zip\"}]}";
                } else if (path.endsWith("/getFilms")) {
                    // One film in category 20003; its link is the data the tapped video must open.
                    body = "{\"status\":\"OK\",\"totalCount\":1,\"films\":[{\"filmId\":11,\"categoryId\":20003,\"description\":\"Winged liner\","
                            + "\"source\":\"Web\",\"link\":\"https://video.test/tips/11\",\"thumbnail\":\"https://video.test/tips/11.jpg\",\"lastModified\":1000}]}";
                } else if (path.endsWith("/getNotices")) {
                    // One notice: a page from past it (offset 2 on, asked once the list shows it) is empty.
                    body = "{\"status\":\"OK\",\"notices\":[" + (new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("offset=1&")
                            ? "{\"noticeId\":3,\"feature\":\"New looks\",\"description\":\"Ten new looks\",\"publishDate\":1000}" : "") + "]}";
                } else {
                    // Unknown paths get an ERROR status.
                    body = "{\"status\":\"ERROR\"}";
                }
                bytes = body.getBytes(StandardCharsets.UTF_8);
            }
            // The category page fails, so the tips page shows the categories seeded on the first launch
            // (an ERROR status reads as an empty list, which hides the seeded ones if it comes first).
            exchange.sendResponseHeaders(path.endsWith("/getCategory") ? 500 : 200, bytes.length);
            // Closing the response stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base[0] = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base[0]);
        try {
            // requestInit yields the server URL; the check confirms initialisation used the local
            // server.
            assertEquals(base[0], YMKNetworkAPI.requestInit().get(10, TimeUnit.SECONDS));

            // The launcher's Extras tile opens the more makeup page: the server's category, tapped, downloads.
            MoreMakeupActivity more = Robolectric.buildActivity(MoreMakeupActivity.class).setup().get();
            RecyclerView categories = more.findViewById(R.id.moreMakeupList);
            // Four rows once loaded: the server's category lands at position 3 and the premium
            // collections row at position 1.
            waitUntil(() -> categories.getAdapter().getItemCount() == 4);
            layout(categories);
            View category = categories.findViewHolderForAdapterPosition(3).itemView;
            assertEquals("Eye lashes", ((TextView) category.findViewById(R.id.categoryName)).getText().toString());
            category.performClick();
            // The tap only starts the download, so the test waits for the zip request rather than
            // checking right after the click.
            waitUntil(() -> zipRequests.get() > 0);

            // The premium collections row opens the store's collections page; its new badge goes.
            View premium = categories.findViewHolderForAdapterPosition(1).itemView;
            assertEquals(View.VISIBLE, premium.findViewById(R.id.categoryNewIcon).getVisibility());
            premium.performClick();
            Intent store = shadowOf(more).getNextStartedActivity();
            assertEquals(IAPWebViewActivity.class.getName(), store.getComponent().getClassName());
            assertTrue(store.getStringExtra("RedirectUrl"), store.getStringExtra("RedirectUrl").startsWith(base[0] + "/collections/type/MakeupCollection?"));
            // Lays out again so the rebound holder shows the badge state after the tap.
            layout(categories);
            assertEquals(View.GONE, categories.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.categoryNewIcon).getVisibility());

            // Beauty tips: the category tile opens its videos from the server; a video opens.
            BeautyTipCategoryActivity tips = open(more, R.id.moreMakeupBeautyTips, BeautyTipCategoryActivity.class);
            List<BeautyCategoryItem> tiles = new ArrayList<>();
            waitUntil(() -> {
                tiles.clear();
                collect(tips.getWindow().getDecorView(), tiles);
                return !tiles.isEmpty();
            });
            // Seven tiles, the seeded set, because the category page fails with 500.
            assertEquals(7, tiles.size());
            BeautyCategoryItem hot = null;
            // Picks the tile whose id equals the films' category 20003; if none matches, hot stays
            // null and the click throws.
            for (BeautyCategoryItem tile : tiles) {
                hot = tile.getCategoryItemId() == 20003L ? tile : hot;
            }
            hot.performClick();
            Intent filmIntent = shadowOf(tips).getNextStartedActivity();
            BeautyTipFilmActivity filmPage = Robolectric.buildActivity(BeautyTipFilmActivity.class, filmIntent).setup().get();
            ListView filmList = find(filmPage.getWindow().getDecorView(), ListView.class);
            // Waits for the film list to hold the single film from getFilms.
            waitUntil(() -> filmList.getAdapter().getCount() == 1);
            // Laid out so child 0 exists to be clicked.
            layout(filmList);
            filmList.getChildAt(0).performClick();
            Intent opened = shadowOf(filmPage).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://video.test/tips/11", opened.getDataString());
            // Opening the video records a badge key suffixed with the category id in the new_badge
            // preferences.
            assertTrue(filmPage.getSharedPreferences("new_badge", 0).contains(BeautyTipCategoryActivity.BADGE_KEY + "_20003"));

            // Notices: the server's notice is listed.
            NoticeActivity notices = open(more, R.id.moreMakeupNotices, NoticeActivity.class);
            ExpandableListView noticeList = notices.findViewById(R.id.noticeList);
            waitUntil(() -> noticeList.getExpandableListAdapter().getGroupCount() == 1);
            // The group id carries the server's noticeId, 3.
            assertEquals(3L, noticeList.getExpandableListAdapter().getGroupId(0));
        } finally {
            System.clearProperty(YMKNetworkAPI.PROPERTY_SERVER_URL);
            server.stop(0);
            // The init answer is process-wide: the app's server-change path forgets it for later tests.
            try {
                YMKNetworkAPI.reinitialize().get(10, TimeUnit.SECONDS);
            } catch (java.util.concurrent.ExecutionException nothingListens) {
            }
        }
    }

    /**
     * Clicks the entry view, asserts the started intent targets the given page class, and builds
     * that activity from the same intent so extras carry over.
     */
    private static <T extends Activity> T open(Activity from, int entry, Class<T> page) {
        from.findViewById(entry).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /**
     * Polls up to 600 rounds of 50 ms, about 30 s, idling the main looper each time, then checks
     * once more so a timeout fails with "timed out".
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Fixed 480x800 EXACTLY specs so lists create and place their children.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /**
     * Depth-first walk that adds every BeautyCategoryItem in the tree, without descending into a
     * matched item.
     */
    private static void collect(View view, List<BeautyCategoryItem> out) {
        if (view instanceof BeautyCategoryItem) {
            out.add((BeautyCategoryItem) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null if
     * none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
