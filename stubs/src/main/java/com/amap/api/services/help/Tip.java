// Stand-in for the map vendor's search SDK: one input tip (place name and its district text).
package com.amap.api.services.help;

public class Tip {
    private final String mName;
    private final String mDistrict;

    Tip(String name, String district) {
        mName = name;
        mDistrict = district;
    }

    public String getName() {
        return mName;
    }

    /** City and district, e.g. "北京市朝阳区". */
    public String getDistrict() {
        return mDistrict;
    }
}
