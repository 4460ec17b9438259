package com.zenveren.api.model;

import com.google.a.a.b;

import java.math.BigDecimal;

/**
 * Filled from the POST /game/board reply; any field the reply lacks stays null.
 */
public class BoardResponse {
    @b(a = "result")
    private String result;
    @b(a = "time_limit")
    private Integer timeLimit;
    /**
     * ht_end and gt_end are read as BigDecimal, so the numbers keep their exact decimal form.
     */
    @b(a = "ht_end")
    private BigDecimal htEnd;
    @b(a = "gt_end")
    private BigDecimal gtEnd;
    /**
     * This turnId is what the stone requests send back as turn_id.
     */
    @b(a = "turn_id")
    private String turnId;
    @b(a = "rule")
    private Integer rule;
    @b(a = "host_stone")
    private Boolean hostStone;
    @b(a = "game_id")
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
