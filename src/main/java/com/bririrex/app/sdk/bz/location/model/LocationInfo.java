/*
 * Holds one location's coordinates and address parts, and builds display strings from them. When
 * locale is null or Chinese, strings run from province downward with no or caller-given
 * separators; other languages run from the smallest part up to country, joined mostly by ", ".
 * Each builder falls back to the raw address field when its result is empty.
 */
package com.bririrex.app.sdk.bz.location.model;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;
import java.util.Locale;

/**
 * gps定位信息
 */
public class LocationInfo {
    /**
     * Fields are public and written directly; the String ones start empty rather than null, while
     * business and locale start null.
     */
    public int gpsType = 0;
    public double lat;
    public double lng;
    public String address = "";
    public String poi = "";
    public String country = "";
    public String township = "";
    public String province = "";
    public String city = "";
    public int cityCode;
    public String district = "";
    public List<String> business;
    public String street = "";
    public String streetNumber = "";
    public Locale locale;

    public LocationInfo() {

    }

    // 格式: 省/市/区/街道/门牌号
    public LocationInfo(String address) {
        try {
            // Input like "A/B/C/D/E" sets province A, city B, district C, street D, number E and
            // address "ABCDE".
            String[] addressInfo = address.split("/");
            this.address = address.replace("/", "");
            this.province = addressInfo[0];
            this.city = addressInfo[1];
            this.district = addressInfo[2];
            if (addressInfo.length > 3) {
                this.street = addressInfo[3];
            }

            if (addressInfo.length > 4) {
                this.streetNumber = addressInfo[4];
            }

        } catch (Exception e) {
            VLog.v("VLocationInfo", "create location exception: " + address);
        }
    }

