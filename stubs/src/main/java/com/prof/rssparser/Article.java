// Stand-in for RSS-Parser 2.x's Article (that version is not served here): one RSS <item>, with
// the fields the app reads.
package com.prof.rssparser;

/**
 * Keeps only link and pubDate, unlike RSS-Parser's Article.
 */
public class Article {
    private String link;
    private String pubDate;

    public String getLink() {
        return link;
    }

    void setLink(String link) {
        this.link = link;
    }

    public String getPubDate() {
        return pubDate;
    }

    void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    @Override
    public String toString() {
        return "Article{link=" + link + ", pubDate=" + pubDate + "}";
    }
}
