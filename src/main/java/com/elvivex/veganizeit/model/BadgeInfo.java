package com.elvivex.veganizeit.model;

public class BadgeInfo {
    public LocalizedText titlebadge;
    public LocalizedText descriptionbadge;
    public String thumbanilicon;

    public BadgeInfo() {
    }
}
