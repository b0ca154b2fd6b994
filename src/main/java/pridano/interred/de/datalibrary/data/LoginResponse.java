/*
 * Holds the outcome of a login as plain mutable fields, each set through its setter and read back
 * through its getter. Message and id start as empty strings and the permissions as an empty list,
 * so they are non-null until a setter stores null; first and last name start as null, and both
 * flags start as false.
 */
package pridano.interred.de.datalibrary.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a login: success, the server's message, the user's id and names, and the
 * permissions granted.
 */
public class LoginResponse {
    private boolean success;
    private String message = "";
    private String plenigoId = "";
    private boolean needsToBeOfferedAbo;
    private List<String> permission = new ArrayList<>();
    private String firstname;
    private String lastname;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPlenigoId() {
        return plenigoId;
    }

    public void setPlenigoId(String plenigoId) {
        this.plenigoId = plenigoId;
    }

    public boolean getNeedsToBeOfferedAbo() {
        return needsToBeOfferedAbo;
    }

    public void setNeedsToBeOfferedAbo(boolean needsToBeOfferedAbo) {
        this.needsToBeOfferedAbo = needsToBeOfferedAbo;
    }

    public List<String> getPermission() {
        return permission;
    }

    /**
     * Stores the given list itself in place of the default empty list.
     */
    public void setPermission(List<String> permission) {
        this.permission = permission;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }
}
