/*
 * Holds one list's sync data as string fields plus nested category, item and user-list DTOs, and
 * converts it to and from a compact JSON object whose keys are short codes such as "C", "DD" and
 * "N". toJson builds the text by hand. It writes a key only when its field passes
 * GeneralUtility.isValid or its list is non-empty, and it lets each nested element write its own
 * object. fromJson reads the same keys back from an org.json JSONObject, skipping any key that is
 * absent or fails to read, and rebuilds the nested lists through each element type's fromJson.
 * SyncDto nests these objects in its own array, calling toJson and fromJson on each list, so the
 * keys here must match in both methods.
 */
package com.solsavio.choreslistfrgoog.dto;

import com.solsavio.choreslistfrgoog.utility.GeneralUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field starts as null, and null fields and null lists are left out of toJson output, so an
 * unset field and one that fails GeneralUtility.isValid look the same in the JSON text.
 */
public class ListDto {

    /**
     * Each string field maps to one fixed JSON key in both toJson and fromJson; changing a key in
     * one method without the other breaks the round trip.
     */
    private String listGuid = null;
    private String syncStatus = null;
    private String clientsClientDeltaSentToServer = null;
    private String clientsServerDeltaBeforeSync = null;
    private String clientDeltaSyncedWithServer = null;
    private String serverDeltaAfterSync = null;
    private String title = null;
    private String titleLmd = null;
    private String status = null;
    private String statusLmd = null;

    /**
     * toJson omits a list that is null or empty, while fromJson creates a new list, possibly
     * empty, whenever its key holds an array.
     */
    private List<CategoryDto> categories = null;
    private List<ItemDto> items = null;
    private List<UserListDto> userLists = null;

    /**
     * Builds the object text field by field in a fixed key order; needComma records whether
     * anything has been written yet, so a comma goes before every entry but the first. Example:
     * listGuid "g1", title "Mop", nothing else set and an empty categories list yields
     * {"C":"g1","H":"Mop"}; with nothing set the result is {}.
     */
    public String toJson() {
        StringBuilder s = new StringBuilder();
        s.append("{");
        boolean needComma = false;

        if (GeneralUtility.isValid(listGuid)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("C");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(listGuid);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(syncStatus)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("DD");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(syncStatus);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(clientsClientDeltaSentToServer)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("D");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(clientsClientDeltaSentToServer);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(clientsServerDeltaBeforeSync)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("E");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(clientsServerDeltaBeforeSync);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(clientDeltaSyncedWithServer)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("F");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(clientDeltaSyncedWithServer);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(serverDeltaAfterSync)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("G");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(serverDeltaAfterSync);  s.append("\"");
            needComma = true;
        }

        // Only the title goes through JSONObject.quote, which supplies its own surrounding quotes
        // and escapes characters such as quotes and backslashes; the other fields are placed
        // between literal quote marks exactly as they are.
        if (GeneralUtility.isValid(title)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("H");  s.append("\"");
            s.append(":");
            s.append(JSONObject.quote(title));
            needComma = true;
        }

        if (GeneralUtility.isValid(titleLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("I");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(titleLmd);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(status)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("L");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(status);  s.append("\"");
            needComma = true;
        }

        if (GeneralUtility.isValid(statusLmd)) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("M");  s.append("\"");
            s.append(":");
            s.append("\""); s.append(statusLmd);  s.append("\"");
            needComma = true;
        }

        // Each category writes its own object text, and x counts the elements written so a comma
        // goes only between them; two categories give "N":[{...},{...}].
        if (categories != null && categories.size() > 0) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("N");  s.append("\"");
            s.append(":");

            s.append("[");
            int x = 0;
            for (CategoryDto category : categories) {
                if (x > 0) { s.append(","); }
                s.append(category.toJson());
                x++;
            }
            s.append("]");
            needComma = true;
        }

        if (items != null && items.size() > 0) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("O");  s.append("\"");
            s.append(":");

