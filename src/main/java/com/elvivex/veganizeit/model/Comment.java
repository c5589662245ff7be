package com.elvivex.veganizeit.model;

public class Comment {
    private long timestamp;
    private String user, commenttext;

    public Comment(long timestamp, String user, String commenttext) {
        this.timestamp = timestamp;
        this.user = user;
        this.commenttext = commenttext;
    }

    public Comment() {
    }

    public String getCommenttext() {
        return commenttext;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUser() {
        return user;
    }

    public void setCommenttext(String commenttext) {
        this.commenttext = commenttext;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
