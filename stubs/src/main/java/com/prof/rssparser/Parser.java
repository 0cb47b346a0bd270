// Stand-in for RSS-Parser 2.x's Parser (that version is not served here). It fetches the feed URL
// with HttpURLConnection on its own thread and parses the RSS 2.0 <item>s with XmlPullParser.
// The listener may be set before or after execute(); it is called once, on the fetching thread.
package com.prof.rssparser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Parser {
    private static final int TIMEOUT_MS = 15000;

    private OnTaskCompleted listener;
    private List<Article> result;
    private Exception error;
    private boolean done;
    private boolean delivered;

    public Parser() {
    }

    public void execute(final String url) {
        Thread worker = new Thread(() -> {
            List<Article> articles = null;
            Exception failure = null;
            try {
                articles = fetchAndParse(url);
            } catch (Exception e) {
                failure = e;
            }
            synchronized (Parser.this) {
                result = articles;
                error = failure;
                done = true;
            }
            deliver();
        }, "RssParser");
        worker.setDaemon(true);
        worker.start();
    }

    public void onFinish(OnTaskCompleted onComplete) {
        synchronized (this) {
            listener = onComplete;
        }
        deliver();
    }

    /** Calls the listener once both it and the outcome are there. */
    private void deliver() {
        OnTaskCompleted target;
        synchronized (this) {
            if (!done || listener == null || delivered) {
                return;
            }
            delivered = true;
            target = listener;
        }
        if (error != null) {
            target.onError(error);
        } else {
            target.onTaskCompleted(result);
        }
    }

    private static List<Article> fetchAndParse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("RSS feed request failed: HTTP " + code + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Each <item>'s <link> and <pubDate>; elements with a namespace prefix (atom:link) are not them. */
    static List<Article> parse(InputStream in) throws Exception {
        // Reads only each item's link and pubDate, where RSS-Parser also reads title, description,
        // content, categories and images.
        XmlPullParser xml = Xml.newPullParser();
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xml.setInput(in, null);

        List<Article> articles = new ArrayList<>();
        boolean sawRss = false;
        Article item = null;
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = xml.getName();
                if ("rss".equalsIgnoreCase(name) || "channel".equalsIgnoreCase(name)) {
                    sawRss = true;
                } else if ("item".equalsIgnoreCase(name)) {
                    item = new Article();
                } else if (item != null && "link".equalsIgnoreCase(name)) {
                    item.setLink(xml.nextText().trim());
                } else if (item != null && "pubDate".equalsIgnoreCase(name)) {
                    item.setPubDate(xml.nextText().trim());
                }
            } else if (event == XmlPullParser.END_TAG && "item".equalsIgnoreCase(xml.getName()) && item != null) {
                articles.add(item);
                item = null;
            }
        }
        if (!sawRss) {
            throw new IOException("not an RSS document");
        }
        return articles;
    }
}
