/*
 * Tests Procedure's backup routines and Compress under Robolectric. setUp signs in, writes a
 * 100-byte photo into STUFFS_DIR and restores one database row naming it, so every backup must
 * carry both the row and the file. Results are checked by opening the zips produced, and done
 * waits on the toast count because backups finish through callbacks posted to the main looper.
 */
package com.jaldenix.quickmemo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * JUnit deletes this folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Activity screen;

    @Before
    public void setUp() throws Exception {
        AppHost.signedIn();
        // A plain Activity serves as the Context and toast host for the backup calls.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        write(new File(Procedure.STUFFS_DIR, "backup-p.jpg"), 100);
        DBAdapter db = new DBAdapter(screen);
        // The memo text holds a comma, to test how the CSV escapes it.
        db.restoreRow("2014-01-01 10:00:00", 2, "milk, eggs", "backup-p.jpg", 1, 1400000000000L, 0, -1, 3, 0);
        db.close();
    }

    static File write(File file, int size) throws Exception {
        // Zero-filled bytes; only the size matters to the asserts.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** The text of the zip's entry whose name ends with the given name, or null. */
    static String entry(File zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            // Only entries inside some folder match, since the name must follow a slash; entries
            // at the zip's root are skipped.
            for (ZipEntry e : java.util.Collections.list(z.entries()))
                if (e.getName().endsWith("/" + name)) return new String(z.getInputStream(e).readAllBytes(), "UTF-8");
        }
        return null;
    }

    private void done(int toasts) throws Exception {
        // The toast count builds up over a test, so the nth backup waits for n toasts.
        assertTrue(AppHost.await(() -> ShadowToast.shownToastCount() == toasts));
        assertEquals(screen.getString(R.string.msg_completeBackup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localBackupZipsTheMemosAndFiles() throws Exception {
        File zip = new File(Procedure.BACKUP_DIR, "quickmemo.zip");
        zip.delete();
        Procedure.backup(screen);
        done(1);
        // The text is form-URL encoded, comma as %2C and space as +, so only the field separators
        // remain as commas.
        assertEquals("2014-01-01 10:00:00,2,milk%2C+eggs,backup-p.jpg,1,1400000000000,0,-1,3,0\n", entry(zip, "quickmemo.csv"));
        assertEquals(100, entry(zip, "backup-p.jpg").length());
        // The CSV is written into STUFFS_DIR for zipping and must be gone afterward.
        assertFalse(new File(Procedure.STUFFS_DIR, "quickmemo.csv").exists());
        // A manual backup leaves the process alive; the automatic one below ends by killing it.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void autoBackupKeepsTheLargerCopy() throws Exception {
        File auto = new File(Procedure.BACKUP_DIR, "quickmemo_auto.zip"), main = new File(Procedure.BACKUP_DIR, "quickmemo.zip");
        auto.delete();
        // The first automatic backup leaves the auto copy the same size as quickmemo.zip.
        Procedure.backup(screen, true);
        done(1);
        assertTrue(AppHost.await(() -> ShadowProcess.wasKilled(android.os.Process.myPid())));
        assertEquals(main.length(), auto.length());
        // A 5000-byte file makes the new backup larger, so the auto copy is replaced by it.
        File big = write(new File(Procedure.STUFFS_DIR, "backup-big.png"), 5000);
        Procedure.backup(screen, true);
        done(2);
        long larger = auto.length();
        assertEquals(main.length(), larger);
        // With the file deleted the new main zip is smaller, and the auto copy keeps the larger
        // size from before.
        big.delete();
        Procedure.backup(screen, true);
        done(3);
        assertEquals(larger, auto.length());
        assertTrue(main.length() < larger);
    }

    @Test
    public void backupToStorageUploadsEveryPage() throws Exception {
        DBAdapter db = new DBAdapter(screen);
        // With setUp's row this makes 101 rows, so the CSV must have 101 lines.
        for (int i = 2; i <= 101; i++) db.restoreRow("2014-01-01 10:00:00", 0, "memo " + i, null, 0, 0, 0, -1, -1, 0);
        db.close();
        ProgressDialog progress = ProgressDialog.show(screen, "", "");
        Procedure.backup_to_storage(screen, progress);
        File zip = tmp.newFile();
        // Downloads the uploaded zip by its fixed name under the user's folder.
        FirebaseStorage.getInstance().getReference().child(Procedure.userId + "/PRE_MIGRATE_BACKUP.zip").getFile(zip);
        String csv = entry(zip, "quickmemo-texts.csv");
        assertEquals(101, csv.split("\n").length);
        // The last row added comes last, with its null file name written out as null.
        assertTrue(csv.endsWith(",0,memo+101,null,0,0,0,-1,-1,0\n"));
        assertEquals(100, entry(zip, "backup-p.jpg").length());
        assertFalse(new File(Procedure.STUFFS_DIR, "quickmemo-texts.csv").exists());
        // backup_to_storage dismisses the dialog it is given.
        assertFalse(progress.isShowing());
    }

    @Test
    public void zipRoundTripAndEscapingEntry() throws Exception {
        // The parent folder new/ does not exist yet, so createZipFile has to create it; the round
        // trip must keep the nested file and both sizes.
        File src = tmp.newFolder("src"), out = tmp.newFolder("out");
        write(new File(src, "a.txt"), 3);
        new File(src, "d").mkdir();
        write(new File(src, "d/b.txt"), 5000);
        File zip = new File(tmp.getRoot(), "new/x.zip");
        Compress.createZipFile(src.getPath(), zip.getPath(), true);
        Compress.unZipFile(zip.getPath(), out.getPath() + "/");
        assertEquals(3, new File(out, "a.txt").length());
        assertEquals(5000, new File(out, "d/b.txt").length());

        // A zip with an explicit directory entry ahead of its file must unzip too.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("e/"));
            z.putNextEntry(new ZipEntry("e/c.txt"));
            z.write(7);
        }
        Compress.unZipFile(zip.getPath(), out.getPath() + "/");
        assertEquals(1, new File(out, "e/c.txt").length());

        // An entry whose name climbs out of the target folder must be refused, and nothing may be
        // written beside out.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("../evil.txt"));
            z.write(1);
        }
        try {
            Compress.unZipFile(zip.getPath(), out.getPath() + "/");
            fail();
        } catch (Exception refused) {
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }
}
