package com.garsatro.apdk.location;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * When a region may trigger:
 * <ul>
 * <li>direction: "enter" or "exit" (none: both);</li>
 * <li>activateOn: date ("yyyy-MM-dd", or "yyyy-MM-dd HH:mm") before which the region doesn't trigger;</li>
 * <li>onlyOnDays: days of the week, comma separated, as English names ("mon", "Tuesday") or numbers
 * 0-6 (0 = Sunday, as JavaScript's Date.getDay());</li>
 * <li>active time: "H:MM" start and end of the daily window (an end before the start spans midnight);</li>
 * <li>one-time key: the region triggers once for its key (regions sharing a key trigger once between
 * them), again only after oneTimeReset seconds have passed (0: never).</li>
 * </ul>
 */
public class RegionTriggerOptions {

    private static final String TAG = "RegionTriggerOptions";
    private static final String[] DAY_NAMES = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    private final String mRegionId;
    private String mActivateOn;
    private int mOneTimeReset;
    private String mOneTimeKey;
    private String mOnlyOnDays;
    private String mDirection;
    private String mActiveStartTime = "0:00";
    private String mActiveEndTime = "23:59";

    public RegionTriggerOptions(String regionId) {
        mRegionId = regionId;
    }

    public void setActivateOn(String activateOn) {
        mActivateOn = activateOn;
    }

    public int getOneTimeReset() {
        return mOneTimeReset;
    }

    public void setOneTimeReset(int oneTimeResetSeconds) {
        mOneTimeReset = oneTimeResetSeconds;
    }

    public String getOneTimeKey() {
        return mOneTimeKey;
    }

    public void setOneTimeKey(String oneTimeKey) {
        mOneTimeKey = oneTimeKey;
    }

    public void setOnlyOnDays(String onlyOnDays) {
        mOnlyOnDays = onlyOnDays;
    }

    public void setDirection(String direction) {
        mDirection = direction;
    }

    public void setActiveTime(String start, String end) {
        mActiveStartTime = start;
        mActiveEndTime = end;
    }

    /**
     * Whether a transition in the given direction ("enter"/"exit") at the given time passes the
     * direction, activation date, days and active time (the one-time key is kept by
     * RegionActionHelper).
     */
    boolean matches(String direction, Calendar now) {
        if (!TextUtils.isEmpty(mDirection) && !mDirection.equalsIgnoreCase(direction)) {
            return false;
        }
        if (!TextUtils.isEmpty(mActivateOn) && !isActivated(now)) {
            return false;
        }
        if (!TextUtils.isEmpty(mOnlyOnDays) && !isOnDay(now.get(Calendar.DAY_OF_WEEK) - 1)) {
            return false;
        }
        return isInActiveTime(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
    }

    private boolean isActivated(Calendar now) {
        String pattern = mActivateOn.trim().length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(now.getTimeZone());
        try {
            return !now.getTime().before(format.parse(mActivateOn.trim()));
        } catch (ParseException e) {
            Log.w(TAG, "Ignoring invalid activateOn date " + mActivateOn + " of region " + mRegionId);
            return true;
        }
    }

    private boolean isOnDay(int day) {
        for (String token : mOnlyOnDays.split("[,\\s]+")) {
            String value = token.trim().toLowerCase(Locale.ENGLISH);
            if (value.matches("[0-7]")) {
                if (Integer.parseInt(value) % 7 == day) {
                    return true;
                }
            } else if (value.length() >= 3 && value.startsWith(DAY_NAMES[day])) {
                return true;
            }
        }
        return false;
    }

    private boolean isInActiveTime(int minuteOfDay) {
        int start = parseMinutes(mActiveStartTime, 0);
        int end = parseMinutes(mActiveEndTime, 23 * 60 + 59);
        if (start <= end) {
            return minuteOfDay >= start && minuteOfDay <= end;
        }
        return minuteOfDay >= start || minuteOfDay <= end;
    }

    private int parseMinutes(String time, int fallback) {
        String[] parts = time == null ? new String[0] : time.trim().split(":");
        try {
            if (parts.length == 2) {
                return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
            }
        } catch (NumberFormatException e) {
            // logged below
        }
        Log.w(TAG, "Ignoring invalid active time " + time + " of region " + mRegionId);
        return fallback;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("regionId", mRegionId);
        json.putOpt("activateOn", mActivateOn);
        json.put("oneTimeReset", mOneTimeReset);
        json.putOpt("oneTimeKey", mOneTimeKey);
        json.putOpt("onlyOnDays", mOnlyOnDays);
        json.putOpt("direction", mDirection);
        json.put("activeStartTime", mActiveStartTime);
        json.put("activeEndTime", mActiveEndTime);
        return json;
    }

    static RegionTriggerOptions fromJson(JSONObject json) {
        RegionTriggerOptions options = new RegionTriggerOptions(json.optString("regionId", null));
        options.mActivateOn = json.optString("activateOn", null);
        options.mOneTimeReset = json.optInt("oneTimeReset");
        options.mOneTimeKey = json.optString("oneTimeKey", null);
        options.mOnlyOnDays = json.optString("onlyOnDays", null);
        options.mDirection = json.optString("direction", null);
        options.mActiveStartTime = json.optString("activeStartTime", "0:00");
        options.mActiveEndTime = json.optString("activeEndTime", "23:59");
        return options;
    }
}
