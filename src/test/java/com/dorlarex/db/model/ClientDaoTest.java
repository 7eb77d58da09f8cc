package com.dorlarex.db.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlarex.bean.MsgInfo;
import com.dorlarex.util.GTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

/**
 * Every test works on the same pclient.db of the test application, so rows written through dao are
 * read back here by a second helper.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientDaoTest {
    private ClientDao dao;

    @Before
    public void setUp() {
        dao = new ClientDao(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the first column of the first row and expects the query to return a row; with none,
     * getString throws.
     */
    private String query(String sql, String arg) {
        SQLiteDatabase db = new PSQLiteHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, new String[] { arg });
        c.moveToNext();
        String value = c.getString(0);
        c.close();
        db.close();
        return value;
    }

    private String taskContent(long ct_id) {
        return query("select ct_content from picc_task where ct_id=?", "" + ct_id);
    }

    @Test
    public void uploadedPictureReplacesItsTokenInQueuedTasksAndStrings() {
        // The returned row id is the number in the "%40pic_<id>" token that tasks and strings
        // refer to.
        long pic = dao.addPicture(new byte[] { 1, 2 }, "u1", "location:");
        // a longer id that starts with the same digits keeps its token
        long task = dao.addTask("core/save.do?img=%40pic_" + pic + "&b=%40pic_" + pic + "0&a=1");
        // Before the picture has a server id, brushTask(String) leaves its token unchanged.
        assertEquals("core/save.do?img=%40pic_" + pic, dao.brushTask("core/save.do?img=%40pic_" + pic));

        // Giving the picture server id 9001 also rewrites tasks queued earlier, not only strings
        // brushed later.
        dao.updatePicture("" + pic, "1", "9001");

        assertEquals("core/save.do?img=9001&b=%40pic_" + pic + "0&a=1", taskContent(task));
        assertEquals("x=9001,%40pic_" + pic + "0", dao.brushTask("x=%40pic_" + pic + ",%40pic_" + pic + "0"));
        // A task queued after the update keeps its token until brushTask() runs. The token may end
        // the string or follow an encoded comma (%2C), and the longer id beside it is still left
        // alone.
        long later = dao.addTask("c=%40pic_" + pic + "0%2C%40pic_" + pic);
        dao.brushTask();
        assertEquals("c=%40pic_" + pic + "0%2C9001", taskContent(later));
    }

    @Test
    public void versionOneAndTwoDatabasesGetTheCurrentPictureTable() {
        // The hand-made tables lack the columns addPicture writes, so the insert only succeeds if
        // opening the helper upgrades a version 1 or version 2 file.
        for (int version = 1; version <= 2; version++) {
            // Deleted on each pass so the second version starts from the bare tables, not from the
            // tables the first pass upgraded.
            RuntimeEnvironment.getApplication().deleteDatabase("pclient.db");
            SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("pclient.db", 0, null);
            db.execSQL("create table picc_pic (cp_id INTEGER PRIMARY KEY AUTOINCREMENT, cp_pic blob not null)");
            db.execSQL("create table picc_msg (cm_id INTEGER)");
            db.setVersion(version);
            db.close();
            assertTrue(dao.addPicture(new byte[] { 1 }, "u1", "photo") > 0);
        }
    }

    @Test
    public void listTaskClaimsOnlyReadyTasksAndRedoTaskPutsThemBack() {
        // Neither this task, which still holds a picture token, nor the next one, which starts
        // with 本地, is ready. Only the third can be claimed.
        dao.addTask("core/a.do?img=%40pic_77");
        dao.addTask("本地-some-uuid");
        long ready = dao.addTask("core/b.do?x=1");

        List<HashMap> list = dao.listTask();
        assertEquals(1, list.size());
        // ct_id comes back as an Integer, hence the cast of the long row id.
        assertEquals((int) ready, list.get(0).get("ct_id"));
        assertEquals("core/b.do?x=1", list.get(0).get("ct_content"));
        // listTask marks the rows it returns, so a second call gets nothing until redoTask makes
        // them ready again.
        assertEquals(0, dao.listTask().size());

        dao.redoTask();
        assertEquals(1, dao.listTask().size());
    }

    @Test
    public void currentRecordIsCreatedSavedAndSent() {
        // With "0", GetCur creates a record and returns "<uuid>#@#" with an empty json part. The
        // new record counts as one unread task.
        String first = dao.GetCur("0", "");
        String uuid = first.split("#@#")[0];
        assertEquals(uuid + "#@#", first);
        assertEquals(1, dao.getUnreadTask());

        dao.SaveCur(uuid, "{\"a\":1}");
        assertEquals("{\"a\":1}", query("select cc_json from picc_current where cc_uuid=?", uuid));
        // Sending removes the record, so afterwards no unread task is left and no row has this
        // uuid.
        dao.SendCur(uuid);

        assertEquals(0, dao.getUnreadTask());
        assertEquals("0", query("select count(*) from picc_current where cc_uuid=?", uuid));
    }

    @Test
    public void unreadIsCountedPerGroupAndClearedWhenListed() {
        dao.addMsg(new MsgInfo("1", "srv", "me", "first", 0, "0", "t1"));
        dao.addMsg(new MsgInfo("1", "srv", "me", "second", 0, "0", "t2"));
        dao.addMsg(new MsgInfo("2", "srv", "me", "other", 0, "0", "t3"));
        assertEquals(3, dao.getUnread());

        // Only group "1" is listed. totalSize counts its two messages, newest first, and only
        // those two are marked read, so group "2" keeps one unread.
        String json = dao.listMsg("srv", "1");

        assertTrue(json.startsWith("{'totalSize':2,"));
        assertTrue(json.indexOf("second") < json.indexOf("first"));
        assertEquals(1, dao.getUnread());
    }

    @Test
    public void brushTaskDropsRowsOlderThanTenDays() {
        long old = dao.addTask("core/old.do");
        long fresh = dao.addTask("core/new.do");
        SQLiteDatabase db = new PSQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Backdates the first task so that brushTask() deletes it. The fresh task stays as the
        // only unread one.
        db.execSQL("update picc_task set ct_date=? where ct_id=?",
                new Object[] { GTime.DifferenceTime("", "", 3, -11, 6), old });
        db.close();

        dao.brushTask();

        assertEquals(1, dao.getUnreadTask());
        assertEquals("core/new.do", taskContent(fresh));
    }
}
