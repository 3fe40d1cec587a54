package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.UiTheme;

/**
 * One login on an IM network, held under the main account: network, user id, password,
 * nickname, sign-in options, its state and the contact groups the server reported for it.
 * States: 0 offline, 1 signing in, 2 online, 3 sign-in failed, 4 signing out.
 */
public class Account {

    public static final int OFFLINE = 0;
    public static final int SIGNING_IN = 1;
    public static final int ONLINE = 2;

    private final NetworkType network;
    private String userId;
    private String nickname;
    private String password = "";
    private boolean autoSignIn = true;
    private int state = OFFLINE;
    private boolean manualSignOut;
    private final Vector groups = new Vector();
    private String hash;
    private String networkName; // the server's name of the network, shown for one this client does not support

    public Account(NetworkType network, String userId) {
        this.network = network;
        this.userId = userId;
    }

    public final NetworkType getNetwork() {
        return network;
    }

    /** Same as {@link #getNetwork()}. */
    public final NetworkType getNetworkType() {
        return getNetwork();
    }

    public final String getUserId() {
        return userId;
    }

    /** Same as {@link #getUserId()}. */
    public final String getLogin() {
        return getUserId();
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /** The nickname, or null when none is set. */
    public final String getNickname() {
        return nickname;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** The nickname when one is set, else the user id. */
    public final String getDisplayName() {
        return nickname != null && nickname.length() > 0 ? nickname : userId;
    }

    public final void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    /** The network's display name, from the text %TXT_[icon name]%; an unsupported one as the server names it. */
    public final String getNetworkLabel() {
        if (network == NetworkType.UNSUPPORTED && networkName != null) {
            return networkName;
        }
        return UiTheme.getInstance().getString("%TXT_" + network.getIconName().toUpperCase() + "%");
    }

    /** The text that stands for this account in a choice: display name and network. */
    public final String getLabel() {
        return new StringBuffer().append(getDisplayName()).append(" (").append(getNetworkLabel()).append(')').toString();
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final boolean isAutoSignIn() {
        return autoSignIn;
    }

    public final void setAutoSignIn(boolean autoSignIn) {
        this.autoSignIn = autoSignIn;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    /** Whether the account is signed in. */
    public final boolean isConnected() {
        return state == ONLINE;
    }

    /** Whether the account has (or is getting) a session on the server. */
    public final boolean isActive() {
        return state == SIGNING_IN || state == ONLINE;
    }

    /** Whether the server has not yet reported this login (no session hash known). */
    public final boolean isPending() {
        return hash == null;
    }


    public final void setManualSignOut(boolean manualSignOut) {
        this.manualSignOut = manualSignOut;
    }

    /** The contact groups (BuddyGroup) of this account. */
    public final Enumeration getGroups() {
        return groups.elements();
    }

    /** Adds a group, replacing one with the same name. */
    public final void addGroup(BuddyGroup group) {
        for (int i = 0; i < groups.size(); i++) {
            if (((BuddyGroup) groups.elementAt(i)).getName().equals(group.getName())) {
                groups.setElementAt(group, i);
                return;
            }
        }
        groups.addElement(group);
    }

    /** Forgets the groups, e.g. when the account's cached contacts are dropped. */
    public final void clearGroups() {
        groups.removeAllElements();
    }

    /** The account's session hash from the server, or null. */
    public final String getHash() {
        return hash;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    /** A key that names this login among all accounts: network and user id. */
    public final String getKey() {
        return new StringBuffer().append(network.toString().toUpperCase()).append('/').append(userId).toString();
    }

    /** The status the account signs in with: the main account's chosen status. */
    public final PresenceStatus getInitialStatus() {
        Credentials credentials = AppState.getInstance().getCredentials();
        PresenceStatus status = credentials == null ? null : credentials.getStatus();
        return status == null ? PresenceStatus.ONLINE : status;
    }

    /** The account's presence: the chosen status while online, else OFFLINE. */
    public final PresenceStatus getStatus() {
        return state == ONLINE ? getInitialStatus() : PresenceStatus.OFFLINE;
    }

    public String toString() {
        return getKey();
    }
}
