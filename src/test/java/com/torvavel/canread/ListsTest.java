/*
 * Robolectric tests for the app's three reading lists (to-read, starred and archived), each run
 * for a freshly logged-in phone whose items come from the backend the harness posts to. The static
 * helpers find a fragment's ListView, wait for exact row counts and build rows straight from the
 * adapter. They also fake the two gestures the lists react to: a settled scroll to the bottom that
 * loads the next page, and a finger long-press that opens the row menu. The tests check what rows
 * and their dialogs show, compare the app's lists with items fetched straight from the server, and
 * check that changes made on the detail screen reach the open lists.
 */
package com.torvavel.canread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvavel.canread.Main.MainFragment;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.Main.ReadDetailActivity;
import com.torvavel.canread.Main.View.CustomListView;
import com.torvavel.canread.My.ArchiveActivity;
import com.torvavel.canread.Star.StarFragment;
import com.torvavel.canread.Utils.SaveArrayListUtil;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class ListsTest extends Harness {

    /**
     * Waits until a fragment of exactly this class has a view, then returns its list. Classes are
     * compared with == rather than instanceof because StarFragment is itself a MainFragment, and
     * would otherwise match a request for the to-read list.
     */
    static ListView list(MainActivity main, Class<? extends MainFragment> kind) {
        waitUntil(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getClass() == kind && f.getView() != null));
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == kind) {
                return fragment.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError();
    }

    /**
     * The adapter must report exactly this count. A page that adds more rows than expected never
     * satisfies the wait, just like one that adds none.
     */
    static void waitForRows(ListView list, int rows) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
    }

    /**
     * Builds a new row with no view to recycle, so it works for rows that are not on screen, and
     * clicks on it reach the listeners the adapter sets.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Scrolls to the last row and lets the scroll come to rest there. */
    static void scrollToBottom(ListView list) {
        // Selecting the last index is not enough by itself. The test waits for layout to show that
        // row, then reports the idle scroll state by hand, which is the signal the tests rely on
        // to make the list fetch its next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> list.getLastVisiblePosition() == list.getAdapter().getCount() - 1);
        ((CustomListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Long-presses a row on screen with a finger, checks that the release opens nothing, and picks a menu entry. */
    static void longPress(ListView list, int position, String entry) {
        // Touch events need the row on screen, so it is selected first. Its child is then found by
        // subtracting the first visible position from the adapter position.
        list.setSelection(position);
        waitUntil(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        // R.id.listView is a view inside the row, not the ListView itself.
        View row = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.listView);
        PopupMenu before = ShadowPopupMenu.getLatestPopupMenu();
        long down = SystemClock.uptimeMillis();
        // After the down event at (1, 1), the main looper is idled past both the tap and
        // long-press timeouts, so the long-press fires before the up event is sent.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        // The release must not count as a click that opens the detail screen, and a new popup must
        // have appeared. Comparing with the menu saved before the press rules out picking from one
        // left by an earlier call.
        assertNull(shadowOf((Activity) list.getContext()).peekNextStartedActivity());
        assertNotSame(before, ShadowPopupMenu.getLatestPopupMenu());
        pick(ShadowPopupMenu.getLatestPopupMenu(), entry);
    }

    /** Pulls at the bottom while the stored token has expired, so that page fails. */
    static void failAPull(ListView list, String token) {
        // With "expired" stored instead of the token, the next page request is refused, and the
        // app shows the "请先登录" toast. The real token is then put back. The tests follow this with
        // a pull that must succeed, so a failed page must not stop later loading.
        SharedPreferences user = context().getSharedPreferences("user", 0);
        user.edit().putString("userToken", "expired").commit();
        scrollToBottom(list);
        waitUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        user.edit().putString("userToken", token).commit();
    }

    /**
     * Reads the body of the most recently shown dialog, which is where the summary and note
     * buttons put their text.
     */
    static String bottomViewText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.content)).getText().toString();
    }

    /**
     * Asks the server directly for the items in one status, with a page size of 100 so that one
     * request returns them all. The tests use 3 for to-read, 4 for archived and 5 for starred.
     */
    static JSONArray items(String token, int status) throws Exception {
        return post("get_media_list", token, "{\"media_status\":[" + status + "],\"page_size\":100}")
                .getJSONObject("data").getJSONArray("list");
    }

    @Test
    public void toReadListPagesSummarisesAndDeletes() throws Exception {
        String token = logIn(newPhone());
        ListView list = list(Robolectric.buildActivity(MainActivity.class).setup().get(), MainFragment.class);
        // The first page holds ten rows; the eleventh only arrives after a successful pull at the
        // bottom.
        waitForRows(list, 10);
        View first = row(list, 0);
        assertEquals("城市里的慢阅读", text(first, R.id.title));
        assertEquals("读书周刊", text(first, R.id.source));
        assertEquals("2026/12/15", text(first, R.id.time));

        // The summary button opens the item's summary in a dialog.
        first.findViewById(R.id.sumView).performClick();
        assertEquals("在地铁上读完一本书并不难。", bottomViewText());

        failAPull(list, token);
        scrollToBottom(list);
        waitForRows(list, 11);
        // Row 10 is only reachable after the pull. Its item has no body text, so asking for a
        // summary ends in a toast instead of filling the row.
        longPress(list, 10, "生成摘要");
        waitUntil(() -> "该内容没有正文，无法生成摘要".equals(ShadowToast.getTextOfLatestToast()));

        // The summary button stays hidden until the row has a summary. The long-press menu then
        // makes one, and the test waits for the adapter's model to receive it.
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.sumView).getVisibility());
        longPress(list, 1, "生成摘要");
        waitUntil(() -> !((ReadModel) list.getAdapter().getItem(1)).getSumary().isEmpty());
        assertEquals("好的笔记不是摘抄。它记下的是你自己的想法。", ((ReadModel) list.getAdapter().getItem(1)).getSumary());

        // The id is read before deleting because row 0 then holds a different item. The server
        // check below proves the item left the to-read status.
        String deleted = ((ReadModel) list.getAdapter().getItem(0)).getMedia_id();
        longPress(list, 0, "删除");
        waitForRows(list, 9);
        assertFalse(items(token, 3).toJSONString().contains("\"media_id\":\"" + deleted + "\""));
    }

    @Test
    public void starListShowsTagsAndNotesAndOffersTheTags() throws Exception {
        String token = logIn(newPhone());
        ListView list = list(Robolectric.buildActivity(MainActivity.class).setup().get(), StarFragment.class);
        waitForRows(list, 2);
        View first = row(list, 0);
        // In the starred list the time field shows the tags, each prefixed with # and followed by
        // a space, the last one included.
        assertEquals("#阅读 #成长 ", text(first, R.id.time));
        first.findViewById(R.id.noteView).performClick();
        assertEquals("读书让人看见更大的世界 #阅读 #成长", bottomViewText());
        // Loading the starred list also stores the tags seen on its items as the search list, in
        // this order.
        assertEquals(Arrays.asList("阅读", "成长", "生活"), SaveArrayListUtil.getSearchArrayList(context()));

        longPress(list, 1, "删除");
        waitForRows(list, 1);
        assertEquals(1, items(token, 5).size());
    }

    @Test
    public void archiveListPagesToItsEnd() throws Exception {
        String token = logIn(newPhone());
        JSONArray toRead = items(token, 3);
        // Moving nine to-read items to archived (status 4) gives the archive more than one page,
        // so it can be paged to its end.
        for (int i = 0; i < 9; i++) {
            post("set_user_media_status", token, "{\"media_id\":\"" + toRead.getJSONObject(i).getString("media_id")
                    + "\",\"media_status\":4}");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.archive).performClick();
        ArchiveActivity archive = next(main, ArchiveActivity.class);
        ListView list = archive.findViewById(R.id.list_view);
        waitForRows(list, 10);
        int unsummarised = 0;
        // Finds the first row without a summary; the loop relies on one existing in the list.
        while (!((ReadModel) list.getAdapter().getItem(unsummarised)).getSumary().isEmpty()) {
            unsummarised++;
        }
        assertNotEquals(View.VISIBLE, row(list, unsummarised).findViewById(R.id.sumView).getVisibility());
        ((ReadModel) list.getAdapter().getItem(1)).setMedia_ext("");
        // Row 1's media_ext was cleared just above, and drawing it into the view made for row 0
        // checks that a recycled view drops the old title instead of keeping it.
        View recycled = row(list, 0);
        assertEquals("", text(list.getAdapter().getView(1, recycled, list), R.id.title));
        failAPull(list, token);
        scrollToBottom(list);
        waitForRows(list, 11);
        // After eleven rows nothing is left, so a second pull only brings the "已经到底啦~" toast.
        scrollToBottom(list);
        assertEquals("已经到底啦~", ShadowToast.getTextOfLatestToast());

        list.getAdapter().getView(0, null, list).findViewById(R.id.listView).performClick();
        ReadDetailActivity detail = next(archive, ReadDetailActivity.class);
        // The detail screen learns from pushType which list opened it: "2" from the archive, "0"
        // from to-read and "1" from starred in the test below.
        assertEquals("2", detail.getIntent().getStringExtra("pushType"));
    }

    @Test
    public void archiveShowsTheEmptyLayoutWhenNothingIsArchived() throws Exception {
        String token = logIn(newPhone());
        // Returning every archived item to to-read leaves the archive empty.
        for (Object item : items(token, 4)) {
            post("set_user_media_status", token, "{\"media_id\":\"" + ((JSONObject) item).getString("media_id")
                    + "\",\"media_status\":3}");
        }
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        // The archive then shows its empty layout and hides the list layout as INVISIBLE, not
        // GONE.
        waitUntil(() -> archive.findViewById(R.id.emptyLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, archive.findViewById(R.id.listLayout).getVisibility());
    }

    @Test
    public void listsFollowWhatTheDetailScreenChanges() throws Exception {
        logIn(newPhone());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView toRead = list(main, MainFragment.class);
        ListView star = list(main, StarFragment.class);
        waitForRows(toRead, 10);
        waitForRows(star, 2);

        row(toRead, 0).findViewById(R.id.listView).performClick();
        ReadDetailActivity detail = next(main, ReadDetailActivity.class);
        assertEquals("0", detail.getIntent().getStringExtra("pushType"));
        // Choosing 设为星标 both closes the detail screen and puts the item at the top of the open
        // starred list. The test never reloads a list itself, so every count below has to change
        // through the app's own reaction to the detail screen.
        DetailTest.pickMore(detail, "设为星标");
        waitForRows(star, 3);
        assertEquals("城市里的慢阅读", text(row(star, 0), R.id.title));
        assertTrue(detail.isFinishing());

        row(star, 0).findViewById(R.id.listView).performClick();
        detail = next(main, ReadDetailActivity.class);
        assertEquals("1", detail.getIntent().getStringExtra("pushType"));
        DetailTest.pickMore(detail, "归档");
        waitForRows(star, 2);

        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        ListView archived = archive.findViewById(R.id.list_view);
        waitForRows(archived, 3);
        archived.getAdapter().getView(0, null, archived).findViewById(R.id.listView).performClick();
        detail = next(archive, ReadDetailActivity.class);
        DetailTest.pickMore(detail, "设为待阅");
        // Setting it back to to-read removes it from the archive. The to-read list keeps its
        // ten-row first page, with the item back in first place.
        waitForRows(archived, 2);
        waitForRows(toRead, 10);
        assertEquals("城市里的慢阅读", text(row(toRead, 0), R.id.title));
    }

    /** Serves one small PNG as every row's background image. */
    static String imageUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which is read back to build the URL. Every path
        // returns the same 4x4 PNG.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        return "http://127.0.0.1:" + images.getAddress().getPort() + "/bg.png";
    }

    /**
     * Counts live threads whose class comes from Volley, to see whether drawing rows creates new
     * request queues.
     */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().startsWith("com.android.volley")).count();
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnItem() throws Exception {
        logIn(newPhone());
        // media_ext holds a JSON string; giving row 0 a background makes the adapter load an image
        // for it, while row 1 gets none.
        String background = "{\"title\":\"有图\",\"background\":\"" + imageUrl() + "\"}";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Class<? extends MainFragment> kind : Arrays.asList(MainFragment.class, StarFragment.class)) {
            ListView list = list(main, kind);
            waitForRows(list, kind == MainFragment.class ? 10 : 2);
            ((ReadModel) list.getAdapter().getItem(0)).setMedia_ext(background);
            ((ReadModel) list.getAdapter().getItem(1)).setMedia_ext("");
            long threads = volleyThreads();
            View recycled = list.getAdapter().getView(0, null, list);
            ImageView image = recycled.findViewById(R.id.image);
            waitUntil(() -> image.getDrawable() != null);
            // Row 0 is bound again into the same view, and then row 1. The view therefore last
            // held an image row before switching to one without.
            list.getAdapter().getView(0, recycled, list);
            list.getAdapter().getView(1, recycled, list);
            // Title and image must both be cleared for the item without a background.
            assertEquals("", text(recycled, R.id.title));
            assertNull(image.getDrawable());
            View shown = null;
            // Five more fresh row 0 views start new image loads. Once one has drawn and the looper
            // is idled, any late answer for the recycled view has been delivered too.
            for (int i = 0; i < 5; i++) {
                shown = list.getAdapter().getView(0, null, list);
            }
            ImageView shownImage = shown.findViewById(R.id.image);
            waitUntil(() -> shownImage.getDrawable() != null);
            ShadowLooper.idleMainLooper();
            // That answer must not land in the recycled view, which now belongs to row 1 and stays
            // GONE.
            assertNull(image.getDrawable());
            assertEquals(View.GONE, image.getVisibility());
            // A Volley request queue runs five dispatcher threads (one cache, four network). A
            // rise of at most five therefore allows at most one new queue for all the rows drawn
            // here.
            assertTrue(volleyThreads() - threads <= 5);
        }
    }

    @Test
    public void screensLeaveTheEventBusWhenDestroyed() throws Exception {
        logIn(newPhone());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView toRead = list(main.get(), MainFragment.class);
        waitForRows(toRead, 10);
        // The fragments are saved now because they are checked after the activity is destroyed.
        List<Fragment> lists = main.get().getSupportFragmentManager().getFragments();
        assertEquals(2, lists.size());
        ActivityController<ArchiveActivity> archive = Robolectric.buildActivity(ArchiveActivity.class).setup();
        row(toRead, 0).findViewById(R.id.listView).performClick();
        // getNextStartedActivity takes the intent the click recorded, so the detail screen is
        // built from it just as the app would start it.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<ReadDetailActivity> detail = Robolectric.buildActivity(ReadDetailActivity.class, open).setup();
        assertTrue(EventBus.getDefault().isRegistered(detail.get()));
        assertTrue(EventBus.getDefault().isRegistered(archive.get()));

        // After destroy, none of the screens or fragments may still be registered, or the bus
        // would keep delivering events to them.
        detail.destroy();
        archive.destroy();
        main.destroy();
        assertFalse(EventBus.getDefault().isRegistered(detail.get()));
        assertFalse(EventBus.getDefault().isRegistered(archive.get()));
        for (Fragment fragment : lists) {
            assertFalse(EventBus.getDefault().isRegistered(fragment));
        }
    }
}
