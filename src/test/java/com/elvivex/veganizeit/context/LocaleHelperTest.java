/*
 * Checks that a language saved with applyLocaleAndPersist keeps deciding the shown locale over
 * later applyLocale and applyDeviceLocale calls, until another persisting call replaces it.
 */
package com.elvivex.veganizeit.context;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    private static Locale shown(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    @Test
    public void savedChoiceWinsOverDeviceUntilDeviceIsChosenAgain() {
        Context app = RuntimeEnvironment.getApplication();
        // After this call, spa and the device locale both still show France. Only the call with xx
        // and two false flags switches the locale to the US.
        assertEquals(Locale.FRANCE, shown(LocaleHelper.applyLocaleAndPersist(app, "fra", false, true)));
        assertEquals(Locale.FRANCE, shown(LocaleHelper.applyLocale(app, "spa")));
        assertEquals(Locale.FRANCE, shown(LocaleHelper.applyDeviceLocale(app)));
        assertEquals(Locale.US, shown(LocaleHelper.applyLocaleAndPersist(app, "xx", false, false)));

        assertEquals(new Locale("es", "ES"), shown(LocaleHelper.applyLocaleAndPersist(app, "spa", true, true)));
        assertEquals(new Locale("es", "ES"), shown(LocaleHelper.applyLocale(app, "ger")));
    }
}
