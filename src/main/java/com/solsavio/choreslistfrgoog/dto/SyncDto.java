/*
 * Wraps a sync status and a list of ListDto objects as a JSON object with keys "A" and "B". toJson
 * writes each one when it is present and joins every list's own JSON into the "B" array. fromJson
 * parses a string and rebuilds the ListDto entries through ListDto.fromJson.
 */
package com.solsavio.choreslistfrgoog.dto;

import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDto {

    private String syncStatus = null;

    private List<ListDto> myLists = null;

    /**
     * The status is written first, so it never needs a leading comma and needComma only matters
     * for "B". Example: status "ok" with no lists gives {"A":"ok"}, and with nothing set the
     * result is {}.
     */
    public String toJson() {
        StringBuilder s = new StringBuilder();
        s.append("{");
        boolean needComma = false;

        if (GeneralUtility.isValid(syncStatus)) {
            s.append("\""); s.append("A");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(syncStatus);  s.append("\"");
            needComma = true;
        }

        if (myLists != null && myLists.size() > 0) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("B");  s.append("\"");
            s.append(":");

            s.append("[");
            int x = 0;
            for (ListDto list : myLists) {
                if (x > 0) { s.append(","); }
                s.append(list.toJson());
                x++;
            }
            s.append("]");
        }

        s.append("}");
        return s.toString();
    }

    public void fromJson(String json) {
        // To convert a json string into a SyncDto object.

        if (GeneralUtility.isValid(json)) {

            JSONObject jObject;
            // Text that is not a valid JSON object ends the method with both fields unchanged.
            try {
                jObject = new JSONObject(json);
            } catch (JSONException e) {
                return;
            }

            try { this.syncStatus = jObject.getString("A"); } catch (JSONException ignored) { }

            try {
                JSONArray arrJson = jObject.getJSONArray("B");
                // An empty "B" array is treated like a missing one and leaves myLists as it was,
                // unlike ListDto, which creates an empty list; entries that are not objects are
                // skipped.
                if (arrJson != null && arrJson.length() > 0) {
                    this.myLists = new ArrayList<ListDto>();
                    JSONObject listObj;
                    int arrJsonCount = arrJson.length();
                    for (int x = 0; x < arrJsonCount; x++) {
                        try {
                            listObj = arrJson.getJSONObject(x);
                            ListDto listDto = new ListDto();
                            this.myLists.add(listDto);
                            listDto.fromJson(listObj);
                        } catch (JSONException ignored) { }
                    }
                }
            }
            catch (JSONException ignored) { }
        }
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public List<ListDto> getMyLists() {
        return myLists;
    }

    public void setMyLists(List<ListDto> myLists) {
        this.myLists = myLists;
    }
}
