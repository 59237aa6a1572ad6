/*
 * Published item with an id, an image, a title and a summary, listed by PublishList.
 */
package com.lanmero.yhzx.http.resp;

public class Publish {

    private int id;
    private String image;
    private String title;
    private String summary;

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }
}
