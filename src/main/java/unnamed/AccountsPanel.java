package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.UiTheme;

/**
 * The account list on the settings_accounts_main panel: the RALNEREX master login first, then
 * one row per IM account, then an "add" row. FIRE on a row asks the controller to edit it
 * (code 2 with the Credentials or Account), on the add row to add an account (code 66).
 */
public final class AccountsPanel implements CommandListener {
    private final AppState appState;
    private final Container panel;
    /** The rows this panel put on the panel, the add row last. */
    private final Vector rows = new Vector();
    private TextItem addRow;

    public AccountsPanel(AppState appState, Container panel) {
        this.appState = appState;
        this.panel = panel;
        refresh();
    }

    /** Builds the rows again from the stored login and accounts, keeping the focused entry. */
    public void refresh() {
        MainScreen screen = appState.getMainScreen();
        Object focusedData = null;
        boolean hadFocus = false;
        if (screen != null && rows.contains(screen.getFocused())) {
            hadFocus = true;
            focusedData = ((TextItem) screen.getFocused()).getData();
        }
        detach();
        Credentials credentials = appState.getCredentials();
        if (credentials != null) {
            addRow(new StringBuffer().append("`istatus_normal_ralnerex` ").append(credentials.getUsername()).toString(), credentials);
        }
        Enumeration accounts = appState.getAccounts().elements();
        while (accounts.hasMoreElements()) {
            Account account = (Account) accounts.nextElement();
            addRow(accountText(account), account);
        }
        addRow = new TextItem("addaccount", "+ " + UiTheme.getInstance().getString("%TXT_ADD%"), this);
        addRow.setFocusable(true);
        rows.addElement(addRow);
        panel.addItem(addRow);
        panel.layoutItems();
        if (hadFocus) {
            TextItem row = findRow(focusedData);
            screen.focus(row != null ? row : (TextItem) rows.firstElement());
        }
    }

    /** Adds a row for an account that has none yet, above the add row. */
    public void add(Account account) {
        if (findRow(account) != null) {
            return;
        }
        TextItem row = createRow(accountText(account), account);
        rows.insertElementAt(row, rows.size() - 1);
        panel.insert(row, panel.getChildren().indexOf(addRow));
        panel.layoutItems();
    }

    /** The account of the focused row, or null on the master login row, the add row, or no row. */
    public Account getSelectedAccount() {
        Object data = getFocusedData();
        return data instanceof Account ? (Account) data : null;
    }

    /** Same as getSelectedAccount(). */
    public Account getSelected() {
        return getSelectedAccount();
    }

    /** Whether a login or account row (not the add row) has the focus. */
    public boolean hasEntry() {
        return getFocusedData() != null;
    }

    /** Takes this panel's rows off the panel. */
    public void detach() {
        for (int i = 0; i < rows.size(); i++) {
            panel.remove((Component) rows.elementAt(i));
        }
        rows.removeAllElements();
    }

    public void handleCommand(MenuCommand command) {
        if (!rows.contains(command.getSource())) {
            return;
        }
        CommandListener controller = appState.getEventHandler();
        Object data = ((TextItem) command.getSource()).getData();
        if (command.getSource() == addRow) {
            controller.handleCommand(new MenuCommand(appState.getMainScreen(), 66, null));
        } else {
            controller.handleCommand(new MenuCommand(appState.getMainScreen(), 2, data));
        }
    }

    private Object getFocusedData() {
        MainScreen screen = appState.getMainScreen();
        if (screen == null || !rows.contains(screen.getFocused())) {
            return null;
        }
        return ((TextItem) screen.getFocused()).getData();
    }

    private void addRow(String text, Object data) {
        TextItem row = createRow(text, data);
        rows.addElement(row);
        panel.addItem(row);
    }

    private TextItem createRow(String text, Object data) {
        TextItem row = new TextItem("account", text, this, data instanceof Account ? ((Account) data).getNetwork() : null);
        row.setFocusable(true);
        row.setData(data);
        return row;
    }

    private static String accountText(Account account) {
        return new StringBuffer().append("`i").append(account.getNetwork().getIconName()).append("` ").append(account.getUserId()).toString();
    }

    private TextItem findRow(Object data) {
        for (int i = 0; i < rows.size(); i++) {
            TextItem row = (TextItem) rows.elementAt(i);
            if (data != null && row.getData() == data) {
                return row;
            }
        }
        return null;
    }
}
