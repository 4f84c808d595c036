/*
 * Drives the contact picker under Robolectric against an in-memory contacts table. The helpers
 * insert data rows through the content resolver, open ContactListActivity with an optional
 * "phones" JSON of preselected numbers, and poll the main looper until its adapter holds the
 * expected count. Tests read the list back through names(), which joins each display name with a
 * "+" when it is checked. They cover search, the letter bar, preselection, the detail screen, and
 * the round trip in which MainActivity's "contact" JavaScript bridge opens the picker and the
 * checked contacts return to the page as a javascript: URL. Each test starts StubServer and gets a
 * new provider, whose database tearDown closes.
 */
package com.calrelix.pcp.parent.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calrelix.pcp.parent.R;
import com.elvazo.pcp.parent.czsh_h5_parent.MainActivity;
import com.elvazo.pcp.parent.czsh_h5_parent.jstoandroid.SystemContact;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

    /** The phone's contacts provider: its data rows in SQLite, the phones URI limited to numbers. */
    public static class PhoneContactsProvider extends ContentProvider {
        /**
         * One database per provider instance, created in onCreate. tearDown closes it through this
         * field, so one test's rows never reach the next.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // SQLiteDatabase.create(null) opens an in-memory database. The column names are the
            // values of the Data and Phone constants used in add(), so ContentValues keyed by
            // those constants fill them. data3 and data15 are never set and stay null.
            db.execSQL("CREATE TABLE data (lookup TEXT, display_name TEXT, sort_key TEXT, mimetype TEXT,"
                    + " data1 TEXT, data2 INTEGER, data3 TEXT, data15 BLOB)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the phones URI gets the extra filter: the caller's selection is ANDed with the
            // phone MIME type, and concatenateWhere keeps either side alone when the other is
            // empty. So nickname, note and website rows never reach the list, while any other URI
            // reads the whole table with only the caller's selection.
            if (uri.equals(Phone.CONTENT_URI)) {
                selection = DatabaseUtils.concatenateWhere(selection, "mimetype='" + Phone.CONTENT_ITEM_TYPE + "'");
            }
            return db.query("data", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The row goes into the single table whatever URI is given, and the same URI comes
            // back rather than one naming the new row.
            db.insert("data", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported, and delete and update change nothing and report zero rows.
            return null;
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

    private PhoneContactsProvider provider;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Registers the provider under the contacts authority, so every resolver call on a
        // ContactsContract URI in this test reaches it. The returned instance gives tearDown its
        // database.
        provider = Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        provider.db.close();
    }

    /**
     * Inserts one data row through the application's resolver, so it must run after setUp has
     * registered the provider. Rows that share a lookup key belong to one contact, mimeType picks
     * the kind of row, value goes into data1 and type into data2.
     */
    private static void add(String lookup, String name, String sortKey, String mimeType, String value, int type) {
        ContentValues v = new ContentValues();
        v.put(Data.LOOKUP_KEY, lookup);
        v.put(Data.DISPLAY_NAME, name);
        v.put(Phone.SORT_KEY_PRIMARY, sortKey);
        v.put(Data.MIMETYPE, mimeType);
        v.put(Data.DATA1, value);
        v.put(Data.DATA2, type);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, v);
    }

    private static void phone(String lookup, String name, String sortKey, String number) {
        // A mobile phone row is the only kind the phones URI returns, so each call adds exactly
        // one list entry.
        add(lookup, name, sortKey, Phone.CONTENT_ITEM_TYPE, number, Phone.TYPE_MOBILE);
    }

    private static void threeContacts() {
        // The tests' expected strings list these three in the order John Smith, li si, zhang san,
        // following their sort keys.
        phone("k1", "张三", "zhang san", "13800000001");
        phone("k2", "John Smith", "John Smith", "139-0000-0002");
        phone("k3", "李四", "li si", "13700000003");
    }

    /**
     * Polls up to 250 times, about five seconds with the 20 ms sleeps. It idles the main looper
     * before each check so that posted work runs, and the sleep gives other threads time to
     * finish. A condition that never holds fails the test with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static ContactListActivity openList(Intent intent, int contacts) throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible. The count is then
        // polled rather than read once, and a list that settles on any other count times out.
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        waitFor(() -> list.mContactAdapter.getCount() == contacts);
        return list;
    }

    /**
     * Puts the JSON of preselected entries into the "phones" extra. Callers write (String) null to
     * pick this overload, because a bare null would match both openList methods; the extra is then
     * null.
     */
    private static ContactListActivity openList(String phones, int contacts) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactListActivity.class);
        intent.putExtra("phones", phones);
        return openList(intent, contacts);
    }

    private static String names(ContactAdapter adapter) {
        // For two entries with the second one checked, the result is "A;B+;". An empty adapter
        // gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(adapter.getItem(i).getDesplayName()).append(adapter.getItem(i).isChecked() ? "+" : "").append(';');
        }
        return sb.toString();
    }

    private static CheckBox checkBox(ContactListActivity list, int position) {
        // Inflates a new row for the position, with a null convertView and the list view as
        // parent, and returns its checkbox. Its state is the item's state at the time of the call.
        View row = list.mContactAdapter.getView(position, null, list.mListView);
        return (CheckBox) row.findViewById(R.id.checkbox_contact_phone);
    }

    @Test
    public void pageOpensPickerAndGetsTwoCheckedContacts() throws Exception {
        threeContacts();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = (WebView) main.get().findViewById(com.elvazo.pcp.parent.czsh_h5_parent.R.id.wvMain);
        // The object the page reaches as "contact". Calling openContact on it does what the page's
        // script call does.
        SystemContact bridge = (SystemContact) shadowOf(webView).getJavascriptInterface("contact");

        // One preselected entry whose number matches the first Chinese contact. Because the bridge
        // opens the picker, the list activity is built from the intent MainActivity started.
        bridge.openContact("[{\"name\":\"张三\",\"phoneNumber1\":\"13800000001\",\"isSelected\":\"1\"}]");
        ContactListActivity list = openList(shadowOf(main.get()).getNextStartedActivity(), 3);
        // The John Smith entry is shown as "Smith " and sorts first. Only the entry whose number
        // matched the preselection is checked.
        assertEquals("Smith ;李四;张三+;", names(list.mContactAdapter));
        // Checking row 0 adds the John Smith entry, so two contacts are checked when OK is
        // pressed.
        checkBox(list, 0).performClick();
        list.mBtnOk.performClick();

        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(list.isFinishing());
        // Delivers the picker's result to the running MainActivity. The page receives the checked
        // contacts as one JSON string in list order, quoted and escaped by JSONObject.quote. The
        // John Smith entry is named "Smith John" and every entry carries isSelected "1".
        main.newIntent(back);
        assertEquals("javascript:window.hybird.setContactInfo(" + JSONObject.quote("[{\"name\":\"Smith John\",\"phoneNumber1\":"
                + "\"139-0000-0002\",\"isSelected\":\"1\"},{\"name\":\"张三\",\"phoneNumber1\":\"13800000001\",\"isSelected\":\"1\"}]") + ")",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void emptySelectionGivesThePageAnEmptyString() throws Exception {
        threeContacts();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = (WebView) main.get().findViewById(com.elvazo.pcp.parent.czsh_h5_parent.R.id.wvMain);
        // Opens the list directly with an empty JSON array, so nothing starts checked.
        ContactListActivity list = openList("[]", 3);
        list.mBtnOk.performClick();
        Intent back = shadowOf(list).getNextStartedActivity();
        // With nothing checked the extra is the empty string, not "[]" or null. The list still
        // holds all three entries afterwards.
        assertEquals("", back.getStringExtra("selected_catact"));
        assertEquals(3, list.mContactAdapter.getCount());

        main.newIntent(back);
        // An empty result still reaches the page, as the JavaScript string literal "".
        assertEquals("javascript:window.hybird.setContactInfo(\"\")", shadowOf(webView).getLastLoadedUrl());
        // an intent without the picker's extra still goes to jumpToUrl
        main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("jumpToUrl"));
    }

    @Test
    public void searchByPinyinInitialsNameAndNumber() throws Exception {
        threeContacts();
        ContactListActivity list = openList((String) null, 3);
        // Each step is {query, expected list}. The queries cover a full pinyin syllable, digits
        // without the dashes stored in 139-0000-0002, mixed-case pinyin, initials, an English
        // given name the row does not show, a number prefix, a miss, and an empty query that
        // brings back all three.
        String[][] steps = {
                {"zhang", "张三;"}, {"13900000002", "Smith ;"}, {"LiS", "李四;"}, {"zs", "张三;"},
                {"john", "Smith ;"}, {"1380", "张三;"}, {"x", ""}, {"", "Smith ;李四;张三;"}};
        for (String[] step : steps) {
            list.mEt_search.setText(step[0]);
            // This is read right after setText, so the letter bar's visibility changes at once: it
            // is shown only for an empty query and is INVISIBLE otherwise. The filtered list
            // itself is polled for.
            assertEquals(step[0].isEmpty() ? View.VISIBLE : View.INVISIBLE, list.mBar.getVisibility());
            waitFor(() -> names(list.mContactAdapter).equals(step[1]));
        }
    }

    @Test
    public void numbersSavedWithoutANameStillFillTheListAndOpen() throws Exception {
        threeContacts();
        // Two numbers saved with a null and an empty display name; both are listed under their
        // number.
        phone("k4", null, "10086", "10086");
        phone("k5", "", "10010", "10010");
        ContactListActivity list = openList((String) null, 5);
        // The nameless numbers sort ahead of the lettered names, 10010 before 10086.
        assertEquals("10010;10086;Smith ;李四;张三;", names(list.mContactAdapter));
        list.mEt_search.setText("1008");
        waitFor(() -> names(list.mContactAdapter).equals("10086;"));

        // Clicks with a null view, position 0 and id 0, which is the only entry left after
        // filtering, 10086.
        list.mListView.performItemClick(null, 0, 0);
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The detail screen also falls back to the number for the nameless contact.
        assertEquals("10086", ((TextView) detail.findViewById(R.id.display_name)).getText().toString());
    }

    @Test
    public void letterBarJumpsToTheFirstContactOfEachLetter() throws Exception {
        phone("k1", "张三", "zhang san", "13800000001");
        phone("k2", "Bob Lee", "Bob Lee", "13900000002");
        phone("k3", "安娜", "an na", "13700000003");
        phone("k4", "白云", "bai yun", "13600000004");
        // Twenty-two one-word names from D to Y, each with its own number. Together with the four
        // above, the list has 26 entries and no name that starts with C.
        String[] others = {"Dora", "Emma", "Finn", "Gus", "Hugo", "Ivy", "Jack", "Kate", "Leo", "Mia", "Nora",
                "Owen", "Paul", "Quinn", "Rose", "Sam", "Tom", "Uma", "Vic", "Will", "Xena", "Yuki"};
        for (int i = 0; i < others.length; i++) {
            phone("o" + i, others[i], others[i], "1350000000" + i);
        }
        ContactListActivity list = openList((String) null, 26);
        ContactAdapter adapter = list.mContactAdapter;
        // The list is sorted by sort key: an na, bai yun, Bob Lee (shown as "Lee "), then Dora. So
        // B spans rows 1 and 2.
        assertTrue(names(adapter).startsWith("安娜;白云;Lee ;Dora;"));
        assertEquals(-1, adapter.getPositionForSection(2));  // C: nobody
        assertEquals(25, adapter.getPositionForSection(25)); // Z: 张三

        // touches on the bar as the picker first shows, {letter, its first row}: M, then B (白云 before Bob Lee)
        int[][] touches = {{12, 12}, {1, 1}};
        for (int[] touch : touches) {
            // Aims at the centre of the letter's slot, taking the bar's height as split evenly
            // over the sections. For M, at index 12, y is 12.5 slot heights from the top.
            float y = (touch[0] + 0.5f) * list.mBar.getHeight() / adapter.getSections().length;
            // A down touch at x 5 scrolls the list and shows the letter popup. The looper is idled
            // before the first visible row is read.
            list.mBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(touch[1], list.mListView.getFirstVisiblePosition());
            // The latest popup the application shadow recorded. It shows the touched section's
            // letter and closes on the up touch.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            assertEquals(adapter.getSections()[touch[0]],
                    ((TextView) popup.getContentView().findViewById(R.id.popTextView)).getText().toString());
            list.mBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
            assertFalse(popup.isShowing());
        }
    }

    @Test
    public void preselectionChecksTheFirstContactWithEachNumber() throws Exception {
        threeContacts();
        // A second contact sharing the number of the contact sorted as li si. It sorts right after
        // that contact.
        phone("k4", "李四儿", "li si er", "13700000003");
        // Entries match by number only, so their "?" names are ignored. 10086 belongs to no
        // contact and checks nothing.
        ContactListActivity list = openList("[{\"name\":\"?\",\"phoneNumber1\":\"13700000003\",\"isSelected\":\"1\"},"
                + "{\"name\":\"?\",\"phoneNumber1\":\"10086\",\"isSelected\":\"1\"}]", 4);
        // Only the first row in list order that carries 13700000003 is checked.
        assertEquals("Smith ;李四+;李四儿;张三;", names(list.mContactAdapter));
        // The row views agree with the items: row 1 is checked and row 2 is not.
        assertTrue(checkBox(list, 1).isChecked());
        assertFalse(checkBox(list, 2).isChecked());

        // A second list opened without the extra checks nobody, so check state does not carry over
        // from the first list.
        assertEquals("Smith ;李四;李四儿;张三;", names(openList((String) null, 4).mContactAdapter));
    }

    @Test
    public void detailScreenShowsTheContactsRows() throws Exception {
        threeContacts();
        // One contact, lookup key k9, with two phone rows and one row of each other kind. Only
        // phone rows reach the list, so the list has five entries and this contact fills two of
        // them.
        phone("k9", "王五", "wang wu", "13600000001");
        add("k9", "王五", "wang wu", Phone.CONTENT_ITEM_TYPE, "01088886666", Phone.TYPE_WORK);
        add("k9", "王五", "wang wu", ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, "小王", 0);
        add("k9", "王五", "wang wu", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "成长科技", 0);
        // Postal type 1 is StructuredPostal.TYPE_HOME, and the expected string uses its platform
        // label.
        add("k9", "王五", "wang wu", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "北京市海淀区", 1);
        add("k9", "王五", "wang wu", Website.CONTENT_ITEM_TYPE, "http://wang.example", Website.TYPE_HOMEPAGE);
        add("k9", "王五", "wang wu", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, "周末联系", 0);
        ContactListActivity list = openList((String) null, 5);
        assertEquals("王五", list.mContactAdapter.getItem(3).getDesplayName());
        // Clicking either of the contact's entries opens the contact by its lookup key.
        list.mListView.performItemClick(null, 3, 3);

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("k9", intent.getStringExtra("lookupKey"));
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        assertEquals("王五", ((TextView) detail.findViewById(R.id.display_name)).getText().toString());
        // A photo drawable is set even though no data15 photo is stored.
        assertNotNull(((ImageView) detail.findViewById(R.id.img_photo)).getDrawable());

        // Each child of the container is a group: a header holding item_name, then rows whose
        // child 0 is the value and child 1 the type. The type is appended as /type only when it is
        // visible.
        LinearLayout groups = (LinearLayout) detail.findViewById(R.id.parent_contact_detail);
        StringBuilder rows = new StringBuilder();
        for (int g = 0; g < groups.getChildCount(); g++) {
            LinearLayout group = (LinearLayout) groups.getChildAt(g);
            rows.append(((TextView) group.findViewById(R.id.item_name)).getText()).append(':');
            for (int r = 1; r < group.getChildCount(); r++) {
                LinearLayout row = (LinearLayout) group.getChildAt(r);
                TextView type = (TextView) row.getChildAt(1);
                rows.append(((TextView) row.getChildAt(0)).getText())
                        .append(type.getVisibility() == View.VISIBLE ? "/" + type.getText() : "").append(',');
            }
            rows.append(' ');
        }
        android.content.res.Resources res = detail.getResources();
        // Groups appear in a fixed order, not in insertion order (the phones were inserted first):
        // nickname, organization, phone, address, website, note. Phone and address types use the
        // platform labels, the homepage website shows the app's own label, and kinds with no type
        // show none.
        assertEquals("昵称:小王, 单位:成长科技, 电话:13600000001/" + Phone.getTypeLabel(res, Phone.TYPE_MOBILE, null)
                + ",01088886666/" + Phone.getTypeLabel(res, Phone.TYPE_WORK, null) + ", 地址:北京市海淀区/"
                + ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(res, 1, null)
                + ", 网站:http://wang.example/主页, 备注:周末联系, ", rows.toString());
    }
}
