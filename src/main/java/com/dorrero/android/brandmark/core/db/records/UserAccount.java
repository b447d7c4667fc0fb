/*
 * Mirrors the single row of the user table. The stored credentials are loaded when the instance is
 * created and are replaced through a two-step change. setPending keeps a username and client
 * credentials in memory only. confirmPending then supplies the secret, deletes the old row,
 * inserts the new one and reloads the fields from the database. valid reports whether a non-empty
 * secret is held.
 */
package com.dorrero.android.brandmark.core.db.records;

import android.content.ContentValues;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserAccount {
    private final int  attemptLimit = 5;
    private boolean    valid;

    private String     username;
    private String     secret;
    private String     clientId;
    private String     clientPassword;
    private boolean    hasPending = false;
    private String     pendingUsername;
    private String     pendingClientId;
    private String     pendingClientPassword;
    /**
     * -1 means no stored row, which deleteStoredUser treats as nothing to delete.
     */
    private long       rowId;

    private static UserAccount instance;
    private BrandmarkDatabaseHelper database;

    /**
     * Only the first call creates the instance and loads the user; the helper passed on later
     * calls is ignored.
     */
    public static UserAccount getInstance(BrandmarkDatabaseHelper dbHelper) {
        if(instance == null) {
            instance = new UserAccount(dbHelper);
        }
        return instance;
    }

    private UserAccount(BrandmarkDatabaseHelper dbHelper) {
        database = dbHelper;
        this.loadUser();
    }

    /**
     * The insert only happens if the old row was removed; afterwards the fields are reloaded, so
     * they reflect the row read back rather than the arguments.
     */
    private boolean insertUser(String username, String secret, String clientId, String clientPassword) {
        if(this.deleteStoredUser()) {
            ContentValues values = new ContentValues();
            values.put("username", username);
            values.put("password", secret);
            values.put("client_id",clientId);
            values.put("client_password", clientPassword);

            this.rowId = this.database.insert("user", values);
            if(this.rowId != -1)
                return this.loadUser();
        }
        return false;
    }

    // Removes the currently stored user row, if there is one
    private boolean deleteStoredUser() {
        // A delete that reports any count other than one aborts the replacement.
        if(this.rowId != -1) {
            int rowCount = this.database.deleteById("user", this.rowId);
            if(rowCount == 1)
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**
     * Expects five values in the column order above; anything else resets to rowId -1 and empty
     * strings. The stored password goes through setSecret, so an empty password still loads the
     * row but marks the account invalid.
     */
    private boolean loadUser() {
        boolean result = false;

        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("username");
        columns.add("password");
        columns.add("client_id");
        columns.add("client_password");

        List<String> userRow = this.database.queryFirstRow("user", columns);

        if (userRow.size() == 5) {
            this.rowId = Integer.valueOf(userRow.get(0));
            this.username = userRow.get(1);
            this.clientId = userRow.get(3);
            this.clientPassword = userRow.get(4);
            result = true;
            this.valid = this.setSecret(userRow.get(2));
        } else {
            this.rowId = -1;
            this.username = "";
            this.clientId = "";
            this.clientPassword = "";
            // setSecret with an empty string leaves any earlier secret in place and only sets
            // valid to false.
            this.valid = this.setSecret("");
        }

        return result;
    }

    /**
     * Nothing is written until confirmPending, and a second call replaces the pending values.
     */
    public void setPending(String username, String clientId, String clientPassword) {
        this.pendingUsername = username;
        this.pendingClientId = clientId;
        this.pendingClientPassword = clientPassword;
        this.hasPending = true;
    }

    public boolean isValid() {
        return this.valid;
    }

    /**
     * Only the empty string is refused; null is accepted and counts as valid, because only
     * equality with "" is tested.
     */
    public boolean setSecret(String secret) {
        boolean result = false;
        if(!Objects.equals(secret, "")) {
            this.secret = secret;
            result = true;
        }
        this.valid = result;
        return result;
    }

    public String getUsername() {
        return this.username;
    }

    /**
     * The pending flag is cleared before the insert, so a failed insert needs a new setPending
     * call before a retry.
     */
    public boolean confirmPending(String secret) {
        if(this.hasPending) {
            this.hasPending = false;
            return this.insertUser(this.pendingUsername, secret,
                                    this.pendingClientId, this.pendingClientPassword);
        }
        else
            return false;
    }

    public String getSecret() {
        return this.secret;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getClientPassword() { return this.clientPassword; }
}
