/*
 * One comment: author name, time, text, reply, a grade and image strings. It is Serializable along
 * with the Comments that holds it.
 */
package com.lanmero.yhzx.http.resp;

import java.io.Serializable;
import java.util.List;

public class CommentsList implements Serializable {

    private String user_name;
    private String create_time;
    private String content;
    /**
     * Stays null if the response carried no such key, so check it before display.
     */
    private String reply_content;
    /**
     * A double, so a fractional grade such as 4.5 keeps its half.
     */
    private double grade;
    /**
     * Gson fills this with an ArrayList; CommentsImagesAdapter casts it to ArrayList<String>.
     */
    private List<String> images;

    public String getUser_name() {
        return user_name;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getContent() {
        return content;
    }

    public String getReply_content() {
        return reply_content;
    }

    public double getGrade() {
        return grade;
    }

    public List<String> getImages() {
        return images;
    }
}
