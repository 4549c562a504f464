/*
 * Unit tests for TvUpdateCheck against installed version code 107. They cover when from turns the
 * androidTvUpdate object into an offered Status or the shared NONE, and how the SHA-256 digest is
 * normalised and compared with a file's. They also cover how notes are cut and turned into
 * bullets. status wraps one JSON fragment as that object.
 */
package com.caltevik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TvUpdateCheckTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static JSONObject status(String update) throws Exception {
        return new JSONObject("{\"androidTvUpdate\":" + update + "}");
    }

    @Test
    public void offersOnlyEnabledNewerBuildsWithWebLink() throws Exception {
        // Code 108 over 107 with an https link is offered, with the spaces trimmed from
        // versionName and apkUrl.
        TvUpdateCheck.Status s = TvUpdateCheck.from(status("{\"versionCode\":108,"
                + "\"versionName\":\" 1.44.0 \",\"apkUrl\":\" https://panel.example/tv.apk \"}"), 107);
        assertTrue(s.available);
        assertEquals("https://panel.example/tv.apk", s.url);
        assertEquals("1.44.0", s.versionName);
        // Sin cifrar, solo con el SHA-256 que comprueba el archivo.
        assertSame(TvUpdateCheck.NONE, TvUpdateCheck.from(status("{\"versionCode\":108,\"apkUrl\":\"http://h/a.apk\"}"), 107));
        assertTrue(TvUpdateCheck.from(status("{\"versionCode\":108,\"apkUrl\":\"http://h/a.apk\",\"apkSha256\":\""
                + "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad\"}"), 107).available);
        // All these cases return the same NONE instance: enabled false, a code equal to the
        // installed 107, an ftp link, and no androidTvUpdate at all.
        assertSame(TvUpdateCheck.NONE, TvUpdateCheck.from(
                status("{\"enabled\":false,\"versionCode\":108,\"apkUrl\":\"https://h/a.apk\"}"), 107));
        assertSame(TvUpdateCheck.NONE, TvUpdateCheck.from(status("{\"versionCode\":107,\"apkUrl\":\"https://h/a.apk\"}"), 107));
        assertSame(TvUpdateCheck.NONE, TvUpdateCheck.from(status("{\"versionCode\":108,\"apkUrl\":\"ftp://h/a.apk\"}"), 107));
        assertSame(TvUpdateCheck.NONE, TvUpdateCheck.from(new JSONObject(), 107));
    }

    @Test
    public void keepsOnlyWellFormedDigestAndChecksFileAgainstIt() throws Exception {
        String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        String link = ",\"versionCode\":108,\"apkUrl\":\"https://h/a.apk\"}";
        // A digest with spaces and upper case is kept trimmed and lower-cased. One with a
        // character missing, only 63 hex digits, becomes an empty string.
        assertEquals(abc, TvUpdateCheck.from(status("{\"apkSha256\":\" " + abc.toUpperCase() + "\"" + link), 107).sha256);
        assertEquals("", TvUpdateCheck.from(status("{\"apkSha256\":\"" + abc.substring(1) + "\"" + link), 107).sha256);
        File apk = folder.newFile("a.apk");
        // The file holds three ASCII bytes, and the test expects its digest to equal abc.
        Files.write(apk.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // Comparison ignores case, changing digits makes it fail, and an empty expected digest
        // matches anything.
        assertTrue(TvUpdateCheck.sameDigest(abc.toUpperCase(), TvUpdateCheck.sha256(apk)));
        assertFalse(TvUpdateCheck.sameDigest(abc.replace('b', 'c'), TvUpdateCheck.sha256(apk)));
        assertTrue(TvUpdateCheck.sameDigest("", "anything"));
    }

    @Test
    public void shortensNotesAndShowsThemAsBullets() throws Exception {
        StringBuilder longNotes = new StringBuilder();
        for (int i = 0; i < 1600; i++) longNotes.append('x');
        TvUpdateCheck.Status s = TvUpdateCheck.from(status("{\"versionCode\":108,\"apkUrl\":\"https://h/a.apk\","
                + "\"notes\":\"" + longNotes + "\"}"), 107);
        // 1600 characters of notes become 1500 plus a one-character ellipsis, 1501 in all.
        assertEquals(1501, s.notes.length());
        assertTrue(s.notes.endsWith("…"));
        // Each line is trimmed and loses a leading dash or asterisk, and blank lines and CRLF
        // endings are dropped. The remaining lines each get a bullet and two spaces and are joined
        // by newlines. Blank input gives an empty string.
        assertEquals("•  Más canales\n•  Arreglos", TvUpdateCheck.bullets(" - Más canales\r\n\n* Arreglos "));
        assertEquals("", TvUpdateCheck.bullets("  "));
        // s has no versionName, so the target side shows the version code.
        assertEquals("1.43.4   →   código 108", TvUpdateCheck.transition("1.43.4", s));
    }
}