            s.append("[");
            int x = 0;
            for (ItemDto item : items) {
                if (x > 0) { s.append(","); }
                s.append(item.toJson());
                x++;
            }
            s.append("]");
            needComma = true;
        }

        if (userLists != null && userLists.size() > 0) {
            if (needComma) { s.append(","); }
            s.append("\""); s.append("P");  s.append("\"");
            s.append(":");

            s.append("[");
            int x = 0;
            for (UserListDto userList : userLists) {
                if (x > 0) { s.append(","); }
                s.append(userList.toJson());
                x++;
            }
            s.append("]");
        }

        s.append("}");
        return s.toString();
    }

    /**
     * Copies values from the given object into this instance, and a null argument changes nothing.
     * Each key is read in its own try block, so a missing or unreadable key skips only that field
     * and leaves its previous value in place rather than resetting it to null.
     */
    public void fromJson(JSONObject jObject) {
        if (jObject != null) {

            // syncStatus under "DD" is read first, but the read order has no effect because each
            // key sets a separate field.
            try { this.syncStatus = jObject.getString("DD"); } catch (JSONException ignored) { }

            try { this.listGuid = jObject.getString("C"); } catch (JSONException ignored) { }

            try { this.clientsClientDeltaSentToServer = jObject.getString("D"); } catch (JSONException ignored) { }

            try { this.clientsServerDeltaBeforeSync = jObject.getString("E"); } catch (JSONException ignored) { }

            try { this.clientDeltaSyncedWithServer = jObject.getString("F"); } catch (JSONException ignored) { }

            try { this.serverDeltaAfterSync = jObject.getString("G"); } catch (JSONException ignored) { }

            try { this.title = jObject.getString("H"); } catch (JSONException ignored) { }

            try { this.titleLmd = jObject.getString("I"); } catch (JSONException ignored) { }

            try { this.status = jObject.getString("L"); } catch (JSONException ignored) { }

            try { this.statusLmd = jObject.getString("M"); } catch (JSONException ignored) { }

            // When "N" holds an array, the categories list is replaced with a fresh one, even for
            // an empty array; a missing key keeps the old list.
            try {
                JSONArray arrJson = jObject.getJSONArray("N");
                if (arrJson != null) {
                    this.categories = new ArrayList<CategoryDto>();
                    JSONObject catObj;
                    int arrJsonCount = arrJson.length();
                    for (int x = 0; x < arrJsonCount; x++) {
                        // An element that is not a JSON object makes getJSONObject throw before
                        // anything is added, so that element is dropped and the loop moves on to
                        // the next index; the remaining elements keep their array order.
                        try {
                            catObj = arrJson.getJSONObject(x);
                            CategoryDto catDto = new CategoryDto();
                            this.categories.add(catDto);
                            catDto.fromJson(catObj);
                        } catch (JSONException ignored) { }
                    }
                }
            }
            catch (JSONException ignored) { }

            // Items under "O" and user lists under "P" follow the same pattern as categories.
            try {
                JSONArray arrJson = jObject.getJSONArray("O");
                if (arrJson != null) {
                    this.items = new ArrayList<ItemDto>();
                    JSONObject itemObj;
                    int arrJsonCount = arrJson.length();
                    for (int x = 0; x < arrJsonCount; x++) {
                        try {
                            itemObj = arrJson.getJSONObject(x);
                            ItemDto itemDto = new ItemDto();
                            this.items.add(itemDto);
                            itemDto.fromJson(itemObj);
                        } catch (JSONException ignored) { }
                    }
                }
            }
            catch (JSONException ignored) { }

            try {
                JSONArray arrJson = jObject.getJSONArray("P");
                if (arrJson != null) {
                    this.userLists = new ArrayList<UserListDto>();
                    JSONObject userListObj;
                    int arrJsonCount = arrJson.length();
                    for (int x = 0; x < arrJsonCount; x++) {
                        try {
                            userListObj = arrJson.getJSONObject(x);
                            UserListDto userListDto = new UserListDto();
                            this.userLists.add(userListDto);
                            userListDto.fromJson(userListObj);
                        } catch (JSONException ignored) { }
                    }
                }
            }
            catch (JSONException ignored) { }
        }
    }

    /**
     * Debug text listing every field, with nulls included, as name='value'; the three lists print
     * through List.toString, which calls each element's toString.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("ListDto");
        sb.append("{listGuid='").append(listGuid).append('\'');
        sb.append(", syncStatus='").append(syncStatus).append('\'');
        sb.append(", clientsClientDeltaSentToServer='").append(clientsClientDeltaSentToServer).append('\'');
        sb.append(", clientsServerDeltaBeforeSync='").append(clientsServerDeltaBeforeSync).append('\'');
        sb.append(", clientDeltaSyncedWithServer='").append(clientDeltaSyncedWithServer).append('\'');
        sb.append(", serverDeltaAfterSync='").append(serverDeltaAfterSync).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", titleLmd='").append(titleLmd).append('\'');
        sb.append(", status='").append(status).append('\'');
        sb.append(", statusLmd='").append(statusLmd).append('\'');
        sb.append(", categories=").append(categories);
        sb.append(", items=").append(items);
        sb.append(", userLists=").append(userLists);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The getters and setters give direct access with no checks, and a string set here is
     * serialized by toJson only if it passes GeneralUtility.isValid.
     */
    public String getListGuid() {
        return listGuid;
    }

    public void setListGuid(String listGuid) {
        this.listGuid = listGuid;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getClientsClientDeltaSentToServer() {
        return clientsClientDeltaSentToServer;
    }

    public void setClientsClientDeltaSentToServer(String clientsClientDeltaSentToServer) {
        this.clientsClientDeltaSentToServer = clientsClientDeltaSentToServer;
    }

    public String getClientsServerDeltaBeforeSync() {
        return clientsServerDeltaBeforeSync;
    }

    public void setClientsServerDeltaBeforeSync(String clientsServerDeltaBeforeSync) {
        this.clientsServerDeltaBeforeSync = clientsServerDeltaBeforeSync;
    }

    public String getClientDeltaSyncedWithServer() {
        return clientDeltaSyncedWithServer;
    }

    public void setClientDeltaSyncedWithServer(String clientDeltaSyncedWithServer) {
        this.clientDeltaSyncedWithServer = clientDeltaSyncedWithServer;
    }

    public String getServerDeltaAfterSync() {
        return serverDeltaAfterSync;
    }

    public void setServerDeltaAfterSync(String serverDeltaAfterSync) {
        this.serverDeltaAfterSync = serverDeltaAfterSync;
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

    /**
     * Returns the live list, so adding to it changes what the next toJson writes.
     */
    public List<CategoryDto> getCategories() {
        return categories;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list appear in
     * the next toJson.
     */
    public void setCategories(List<CategoryDto> categories) {
        this.categories = categories;
    }

    public List<ItemDto> getItems() {
        return items;
    }

    public void setItems(List<ItemDto> items) {
        this.items = items;
    }

    public List<UserListDto> getUserLists() {
        return userLists;
    }

    public void setUserLists(List<UserListDto> userLists) {
        this.userLists = userLists;
    }
}
