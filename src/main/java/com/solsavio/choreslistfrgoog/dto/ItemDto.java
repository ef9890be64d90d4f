/*
 * Holds one item's values as strings and converts them to and from a compact JSON object whose
 * keys are short codes rather than the field names. toJson builds the text by hand, writing a
 * field only when GeneralUtility.isValid accepts it. fromJson reads the same twenty keys back into
 * the fields, so the two methods must keep the same field-to-key mapping for a round trip to work.
 * Each value field is paired with a companion whose name ends in Lmd, and each companion travels
 * under its own key. The object is mutable and shares no state with other instances, and toString
 * gives a readable dump that uses the Java field names.
 */
package com.solsavio.choreslistfrgoog.dto;

import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is a String, including numeric-looking ones such as sortOrder and quantity, so
 * values are never parsed or range-checked here; the isValid test in toJson is the only filter
 * applied.
 */
public class ItemDto {
    /**
     * Each field maps to exactly one fixed JSON key, used identically in toJson and fromJson;
     * renaming a field is harmless, but changing a key means JSON written with the old key is no
     * longer read back into that field.
     */
    private String itemGuid;
    private String categoryGuid;
    private String categoryGuidLmd;
    private String listGuidLmd;
    private String title;
    private String titleLmd;
    private String sortOrder;
    private String sortOrderLmd;
    private String notes;
    private String notesLmd;
    private String state;
    private String stateLmd;
    private String quantity;
    private String quantityLmd;
    private String measurementAmount;
    private String measurementAmountLmd;
    private String measurementUnit;
    private String measurementUnitLmd;
    private String status;
    private String statusLmd;

    /**
     * Appends one entry per field in a fixed order, skipping any field that fails
     * GeneralUtility.isValid instead of writing it as null. For example, with only itemGuid "abc"
     * and title "Milk" set, the result is {"Y":"abc","AA":"Milk"}. When no field passes, the
     * result is {}.
     */
    public String toJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        // Turns true once any entry has been written, so each later entry is preceded by a comma
        // and the first one is not; this keeps the output free of leading or doubled commas
        // whichever subset of fields is present.
        boolean delimit = false;

