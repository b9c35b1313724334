/*
 * Holds an article's title, source, background and url, each starting as an empty string, so a key
 * missing from the parsed media_ext JSON reads as "" rather than null. MainFragment parses it with
 * fastjson to take the title.
 */
package com.torvavel.canread.Main.Model;

/**
 * The article behind a read item, parsed from ReadModel's media_ext JSON string.
 */
public class MediaModel {
    private String title = "";
    private String source = "";
    private String background = "";
    private String url = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