    /**
     * Returns at most levels parts, stopping as soon as the count is reached; a levels of 0 or
     * less still returns the first part found.
     */
    public String formatAddressLevels(int levels, String splitStr) {
        String rslt = "";
        //默认中文
        String language = (this.locale == null ? "zh" : this.locale.getLanguage());
        if (language.equals("zh")) {
            int level = 0;
            if (province != null) {
                rslt = province;
                level = 1;
                if (levels <= level) {
                    return rslt;
                }
            }
            // city is skipped when it repeats province, as in a city-level region.
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                rslt = rslt + splitStr + city;
                level += 1;
                if (levels <= level) {
                    return rslt;
                }
            }
            if (!StringUtils.isEmpty(district)) {
                rslt = rslt + splitStr + district;
                level += 1;
                if (levels <= level) {
                    return rslt;
                }
            }
            if (!StringUtils.isEmpty(street)) {
                rslt = rslt + splitStr + street;
                level += 1;
                if (levels <= level) {
                    return rslt;
                }
            }
        } else {
            int level = 0;
            if (!StringUtils.isEmpty(country)) {
                rslt = country;
                level = 1;
                if (levels <= level) {
                    return rslt;
                }
            }
            if (!StringUtils.isEmpty(province)) {
                // Non-Chinese output is built by prepending, so levels 2 with country "X" and
                // province "P" gives "P, X"; splitStr is not used in this branch.
                rslt = province + ", " + rslt;
                level += 1;
                if (levels <= level) {
                    return rslt;
                }
            }
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                rslt = city + ", " + rslt;
                level += 1;
                if (levels <= level) {
                    return rslt;
                }
            }
            if (!StringUtils.isEmpty(district)) {
                rslt = district + ", " + rslt;
                level += 1;
                if (levels <= level) {
                    return rslt;
                }
            }
            if (!StringUtils.isEmpty(street)) {
                rslt = street + ", " + rslt;
                level += 1;
                if (levels <= level) {
                    return rslt;
                }
            }
        }

        if (StringUtils.isEmpty(rslt)) {
            rslt = this.address;
        }
        return rslt;
    }

    public String formatAddressWithSeparator(String sep) {
        String rslt = "";
        //默认中文
        String language = (this.locale == null ? "zh" : this.locale.getLanguage());
        if (language.equals("zh")) {
            if (province != null) {
                rslt = province;
            }
            // Chinese form is province then city; other languages give city, province, country
            // joined by sep.
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                rslt = rslt + sep + city;
            }
        } else {
            if (!StringUtils.isEmpty(country)) {
                rslt = country;
            }
            if (!StringUtils.isEmpty(province)) {
                rslt = province + sep + rslt;
            }
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(city)) {
                rslt = city + sep + rslt;
            }
        }

        if (StringUtils.isEmpty(rslt)) {
            return address;
        }
        return rslt;
    }

    public boolean hasAddress() {
        return !StringUtils.isEmpty(address);
    }

    public String getFullAddress() {
        String rslt = "";
        //默认中文
        String language = (this.locale == null ? "zh" : this.locale.getLanguage());
        if (language.equals("zh")) {
            if (province != null) {
                rslt = province;
            }
            // The Chinese form joins parts with no separator and only skips nulls, so empty fields
            // add nothing.
            if (!StringUtils.isEqual(city, province) && city != null) {
                rslt = StringUtils.isEmpty(rslt) ? city : rslt + city;
            }
            if (district != null) {
                rslt = rslt + district;
            }
            if (street != null) {
                rslt = rslt + street;
            }
            if (streetNumber != null) {
                rslt += streetNumber;
            }
        } else {
            // Example: streetNumber "12", street "Main St", city "Town", country "Land" gives "12
            // Main St, Town, Land".
            if (!StringUtils.isEmpty(streetNumber)) {
                rslt = this.streetNumber;
            } if (!StringUtils.isEmpty(street)) {
                rslt = StringUtils.isEmpty(rslt) ? street : rslt + " " + street;
            } if (!StringUtils.isEmpty(district)) {
                rslt = StringUtils.isEmpty(rslt) ? district : rslt + ", " + district;
            } if (!StringUtils.isEmpty(city)) {
                rslt = StringUtils.isEmpty(rslt) ? city : rslt + ", " + city;
            }
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(province)) {
                rslt = StringUtils.isEmpty(rslt) ? province : rslt + ", " + province;
            }
            if (!StringUtils.isEmpty(country)) {
                rslt = StringUtils.isEmpty(rslt) ? country : rslt + ", " + country;
            }
        }

        if (StringUtils.isEmpty(rslt)) {
            rslt = this.address;
        }
        return rslt;

    }

    public String getShortAddress() {
        String rslt = "";
        String language = (this.locale == null ? "zh" : this.locale.getLanguage());
        if (language.equals("zh")) {
            if (province != null) {
                rslt = province;
            }
            if (!StringUtils.isEqual(city, province) && city != null) {
                rslt = rslt + city;
            }
            // Only one of street or district is shown, street preferred, after a "·" in the
            // Chinese form.
            if (!StringUtils.isEmpty(this.street)) {
                rslt = rslt + "·" + street;
            } else if (!StringUtils.isEmpty(this.district)) {
                rslt = rslt + "·" + district;
            }
        } else {
            if (!StringUtils.isEmpty(this.street)) {
                rslt = this.street;
            } else if (!StringUtils.isEmpty(this.district)) {
                rslt = this.district;
            }
            if (!StringUtils.isEmpty(city)) {
                rslt = StringUtils.isEmpty(rslt) ? city : rslt + ", " + city;
            }
            if (!StringUtils.isEqual(city, province) && !StringUtils.isEmpty(province)) {
                rslt = StringUtils.isEmpty(rslt) ? province : rslt + ", " + province;
            }
            if (!StringUtils.isEmpty(country)) {
                rslt = StringUtils.isEmpty(rslt) ? country : rslt + ", " + country;
            }
        }

        if (StringUtils.isEmpty(rslt)) {
            rslt = this.address;
        }
        return rslt;
    }

    @Override
    public String toString() {
        // country, poi, township and locale are not included.
        return "VLocationInfo [lat=" + lat + ", lng=" + lng + ", address=" + address + ", province=" + province
                + ", city=" + city + ", cityCode=" + cityCode + ", district=" + district + ", business=" + business
                + ", street=" + street + ", street_number=" + streetNumber + ", gpsType = " + gpsType
                + "]";
    }
}
