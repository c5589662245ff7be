/*
 * Holds a message text together with its author's key and a long timestamp, and checks authorship
 * by comparing keys.
 */
package com.elvivex.veganizeit.model;

public class UserMessage {
    private long timestamp;
    private String userkey, message;

    public UserMessage(long timestamp, String userkey, String message) {
        this.timestamp = timestamp;
        this.userkey = userkey;
        this.message = message;
    }

    public UserMessage() {
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUserkey() {
        return userkey;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUserkey(String userkey) {
        this.userkey = userkey;
    }

    /**
     * Calls equals on the stored key, so a message built with the no-arg constructor throws
     * NullPointerException until setUserkey gives it a key; a null argument simply returns false.
     */
    public boolean verifyIfUser(final String userkey) {
        return this.userkey.equals(userkey);
    }
}
