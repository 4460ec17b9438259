// Stand-in for the AWS SDK's region names; the stand-in clients are in-process, so a region only
// names where the real service would be.
package com.amazonaws.regions;

public enum Regions {
    /**
     * One constant only in this stub; the SDK's enum names every region.
     */
    AP_NORTHEAST_2
}
