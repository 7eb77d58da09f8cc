package com.dorlarex.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.dorlarex.db.model.ClientDao;
import com.dorlarex.standin.StandIn;
import com.dorlarex.standin.StandInServer.Response;
import com.dorlarex.util.BaiduUtil;
import com.dorlarex.util.BitmapUtil;
import com.dorlarex.util.Config;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoActivityTest {
    @Rule public StandIn standIn = new StandIn();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ClientDao dao = new ClientDao(RuntimeEnvironment.getApplication());
    /**
     * Display density feeds the expected watermark and compression results, so the comparisons
     * match what the activity computes on this device.
     */
    private final float scale = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;

    @Before
    public void loggedIn() {
        Config.checkNet(); // done at start-up: picks the server
    }

    /** The intent HostJsScope.uploadPicture builds. */
    static Intent photo(boolean safe, boolean single, String uuid, String type) {
        // "success" comes back unchanged in the result intent, which lets the test check that the
        // page callback id survives the round trip.
        return new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("ocr", "")
                .putExtra("safe", safe).putExtra("single", single).putExtra("success", "7")
                .putExtra("watermark", "{$time}{$address}").putExtra("uuid", uuid).putExtra("type", type);
    }

    /**
     * A 200x100 solid-colour JPEG at quality 90 gives every test a real, decodable image. The
     * image bytes themselves are irrelevant.
     */
    static byte[] jpeg() {
        Bitmap bm = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The modification time is set after writing so it is not overwritten. Ordering by date relies
     * on these values, for example 3000000 ms being newer than 1000000 ms.
     */
    File image(String dir, String name, long time) throws Exception {
        File f = new File(tmp.getRoot(), dir + "/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(jpeg()); }
        f.setLastModified(time);
        return f;
    }

    /** MediaStore's images, in the order its query asks for (newest first). */
    static void media(File... files) {
        // Only the "_data" column is provided. The provider returns this same cursor for any
        // query, so the row order given here is the order the activity reads.
        MatrixCursor c = new MatrixCursor(new String[] { "_data" });
        for (File f : files) c.addRow(new Object[] { f.getPath() });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStore URIs use the "media" authority, so registering under it intercepts the album
        // query.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return c; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    static PhotoActivity start(Intent i) {
        // setup() runs create, start and resume, so the grid is built before the test touches it.
        return Robolectric.buildActivity(PhotoActivity.class, i).setup().get();
    }

    static GridView grid(Activity a) {
        return a.findViewById(R.id.id_gridView);
    }

    static void pick(Activity a, int... cells) {
        // Each cell is built afresh with a null convertView, and its image view is clicked.
        // Selection state must therefore live in the adapter, not in the view.
        for (int n : cells) grid(a).getAdapter().getView(n, null, grid(a)).findViewById(R.id.id_item_image).performClick();
    }

    static Intent submit(Activity a) {
        a.findViewById(R.id.btn_ok).performClick();
        // Submitting finishes the activity only after its work is done, so the result is read
        // after isFinishing turns true.
        StandIn.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    static void chooseDir(Activity a, int n) {
        a.findViewById(R.id.id_bottom_ly).performClick();
        // The folder list lives in a popup. Position 0 is the all-pictures entry, and in the first
        // test d1 sits at 2.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(null, n, n);
    }

    @Test
    public void albumListsNewestFirstSwitchesFoldersAndUploadsWithWatermark() throws Exception {
        // The times make c newest and a oldest, and the grid shows newest first.
        File a = image("d1", "a.jpg", 1000000), b = image("d1", "b.png", 2000000), c = image("d2", "c.jpg", 3000000);
        media(c, b, a);
        BaiduUtil.mBDLocation = new BDLocation(30.5, 114.3, 10, "武汉");
        PhotoActivity act = start(photo(false, false, "", ""));
        StandIn.waitFor(() -> grid(act).getAdapter() != null);
        // The count is three images plus one camera cell.
        assertEquals(4, grid(act).getCount());
        // The camera cell is a File with an empty path and always comes first.
        assertEquals("", ((File) grid(act).getItemAtPosition(0)).getPath());
        assertEquals(c, grid(act).getItemAtPosition(1));
        assertEquals(b, grid(act).getItemAtPosition(2));
        chooseDir(act, 2); // d1
        assertEquals(3, grid(act).getCount());
        assertEquals("/d1", ((TextView) act.findViewById(R.id.id_choose_dir)).getText());
        chooseDir(act, 0); // "/": all pictures again, one camera cell
        assertEquals(4, grid(act).getCount());
        assertEquals(a, grid(act).getItemAtPosition(3));
        pick(act, 1, 3);
        assertEquals("确定(2)", ((TextView) act.findViewById(R.id.btn_ok)).getText());
        Intent r = submit(act);
        // The ids are the server's upload ids in pick order, while the urls are the local paths.
        assertEquals("1,2", r.getStringExtra("ids"));
        assertEquals(c.getPath() + "," + a.getPath(), r.getStringExtra("urls"));
        assertEquals("7", r.getStringExtra("success"));
        // The server keys uploads by id, so 1 is the first picked picture, c.
        byte[] sent = standIn.server.uploads.get(1);
        assertNotNull(BitmapUtil.getPicFromBytes(sent, null));
        // The sent bytes differ from a plain compression of c because the watermark from the
        // intent was drawn on them.
        assertFalse(java.util.Arrays.equals(BitmapUtil.compressImage(c.getPath(), 60, "", scale), sent));
    }

    @Test
    public void albumWithoutImagesSaysSo() {
        media();
        PhotoActivity act = start(photo(false, true, "", ""));
        // An empty album only toasts; the activity stays open.
        StandIn.waitFor(() -> "擦，一张图片没扫描到".equals(ShadowToast.getTextOfLatestToast()));
        act.findViewById(R.id.id_bottom_ly).performClick(); // no folder: nothing to choose from
    }

    @Test
    public void storedPhotosWithUuidAreWatermarkedWithTheirAddressOrOffline() {
        byte[] pic = jpeg();
        // The second picture has an empty location. Its watermark should use the offline fallback
        // text instead of an address.
        long p1 = dao.addPicture(pic, "U1", "location:北京路"), p2 = dao.addPicture(pic, "U1", "location:");
        // The stored date is read before submitting because the watermark text is that date, a
        // comma, then the address.
        String d1 = dao.getPicture("" + p1, false).get("date").toString(), d2 = dao.getPicture("" + p2, false).get("date").toString();
        // With safe set, the grid shows the stored pictures of the uuid, with no camera cell.
        PhotoActivity act = start(photo(true, false, "U1", "t1"));
        assertEquals(2, grid(act).getCount());
        pick(act, 0, 1);
        Intent r = submit(act);
        assertEquals("@pic_" + p1 + ",@pic_" + p2, r.getStringExtra("ids"));
        assertEquals("U1", r.getStringExtra("uuid"));
        HashMap m1 = dao.getPicture("" + p1, false), m2 = dao.getPicture("" + p2, false);
        assertEquals("t1", m1.get("type"));
        assertArrayEquals(BitmapUtil.addWaterMark(pic, d1 + ",北京路", scale), (byte[]) m1.get("data"));
        assertArrayEquals(BitmapUtil.addWaterMark(pic, d2 + ",离线", scale), (byte[]) m2.get("data"));
    }

    @Test
    public void storedPhotosWithoutUuidUploadParsingTextAndFallingBackToLocalIds() {
        long p1 = dao.addPicture(jpeg(), "", "photo"), p2 = dao.addPicture(jpeg(), "", "photo");
        dao.addPicture(jpeg(), "", "photo");
        AtomicInteger n = new AtomicInteger();
        // Exactly three uploads are expected, since a fourth request would run past this array.
        // The format is "ok-<id>@,@<text>".
        String[] answers = { "ok-17@,@车牌A", "", "ok-18@,@" }; // text, no server, empty text
        standIn.server.answer("core/doUploadFile.do", q -> {
            String a = answers[n.getAndIncrement()];
            return a.isEmpty() ? new Response(200, "text/plain", new byte[0]) : Response.data(a);
        });
        PhotoActivity act = start(photo(true, false, "", ""));
        pick(act, 0, 1, 2);
        Intent r = submit(act);
        // The empty answer keeps the local "@pic_" id for the second picture.
        assertEquals("17,@pic_" + p2 + ",18", r.getStringExtra("ids"));
        // The texts are joined with commas, and missing ones stay empty.
        assertEquals("车牌A,,", r.getStringExtra("ocr"));
        // the uploaded one is marked sent (status 2): reading it with dlt removes it
        dao.getPicture("" + p1, true);
        assertTrue(dao.getPicture("" + p1, false).isEmpty());
        dao.getPicture("" + p2, true);
        assertFalse(dao.getPicture("" + p2, false).isEmpty());
    }

    @Test
    public void picMenuGoesToNextPageAndBackReturnsTagOnly() {
        dao.addPicture(jpeg(), "U1", "location:");
        // The "picc.picmenu" type turns the button into a next-page button whose result carries
        // the uuid and no ids.
        PhotoActivity act = start(photo(true, false, "U1", "picc.picmenu"));
        assertEquals("下一步", ((TextView) act.findViewById(R.id.btn_ok)).getText());
        Intent r = submit(act);
        assertEquals("U1", r.getStringExtra("uuid"));
        assertFalse(r.hasExtra("ids"));
        PhotoActivity back = start(photo(true, false, "U1", ""));
        back.onBackPressed();
        assertEquals("PhotoActivity", shadowOf(back).getResultIntent().getStringExtra("TAG"));
        assertFalse(shadowOf(back).getResultIntent().hasExtra("uuid"));
    }

    @Test
    public void withoutStoredPhotosTheCameraOpensAndItsPictureIsUsed() {
        BaiduUtil.mBDLocation = new BDLocation(30.5, 114.3, 10, "武汉");
        // U3 has no stored pictures, so single mode opens the camera at once.
        PhotoActivity single = start(photo(true, true, "U3", "t"));
        IntentForResult req = shadowOf(single).getNextStartedActivityForResult();
        assertTrue(req.intent.getBooleanExtra("takePicture", false));
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, req.intent).setup().get();
        scan.findViewById(R.id.btn_take).performClick();
        assertTrue(scan.isFinishing());
        Intent shot = shadowOf(scan).getResultIntent();
        String id = shot.getStringExtra("cp_id");
        // The shot is stored with the cached location as its type until the photo activity retypes
        // it.
        assertEquals("location:武汉", dao.getPicture(id, false).get("type"));
        shadowOf(single).receiveResult(req.intent, Activity.RESULT_OK, shot);
        StandIn.waitFor(single::isFinishing);
        assertEquals("@pic_" + id, shadowOf(single).getResultIntent().getStringExtra("ids"));
        assertEquals("t", dao.getPicture(id, false).get("type"));

        // In grid mode the camera result is added to the grid instead of being submitted.
        PhotoActivity grid = start(photo(true, false, "U2", ""));
        shadowOf(grid).receiveResult(req.intent, Activity.RESULT_OK, shot);
        assertEquals(1, grid(grid).getCount());
        pick(grid, 0);
        assertEquals("@pic_" + id, submit(grid).getStringExtra("ids"));

        PhotoActivity cancel = start(photo(true, true, "U4", "t"));
        // A cancelled camera in single mode closes the activity.
        shadowOf(cancel).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancel.isFinishing());
    }

    @Test
    public void orderByDateIsNewestFirstAndEmptyForNoFolder() throws Exception {
        File x = image("o", "x.jpg", 1000000), y = image("o", "y.png", 3000000), w = image("o", "w.jpeg", 2000000);
        image("o", "z.txt", 4000000);
        // Only image extensions are listed, newest first. The .txt file, though newest, is left
        // out.
        assertArrayEquals(new File[] { y, w, x }, PhotoActivity.orderByDate(x.getParent()));
        // A missing folder gives an empty array, not null.
        assertEquals(0, PhotoActivity.orderByDate(tmp.getRoot() + "/none").length);
    }
}
