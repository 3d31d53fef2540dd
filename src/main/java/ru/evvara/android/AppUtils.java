/*
 * Shared helpers for talking to the informer server and to the device. sendRequest and loadBitmap
 * each open their own HttpURLConnection with a 15 s connect and a 30 s read timeout, and all their
 * bytes pass through copy, which also closes both streams. md5 supplies loadBitmap's cache file
 * names. No exception leaves these methods: sendRequest answers a text starting with "ERR\t",
 * loadBitmap and getFilePath answer null, and md5 answers an empty string. vibrate and
 * isNetworkAvailable only read system services and need no instance.
 */
package ru.evvara.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/*
 * Network and device helpers of the screens and services
 */
public class AppUtils {

    // hex md5 of the text's windows-1251 bytes
    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("windows-1251"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The digest is always 16 bytes, so the result is 32 lowercase hex characters. The
                // b & 0xff turns a negative byte such as -1 into 255, which gives "ff" rather than
                // a sign-extended value.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any exception ends here, a null text included.
            return "";
        }
    }

    // asks the server; the answer is windows-1251 text, or a text that starts with ERR
    public String sendRequest(Context context, String url, String method, String data, String filePath) {
        HttpURLConnection connection = null;
        try {
            // The millisecond clock makes the boundary differ between requests; it is only used
            // when a file is sent.
            String boundary = "----informer" + System.currentTimeMillis();
            // For an upload, data must already be query text such as "a=1&b=2", because it is
            // appended to the url as it is and the body carries only the file.
            if (filePath != null) {
                // form fields in the query string, the file as the multipart body
                url = url + "?" + data;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Only POST writes a body; with any other method, data reaches the server only through
            // the query string built above.
            connection.setRequestMethod(method);

            if (method.equals("POST")) {
                connection.setDoOutput(true);
                byte[] body;
                if (filePath != null) {
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    ByteArrayOutputStream multipart = new ByteArrayOutputStream();
                    // The body has one part named "file" that holds the raw file bytes between the
                    // opening boundary and the closing "--boundary--" line; the file name is
                    // encoded as windows-1251, like the rest.
                    multipart.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + new File(filePath).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("windows-1251"));
                    // copy closes both the file stream and the buffer; closing a
                    // ByteArrayOutputStream has no effect, so the writes after it still work.
                    copy(new FileInputStream(filePath), multipart);
                    multipart.write(("\r\n--" + boundary + "--\r\n").getBytes("windows-1251"));
                    // The whole upload is built in memory before anything is sent.
                    body = multipart.toByteArray();
                } else {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // A null data posts an empty form.
                    body = (data != null ? data : "").getBytes("windows-1251");
                }
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }

            // Any status other than 200 becomes "ERR\t" followed by the code, for example
            // "ERR\t404"; callers test for the ERR prefix.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "ERR\t" + connection.getResponseCode();
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            copy(connection.getInputStream(), answer);
            // The answer is decoded as windows-1251 whatever the response headers say.
            return answer.toString("windows-1251");
        } catch (Exception e) {
            // The exception's toString follows the tab, for example
            // "ERR\tjava.net.ConnectException", so callers can tell a failure from server text by
            // the prefix alone.
            return "ERR\t" + e;
        } finally {
            // This runs on every path, including the early ERR return.
            if (connection != null) connection.disconnect();
        }
    }

    // the image at url, kept as a file in the external cache folder
    public Bitmap loadBitmap(Context context, String url) {
        try {
            // The file name is the url's md5, so one url maps to one cache file, and a later call
            // reads that file without any network access.
            File cached = new File(context.getExternalCacheDir(), md5(url));
            if (!cached.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // A non-200 answer leaves no cache file, so the next call asks the server again.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    return null;
                }
                // copy closes the FileOutputStream, so the file is complete before it is decoded.
                copy(connection.getInputStream(), new FileOutputStream(cached));
                connection.disconnect();
            }
            // decodeFile gives null for bytes that are not an image, and that null is returned as
            // it is.
            return BitmapFactory.decodeFile(cached.getPath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds times pairs of 200 and 300. In Vibrator's pattern form each pair is a 200 ms pause
     * and then a 300 ms buzz, so times 2 gives {200, 300, 200, 300}, which is two buzzes. Repeat
     * index -1 plays the pattern once, and times 0 gives an empty pattern.
     */
    public static void vibrate(Context context, int times) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;
        long[] pattern = new long[times * 2];
        for (int i = 0; i < pattern.length; i++) {
            pattern[i] = (i % 2 == 0) ? 200 : 300;
        }
        vibrator.vibrate(pattern, -1);
    }

    /**
     * The result is true only when an active network exists and reports itself connected; a
     * missing ConnectivityManager counts as no network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // a readable path of the picked file: a file Uri's own path, otherwise a copy in the cache folder
    public static String getFilePath(Context context, Uri uri) {
        // A file Uri already points at a readable path, so no copy is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // Any other scheme is copied byte for byte into the private cache under a name stamped
            // with the time. The .jpg suffix is fixed whatever the content is, and nothing here
            // deletes the copy.
            File copy = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
            copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(copy));
            return copy.getPath();
        } catch (Exception e) {
            // Any failure to open or copy gives null, so callers must check the result.
            return null;
        }
    }

    /**
     * Copies until read reports the end of the stream, then closes both streams; callers must not
     * use either stream afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        in.close();
        out.close();
    }
}
