package com.selreria.rivera;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Fetches a live stream's status page, <stream base>/7.html, and turns its one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle" into
 * a ResolvedItem. The stream base is scheme://host[:port] of the stream's uri, since the server
 * answers the page at its root whatever path the stream itself is mounted on.
 */
public class MetadataLoadTask extends AsyncTask<String, Void, ResolvedItem> implements PendingTaskHandle {

    /** The status page could not be fetched (no connection, timeout, bad uri). */
    private static final int FAILED_IO = -1;
    /** The server answered, but not with a status page (HTTP error, or a body that does not parse). */
    private static final int FAILED_NOT_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 5000;
    /** A stream server may answer with the audio itself; the page is one short line, so stop early. */
    private static final int MAX_PAGE_CHARS = 8192;
    private static final int FIELD_COUNT = 7;

    /**
     * Told on the main thread how the lookup ended; a cancelled task tells nothing.
     * onFailed's code is -1 when the page could not be fetched, -3 when what came back is not a
     * status page; -2 stands for a cancelled lookup, which is never reported.
     */
    public interface ItemCallback {
        void onResolved(ResolvedItem item);

        void onFailed(String uri, int code);
    }

    private final ItemCallback callback;
    // Written in doInBackground, read in onPostExecute: AsyncTask orders the two.
    private String uri;
    private int failureCode;

    public MetadataLoadTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ResolvedItem doInBackground(String... uris) {
        uri = uris != null && uris.length > 0 ? uris[0] : null;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            URLConnection opened = statusUrl.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                failureCode = FAILED_IO;
                return null;
            }
            connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failureCode = FAILED_NOT_STATUS_PAGE;
                return null;
            }
            ResolvedItem item = parse(readPage(connection.getInputStream()));
            if (item == null) {
                failureCode = FAILED_NOT_STATUS_PAGE;
            }
            return item;
        } catch (IOException e) {
            // MalformedURLException (a null or odd uri) is an IOException too: nothing was fetched.
            failureCode = FAILED_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ResolvedItem item) {
        if (item != null) {
            callback.onResolved(item);
        } else {
            callback.onFailed(uri, failureCode);
        }
    }

    private static String readPage(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /** Null when the page does not hold the six numbers the status line starts with. */
    @SuppressWarnings("deprecation") // Html.fromHtml(String, int) needs API 24
    private static ResolvedItem parse(String page) {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            int start = lower.indexOf('>', bodyTag) + 1;
            int end = lower.indexOf("</body", start);
            body = end >= 0 ? page.substring(start, end) : page.substring(start);
        }
        // The song title arrives HTML-escaped ("&amp;"); fromHtml also drops any stray tags.
        String line = Html.fromHtml(body).toString().trim();
        // The title is last and may hold commas of its own, so it keeps everything after the sixth.
        String[] fields = line.split(",", FIELD_COUNT);
        if (fields.length < FIELD_COUNT - 1) {
            return null;
        }
        int[] numbers = new int[FIELD_COUNT - 1];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = fields.length == FIELD_COUNT ? fields[FIELD_COUNT - 1].trim() : "";
        return new ResolvedItem(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}
