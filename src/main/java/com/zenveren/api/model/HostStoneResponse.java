package com.zenveren.api.model;

import com.google.a.a.b;

import java.math.BigDecimal;

/**
 * Filled from the POST /game/host/stone reply; it carries gt_end where the guest reply carries
 * ht_end.
 */
public class HostStoneResponse {
    @b(a = "result")
    private String result;
    @b(a = "gt_end")
    private BigDecimal gtEnd;
    @b(a = "turn_id")
    private String turnId;
    /**
     * Any field the reply omits stays null, so unboxing resultCode can throw.
     */
    @b(a = "result_code")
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
