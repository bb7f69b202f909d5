/*
 * Static helpers fetch text over HTTP and keep it as files under the app cache directory, with
 * JSON wrappers on top. fetchJson goes through fetchText and loadJsonFromCache goes through
 * readCacheText; both text readers end in readStream, which decodes UTF-8 and closes the stream.
 * Cache entries are plain files named by cacheKey, written by writeCache and dated by
 * getCacheTimestamp. Failures are swallowed and reported as null, or as 0 for the timestamp.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JsonCache {

    /**
     * Gives null for a failed request, an empty body, or text that does not parse as a JSON
     * object.
     */
    public static JSONObject fetchJson(String refUrl) {
        try {
            String data = fetchText(refUrl);
            if (!TextUtils.isEmpty(data)) {
                return new JSONObject(data);
            }
        } catch (Throwable tr) {
            // ingore
        }

        return null;
    }

    public static JSONObject loadJsonFromCache(Context context, String cacheKey) {
        try {
            String data = readCacheText(context, cacheKey);
            if (!TextUtils.isEmpty(data)) {
                return new JSONObject(data);
            }
        } catch (Throwable tr) {
            // ingore
        }

        return null;
    }

    public static String fetchText(String refUrl) {
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(refUrl).openConnection();
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            conn.setDoInput(true);
            // Connecting and reading each get 20 s before the exception is swallowed and null is
            // returned.
            conn.setReadTimeout(20 * 1000);
            conn.setConnectTimeout(20 * 1000);
            conn.connect();

            int resultCode = conn.getResponseCode();
            // Any final status other than 200 gives null instead of a body.
            if (resultCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // 读取结果
            return readStream(conn.getInputStream(), 1024);
        } catch (Throwable tr) {
            // ignore
        } finally {
            IoUtils.closeQuietly(conn);
        }

        return null;
    }

    public static String readCacheText(Context context, String cacheKey) {
        InputStream inputStream = null;
        try {
            // The directory is created first, before the file check.
            ensureCacheDir(context);

            File destFile = new File(context.getCacheDir(), cacheKey);
            // A file that is missing or unreadable gives null.
            if (destFile.exists() && destFile.canRead()) {
                inputStream = new FileInputStream(destFile);
                return readStream(inputStream, 1024);
            }
        } catch (Throwable tr) {
            // ignore
        } finally {
            IoUtils.closeQuietly(inputStream);
        }

        return null;
    }

    public static void ensureCacheDir(Context context) {
        if (!context.getCacheDir().exists()) {
            context.getCacheDir().mkdirs();
        }
    }

    public static long getCacheTimestamp(Context context, String cacheKey) {
        File destFile = new File(context.getCacheDir(), cacheKey);
        // 0 stands for a missing entry.
        return destFile.exists() ? destFile.lastModified() : 0L;
    }

    public static void writeCache(Context context, String data, String cacheKey) {
        FileOutputStream outputStream = null;
        try {
            ensureCacheDir(context);

            File destFile = new File(context.getCacheDir(), cacheKey);
            // FileOutputStream truncates an existing file, so each write replaces the whole entry.
            // A null data throws, and that is only logged.
            outputStream = new FileOutputStream(destFile);

            outputStream.write(data.getBytes("UTF-8"));
            outputStream.flush();
        } catch (Throwable tr) {
            tr.printStackTrace();
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    public static String readStream(InputStream inStream, int size) {
        Reader reader = null;
        // size sets the length of the read buffer, and every call here passes 1024.
        char[] buff = new char[size];
        final StringBuilder sb = new StringBuilder();

        try {
            reader = new InputStreamReader(inStream, "UTF-8");
            int rc;
            while ((rc = reader.read(buff)) != -1) {
                sb.append(buff, 0, rc);
            }
        } catch (Throwable tr) {
            // ignore
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(inStream);
        }

        return sb.toString();
    }
}
