/*
 * Holds one piece of text in six languages and picks a translation by a three-letter language
 * code. Instances are filled through the six-argument constructor, through the setters, or through
 * the JsonModel base constructors, which take a JSONObject, a map, a JSON string or a flag.
 * retrieveLocaleValue is the read path: it maps a code to one field and falls back to English.
 */
package com.elvivex.veganizeit.model;

import java.util.Map;

import org.json.JSONObject;

import com.elvivex.veganizeit.base.JsonModel;

public class LocalizedText extends JsonModel {
    private String english, french, spanish, italian, portuguese, german;

    /**
     * Parameters arrive as english, french, italian, portuguese, spanish, german, which differs
     * from the field order, so callers must pass Italian before Spanish.
     */
    public LocalizedText(final String english, final String french, final String italian, final String portuguese,
                         final String spanish, final String german) {
        this.english = english;
        this.french = french;
        this.spanish = spanish;
        this.italian = italian;
        this.portuguese = portuguese;
        this.german = german;
    }

    public LocalizedText() {
    }

    /**
     * Each of these four constructors only forwards its argument to the matching JsonModel
     * constructor; this class itself reads no keys.
     */
    public LocalizedText(final JSONObject json){
        super(json);
    }

    public LocalizedText(final Map<String, Object> map){
        super(map);
    }

    public LocalizedText(final String jSONString){
        super(jSONString);
    }

    public LocalizedText(final boolean init){
        super(init);
    }

    public String getEnglish() {
        return english;
    }

    public String getFrench() {
        return french;
    }

    public String getGerman() {
        return german;
    }

    public String getItalian() {
        return italian;
    }

    public String getPortuguese() {
        return portuguese;
    }

    public String getSpanish() {
        return spanish;
    }

    /**
     * Matching ignores case, so "ENG" and "eng" both return english. French accepts "fre" or
     * "fra", and German accepts "ger" or "deu". Any other code, such as "jpn", falls through to
     * the English text. A null locale throws NullPointerException because equalsIgnoreCase is
     * called on it.
     */
    public String retrieveLocaleValue(final String locale) {
        if ( locale.equalsIgnoreCase("eng")) {
            return english;
        } else {
            if ( locale.equalsIgnoreCase("spa")) {
                return spanish;
            } else {
                if ( locale.equalsIgnoreCase("fre") || locale.equalsIgnoreCase("fra")) {
                    return french;
                } else {
                    if ( locale.equalsIgnoreCase("ita")) {
                        return italian;
                    } else {
                        if (locale.equalsIgnoreCase("por")) {
                            return portuguese;
                        } else {
                            if (locale.equalsIgnoreCase("ger") || locale.equalsIgnoreCase("deu")) {
                                return german;
                            } else {
                                return english;
                            }
                        }
                    }
                }
            }
        }
    }

    public void setEnglish(String english) {
        this.english = english;
    }

    public void setFrench(String french) {
        this.french = french;
    }

    public void setGerman(String german) {
        this.german = german;
    }

    public void setItalian(String italian) {
        this.italian = italian;
    }

    public void setPortuguese(String portuguese) {
        this.portuguese = portuguese;
    }

    public void setSpanish(String spanish) {
        this.spanish = spanish;
    }
}
