/*
 * Stand-in for the Kochava tracker's Event, which no registry here serves. It builds the event's
 * data as a JSON object; there is no Kochava server here, so send() writes the event to the log.
 */
package com.kochava.tracker.events;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class Event {
    private static final String TAG = "Kochava";
    private final String eventName;
    private final JSONObject data = new JSONObject();

    private Event(String eventName) {
        this.eventName = eventName;
    }

    public static Event buildWithEventName(String eventName) {
        return new Event(eventName);
    }

    public static Event buildWithEventType(EventType eventType) {
        return new Event(eventType.name());
    }

    public Event setCustomStringValue(String key, String value) {
        return put(key, value);
    }

    public Event setName(String name) {
        return put("name", name);
    }

    public Event setPrice(double price) {
        return put("price", price);
    }

    public Event setCurrency(String currency) {
        return put("currency", currency);
    }

    public Event setGooglePlayReceipt(String purchaseData, String signature) {
        return put("receipt_data", purchaseData).put("receipt_signature", signature);
    }

    public void send() {
        Log.i(TAG, "send " + eventName + " " + data);
    }

    private Event put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
        return this;
    }
}
