/*
 * Thirteen vitamin amounts stored as doubles, with a getter and setter for each field and JSON
 * conversion that uses the field names as keys. It offers two ways to add one set into another.
 * The form with a factor scales the added amounts and clamps each field at zero, so a negative
 * factor subtracts without any total going below zero; the one-argument form adds plainly. equals
 * compares every field exactly.
 */
package com.elvivex.veganizeit.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Vitamins {
    /**
     * Provitamins: Beta carotene
     * Vitamins:
     * va
     * vb1 thiamin         vitamin B1
     * vb2 riboflavin      vitamin B2
     * vb3 niacin          vitamin B3
     * vb5 pantothenic acid 	vitamin B5
     * vb6 pyridoxine       vitamin B6
     * vb9  folate          vitamin B9
     * vb12  cobalamin      vitamin B12
     * vc  ascorbic acid    vitamin c
     * vd
     * ve  tocopherol       vitamin E
     * vk  phylloquinone
     * */
    private double vbetacarotene, va, vb1, vb2, vb3, vb5, vb6, vb9, vb12, vc, vd,
            ve, vk;

    /**
     * All fields start at 0.0.
     */
    public Vitamins() {
        //Empty Constructor
    }

    /**
     * Argument order matches the field order, from beta-carotene first to vk last; values are
     * stored as given, negatives included.
     */
    public Vitamins(double vbetacarotene, double va, double vb1, double vb2, double vb3, double vb5, double vb6, double vb9, double vb12, double vc, double vd, double ve, double vk) {
        this.vbetacarotene = vbetacarotene;
        this.va = va;
        this.vb1 = vb1;
        this.vb2 = vb2;
        this.vb3 = vb3;
        this.vb5 = vb5;
        this.vb6 = vb6;
        this.vb9 = vb9;
        this.vb12 = vb12;
        this.vc = vc;
        this.vd = vd;
        this.ve = ve;
        this.vk = vk;
    }

    /**
     * Throws if the text is not a JSON object; field errors come from the delegated constructor.
     */
    public Vitamins(String json)throws JSONException{
        this(new JSONObject(json));
    }

    /**
     * All thirteen keys must be present with numeric values. There is no fallback, so one missing
     * key throws and no Vitamins is created.
     */
    public Vitamins(JSONObject jsonObject)throws JSONException{
        this.vbetacarotene = jsonObject.getDouble("vbetacarotene");
        this.va = jsonObject.getDouble("va");
        this.vb1 = jsonObject.getDouble("vb1");
        this.vb2 = jsonObject.getDouble("vb2");
        this.vb3 = jsonObject.getDouble("vb3");
        this.vb5 = jsonObject.getDouble("vb5");
        this.vb6 = jsonObject.getDouble("vb6");
        this.vb9 = jsonObject.getDouble("vb9");
        this.vb12 = jsonObject.getDouble("vb12");
        this.vc = jsonObject.getDouble("vc");
        this.vd = jsonObject.getDouble("vd");
        this.ve = jsonObject.getDouble("ve");
        this.vk = jsonObject.getDouble("vk");
    }

    /**
     * Compares with primitive ==, so 0.0 and -0.0 count as equal and any NaN field makes the
     * result false.
     */
    private boolean equalvitamin(Vitamins vitamins) {
        if (vbetacarotene != vitamins.getVbetacarotene()) return false;
        if (va != vitamins.getVa()) return false;
        if (vb1 != vitamins.getVb1()) return false;
        if (vb2 != vitamins.getVb2()) return false;
        if (vb3 != vitamins.getVb3()) return false;
        if (vb5 != vitamins.getVb5()) return false;
        if (vb6 != vitamins.getVb6()) return false;
        if (vb9 != vitamins.getVb9()) return false;
        if (vb12 != vitamins.getVb12()) return false;
        if (vc != vitamins.getVc()) return false;
        if (vd != vitamins.getVd()) return false;
        if (ve != vitamins.getVe()) return false;
        // Reached only when the first twelve fields match; the first mismatch returns early.
        return (vk == vitamins.getVk());
    }

    /**
     * Adds each field unscaled and with no lower bound, unlike the two-argument form; the
     * argument's fields are only read.
     */
    public void addVitamins(Vitamins vitamins) {
        this.vbetacarotene = this.vbetacarotene + vitamins.vbetacarotene;
        this.va = this.va + vitamins.va;
        this.vb1 = this.vb1 + vitamins.vb1;
        this.vb2 = this.vb2 + vitamins.vb2;
        this.vb3 = this.vb3 + vitamins.vb3;
        this.vb5 = this.vb5 + vitamins.vb5;
        this.vb6 = this.vb6 + vitamins.vb6;
        this.vb9 = this.vb9 + vitamins.vb9;
        this.vb12 = this.vb12 + vitamins.vb12;
        this.vc = this.vc + vitamins.vc;
        this.vd = this.vd + vitamins.vd;
        this.ve = this.ve + vitamins.ve;
        this.vk = this.vk + vitamins.vk;
    }

    /**
     * Each field becomes max(current + added × value, 0). Example: vc 5.0 with added vc 3.0 and
     * value -2 gives 5.0 - 6.0 = -1.0, stored as 0.0; with value 0.5 the result is 6.5.
     */
    public void addVitamins(Vitamins addvitamins, double value) {
        // Clamping happens per call after scaling, so a later positive addition starts from 0.0
        // rather than from the negative sum.
        this.vbetacarotene = Math.max(this.vbetacarotene + addvitamins.vbetacarotene * value, 0);
        this.va = Math.max(this.va + addvitamins.va * value, 0);
        this.vb1 = Math.max(this.vb1 + addvitamins.vb1 * value, 0);
        this.vb2 = Math.max(this.vb2 + addvitamins.vb2 * value, 0);
        this.vb3 = Math.max(this.vb3 + addvitamins.vb3 * value, 0);
        this.vb5 = Math.max(this.vb5 + addvitamins.vb5 * value, 0);
        this.vb6 = Math.max(this.vb6 + addvitamins.vb6 * value, 0);
        this.vb9 = Math.max(this.vb9 + addvitamins.vb9 * value, 0);
        this.vb12 = Math.max(this.vb12 + addvitamins.vb12 * value, 0);
        this.vc = Math.max(this.vc + addvitamins.vc * value, 0);
        this.vd = Math.max(this.vd + addvitamins.vd * value, 0);
        this.ve = Math.max(this.ve + addvitamins.ve * value, 0);
        this.vk = Math.max(this.vk + addvitamins.vk * value, 0);
    }

    @Override
    public boolean equals(Object obj) {
        // Any other type returns false, and so does null, since instanceof is false for null.
        if (obj instanceof Vitamins) return equalvitamin((Vitamins) obj);
        return false;
    }

    public double getVa() {
        return va;
    }

    public double getVb1() {
        return vb1;
    }

    public double getVb12() {
        return vb12;
    }

    public double getVb2() {
        return vb2;
    }

    public double getVb3() {
        return vb3;
    }

    public double getVb5() {
        return vb5;
    }

    public double getVb6() {
        return vb6;
    }

    public double getVb9() {
        return vb9;
    }

    public double getVbetacarotene() {
        return vbetacarotene;
    }

    public double getVc() {
        return vc;
    }

    public double getVd() {
        return vd;
    }

    public double getVe() {
        return ve;
    }

    public double getVk() {
        return vk;
    }

    public void setVa(double va) {
        this.va = va;
    }

    public void setVb1(double vb1) {
        this.vb1 = vb1;
    }

    public void setVb12(double vb12) {
        this.vb12 = vb12;
    }

    public void setVb2(double vb2) {
        this.vb2 = vb2;
    }

    public void setVb3(double vb3) {
        this.vb3 = vb3;
    }

    public void setVb5(double vb5) {
        this.vb5 = vb5;
    }

    public void setVb6(double vb6) {
        this.vb6 = vb6;
    }

    public void setVb9(double vb9) {
        this.vb9 = vb9;
    }

    public void setVbetacarotene(double vbetacarotene) {
        this.vbetacarotene = vbetacarotene;
    }

    public void setVc(double vc) {
        this.vc = vc;
    }

    public void setVd(double vd) {
        this.vd = vd;
    }

    public void setVe(double ve) {
        this.ve = ve;
    }

    public void setVk(double vk) {
        this.vk = vk;
    }

    /**
     * put with a double throws JSONException for NaN or infinite values, which toString turns into
     * "-1".
     */
    public JSONObject toJSON()throws JSONException{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("vbetacarotene",vbetacarotene);
        jsonObject.put("va",va);
        jsonObject.put("vb1",vb1);
        jsonObject.put("vb2",vb2);
        jsonObject.put("vb3",vb3);
        jsonObject.put("vb5",vb5);
        jsonObject.put("vb6",vb6);
        jsonObject.put("vb9",vb9);
        jsonObject.put("vb12",vb12);
        jsonObject.put("vc",vc);
        jsonObject.put("vd",vd);
        jsonObject.put("ve",ve);
        jsonObject.put("vk",vk);
        return jsonObject;
    }

    @Override
    public String toString(){
        try {
            return this.toJSON().toString();
        } catch (JSONException e) {
            // The String constructor throws if given this value, so it cannot restore an object.
            return "-1";
        }
    }
    
}
