/*
 * Immutable value for one country as CountryRepository builds it: a region code such as "US", its
 * display name, and the dial code without the plus, such as 1.
 */
package com.pelmevex.app.vo;

/**
 * A country: region code, name and dial code.
 */
public class ContactInfo {
    private final String regionCode;
    private final String name;
    private final int dialCode;

    public ContactInfo(String regionCode, String name, int dialCode) {
        this.regionCode = regionCode;
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getName() {
        return name;
    }

    public int getDialCode() {
        return dialCode;
    }
}
