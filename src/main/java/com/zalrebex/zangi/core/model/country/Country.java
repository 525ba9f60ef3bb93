package com.zalrebex.zangi.core.model.country;

/**
 * A row of the "countries" table: a country's ISO 3166 code, English title and dialling code.
 */
public class Country {
    private int id;
    private String iso;
    private String title;
    private int code;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
