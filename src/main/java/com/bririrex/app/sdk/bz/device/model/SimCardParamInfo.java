/*
 * Holds a camera SIM card's state and traffic figures; its one rule, isNeedSimEnableTip, decides
 * when the user is prompted.
 */
package com.bririrex.app.sdk.bz.device.model;

/**
 * The SIM card of a camera with mobile data: its state, plan and traffic.
 */
public class SimCardParamInfo {
    /** 1 when the camera takes a SIM card; plugstatus 1 when its power cable is in. */
    public int simSupport, plugstatus = 1;
    public int assistantflag, simNetworkState, simCardType = 1, planStatus = 2;
    /** The card's life state and when it last changed (seconds); tempModifyDate while a change is sent. */
    public String simCcid, lifeState;
    public long lastModifyDate, tempModifyDate;
    public long dataTotalTraffic, dataUsedTraffic, dataRemainTraffic;
    public double dataUsedThisMonth;

    /** The card is deactivated, and not by the app (assistantflag 4): the user is asked to enable it. */
    public boolean isNeedSimEnableTip() {
        // The constant is compared first, so a null lifeState gives false; example: simSupport 1,
        // lifeState "DEACTIVATED_NAME" and assistantflag 0 give true, while assistantflag 4 gives
        // false.
        return simSupport == 1 && "DEACTIVATED_NAME".equals(lifeState) && assistantflag != 4;
    }

    @Override
    public String toString() {
        // Only the identity and traffic fields appear; simSupport, plan and network state are left
        // out.
        return "SimCardParamInfo{ccid=" + simCcid + ", state=" + lifeState + ", flag=" + assistantflag
                + ", date=" + lastModifyDate + ", total=" + dataTotalTraffic + ", used=" + dataUsedTraffic
                + ", remain=" + dataRemainTraffic + "}";
    }
}
