/*
 * Parses HTML fragments with jsoup and rewrites the src attributes of media elements. One method
 * points uploaded inline images at a saved folder; the other appends request parameters to
 * server-relative media links. Both return the input string untouched when nothing changed, so
 * jsoup's re-serialised markup is only used when an attribute was actually rewritten. The lazily
 * created singleton holds no state.
 */
package com.calvodex.servicedesk.utils;

import java.util.Iterator;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Rewrites the media links of HTML content.
 */
public class HtmlParser {

    private static HtmlParser instance = null;

    public static synchronized HtmlParser getInstance() {
        if (instance == null) {
            instance = new HtmlParser();
        }
        return instance;
    }

    /**
     * Points the images uploaded for the content (under /inline/) at their saved place: the
     * folder prefix followed by the image's file name.
     */
    public String fixImageUrls(String html, String prefix) {
        Document doc = Jsoup.parseBodyFragment(html);
        boolean changed = false;
        for (Element img : doc.select("img[src]")) { // No I18N
            String src = img.attr("src"); // No I18N
            if (src.contains("/inline/")) { // No I18N
                // Everything up to the last slash is replaced by the prefix. Example:
                // "/api/inline/abc.png" with the prefix "/files/" becomes "/files/abc.png".
                img.attr("src", prefix + src.substring(src.lastIndexOf('/') + 1)); // No I18N
                changed = true;
            }
        }
        // Keeping the original string when no image matched spares the content from jsoup's
        // reformatting.
        return changed ? doc.body().html() : html;
    }

    /**
     * Adds the parameters to the links of the media (images, videos, audio) the server itself
     * serves (links starting with /); content without such media is returned as it is.
     */
    public String processInlineMediaUrls(String html, Map params) {
        // Null content, null parameters or an empty parameter map all return the content as it is,
        // without parsing.
        if (html == null || params == null || params.isEmpty()) {
            return html;
        }
        Document doc = Jsoup.parseBodyFragment(html);
        StringBuilder query = new StringBuilder();
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Builds key=value pairs joined by "&" in the map's iteration order, writing keys and
            // values as their text without encoding. Example: {a=1, b=2} gives "a=1&b=2".
            query.append(query.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        boolean changed = false;
        for (Element media : doc.select("img[src], video[src], audio[src], source[src]")) { // No I18N
            String src = media.attr("src"); // No I18N
            if (src.startsWith("/")) {
                // The separator depends on an existing query: "/img.png" becomes "/img.png?a=1",
                // while "/img.png?x=y" becomes "/img.png?x=y&a=1".
                media.attr("src", src + (src.contains("?") ? "&" : "?") + query); // No I18N
                changed = true;
            }
        }
        return changed ? doc.body().html() : html;
    }
}
