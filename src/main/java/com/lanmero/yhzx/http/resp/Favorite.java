/*
 * One favorited item: its own id, a separate target id, and a title, image and summary for
 * display. The public isChoose flag is kept alongside these read-only fields.
 */
package com.lanmero.yhzx.http.resp;

public class Favorite {

    /**
     * Edit-mode tick, set by the screen rather than the server.
     */
    public boolean isChoose;

    private int id;
    private int target_id;
    private String title;
    private String image;
    private String summary;

    public int getId() {
        return id;
    }

    public int getTarget_id() {
        return target_id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getSummary() {
        return summary;
    }
}
