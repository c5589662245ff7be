package com.elvivex.veganizeit.utilities;

/**
 * Unit conversion tables and country data.
 *
 * Every table is indexed by the app's unity index: 0 piece, 1 cup, 2 tablespoon, 3 teaspoon,
 * 4 g, 5 kg, 6 oz, 7 lb, 8 ml, 9 fl oz, 10 l, 11 gal, 12 mg. A piece has no fixed amount, so
 * index 0 holds 0 and callers use the food's mean weight instead. Volumes and masses are taken as
 * equal for water (1 ml = 1 g), and US measures are used for cups, spoons, fl oz and gallons.
 */
public final class CountryCodes {

    /** Grams in one unity. */
    public static final double[] GRAMS = {0, 236.588, 14.787, 4.929, 1, 1000, 28.3495, 453.592,
            1, 29.5735, 1000, 3785.41, 0.001};

    /** Millilitres in one unity. */
    public static final double[] ML = GRAMS;

    /** Cups in one unity. */
    public static final double[] CUPS = divide(GRAMS, 236.588);

    /** Pounds in one unity (the US and the imperial pound are the same). */
    public static final double[] US_POUNDS = divide(GRAMS, 453.592);

    public static final double[] IMPERIAL_POUNDS = US_POUNDS;

    /** US fluid ounces in one unity. */
    public static final double[] US_FLUID_OUNCES = divide(ML, 29.5735);

    /** Imperial fluid ounces in one unity. */
    public static final double[] IMPERIAL_FLUID_OUNCES = divide(ML, 28.4131);

    /** Shopping lists: solids are summed in grams, liquids in millilitres. */
    public static final double[] solidFactors = GRAMS;

    public static final double[] liquidFactors = ML;

    /** Statistics and shopping items: grams and millilitres in one unity. */
    public static final double[] solidGrams = GRAMS;

    public static final double[] liquidMl = ML;

    /** Solids in the imperial system are shown in pounds (callers label them as unity 7). */
    public static final double[] solidPounds = US_POUNDS;

    /** Liquids in the imperial system are shown in US fluid ounces (unity 9). */
    public static final double[] liquidOunces = US_FLUID_OUNCES;

    /** ISO 3166 codes of the countries whose statistics are kept. */
    public static final String[] allowedCountries = {"AR", "AT", "AU", "BE", "BO", "BR", "CA", "CH",
            "CL", "CO", "CR", "CU", "DE", "DO", "EC", "ES", "FR", "GB", "GT", "HN", "IE", "IT", "LU",
            "MX", "NI", "NZ", "PA", "PE", "PR", "PT", "PY", "SV", "US", "UY", "VE"};

    private CountryCodes() {
    }

    /** The Firestore collection of the search tags. */
    public static String getSearchCollection() {
        return "tags";
    }

    /** The field the search tags are ordered by: how many recipes use them. */
    public static String getSearchOrderField() {
        return "count";
    }

    private static double[] divide(double[] values, double unit) {
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] / unit;
        }
        return result;
    }
}
