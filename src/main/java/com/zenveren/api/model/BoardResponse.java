/*
 * Holds the JSON reply of GameApi.createBoard (POST /game/board); Gson fills each field from the
 * snake_case key in its @SerializedName, and any key the server omits leaves that field null. The
 * class has no setters, so callers only read it.
 */
package com.zenveren.api.model;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class BoardResponse {
    @SerializedName("result")
    private String result;
    @SerializedName("time_limit")
    private Integer timeLimit;
    /**
     * ht_end and gt_end are JSON numbers kept as BigDecimal, so Gson keeps every digit sent rather
     * than rounding through a double.
     */
    @SerializedName("ht_end")
    private BigDecimal htEnd;
    @SerializedName("gt_end")
    private BigDecimal gtEnd;
    @SerializedName("turn_id")
    private String turnId;
    @SerializedName("rule")
    private Integer rule;
    @SerializedName("host_stone")
    private Boolean hostStone;
    @SerializedName("game_id")
    private String gameId;

    
    public String getResult() {
        return result;
    }
    public Integer getTimeLimit() {
        return timeLimit;
    }
    public BigDecimal getHtEnd() {
        return htEnd;
    }
    public BigDecimal getGtEnd() {
        return gtEnd;
    }
    public String getTurnId() {
        return turnId;
    }
    public Integer getRule() {
        return rule;
    }
    public Boolean getHostStone() {
        return hostStone;
    }
    public String getGameId() {
        return gameId;
    }
}
