/*
 * Holds one news entry: a type, a date and a data field as plain strings, plus a title, short
 * description and full description as LocalizedText, all public and set directly or through the
 * six-argument constructor.
 */
package com.elvivex.veganizeit.model;

public class NewsItem {
    public String typenews;
    public String datenews;
    public LocalizedText titlenews;
    public LocalizedText shortdescriptionnews;
    public LocalizedText descriptionnews;
    public String datanews;

    public NewsItem(final String typenews, final String datenews, final LocalizedText titlenews,
                    final LocalizedText shortdescriptionnews, final LocalizedText descriptionnews, final String datanews) {
        this.typenews = typenews;
        this.datenews = datenews;
        this.titlenews = titlenews;
        this.shortdescriptionnews = shortdescriptionnews;
        this.descriptionnews = descriptionnews;
        this.datanews = datanews;
    }

    /**
     * The no-arg form leaves every field null.
     */
    public NewsItem() {
    }
}
