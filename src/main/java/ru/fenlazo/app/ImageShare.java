/*
 * Downloads an archive image with the WebView's session cookie into the app cache and opens the
 * system share sheet for it. share checks the URL on the caller's thread. A background thread then
 * fetches and writes the file, and posts either the chooser or an error toast back to the main
 * thread through a Handler. Every share reuses the same cache file, so each download overwrites
 * the previous one.
 */
package ru.fenlazo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/**
 * «Поделиться картинкой» из поста архива.
 *
 * Картинка скачивается с сессией WebView в кэш и отдаётся в системное меню
 * через FileProvider.
 *
 * Ограничения:
 *  • только адреса archive/…/media/N (иначе этим каналом можно тянуть куку с любой страницы);
 *  • только ответы image/*.
 */
final class ImageShare {

    /**
     * matches requires the whole URL to fit: an archive id of 1 to 12 digits and a media index of
     * 1 or 2 digits, e.g. archive/123/media/4.
     */
    private static final Pattern OURS =
        Pattern.compile("https://bot\\.example/lk/archive/\\d{1,12}/media/\\d{1,2}");

    /** Верхняя граница размера картинки. */
    private static final int MAX = 5 * 1024 * 1024;

    private ImageShare() {}

    static void share(Context ctx, String url) {
        // A null or non-matching URL returns silently, without a toast.
        if (url == null || !OURS.matcher(url).matches()) return;
        Handler h = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            File dir = new File(ctx.getCacheDir(), "share");
            File out = new File(dir, "homyak.webp");
            HttpsURLConnection con = null;
            try {
                dir.mkdirs();
                con = (HttpsURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(15_000);
                con.setReadTimeout(30_000);
                // Redirects are not followed, so a redirect response is not 200 and ends in the
                // toast instead of taking the cookie elsewhere.
                con.setInstanceFollowRedirects(false);
                // Сессия из WebView.
                String c = CookieManager.getInstance().getCookie(url);
                if (c != null) con.setRequestProperty("Cookie", c);
                con.setRequestProperty("User-Agent", "HomyakApp/" + BuildConfig.VERSION_NAME);
                // String.valueOf turns a missing content type into "null", which fails the image/
                // check.
                if (con.getResponseCode() != 200 || !String.valueOf(con.getContentType()).startsWith("image/"))
                    throw new Exception("код " + con.getResponseCode());
                try (InputStream in = con.getInputStream();
                     FileOutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[16 * 1024];
                    int n, total = 0;
                    // total is checked before each write, so at most MAX (5,242,880) bytes reach
                    // the file. On overflow the partial file stays in the cache and the toast is
                    // shown.
                    while ((n = in.read(buf)) > 0) {
                        total += n;
                        if (total > MAX) throw new Exception("слишком большая");
                        os.write(buf, 0, n);
                    }
                }
                // getUriForFile throws if no provider with this authority covers cache/share,
                // which ends in the toast path.
                Uri u = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".share", out);
                // The type is always image/webp, whatever image type the server sent. The read
                // grant is set on both the inner intent and the chooser so the chosen app can open
                // the file.
                Intent chooser = Intent.createChooser(
                        new Intent(Intent.ACTION_SEND)
                                .setType("image/webp")
                                .putExtra(Intent.EXTRA_STREAM, u)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        "Поделиться картинкой")
                    // запуск не из Activity
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // startActivity runs on the main thread through the Handler.
                h.post(() -> ctx.startActivity(chooser));
            } catch (Exception e) {
                h.post(() -> Toast.makeText(ctx,
                    "Не получилось поделиться картинкой", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
