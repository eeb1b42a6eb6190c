/*
 * Converts the held bid into the click JSON read by click handling; with no bid set toJson returns
 * an empty object, whose empty "url" stops CNativeVideoResponse.setAdClick.
 */
package com.open.ad.cloooud.core;

import com.open.ad.polyunion.AdLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a bid into the click JSON that AdHelper.handleClick, the download dialog and
 * CAppActivity read. Each toJson call returns a new object, so a click may change its copy.
 */
public class AdsResponseHelper {
    public YunMobi.BidResponseBid bid;

    public void setBid(YunMobi.BidResponseBid bid) {
        this.bid = bid;
    }

    /**
     * "url" is the download url for a download ad (action 1), else the landing url; "action" is
     * the action's number; "trackingObjs" holds the deeplink trackings (103001 failed, 103002
     * opened) as {tracking_event, tracking_url[]}.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        if (bid == null) {
            return json;
        }
        try {
            // Only action 1 swaps "url" to the download url; appDownLoadUrl is put separately
            // whatever the action.
            boolean download = bid.getActionValue() == 1;
            json.put("url", download ? bid.getAppDownLoadUrl() : bid.getLandingUrl());
            json.put("action", bid.getActionValue());
            json.put("deeplink", bid.getDeeplinkUrl());
            json.put("appDownLoadUrl", bid.getAppDownLoadUrl());
            json.put("title", bid.getTitle());
            json.put("desc", bid.getDesc());
            JSONArray trackingObjs = new JSONArray();
            for (YunMobi.BidResponseBidTrackings tracking : bid.getTrackingsList()) {
                // Only these two event numbers are copied; every other tracking stays out of the
                // click JSON.
                if (tracking.getEvent() == 103001 || tracking.getEvent() == 103002) {
                    trackingObjs.put(new JSONObject()
                            .put("tracking_event", tracking.getEvent())
                            .put("tracking_url", new JSONArray(tracking.getUrlsList())));
                }
            }
            json.put("trackingObjs", trackingObjs);
        } catch (JSONException e) {
            AdLogger.error(e);
        }
        return json;
    }
}
