/*
 * Builds, once per process, a list of every region libphonenumber supports, each with its name in
 * the default locale and its dial code, sorted by name ignoring case. It also answers dial-code
 * lookups against that list. findByDialCode maps a code to the library's main region and returns
 * that country with its position in the sorted list.
 */
package com.pelmevex.app.utils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pelmevex.app.vo.ContactInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The countries that have phone numbers, with their dial codes, sorted by name.
 */
public class CountryRepository {
    private static List<ContactInfo> countries;

    /**
     * synchronized so two first callers can't both build the list; every later call returns the
     * same unmodifiable list.
     */
    public static synchronized List<ContactInfo> getCountries() {
        if (countries == null) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            List<ContactInfo> list = new ArrayList<>();
            for (String region : phoneUtil.getSupportedRegions())
                list.add(new ContactInfo(region, new Locale("", region).getDisplayCountry(), phoneUtil.getCountryCodeForRegion(region)));
            Collections.sort(list, new Comparator<ContactInfo>() {
                @Override
                public int compare(ContactInfo a, ContactInfo b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            countries = Collections.unmodifiableList(list);
        }
        return countries;
    }

    public static String getDialCode(String region) {
        // For example "US" gives "+1"; a region the library doesn't know gives country code 0, so
        // the result is "+0".
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
    }

    // The main country of a dial code, or null when no country has it.
    public static CountryEntry findByDialCode(int dialCode) {
        // For a code shared by several regions, such as 1, the library names one main region; for
        // an unknown code it gives "ZZ", which matches no entry, so null is returned.
        String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(dialCode);
        List<ContactInfo> list = getCountries();
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).getRegionCode().equals(region))
                return new CountryEntry(list.get(i), i);
        return null;
    }

    public static class CountryEntry {
        private final ContactInfo country;
        private final int index;

        CountryEntry(ContactInfo country, int index) {
            this.country = country;
            this.index = index;
        }

        public ContactInfo getCountry() {
            return country;
        }

        public int getIndex() {
            return index;
        }
    }
}
