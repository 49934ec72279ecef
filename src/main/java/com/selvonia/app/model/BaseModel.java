/*
 * A plain holder of four text fields for a file entry. They are set one by one through setters and
 * stored exactly as given, with no parsing.
 */
package com.selvonia.app.model;

/**
 * One recorder or local file: size, path, time and creation date as text.
 */
public class BaseModel {

    private String size;
    private String path;
    private String time;
    private String create;

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCreate() {
        return create;
    }

    public void setCreate(String create) {
        this.create = create;
    }
}
