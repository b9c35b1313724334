/*
 * Robolectric tests of the reading detail and share screens against the Harness backend. They
 * cover opening an item on its original page, the more menu's share and delete, and writing notes
 * in NoteDialog: tag colouring, the kept draft, tag insertion, and reopening after a rotation.
 * They also cover the note page's check that marks words red before sharing, and drawing, saving
 * and sharing cards that carry a QR code. Static helpers open a list's first row, wait for a pager
 * page, fetch server items and fill NoteDialog. MediaStoreProvider takes the media store's place
 * so that a saved card lands in one temporary file.
 */
package com.torvavel.canread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torvavel.canread.Main.MainFragment;
import com.torvavel.canread.Main.NoteFragment;
import com.torvavel.canread.Main.OriginalFragment;
import com.torvavel.canread.Main.ReadDetailActivity;
import com.torvavel.canread.Main.ShareActivity;
import com.torvavel.canread.Main.SumaryFragment;
import com.torvavel.canread.Star.StarFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class DetailTest extends Harness {

    /** Opens the detail screen's "more" menu and picks an entry. */
    static void pickMore(ReadDetailActivity detail, String entry) {
        // The header's dots button shows the popup menu that pick then searches.
        detail.findViewById(R.id.header_pot_layout).performClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), entry);
    }

    /** Logs in, then opens the first row of the to-read or the star list from the main screen. */
    static ReadDetailActivity openFirst(Class<? extends MainFragment> kind) throws Exception {
        // The caller must already be logged in, or MainActivity hands over to log-in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ListsTest.list(main, kind);
        // Rows arrive over the network, so wait for at least one.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The click goes to the row's listView child, not to the row itself.
        ListsTest.row(list, 0).findViewById(R.id.listView).performClick();
        return next(main, ReadDetailActivity.class);
    }

    static <T extends Fragment> T page(ReadDetailActivity detail, Class<T> kind) {
        // Matches the exact class, not subclasses, and waits until the fragment has a view, so
        // callers can use getView at once.
        waitUntil(() -> detail.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f.getClass() == kind && f.isAdded() && f.getView() != null));
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == kind && fragment.isAdded()) {
                return kind.cast(fragment);
            }
        }
        throw new AssertionError();
    }

    /**
     * Status 3 is the list MainFragment opens here and 5 is the star list; index counts from 0.
     */
    static JSONObject item(String token, int status, int index) throws Exception {
        return ListsTest.items(token, status).getJSONObject(index);
    }

    /** Writes text in the open NoteDialog and saves it. */
    static void writeNote(ReadDetailActivity detail, String text) {
        // The dialog is looked up by its "NoteDialog" tag once it has been added.
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("NoteDialog") != null);
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("NoteDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.editTextNote)).setText(text);
        dialog.getDialog().findViewById(R.id.save).performClick();
    }

    @Test
    public void anItemOpensOnItsOriginalPageWithItsSummaryBeside() throws Exception {
        logIn(newPhone());
        ReadDetailActivity detail = openFirst(MainFragment.class);
        // Opening from the to-read list passes pushType "0".
        assertEquals("0", detail.getIntent().getStringExtra("pushType"));
        WebView webView = page(detail, OriginalFragment.class).getView().findViewById(R.id.webView);
        assertEquals("https://example.com/articles/1", shadowOf(webView).getLastLoadedUrl());

        // The summary header moves the pager to page 1.
        detail.findViewById(R.id.header_sumary).performClick();
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.myViewPager)).getCurrentItem());
        TextView sumary = page(detail, SumaryFragment.class).getView().findViewById(R.id.sumary);
        assertEquals("在地铁上读完一本书并不难。", sumary.getText().toString());
    }

    @Test
    public void moreMenuSharesTheUrlAndDeletesAfterConfirming() throws Exception {
        String token = logIn(newPhone());
        String id = item(token, 3, 0).getString("media_id");
        ReadDetailActivity detail = openFirst(MainFragment.class);
        pickMore(detail, "分享原文");
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://example.com/articles/1", share.getStringExtra(Intent.EXTRA_TEXT));

        pickMore(detail, "删除");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(detail::isFinishing);
        assertTrue(ListsTest.items(token, 3).stream().noneMatch(i -> id.equals(((JSONObject) i).getString("media_id"))));
    }

    @Test
    public void aNoteWrittenOnTheOriginalPageIsSavedAndItsPageShown() throws Exception {
        String token = logIn(newPhone());
        ReadDetailActivity detail = openFirst(MainFragment.class);
        View writeButton = page(detail, OriginalFragment.class).getView().findViewById(R.id.writeNote);
        writeButton.performClick();
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("NoteDialog") != null);
        DialogFragment draft = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("NoteDialog");
        EditText draftText = draft.getDialog().findViewById(R.id.editTextNote);
        draftText.setText("草稿 #daily");
        // "草稿 " is three characters long, so the blue span for "#daily" starts at index 3.
        ForegroundColorSpan blue = draftText.getText().getSpans(0, draftText.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.parseColor("#1485EE"), blue.getForegroundColor());
        assertEquals(3, draftText.getText().getSpanStart(blue));
        // Cancel keeps the unsaved text in the lastNote preference.
        draft.getDialog().findViewById(R.id.cancel).performClick();
        assertEquals("草稿 #daily", context().getSharedPreferences("user", 0).getString("lastNote", ""));
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("NoteDialog") == null);

        writeButton.performClick();
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("NoteDialog") != null);
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("NoteDialog");
        // Reopening starts from that kept draft.
        assertEquals("草稿 #daily", ((EditText) dialog.getDialog().findViewById(R.id.editTextNote)).getText().toString());
        writeNote(detail, "每天读一点 #daily");

        ViewPager pager = detail.findViewById(R.id.myViewPager);
        // Saving a note adds a third page to the pager: the note page.
        waitUntil(() -> pager.getAdapter().getCount() == 3);
        assertEquals("每天读一点 #daily", item(token, 3, 0).getString("note"));
        // The server derives the tags from the note: "#daily" gives ["daily"].
        assertEquals("[\"daily\"]", item(token, 3, 0).getJSONArray("tags").toJSONString());
        // The pager is on page 2 only after the main clock has advanced 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(2, pager.getCurrentItem());
        TextView note = page(detail, NoteFragment.class).getView().findViewById(R.id.sumary);
        assertEquals("每天读一点 #daily", note.getText().toString());

        // The rebuilt original page carries the note: writing again starts from it.
        page(detail, OriginalFragment.class).getView().findViewById(R.id.writeNote).performClick();
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("NoteDialog") != null);
        dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("NoteDialog");
        assertEquals("每天读一点 #daily", ((EditText) dialog.getDialog().findViewById(R.id.editTextNote)).getText().toString());
    }

    /** The text of each red span on the note page. */
    static List<String> redWords(TextView note) {
        Spanned text = (Spanned) note.getText();
        // Keeps only the spans coloured Color.RED and cuts their text out of the note.
        return Arrays.stream(text.getSpans(0, text.length(), ForegroundColorSpan.class))
                .filter(span -> span.getForegroundColor() == Color.RED)
                .map(span -> text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())
                .collect(Collectors.toList());
    }

    @Test
    public void theNotePageEditsAndChecksTheNoteBeforeSharing() throws Exception {
        String token = logIn(newPhone());
        // Gives the first starred item the tags "", 阅读 and 成长; the popup later lists "# 阅读" first,
        // so the empty tag is not offered.
        post("set_user_media_tags", token, "{\"media_id\":\"" + item(token, 5, 0).getString("media_id")
                + "\",\"tags\":[\"\",\"阅读\",\"成长\"]}");
        ReadDetailActivity detail = openFirst(StarFragment.class);
        detail.findViewById(R.id.header_note).performClick();
        NoteFragment notePage = page(detail, NoteFragment.class);
        TextView note = notePage.getView().findViewById(R.id.sumary);
        assertEquals("读书让人看见更大的世界 #阅读 #成长", note.getText().toString());

        notePage.getView().findViewById(R.id.edit).performClick();
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("NoteDialog") != null);
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("NoteDialog");
        EditText editor = dialog.getDialog().findViewById(R.id.editTextNote);
        editor.setText("读书 #daily");
        // The caret sits after "读书", so the chosen tag goes there: "读书" + "#阅读" + " #daily".
        editor.setSelection(2);
        dialog.getDialog().findViewById(R.id.insert_tag).performClick();
        PopupWindow tags = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView tagList = tags.getContentView().findViewById(R.id.lv_1);
        assertEquals("# 阅读", tagList.getAdapter().getItem(0));
        tagList.performItemClick(null, 0, 0);
        assertEquals("读书#阅读 #daily", editor.getText().toString());
        // A note holding words that the check flags.
        writeNote(detail, "别信赌博和刷单(日结)的捷径 #阅读");
        waitUntil(() -> note.getText().toString().equals("别信赌博和刷单(日结)的捷径 #阅读"));
        assertEquals("别信赌博和刷单(日结)的捷径 #阅读", item(token, 5, 0).getString("note"));

        notePage.getView().findViewById(R.id.shareSumary).performClick();
        // Sharing first runs the check, which paints 赌博 and 刷单(日结) red and shows the tip instead
        // of opening the share screen.
        waitUntil(() -> note.getText() instanceof Spanned && !redWords(note).isEmpty());
        assertEquals(Arrays.asList("赌博", "刷单(日结)"), redWords(note));
        assertTrue(notePage.getView().findViewById(R.id.shape_note_tip).isShown());

        // The tip reopens the dialog; after a note without flagged words, sharing opens
        // ShareActivity with pushType "1".
        notePage.getView().findViewById(R.id.shape_note_tip).performClick();
        writeNote(detail, "读书让人安静 #阅读");
        waitUntil(() -> note.getText().toString().equals("读书让人安静 #阅读"));
        notePage.getView().findViewById(R.id.shareSumary).performClick();
        ShareActivity share = next(detail, ShareActivity.class);
        assertEquals("1", share.getIntent().getStringExtra("pushType"));
    }

    @Test
    public void theNoteDialogComesBackAfterARotation() throws Exception {
        String token = logIn(newPhone());
        // A controller of its own, built from the opened detail's intent, so the activity can be
        // recreated.
        ActivityController<ReadDetailActivity> controller = Robolectric.buildActivity(ReadDetailActivity.class,
                openFirst(StarFragment.class).getIntent()).setup();
        controller.get().findViewById(R.id.header_note).performClick();
        page(controller.get(), NoteFragment.class).getView().findViewById(R.id.edit).performClick();
        waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("NoteDialog") != null);
        // Recreating, as a rotation does, brings the dialog back under the same tag.
        controller.recreate();
        waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("NoteDialog") != null);
        // The restored dialog's target is the new note page, and saving updates that page's text.
        Fragment target = controller.get().getSupportFragmentManager().findFragmentByTag("NoteDialog").getTargetFragment();
        writeNote(controller.get(), "转过来再写 #daily");
        TextView note = target.getView().findViewById(R.id.sumary);
        waitUntil(() -> note.getText().toString().equals("转过来再写 #daily"));
        assertEquals("转过来再写 #daily", item(token, 5, 0).getString("note"));
    }

    @Test
    public void aStarredNoteWithoutSummaryIsTitledNote() throws Exception {
        String token = logIn(newPhone());
        String id = item(token, 3, 1).getString("media_id");
        // The second to-read item gets a note and moves to the star list; without a summary its
        // note page is page 1 and the title reads 笔记.
        post("set_user_media_note", token, "{\"media_id\":\"" + id + "\",\"note\":\"先读后记\"}");
        post("set_user_media_status", token, "{\"media_id\":\"" + id + "\",\"media_status\":5}");
        ReadDetailActivity detail = openFirst(StarFragment.class);
        detail.findViewById(R.id.header_note).performClick();
        page(detail, NoteFragment.class);
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.myViewPager)).getCurrentItem());
        assertEquals("笔记", ((TextView) detail.findViewById(R.id.header_title)).getText().toString());
    }

    /** Stands for the media store: each image written to it lands in one file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered; openFile on any uri opens this file.
         */
        static File image;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ignores the values and answers with uri + "/1", so the app always writes through
            // openFile to the same file.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // parseMode turns the mode string, such as "w", into ParcelFileDescriptor flags.
                return ParcelFileDescriptor.open(image, ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Reads the QR code that zxing finds on the whole card. */
    static String qrCode(Bitmap card) throws Exception {
        int[] pixels = new int[card.getWidth() * card.getHeight()];
        // Copies ARGB pixels row by row with a stride of one width, the layout RGBLuminanceSource
        // reads.
        card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
        // zxing throws if it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(card.getWidth(), card.getHeight(), pixels)))).getText();
    }

    static Bitmap card(ShareActivity share) {
        // The card is the bitmap shown in the share screen's image view.
        return ((BitmapDrawable) ((ImageView) share.findViewById(R.id.shareImage)).getDrawable()).getBitmap();
    }

    @Test
    public void summaryAndNoteCardsAreDrawnSavedAndShared() throws Exception {
        logIn(newPhone());
        // The stored name is drawn on the card.
        context().getSharedPreferences("user", 0).edit().putString("name", "林读").commit();
        // Granting write access lets saving go ahead without a permission prompt.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadDetailActivity detail = openFirst(StarFragment.class);
        detail.findViewById(R.id.header_sumary).performClick();
        page(detail, SumaryFragment.class).getView().findViewById(R.id.shareSumary).performClick();
        ShareActivity share = next(detail, ShareActivity.class);
        assertEquals("0", share.getIntent().getStringExtra("pushType"));
        Bitmap summaryCard = card(share);
        // The card's QR code carries the article's url.
        assertEquals("https://example.com/articles/12", qrCode(summaryCard));

        MediaStoreProvider.image = File.createTempFile("card", ".jpg");
        // Registered under the authority "media", the media store's own, so the app's image
        // inserts reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        share.findViewById(R.id.share_picture).performClick();
        assertEquals("图片保存成功.", ShadowToast.getTextOfLatestToast());
        byte[] jpeg = Files.readAllBytes(MediaStoreProvider.image.toPath());
        // Every JPEG starts with the bytes FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        share.findViewById(R.id.more).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // More sends the card through a chooser, with the image attached as EXTRA_STREAM.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        share.findViewById(R.id.share_friend).performClick();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        // Clears the first toast, so the next check sees only the second button's toast.
        ShadowToast.reset();
        share.findViewById(R.id.share_pyq).performClick();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        // The same intent with pushType "1" draws the note card, which is taller because of its
        // header.
        Intent noteIntent = new Intent(share.getIntent()).putExtra("pushType", "1");
        Bitmap noteCard = card(Robolectric.buildActivity(ShareActivity.class, noteIntent).setup().get());
        assertTrue("note card has its header", noteCard.getHeight() > summaryCard.getHeight());
        assertEquals("https://example.com/articles/12", qrCode(noteCard));
    }
}
