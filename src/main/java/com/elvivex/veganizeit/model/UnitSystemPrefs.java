/*
 * Keeps the chosen unit system (0 for international, 1 for imperial) in one process-wide instance
 * backed by a private SharedPreferences file, with -1 meaning nothing was ever chosen. The
 * overloads that take a language resolve the unset state, choosing imperial only for "eng".
 * setType stores the new value at once.
 */
package com.elvivex.veganizeit.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This keeps preference of the user for the international system or the imperial system. It also saves it in non-volatile memory.
 *
 */
public class UnitSystemPrefs {

    public static final int INTERNATIONAL_SYSTEM = 0;

    public static final int IMPERIAL_SYSTEM = 1;

    private static final String FILENAME = "shared_file_system_unit.xml";

    private SharedPreferences sharedPreferences;

    private static UnitSystemPrefs mInstance;

    private int type;

    /**
     * Reads the stored value only once, so later writes to the file made outside setType are not
     * seen by this instance.
     */
    private UnitSystemPrefs(Context _c) {
        sharedPreferences = _c.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        type = sharedPreferences.getInt("unity_system_type", -1);
    }


    /**
     * Synchronized so that concurrent first calls create a single instance. The application
     * context is kept so the singleton does not hold a shorter-lived context such as an Activity
     * alive.
     */
    public static synchronized UnitSystemPrefs getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UnitSystemPrefs(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Returns -1 while unset; in that state both isImperialSystem() and isInternationalSystem()
     * report false.
     */
    public int getType()
    {
        return this.type;
    }

    public int getType(String currentLanguage)
    {
        if(this.type == -1)
            if(currentLanguage.equals("eng"))
                return IMPERIAL_SYSTEM;
            else
                return INTERNATIONAL_SYSTEM;
        else
            return this.type;
    }

    public boolean isImperialSystem()
    {
        return this.type == IMPERIAL_SYSTEM;
    }

    public boolean isImperialSystem(String currentLanguage)
    {
        if(this.type == -1)
            if(currentLanguage.equals("eng"))
                return true;
            else
                return false;
        else
            return this.type == IMPERIAL_SYSTEM;
    }

    public boolean isInternationalSystem()
    {
        return this.type == INTERNATIONAL_SYSTEM;
    }

    public boolean isInternationalSystem(String currentLanguage)
    {
        if(this.type == -1)
            if(currentLanguage.equals("eng"))
                return false;
            else
                return true;
        else
            return this.type == INTERNATIONAL_SYSTEM;
    }


    public void save() {
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("unity_system_type", this.type);
            // Falls back to an asynchronous write when the synchronous one fails
            if (!editor.commit()) {
                editor.apply();
            }
        }
    }

    /**
     * Any int is stored as given. A value other than the two constants makes both no-argument
     * checks return false.
     */
    public void setType(int type)
    {
        this.type = type;
        this.save();
    }
}
