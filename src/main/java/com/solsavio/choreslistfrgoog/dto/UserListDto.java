/*
 * Holds an email id and four values (sort order, owner status, status and app id), each with a
 * matching Lmd string, and converts them to and from a JSON object with short keys. toJson writes
 * only the set values, in a fixed key order, and fromJson reads the same keys from an org.json
 * JSONObject. ListDto writes these objects into its "P" array and builds them from that array's
 * entries.
 */
package com.solsavio.choreslistfrgoog.dto;

import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListDto {

    /**
     * Every field starts as null and stays out of toJson output until it is set to a value that
     * passes GeneralUtility.isValid.
     */
    private String emailId = null;
    private String sortOrder = null;
    private String sortOrderLmd = null;
    private String ownerStatus = null;
    private String ownerStatusLmd = null;
    private String status = null;
    private String statusLmd = null;
    private String appId = null;
    private String appIdLmd = null;

    /**
     * Writes the set fields in the order AO, J, K, AP, AQ, AR, AS, AV, AW, putting a comma before
     * each one after the first. Example: emailId "x" and status "1" give {"AO":"x","AR":"1"}.
     */
    public String toJson() {
        StringBuilder s = new StringBuilder();
        s.append("{");
        boolean needComma = false;

        // Only the email goes through JSONObject.quote, which adds the quotes and escapes
        // characters inside the value; the other values are placed between plain quote marks
        // unchanged.
        if (GeneralUtility.isValid(emailId)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("AO");  s.append("\"");
            s.append(":");
            s.append(JSONObject.quote(emailId));
            needComma = true;
        }

        if (GeneralUtility.isValid(sortOrder)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("J");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(sortOrder);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(sortOrderLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("K");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(sortOrderLmd);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(ownerStatus)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("AP");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(ownerStatus);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(ownerStatusLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("AQ");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(ownerStatusLmd);  s.append("\"");
            needComma = true;
        }

        // This status uses key "AR", while ListDto's field of the same name uses "L", so keep the
        // two apart when editing keys.
        if (GeneralUtility.isValid(status)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("AR");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(status);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(statusLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("AS");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(statusLmd);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(appId)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("AV");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(appId);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(appIdLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("AW");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(appIdLmd);  s.append("\"");
        }

        s.append("}");
        return s.toString();
    }

    /**
     * Fills fields from the given object, and null input changes nothing. Each key is read on its
     * own, so a missing or unreadable key skips only that field and leaves its previous value in
     * place instead of clearing it.
     */
    public void fromJson(JSONObject jObject) {
        if (jObject != null) {

            // The email comes back as the plain string, with the escapes that JSONObject.quote
            // added in toJson undone by the parser.
            try { this.emailId = jObject.getString("AO"); } catch (JSONException ignored) { }

            try { this.sortOrder = jObject.getString("J"); } catch (JSONException ignored) { }

            try { this.sortOrderLmd = jObject.getString("K"); } catch (JSONException ignored) { }

            try { this.ownerStatus = jObject.getString("AP"); } catch (JSONException ignored) { }

            try { this.ownerStatusLmd = jObject.getString("AQ"); } catch (JSONException ignored) { }

            try { this.status = jObject.getString("AR"); } catch (JSONException ignored) { }

            try { this.statusLmd = jObject.getString("AS"); } catch (JSONException ignored) { }

            try { this.appId = jObject.getString("AV"); } catch (JSONException ignored) { }

            try { this.appIdLmd = jObject.getString("AW"); } catch (JSONException ignored) { }
        }
    }

    /**
     * Debug text listing all nine fields as name='value', with an unset field shown as the word
     * null.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("UserListDto");
        sb.append("{emailId='").append(emailId).append('\'');
        sb.append(", sortOrder='").append(sortOrder).append('\'');
        sb.append(", sortOrderLmd='").append(sortOrderLmd).append('\'');
        sb.append(", ownerStatus='").append(ownerStatus).append('\'');
        sb.append(", ownerStatusLmd='").append(ownerStatusLmd).append('\'');
        sb.append(", status='").append(status).append('\'');
        sb.append(", statusLmd='").append(statusLmd).append('\'');
        sb.append(", appId='").append(appId).append('\'');
        sb.append(", appIdLmd='").append(appIdLmd).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Plain accessors with no checks; a value set here is written by toJson only if it passes
     * GeneralUtility.isValid.
     */
    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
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

    public String getOwnerStatus() {
        return ownerStatus;
    }

    public void setOwnerStatus(String ownerStatus) {
        this.ownerStatus = ownerStatus;
    }

    public String getOwnerStatusLmd() {
        return ownerStatusLmd;
    }

    public void setOwnerStatusLmd(String ownerStatusLmd) {
        this.ownerStatusLmd = ownerStatusLmd;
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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppIdLmd() {
        return appIdLmd;
    }

    public void setAppIdLmd(String appIdLmd) {
        this.appIdLmd = appIdLmd;
    }
}