        if (GeneralUtility.isValid(this.itemGuid)) {
            if (delimit) {
                sb.append(",");
            }

            // For this and the other non-text fields, the value is placed between literal quote
            // marks exactly as stored, with no escaping applied, so it reaches the output
            // character for character.
            sb.append("\"");
            sb.append("Y");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.itemGuid);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.categoryGuid)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("Q");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.categoryGuid);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.categoryGuidLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("Z");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.categoryGuidLmd);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.listGuidLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("R");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.listGuidLmd);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.title)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AA");
            sb.append("\"");
            sb.append(":");
            // Free-text values go through JSONObject.quote, which supplies the surrounding quotes
            // itself and escapes quote marks, backslashes and control characters. A title of He
            // said "hi" becomes "He said \"hi\"". Only title, notes, quantity, measurementAmount
            // and measurementUnit take this path.
            sb.append(JSONObject.quote(this.title));

            delimit = true;
        }

        if (GeneralUtility.isValid(this.titleLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AB");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.titleLmd);
            sb.append("\"");

            delimit = true;
        }

        // sortOrder is written as text, so a sort order of 10 appears as "AC":"10" rather than as
        // a JSON number; readers get it back as a string.
        if (GeneralUtility.isValid(this.sortOrder)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AC");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.sortOrder);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.sortOrderLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AD");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.sortOrderLmd);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.notes)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AE");
            sb.append("\"");
            sb.append(":");
            sb.append(JSONObject.quote(this.notes));

            delimit = true;
        }

        if (GeneralUtility.isValid(this.notesLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AF");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.notesLmd);
            sb.append("\"");

            delimit = true;
        }

        // state and stateLmd are written between notesLmd and quantity, so the output order does
        // not follow the key codes; this is harmless because fromJson looks each value up by key
        // rather than by position.
        if (GeneralUtility.isValid(this.state)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AT");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.state);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.stateLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AU");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.stateLmd);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.quantity)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AG");
            sb.append("\"");
            sb.append(":");
            sb.append(JSONObject.quote(this.quantity));

            delimit = true;
        }

        if (GeneralUtility.isValid(this.quantityLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AH");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.quantityLmd);
            sb.append("\"");

            delimit = true;
        }

        // Because the amount is quoted as text, a value such as 1.5 is written as "AI":"1.5", a
        // JSON string rather than a number.
        if (GeneralUtility.isValid(this.measurementAmount)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AI");
            sb.append("\"");
            sb.append(":");
            sb.append(JSONObject.quote(this.measurementAmount));

            delimit = true;
        }

        if (GeneralUtility.isValid(this.measurementAmountLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AJ");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.measurementAmountLmd);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.measurementUnit)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AK");
            sb.append("\"");
            sb.append(":");
            sb.append(JSONObject.quote(this.measurementUnit));

            delimit = true;
        }

        if (GeneralUtility.isValid(this.measurementUnitLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AL");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.measurementUnitLmd);
            sb.append("\"");

            delimit = true;
        }

        if (GeneralUtility.isValid(this.status)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AM");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.status);
            sb.append("\"");

            delimit = true;
        }

        // As the final entry, this block does not set delimit to true. Any entry appended after it
        // must set delimit here too, or the new entry would follow statusLmd without a comma.
        if (GeneralUtility.isValid(this.statusLmd)) {
            if (delimit) {
                sb.append(",");
            }

            sb.append("\"");
            sb.append("AN");
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(this.statusLmd);
            sb.append("\"");
        }

        // The closing brace is appended whether or not any entry was written, so the result is
        // always an object.
        sb.append("}");

        return sb.toString();
    }

    /**
     * Copies values from jo into this instance using the same keys toJson writes. Each key is read
     * in its own try block, so a missing key (org.json's getString throws JSONException) skips
     * only that field while the rest still load. Fields are overwritten, never cleared: a key
     * absent from jo leaves the field at its previous value. Reusing an instance therefore keeps
     * earlier values for missing keys, and a null argument changes nothing.
     */
    public void fromJson(JSONObject jo) {
        if (jo != null) {
            try {
                // The empty catch is how a missing key is skipped; the field keeps its current
                // value, which is null on a fresh instance.
                this.itemGuid = jo.getString("Y");
            } catch (JSONException e) {
            }

            try {
                this.categoryGuid = jo.getString("Q");
            } catch (JSONException e) {
            }

            try {
                this.categoryGuidLmd = jo.getString("Z");
            } catch (JSONException e) {
            }

            try {
                this.listGuidLmd = jo.getString("R");
            } catch (JSONException e) {
            }

            try {
                this.title = jo.getString("AA");
            } catch (JSONException e) {
            }

            try {
                this.titleLmd = jo.getString("AB");
            } catch (JSONException e) {
            }

            try {
                this.sortOrder = jo.getString("AC");
            } catch (JSONException e) {
            }

            try {
                this.sortOrderLmd = jo.getString("AD");
            } catch (JSONException e) {
            }

            try {
                this.notes = jo.getString("AE");
            } catch (JSONException e) {
            }

            try {
                this.notesLmd = jo.getString("AF");
            } catch (JSONException e) {
            }

            try {
                // Lookups are by key, so these blocks need not follow the order in which toJson
                // writes the keys.
                this.state = jo.getString("AT");
            } catch (JSONException e) {
            }

            try {
                this.stateLmd = jo.getString("AU");
            } catch (JSONException e) {
            }

            try {
                this.quantity = jo.getString("AG");
            } catch (JSONException e) {
            }

            try {
                this.quantityLmd = jo.getString("AH");
            } catch (JSONException e) {
            }

            try {
                this.measurementAmount = jo.getString("AI");
            } catch (JSONException e) {
            }

            try {
                this.measurementAmountLmd = jo.getString("AJ");
            } catch (JSONException e) {
            }

            try {
                this.measurementUnit = jo.getString("AK");
            } catch (JSONException e) {
            }

            try {
                this.measurementUnitLmd = jo.getString("AL");
            } catch (JSONException e) {
            }

            try {
                this.status = jo.getString("AM");
            } catch (JSONException e) {
            }

            try {
                this.statusLmd = jo.getString("AN");
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Lists every field under its Java name rather than its JSON key, including unset ones.
     * StringBuffer.append writes a null String as the text null, so a fresh instance prints
     * itemGuid='null' and likewise for the other fields.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("ItemDto");
        sb.append("{itemGuid='").append(itemGuid).append('\'');
        sb.append(", categoryGuid='").append(categoryGuid).append('\'');
        sb.append(", categoryGuidLmd='").append(categoryGuidLmd).append('\'');
        sb.append(", listGuidLmd='").append(listGuidLmd).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", titleLmd='").append(titleLmd).append('\'');
        sb.append(", sortOrder='").append(sortOrder).append('\'');
        sb.append(", sortOrderLmd='").append(sortOrderLmd).append('\'');
        sb.append(", notes='").append(notes).append('\'');
        sb.append(", notesLmd='").append(notesLmd).append('\'');
        sb.append(", state='").append(state).append('\'');
        sb.append(", stateLmd='").append(stateLmd).append('\'');
        sb.append(", quantity='").append(quantity).append('\'');
        sb.append(", quantityLmd='").append(quantityLmd).append('\'');
        sb.append(", measurementAmount='").append(measurementAmount).append('\'');
        sb.append(", measurementAmountLmd='").append(measurementAmountLmd).append('\'');
        sb.append(", measurementUnit='").append(measurementUnit).append('\'');
        sb.append(", measurementUnitLmd='").append(measurementUnitLmd).append('\'');
        sb.append(", status='").append(status).append('\'');
        sb.append(", statusLmd='").append(statusLmd).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Accessors store and return references with no checks or copying of their own; a value set
     * through them is written by toJson only if it passes GeneralUtility.isValid.
     */
    public String getItemGuid() {
        return itemGuid;
    }

    /**
     * itemGuid is one of the fields toJson writes without escaping, so the stored text goes into
     * the output as given.
     */
    public void setItemGuid(String itemGuid) {
        this.itemGuid = itemGuid;
    }

    public String getCategoryGuid() {
        return categoryGuid;
    }

    public void setCategoryGuid(String categoryGuid) {
        this.categoryGuid = categoryGuid;
    }

    public String getCategoryGuidLmd() {
        return categoryGuidLmd;
    }

    public void setCategoryGuidLmd(String categoryGuidLmd) {
        this.categoryGuidLmd = categoryGuidLmd;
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

    /**
     * title is escaped by toJson through JSONObject.quote, so text containing quote marks or line
     * breaks still yields valid JSON.
     */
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

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotesLmd() {
        return notesLmd;
    }

    public void setNotesLmd(String notesLmd) {
        this.notesLmd = notesLmd;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateLmd() {
        return stateLmd;
    }

    public void setStateLmd(String stateLmd) {
        this.stateLmd = stateLmd;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getQuantityLmd() {
        return quantityLmd;
    }

    public void setQuantityLmd(String quantityLmd) {
        this.quantityLmd = quantityLmd;
    }

    public String getMeasurementAmount() {
        return measurementAmount;
    }

    /**
     * The amount and its unit are kept as separate strings and written under separate keys;
     * nothing here checks that one is set when the other is.
     */
    public void setMeasurementAmount(String measurementAmount) {
        this.measurementAmount = measurementAmount;
    }

    public String getMeasurementAmountLmd() {
        return measurementAmountLmd;
    }

    public void setMeasurementAmountLmd(String measurementAmountLmd) {
        this.measurementAmountLmd = measurementAmountLmd;
    }

    public String getMeasurementUnit() {
        return measurementUnit;
    }

    public void setMeasurementUnit(String measurementUnit) {
        this.measurementUnit = measurementUnit;
    }

    public String getMeasurementUnitLmd() {
        return measurementUnitLmd;
    }

    public void setMeasurementUnitLmd(String measurementUnitLmd) {
        this.measurementUnitLmd = measurementUnitLmd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * To add a field, give it its own block in toJson with a key not used by the twenty here, a
     * matching lookup in fromJson and a line in toString. Without those three additions, the field
     * is left out of the JSON and the dump.
     */
    public String getStatusLmd() {
        return statusLmd;
    }

    public void setStatusLmd(String statusLmd) {
        this.statusLmd = statusLmd;
    }
}
