/*
 * Holds one category's fields as strings, each paired with its last-modified value, and converts
 * them to and from JSON under one-letter keys. toJson builds the object by hand, appending a field
 * only when it is valid and a comma only after an earlier field was written. fromJson reads a
 * parsed JSONObject back into the same fields. The getters and setters give plain access to every
 * field.
 */
package com.solsavio.choreslistfrgoog.dto;

import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One category of a list for sync. Keys: "Q" guid and "R" list-guid LMD (the same letters as in
 * ItemDto), "S"/"T" title, "U"/"V" sort order, "W"/"X" status, each with its LMD.
 */
public class CategoryDto {

    /**
     * Every field starts null, so a new object serializes to "{}" until something is set.
     */
    private String categoryGuid = null;
    private String listGuidLmd = null;
    private String title = null;
    private String titleLmd = null;
    private String sortOrder = null;
    private String sortOrderLmd = null;
    private String status = null;
    private String statusLmd = null;

    /**
     * Same scheme as UserListDto.toJson: only valid fields are written; the title goes through
     * JSONObject.quote, the other values are written raw.
     */
    public String toJson() {
        // Built as text rather than through JSONObject, so the keys always come out in the fixed
        // order Q, R, S, T, U, V, W, X.
        StringBuilder s = new StringBuilder();
        s.append("{");
        // Becomes true once any field is written, so the first field present never gets a leading
        // comma, however many fields before it were skipped.
        boolean needComma = false;

        // Example: with only categoryGuid g1 and title Milk set, the output is
        // {"Q":"g1","S":"Milk"}.
        if (GeneralUtility.isValid(categoryGuid)) {
            s.append("\""); s.append("Q");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(categoryGuid);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(listGuidLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("R");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(listGuidLmd);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(title)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("S");  s.append("\"");
            s.append(":");
            // quote adds the surrounding quotes and escapes the title, so a title containing a
            // quote or backslash still yields a valid JSON string.
            s.append(JSONObject.quote(title));
            needComma = true;
        }

        if (GeneralUtility.isValid(titleLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("T");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(titleLmd);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(sortOrder)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("U");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(sortOrder);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(sortOrderLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("V");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(sortOrderLmd);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(status)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("W");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(status);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(statusLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("X");  s.append("\"");
            s.append(":");
            // needComma is not updated here because no field follows this one.
            s.append("\""); s.append(statusLmd);  s.append("\"");
        }

        s.append("}");
        return s.toString();
    }

    /**
     * A missing key leaves its field as it was; a null argument changes nothing.
     */
    public void fromJson(JSONObject jObject) {
        // Each key is read in its own try, so one missing key does not stop the rest. On Android,
        // getString also returns a number value as its text form.
        if (jObject != null) {

            try { this.categoryGuid = jObject.getString("Q"); } catch (JSONException ignored) { }

            try { this.listGuidLmd = jObject.getString("R"); } catch (JSONException ignored) { }

            try { this.title = jObject.getString("S"); } catch (JSONException ignored) { }

            try { this.titleLmd = jObject.getString("T"); } catch (JSONException ignored) { }

            try { this.sortOrder = jObject.getString("U"); } catch (JSONException ignored) { }

            try { this.sortOrderLmd = jObject.getString("V"); } catch (JSONException ignored) { }

            try { this.status = jObject.getString("W"); } catch (JSONException ignored) { }

            try { this.statusLmd = jObject.getString("X"); } catch (JSONException ignored) { }
        }
    }

    public String getCategoryGuid() {
        return categoryGuid;
    }

    public void setCategoryGuid(String categoryGuid) {
        this.categoryGuid = categoryGuid;
    }

    public String getListGuidLmd() {
        return listGuidLmd;
    }

    public void setListGuidLmd(String listGuidLmd) {
        this.listGuidLmd = listGuidLmd;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleLmd() {
        return titleLmd;
    }

    public void setTitleLmd(String titleLmd) {
        this.titleLmd = titleLmd;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getSortOrderLmd() {
        return sortOrderLmd;
    }

    public void setSortOrderLmd(String sortOrderLmd) {
        this.sortOrderLmd = sortOrderLmd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusLmd() {
        return statusLmd;
    }

    public void setStatusLmd(String statusLmd) {
        this.statusLmd = statusLmd;
    }
}
