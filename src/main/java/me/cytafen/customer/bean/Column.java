/*
 * One home-page column entry: an int id, a display name, an icon and a url, kept in plain fields
 * with getters and setters. HomeInfo holds a list of these, and nothing here checks or loads the
 * icon or the url.
 */
package me.cytafen.customer.bean;

/**
 * 首页栏目
 */

public class Column {

    private int column_id;
    private String column_name;
    private String icon;
    private String url;

    public int getColumn_id() {
        return column_id;
    }

    public void setColumn_id(int column_id) {
        this.column_id = column_id;
    }

    public String getColumn_name() {
        return column_name;
    }

    public void setColumn_name(String column_name) {
        this.column_name = column_name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
