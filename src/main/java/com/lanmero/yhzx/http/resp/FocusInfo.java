/*
 * Recommendation entry: an image, an int type, a target id, a title, a link and a json_content
 * string. That string is parsed separately into the nested JsonContent, whose fields are read-only
 * like the outer ones.
 */
package com.lanmero.yhzx.http.resp;

public class FocusInfo {

    private String img_url;
    /**
     * A plain int code. This class gives its values no meaning and does no range check.
     */
    private int rec_type;
    private int target_id;
    /**
     * Raw text. MyMessageInfo instead receives the same shape already decoded as an object.
     */
    private String json_content;
    private String title;
    private String url;

    public String getImg_url() {
        return img_url;
    }

    public int getRec_type() {
        return rec_type;
    }

    public int getTarget_id() {
        return target_id;
    }

    public String getJson_content() {
        return json_content;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Parsed separately from the json_content string.
     */
    public static class JsonContent {

        /**
         * An int flag. It reads 0 when the parsed text lacks the key.
         */
        private int is_activity;
        private int news_id;
        private String image;
        private String title;
        private String summary;

        public int getIs_activity() {
            return is_activity;
        }

        public int getNews_id() {
            return news_id;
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
}
