// Stand-in for the AWS SDK's region.
package com.amazonaws.regions;

public class Region {
    /**
     * The name is ignored in this stub, unlike the SDK, where the region returned matches it.
     */
    public static Region getRegion(Regions name) {
        return new Region();
    }
}
