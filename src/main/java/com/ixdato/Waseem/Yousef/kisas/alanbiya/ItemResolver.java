package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

/**
 * Finds what an item plays, off the main thread, and answers on it: a .pls or .m3u list is read
 * and its first entry taken; any other URL is played as it is. A failure reports code -1 (I/O)
 * or -3 (a list with no entry) through onStatus, then onResolved(null).
 */
final class ItemResolver extends AsyncTask<Void, Void, ResolvedItem> {
    interface Listener {
        void onResolved(ResolvedItem resolvedItem);

        void onStatus(String message, int code);
    }

    private final AudioItem item;
    private final Listener listener;
    private String message;
    private int code;

    ItemResolver(AudioItem item, Listener listener) {
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected ResolvedItem doInBackground(Void... nothing) {
        try {
            URL url = new URL(item.url);
            String path = url.getPath().toLowerCase(Locale.US);
            if (!path.endsWith(".pls") && !path.endsWith(".m3u")) {
                return new ResolvedItem(item.url);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    String entry = null;
                    if (path.endsWith(".pls")) {
                        if (line.matches("(?i)File\\d+=.+")) {
                            entry = line.substring(line.indexOf('=') + 1).trim();
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entry = line;
                    }
                    if (entry != null) {
                        return new ResolvedItem(new URL(url, entry).toString());
                    }
                }
            } finally {
                reader.close();
            }
            code = -3;
            message = "No entry in " + item.url;
        } catch (IOException e) {
            code = -1;
            message = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResolvedItem resolvedItem) {
        if (resolvedItem == null) {
            listener.onStatus(message, code);
        }
        listener.onResolved(resolvedItem);
    }
}
