package com.ralnerex.messenger;

/**
 * The main account's login and profile: user name, password, sign-in options, sign-up details
 * (e-mail, gender, birth date, newsletter), the chosen presence status and text, and the session
 * hash the server hands out after login.
 */
public final class Credentials {

    private final String username;
    private String password;
    private boolean silent;
    private boolean remember;
    private boolean autoLogin;
    private String email = "";
    private char gender = 'M';
    private int birthDay = 1;
    private int birthMonth = 1;
    private int birthYear = 1970;
    private boolean newsletter;
    private PresenceStatus status = PresenceStatus.ONLINE;
    private String statusText = "";
    private String hash;
    private boolean created;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public final String getUsername() {
        return username;
    }

    /** Same as {@link #getUsername()}. */
    public final String getUser() {
        return getUsername();
    }

    public final String getPassword() {
        return password;
    }

    /** @return true when the password changed */
    public final boolean setPassword(String password) {
        boolean changed = !password.equals(this.password);
        this.password = password;
        return changed;
    }

    /** Whether the user signs in invisibly ("silent login"). */
    public final boolean isSilent() {
        return silent;
    }

    public final void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Whether the password is stored with the settings. */
    public final boolean isRemember() {
        return remember;
    }

    public final void setRemember(boolean remember) {
        this.remember = remember;
    }


    public final void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public final String getEmail() {
        return email;
    }

    /** @return true when the e-mail address changed */
    public final boolean setEmail(String email) {
        boolean changed = !email.equals(this.email);
        this.email = email;
        return changed;
    }

    /** 'M' or 'F'. */
    public final char getGender() {
        return gender;
    }

    public final void setGender(char gender) {
        this.gender = gender;
    }

    public final void setBirthDay(int day) {
        this.birthDay = day;
    }

    public final void setBirthMonth(int month) {
        this.birthMonth = month;
    }

    public final void setBirthYear(int year) {
        this.birthYear = year;
    }

    /** The birth date as "YYYY-MM-DD". */
    public final String getBirthDate() {
        StringBuffer b = new StringBuffer();
        b.append(birthYear).append('-');
        if (birthMonth < 10) {
            b.append('0');
        }
        b.append(birthMonth).append('-');
        if (birthDay < 10) {
            b.append('0');
        }
        b.append(birthDay);
        return b.toString();
    }

    public final boolean wantsNewsletter() {
        return newsletter;
    }

    /** @return true when the choice changed */
    public final boolean setNewsletter(boolean newsletter) {
        boolean changed = newsletter != this.newsletter;
        this.newsletter = newsletter;
        return changed;
    }

    public final PresenceStatus getStatus() {
        return status;
    }

    public final void setStatus(PresenceStatus status) {
        this.status = status;
    }

    public final boolean isInvisible() {
        return status == PresenceStatus.INVISIBLE;
    }

    /**
     * The personal status text.
     * @param prompt when true and no text is set, the "click here" prompt is returned instead of ""
     */
    public final String getStatusText(boolean prompt) {
        if (prompt && statusText.length() == 0) {
            return UiTheme.getInstance().getString("%TXT_CLICKHERE_PM%");
        }
        return statusText;
    }

    /**
     * Sets the personal status text; null clears it.
     * @param trim whether surrounding blanks are removed
     */
    public final void setStatusText(String text, boolean trim) {
        if (text == null) {
            statusText = "";
        } else {
            statusText = trim ? text.trim() : text;
        }
    }

    /** The session hash from the server, or null before login. */
    public final String getHash() {
        return hash;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    /** Whether the server has accepted a login (a session hash is known). */
    public final boolean isLoggedIn() {
        return hash != null;
    }

    /**
     * Whether the server takes a custom status text for this account.
     * @param requireLogin when true, only once logged in (the text is sent with the session hash)
     */
    public final boolean isCustomServer(boolean requireLogin) {
        return !requireLogin || isLoggedIn();
    }


    public final void setCreated(boolean created) {
        this.created = created;
    }
}
