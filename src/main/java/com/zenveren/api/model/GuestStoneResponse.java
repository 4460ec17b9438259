/*
 * Reply of placeGuestStone with result, result_code, turn_id and ht_end; HostStoneResponse has the
 * same shape but carries gt_end instead.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class GuestStoneResponse {
    @SerializedName("result")
    private String result;
    /**
     * BigDecimal keeps the JSON number exactly as sent.
     */
    @SerializedName("ht_end")
    private BigDecimal htEnd;
    @SerializedName("turn_id")
    private String turnId;
    /**
     * A reply without result_code reads as null here.
     */
    @SerializedName("result_code")
    private Integer resultCode;

    
    public String getResult() {
        return result;
    }
    public BigDecimal getHtEnd() {
        return htEnd;
    }
    public String getTurnId() {
        return turnId;
    }
    public Integer getResultCode() {
        return resultCode;
    }
}
