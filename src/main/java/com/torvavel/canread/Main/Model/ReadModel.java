/*
 * Plain bean that fastjson fills from get_media_list rows and writes back to a string when a row
 * is opened. Its string fields start as "", which MainFragment relies on when it calls isEmpty on
 * media_ext without a null check. tags is a public field with no accessors.
 */
package com.torvavel.canread.Main.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of a user's lists, as get_media_list sends it. media_ext holds a MediaModel as a JSON
 * string.
 */
public class ReadModel {
    private String media_id = "";
    private String media_ext = "";
    private String sumary = "";
    private String note = "";
    private String created_at = "";
    private boolean should_looping;
    public List<String> tags = new ArrayList<>();

    public String getMedia_id() {
        return media_id;
    }

    public void setMedia_id(String media_id) {
        this.media_id = media_id;
    }

    public String getMedia_ext() {
        return media_ext;
    }

    public void setMedia_ext(String media_ext) {
        this.media_ext = media_ext;
    }

    public String getSumary() {
        return sumary;
    }

    public void setSumary(String sumary) {
        this.sumary = sumary;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    /**
     * Named getShould_looping rather than isShould_looping, so the property name a bean-based
     * parser sees follows this getter.
     */
    public boolean getShould_looping() {
        return should_looping;
    }

    public void setShould_looping(boolean should_looping) {
        this.should_looping = should_looping;
    }
}
