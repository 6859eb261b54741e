package com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeupactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.pages.moreview.BeautyCategoryItem;

import com.cyberlink.uma.UMA;
import com.gardelix.makeup.camera.plus.beautyface.photoeditor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Job 25: the beauty tips page lists the built-in tip categories (no server here), and picking one
 * opens its tip videos list.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyTipsJobTest {

    @Test
    public void builtInCategoriesShowAndOpenTheirVideos() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeautyTipCategoryActivity.class);
        ActivityController<BeautyTipCategoryActivity> controller = Robolectric.buildActivity(BeautyTipCategoryActivity.class, intent).setup();
        BeautyTipCategoryActivity activity = controller.get();

        List<BeautyCategoryItem> tiles = new ArrayList<>();
        for (int i = 0; i < 100 && tiles.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            collect(activity.getWindow().getDecorView(), tiles);
            if (tiles.isEmpty()) {
                Thread.sleep(50);
            }
        }
        assertEquals(7, tiles.size());
        List<String> names = new ArrayList<>();
        for (BeautyCategoryItem tile : tiles) {
            names.add(nameOf(tile));
        }
        assertTrue(names.toString(), names.contains("Hot Makeups"));
        assertTrue(names.toString(), names.contains("Party"));

        BeautyCategoryItem hot = tiles.get(names.indexOf("Hot Makeups"));
        assertEquals(20003L, hot.getCategoryItemId());
        hot.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView films = find(activity.getWindow().getDecorView(), ListView.class);
        ScrollView categories = find(activity.getWindow().getDecorView(), ScrollView.class);
        assertEquals(View.VISIBLE, films.getVisibility());
        assertEquals(View.GONE, categories.getVisibility());
        assertTrue(activity.getSharedPreferences("new_badge", 0).contains(BeautyTipCategoryActivity.BADGE_KEY + "_20003"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, films.getVisibility());
        assertEquals(View.VISIBLE, categories.getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void tipVideosFromTheServerOpenTheVideo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final String[] base = new String[1];
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            if (path.endsWith("/init")) {
                body = "{\"status\":\"OK\",\"result\":{\"apiDomain\":\"" + base[0] + "\"}}";
            } else if (path.endsWith("/getCategoryList")) {
                body = "{\"status\":\"OK\",\"beautyTip\":5,\"filmCategories\":[{\"categoryId\":20003,\"maxFilmId\":11,\"showNew\":true,\"lastModified\":1000}]}";
            } else if (path.endsWith("/getFilms")) {
                body = "{\"status\":\"OK\",\"totalCount\":1,\"films\":[{\"filmId\":11,\"categoryId\":20003,\"description\":\"Winged liner\","
                        + "\"source\":\"Web\",\"link\":\"https://video.test/tips/11\",\"thumbnail\":\"https://video.test/tips/11.jpg\",\"lastModified\":1000}]}";
            } else {
                body = "{\"status\":\"ERROR\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base[0] = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(YMKNetworkAPI.PROPERTY_SERVER_URL, base[0]);
        try {
            // The server changed: the app asks the new one for its settings.
            assertEquals(base[0], YMKNetworkAPI.requestInit().get(10, TimeUnit.SECONDS));

            ActivityController<BeautyTipCategoryActivity> controller = Robolectric.buildActivity(BeautyTipCategoryActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), BeautyTipCategoryActivity.class)).setup();
            BeautyTipCategoryActivity activity = controller.get();
            List<BeautyCategoryItem> tiles = new ArrayList<>();
            for (int i = 0; i < 100 && tiles.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                collect(activity.getWindow().getDecorView(), tiles);
                if (tiles.isEmpty()) {
                    Thread.sleep(50);
                }
            }
            BeautyCategoryItem hot = null;
            for (BeautyCategoryItem tile : tiles) {
                if (tile.getCategoryItemId() == 20003L) {
                    hot = tile;
                }
            }
            assertTrue("category tile", hot != null);
            hot.performClick();

            ListView films = find(activity.getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < 100 && films.getAdapter().getCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, films.getAdapter().getCount());
            films.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            films.layout(0, 0, 480, 800);
            View video = films.getChildAt(0);
            assertTrue("video row shown", video != null);
            video.performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://video.test/tips/11", opened.getDataString());
            boolean logged = false;
            for (String event : UMA.getLoggedEvents()) {
                logged |= event.startsWith("YMK_Click_MakeupTipsVideo {") && event.contains("category_id=20003") && event.contains("video_id=11");
            }
            assertTrue("video click recorded: " + UMA.getLoggedEvents(), logged);
            controller.pause().stop().destroy();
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

    private static String nameOf(BeautyCategoryItem tile) {
        for (int i = 0; i < tile.getChildCount(); i++) {
            if (tile.getChildAt(i) instanceof TextView) {
                return ((TextView) tile.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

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
