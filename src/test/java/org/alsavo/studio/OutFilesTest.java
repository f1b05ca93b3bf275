package org.alsavo.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class OutFilesTest extends AppTest {

    static final byte[] SONG = "%PDF-1.4 a song to print".getBytes();

    /** The page writes a file out in two parts. */
    void write(String id, String name) throws Exception
    {
        call("begin", id, name, "");
        call("part", id, Base64.encodeToString(Arrays.copyOf(SONG, 10), Base64.DEFAULT));
        call("part", id, Base64.encodeToString(Arrays.copyOfRange(SONG, 10, SONG.length), Base64.DEFAULT));
    }

    @Test
    public void saveCopiesTheFileToTheChosenDocument() throws Exception
    {
        write("s1", "Song.pdf");
        call("run", "s1", "save");
        var ask = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.intent.getAction());
        assertEquals("application/pdf", ask.intent.getType());
        assertEquals("Song.pdf", ask.intent.getStringExtra(Intent.EXTRA_TITLE));

        call("run", "s1", "save");
        assertEquals(answer("s1", "cancelled"), said());

        var chosen = doc("Chosen.pdf", "an older and longer document".getBytes());
        shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        await(() -> answer("s1", "ok:Chosen.pdf").equals(said()));
        assertEquals(answer("s1", "ok:Chosen.pdf"), said());
        assertArrayEquals(SONG, Files.readAllBytes(Docs.fileOf(chosen).toPath()));

        call("run", "s1", "save");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(answer("s1", "cancelled"), said());
    }

    @Test
    public void shareOffersTheFileToOtherApps() throws Exception
    {
        write("h1", "Song.solfa");
        call("run", "h1", "share");
        var chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        var send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        var uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(OutFiles.uriOf(screen, new File(new File(OutFiles.folder(screen), "h1"), "Song.solfa")), uri);
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(answer("h1", "ok"), said());
    }

    @Test
    public void viewOpensTheFileInAnotherApp() throws Exception
    {
        write("v1", "Song.pdf");
        call("run", "v1", "view");
        var view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("org.alsavo.studio.files", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(answer("v1", "ok"), said());

        // This app's own filter takes the file as well: with it gone, no app is left.
        shadowOf(screen.getPackageManager()).removeActivity(screen.getComponentName());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call("run", "v1", "view");
        assertEquals(answer("v1", "error:there is no app for it"), said());
    }

    @Test
    public void anotherAppReadsOnlyTheFilesWrittenOut() throws Exception
    {
        write("v2", "Song.mp3");
        call("run", "v2", "view");
        var uri = shadowOf(screen).getNextStartedActivity().getData();
        var other = RuntimeEnvironment.getApplication().getContentResolver();

        try (var row = other.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Song.mp3", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(SONG.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertEquals("audio/mpeg", other.getType(uri));
        try (var in = other.openInputStream(uri)) {
            assertArrayEquals(SONG, in.readAllBytes());
        }

        Files.write(new File(screen.getCacheDir(), "secret").toPath(), SONG);
        var outside = Uri.parse("content://org.alsavo.studio.files/v2/..%2F..%2Fsecret");
        assertNull(other.query(outside, null, null, null, null));
        try {
            other.openInputStream(outside).close();
            fail("a file outside the folder was served");
        }
        catch (FileNotFoundException refused) {
            // As it should be.
        }
    }

    @Implements(PrintManager.class)
    public static class Spooler {
        static String job;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter given, PrintAttributes attributes)
        {
            job = name;
            adapter = given;
            return null;
        }
    }

    @Test
    @Config(shadows = Spooler.class)
    public void printHandsTheFileToThePrinter() throws Exception
    {
        write("p1", "Song.pdf");
        call("run", "p1", "print");
        assertEquals("Song.pdf", Spooler.job);

        var cancel = new CancellationSignal();
        PrintDocumentInfo[] laid = { null };
        Spooler.adapter.onLayout(null, new PrintAttributes.Builder().build(), cancel,
            new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { laid[0] = info; }
            }, null);
        assertEquals("Song.pdf", laid[0].getName());

        var paper = new File(screen.getCacheDir(), "paper");
        PageRange[][] written = { null };
        try (var out = ParcelFileDescriptor.open(paper, ParcelFileDescriptor.parseMode("w"))) {
            Spooler.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, out, cancel,
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { written[0] = pages; }
                });
        }
        assertArrayEquals(new PageRange[] { PageRange.ALL_PAGES }, written[0]);
        assertArrayEquals(SONG, Files.readAllBytes(paper.toPath()));

        Spooler.adapter.onFinish();
        assertEquals(answer("p1", "ok"), said());
    }

    @Test
    public void refusalsAnswerThePage() throws Exception
    {
        call("begin", "NOT-AN-ID", "Song.pdf", "");
        call("run", "NOT-AN-ID", "save");
        assertEquals(answer("NOT-AN-ID", "error:there is no room on the phone"), said());

        call("begin", "r1", "Song.pdf", "");
        call("part", "r1", "=not base64=");
        call("run", "r1", "save");
        assertEquals(answer("r1", "error:there is no room on the phone"), said());

        write("r2", "Song.pdf");
        call("run", "r2", "fly");
        assertEquals(answer("r2", "error:fly"), said());

        call("begin", "r3", "a/b:c*?.pdf", "");
        call("begin", "r4", ".pdf", "");
        assertArrayEquals(new String[] { "a b c  .pdf" }, new File(OutFiles.folder(screen), "r3").list());
        assertArrayEquals(new String[] { "_.pdf" }, new File(OutFiles.folder(screen), "r4").list());
    }

    @Test
    public void aStartClearsTheFilesOfTheLastRun() throws Exception
    {
        write("old", "Song.pdf");
        open(Start.launcher());
        assertTrue(OutFiles.folder(screen).isDirectory());
        assertEquals(0, OutFiles.folder(screen).list().length);
    }
}
