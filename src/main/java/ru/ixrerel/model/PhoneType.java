/*
 * Lists phone kinds, each with the lower-case string returned by toString. fromString matches
 * without regard to case by upper-casing before valueOf, so "Mobile" gives MOBILE. An unknown name
 * throws IllegalArgumentException, and a null one throws NullPointerException. Two switches map a
 * kind to a string resource id and to a short code.
 */
package ru.ixrerel.model;

import ru.ixrerel.R;

public enum PhoneType {
    MOBILE("mobile"),
    ADDITIONAL("additional"),
    WORK("work"),
    HOME("home"),
    FAX("fax"),
    OTHER("other");

    private final String value;

    PhoneType(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }

    /**
     * This goes through fromString, so the same exceptions apply to unknown or null text.
     */
    public static int getPhoneTypeStringId(String phoneTypeStr) {
        return getPhoneTypeStringId(fromString(phoneTypeStr));
    }

    public static PhoneType fromString(String phoneTypeStr) {
        return PhoneType.valueOf(phoneTypeStr.toUpperCase());
    }

    public static int getPhoneTypeStringId(PhoneType phoneType) {
        switch (phoneType) {
            case MOBILE:
                return R.string.mobile_phone;
            case ADDITIONAL:
                return R.string.additional_phone;
            case WORK:
                return R.string.work_phone;
            case HOME:
                return R.string.home_phone;
            case FAX:
                return R.string.fax_phone;
            default:
                return R.string.other_phone;
        }
    }

    /**
     * The default branch covers OTHER, giving "ph_o".
     */
    public static String getPhoneTypeCode(PhoneType phoneType) {
        switch (phoneType) {
            case MOBILE:
                return "ph_m";
            case ADDITIONAL:
                return "ph_a";
            case WORK:
                return "ph_w";
            case HOME:
                return "ph_h";
            case FAX:
                return "ph_f";
            default:
                return "ph_o";
        }
    }

}
