/*
 * Holds a user profile as a serializable record: name, email, photo_url, provider ids, flags,
 * device, timestamps, old-data count and first entry, premium flag and locale. Fields are private
 * and exposed only through getters, with no setters, so a User's values come only from the
 * constructor that made it. The no-arg constructor keeps the field initializers, while the full
 * constructor replaces every one of them.
 */
package com.jaldenix.quickmemo.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class User implements Serializable {
    private String fullname;
    private String email;
    private String photo_url;
    private List<String> provider_id;
    private boolean is_migrated = false;
    private boolean do_reset;
    private String device;
    private Date created_at;
    private Date last_signin;
    private Date last_access;
    /**
     * Starts at -1 rather than 0, so a user made by the no-arg constructor can be told apart from
     * one given a count of zero.
     */
    private int olddata_count = -1;
    private String olddata_first;
    private boolean premium = false;
    private String locale = null;

    public User(){}

    public User(String fullname, String email, String photo_url, List<String>provider_id,
                boolean is_migrated, boolean do_reset, String device,
                Date created_at, Date last_signin, Date last_access,
                int olddata_count, String olddata_first, boolean premium, String locale) {
        this.fullname = fullname;
        this.email = email;
        this.photo_url = photo_url;
        // Stores the caller's list reference itself, so later changes to that list show up through
        // getProvider_id.
        this.provider_id = provider_id;
        this.is_migrated = is_migrated;
        this.do_reset = do_reset;
        this.device = device;
        this.created_at = created_at;
        this.last_signin = last_signin;
        this.last_access = last_access;
        this.olddata_count = olddata_count;
        this.olddata_first = olddata_first;
        this.premium = premium;
        this.locale = locale;
    }

    public String getFullname(){ return fullname; }
    public String getEmail(){ return email; }
    public String getPhoto_url() { return photo_url ;}
    public List<String> getProvider_id() { return provider_id ;}
    public boolean isIs_migrated() { return is_migrated; }
    public boolean isDo_reset() { return do_reset; }
    public String getDevice() { return device; }
    public Date getCreated_at() { return created_at; }
    public Date getLast_signin() { return last_signin; }
    public Date getLast_access() { return last_access; }
    public int getOlddata_count() { return olddata_count; }
    public String getOlddata_first() { return olddata_first; }
    public boolean isPremium() { return premium; }
    public String getLocale() { return locale; }

    @Override
    public String toString() {
        // Returns only fullname; String.format renders a null name as the text "null".
        return String.format("%s",fullname);
    }

}
