/*
 * Holds a user string and an unread flag as a plain mutable bean, set through the full constructor
 * or the setters.
 */
package com.elvivex.veganizeit.model;

public class UserNotice {
    private String user;
    private boolean unread;

    public UserNotice(String user, boolean unread) {
        this.user = user;
        this.unread = unread;
    }

    /**
     * Leaves user null and unread false until the setters run.
     */
    public UserNotice() {
    }

    public String getUser() {
        return user;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
