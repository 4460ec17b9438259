/*
 * Reply of placeHostStone: result, result_code, turn_id and gt_end, where GuestStoneResponse has
 * ht_end.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class HostStoneResponse {
    @SerializedName("result")
    private String result;
    @SerializedName("gt_end")
    private BigDecimal gtEnd;
    @SerializedName("turn_id")
    private String turnId;
    /**
     * result_code is a boxed Integer, so a missing key gives null, not 0; check before unboxing.
     */
    @SerializedName("result_code")
    private Integer resultCode;

    
    public String getResult() {
        return result;
    }
    public BigDecimal getGtEnd() {
        return gtEnd;
    }
    public String getTurnId() {
        return turnId;
    }
    public Integer getResultCode() {
        return resultCode;
    }
}
