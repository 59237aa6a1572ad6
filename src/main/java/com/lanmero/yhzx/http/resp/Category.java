/*
 * Category record with an id, a parent id, a name, a description and an icon. Unlike most response
 * types it has setters, so it can also be built by hand. Only id and name can be read back.
 */
package com.lanmero.yhzx.http.resp;

public class Category {

    private int id;
    private int pid;
    private String name;
    private String description;
    private String icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
