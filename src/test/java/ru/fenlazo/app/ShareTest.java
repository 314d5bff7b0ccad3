/*
 * Covers both share paths of the bridge. shareText wraps the text in an ACTION_SEND inside a
 * chooser. shareImage fetches an archive image from CabinetServer with the logged-in session,
 * copies it into the cache and shares it through a FileProvider URI. Each check reads the started
 * activity after the main looper has run.
 */
package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Share: text through the chooser, an archive image through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Test public void longTextIsCutAndShared() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 25,000 copies of a single Cyrillic letter, so the cut is checked in characters rather
        // than bytes.
        Stub.bridge(a).shareText(Stub.token(a), "я".repeat(25_000));
        // The condition is always true, so this runs the main looper exactly once; the chooser
        // start that was posted there then goes through.
        Stub.until(() -> true);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        // 25,000 characters are cut down to exactly 20,000.
        assertEquals(20_000, send.getStringExtra(Intent.EXTRA_TEXT).length());
    }

    @Test public void archiveImageIsFetchedWithTheSessionAndSharedFromCache() throws Exception {
        Stub.server();
        Stub.login("share-1");
        // Any bytes will do here: they only need to come back unchanged, and the intent type is
        // checked separately.
        byte[] webp = "RIFF....WEBPVP8 image".getBytes();
        // Places the image in CabinetServer's data directory, under the archive media path that
        // the share URL below points to.
        Stub.write("archive/5/media/1", webp);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerBridge b = Stub.bridge(a);
        String t = Stub.token(a);
        b.shareImage(t, "https://bot.example/lk/archive/5/media/1");
        Intent[] got = new Intent[1];
        assertTrue(Stub.until(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null));
        Intent send = got[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/webp", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI's authority is the app's FileProvider, so the receiving app reads the cached
        // copy instead of the web URL.
        assertEquals("ru.fenlazo.app.share", uri.getAuthority());
        assertArrayEquals(webp, Files.readAllBytes(new File(a.getCacheDir(), "share/homyak.webp").toPath()));

        // A URL with a query is refused before any fetch, and shows no toast.
        b.shareImage(t, "https://bot.example/lk/archive/5/media/1?x=1"); // not an archive image: ignored
        b.shareImage(t, "https://bot.example/lk/archive/5/media/9"); // the cabinet has none
        assertTrue(Stub.until(() -> "Не получилось поделиться картинкой".equals(ShadowToast.getTextOfLatestToast())));
        // Neither refused URL starts an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
