/*
 * Runs a phone messenger's main canvas. It holds one screen slot per entry in screenNames, the
 * current and previous screen index, the focused component, a title bar, a soft-key menu bar and
 * an overlay host (DisplayHost). Keys and pointer events go to the menu bar and overlays first,
 * then to the title bar or contacts tree, then to the focused component and the screen root. Every
 * focus change and most state changes rebuild the soft keys through updateSoftKeys. Chat text is
 * appended to each ChatThread's message vector with grouping types and trimmed to 30. Painting and
 * key handling share the AppState lock, and initialize must run before any screen is switched to,
 * because the slot array starts empty.
 */
package unnamed;

import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.ChatController;
import com.ralnerex.messenger.ChatThread;
import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.DeviceInfo;
import com.ralnerex.messenger.EventCounter;
import com.ralnerex.messenger.NetworkType;
import com.ralnerex.messenger.PresenceStatus;
import com.ralnerex.messenger.SessionStore;
import com.ralnerex.messenger.UiTheme;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen
extends Component {

	// Screen definitions, indexed by screen number
	private static String[] screenNames = {"tab", "edittext", "settings", "aboutpanel", "log", "send_sms", "ct_inprogress",
			"lang", "langinstall", "ea_signup", "ea_signin", "creating_ea", "signing_in_ea", "login_failed",
			"ea_forgot", "dp_view", "emodl_check", "emodl_sure", "addaccount_nli", "ct_failed", "takepicture",
			"keytest_warning", "keytest_left", "keytest_right", "startup", "helppanel"};
	/**
	 * One slot per screenNames entry, filled by initialize. Code reaches slots by literal index: 0
	 * is the tab list, 1 the compose panel, 2 settings, 9 sign-up and 10 sign-in.
	 */
	private final ScreenSlot[] screens;
	/**
	 * -1 means no screen is shown yet. focus and handleKey check for it before indexing screens.
	 */
	private int currentScreen = -1;
	/**
	 * Set by switchScreen to the index being left. updateSoftKeys reads it to tell whether the
	 * quick-texts page was opened from settings (2).
	 */
	private int previousScreen;
	/**
	 * Every ChatThread created by openChat, in creation order. findChat searches it linearly.
	 */
	private final Vector chatThreads;
	private ComposePanel composePanel;
	private AccountsPanel accountsPanel;
	private final AppState appState;
	private Component screenComponent;
	private ItemList contactsList;
	private ContactsTree contactsTree;
	private Component focused;
	/**
	 * The component that held focus before the last successful focus() call.
	 */
	private Component previousFocused;
	/**
	 * Frame time after which sign-out may quit once the connection is done. -1 means no sign-out
	 * is running, and paint then draws the normal UI.
	 */
	private int signOutDelayEnd = -1;
	/**
	 * Frame time after which paint quits regardless of the connection state. Set together with
	 * signOutDelayEnd.
	 */
	private int signOutTimeoutEnd = -1;
	private ProgressPanel progressPanel;
	/**
	 * Text queued by setPendingTextAndItem. The next paint posts it into pendingItem as a message
	 * from the thread's account, then clears both fields.
	 */
	private String pendingText;
	private ChatItem pendingItem;
	/**
	 * Gradient drawn behind the content area. Rebuilt whenever the title bar or screen width may
	 * have changed.
	 */
	private Image background;
	/**
	 * The AppState lock. paint, handleKey, reloadContacts and rebuildBackground all hold it, so
	 * their work never interleaves.
	 */
	private final Object lock;
	/**
	 * Counts '#' presses on the about panel and wraps back to 0 at 3.
	 */
	private int aboutKeyCount = 0;
	/**
	 * While connection details are shown, this holds the about text without them. null means the
	 * plain text is shown.
	 */
	private String aboutText;
	private boolean disconnected = false;
	private final MenuBar menuBar;
	private final TitleBar titleBar;
	private final DisplayHost displayHost;
	/**
	 * One-shot flag read and cleared by focus(). When it is set, the component losing focus is not
	 * passed to ViewTracker.record.
	 */
	private boolean skipHistory;
	/**
	 * Static, so it spans instances. While it is non-null, pointer types 2 and 3 go only to this
	 * popup.
	 */
	public static PopupMenu activePopup = null;

	/**
	 * Builds the bars and overlay host before binding the controller to this screen. Allocates the
	 * slot array but leaves it empty until initialize runs. Registers with the theme so theme
	 * changes reach this component.
	 */
	public MainScreen(AppState appState) {
		super(null);
		setDecorated(false);
		this.appState = appState;
		// The lock is fetched once here and shared with AppState for the screen's whole lifetime.
		this.lock = appState.getLock();
		this.menuBar = new MenuBar(this, appState);
		this.titleBar = new TitleBar(this);
		this.displayHost = new DisplayHost(this);
		((ChatController) appState.getEventHandler()).bind(this, null, null);
		this.chatThreads = new Vector();
		this.screens = new ScreenSlot[screenNames.length];
		UiTheme.getInstance().addListener(this);
	}

	public final MenuBar getMenuBar() {
		return this.menuBar;
	}

	/**
	 * Fills every screen slot, then adjusts widgets that depend on the device and on presence
	 * statuses. It builds the compose and accounts panels and the background, and presets sign-up
	 * focus. Both screen indices end at -1, so the first switchScreen neither saves a focus nor
	 * records a real previous screen.
	 */
	public final void initialize() {
		CommandListener handler = this.appState.getEventHandler();
		for (int i = 0; i < screenNames.length; i++) {
			this.screens[i] = new ScreenSlot(screenNames[i], handler);
		}
		// Slot 2 is the settings list. The vibra box is removed from its owning container rather
		// than from the list itself.
		ItemList settingsList = (ItemList) this.screens[2].getComponent();
		if (!DeviceInfo.getInstance().supportsVibra()) {
			CheckBox vibra = (CheckBox) settingsList.getItemByName("vibra");
			vibra.getOwner().removeItem(vibra);
		}
		ChoiceField status = (ChoiceField) this.findAccountItem("settings_ea_main").getChild("status");
		// The status choices are cleared first, so calling initialize again does not duplicate
		// entries.
		status.getChoices().clear();
		TextItem quickTexts = (TextItem) this.findAccountItem("settings_general_main").getChild("edit_quicktexts");
		quickTexts.addAction(new ActionRequest("edit_acc", 1));
		// Every status except OFFLINE becomes a choice, in enumeration order. ONLINE, if present,
		// becomes the default.
		Enumeration enumeration = PresenceStatus.valuesFor(null);
		while (enumeration.hasMoreElements()) {
			PresenceStatus presenceStatus = (PresenceStatus) enumeration.nextElement();
			if (presenceStatus != PresenceStatus.OFFLINE) {
				status.getChoices().append(presenceStatus.getLabel());
				if (presenceStatus == PresenceStatus.ONLINE) {
					status.setDefault(presenceStatus.getLabel());
				}
			}
		}
		this.composePanel = new ComposePanel(handler, this.appState.getStorage());
		((ChoiceField) this.findAccountItem("addaccount_ea").getChild("provider")).init();
		((ChoiceField) this.screens[18].getComponent().getChild("provider")).init();
		// Drops the previous accounts panel from AppState (null on the first call) before a new
		// one is built over the settings_accounts_main child.
		this.appState.removeAccountsPanel(this.accountsPanel);
		Group accountsGroup = (Group) settingsList.findItem("settings_accounts");
		this.accountsPanel = new AccountsPanel(this.appState, accountsGroup.findChild("settings_accounts_main"));
		this.rebuildBackground();
		ProgressContainer.setMainScreen(this);
		// Presets the saved focus of the sign-up screen (9), so the first switchScreen(9) lands on
		// the username field.
		this.screens[9].saveFocus(this.screens[9].getComponent().getChild("username"));
		this.previousScreen = -1;
		this.currentScreen = -1;
	}

	/**
	 * Holds the shared lock so the tree reload cannot overlap paint or key handling.
	 */
	public final void reloadContacts() {
		synchronized (this.lock) {
			this.contactsTree.reload();
		}
	}

	/**
	 * The title bar is laid out first because both the background height and the content height
	 * depend on its height. The content area is the screen height minus both bars; for example,
	 * 320 - 30 - 40 = 250.
	 */
	public final void relayout() {
		this.titleBar.layout();
		this.rebuildBackground();
		this.menuBar.layout();
		if (this.screenComponent != null) {
			this.screenComponent.setWidth(MessengerCanvas.getScreenWidth());
			this.screenComponent.setHeight(MessengerCanvas.getScreenHeight() - this.titleBar.getHeight() - this.menuBar.getHeight());
			this.screenComponent.layout();
		}
		this.displayHost.relayout();
	}

	/**
	 * Routes a pointer event through a fixed chain of handlers. First come an open popup, then the
	 * menu bar and the overlay host, then the title-bar and contacts-tree rules. Finally a
	 * possible soft-key FIRE, and last the current screen's root component in its own coordinates.
	 */
	public final void handlePointer(int x, int y, int type) {
		if (activePopup != null && (type == 3 || type == 2)) {
			// While a popup is open, types 3 and 2 are passed to it alone. Nothing else sees them.
			activePopup.handlePointer(activePopup.getX(x) + activePopup.getWidth(), activePopup.getY(y) + activePopup.getHeight(), type);
			return;
		}
		// Type 1 always dismisses any open popup before the event is routed on.
		if (type == 1) {
			activePopup = null;
		}
		// Both handlers return true when they took the event. The rest of the routing runs only
		// when neither did.
		if (!this.menuBar.handlePointer(x, y, type) && !this.displayHost.handlePointer(x, y, type)) {
			// A tap below the expanded title bar collapses it again
			if (this.titleBar.isVisible() && y >= this.titleBar.getHeight() && this.titleBar.isExpanded()
					&& this.focused == this.contactsTree
					&& y < MessengerCanvas.getScreenHeight() - this.menuBar.getHeight()) {
				// Inside the content area with the title bar expanded, only type 1 collapses it.
				// Other types are dropped so the tree does not react.
				if (type != 1) {
					return;
				}
				this.titleBar.setExpanded(false);
				this.contactsTree.setActive(true);
				this.updateSoftKeys();
			}
			// On the title bar with the tree focused, the event never reaches the screen. Type 3
			// fires the expanded bar's action, or expands the bar when it is collapsed.
			if (this.titleBar.isVisible() && y < this.titleBar.getHeight() && this.focused == this.contactsTree) {
				if (this.titleBar.isExpanded()) {
					if (type == 3 && this.titleBar.isExpanded() && this.titleBar.isVisible()) {
						this.titleBar.handleAction(FIRE);
					}
					return;
				}
				if (type == 3) {
					this.titleBar.setExpanded(true);
					this.contactsTree.setActive(false);
					this.updateSoftKeys();
					return;
				}
				return;
			}
			boolean forward = true;
			// Type 1 in the menu bar's strip sends FIRE to the expanded title bar or to the
			// focused component. The returned flag decides whether the screen also gets the
			// pointer.
			if (y > MessengerCanvas.getScreenHeight() - this.menuBar.getHeight() && type == 1) {
				if (this.titleBar != null && this.titleBar.isExpanded()) {
					forward = this.titleBar.handleAction(FIRE);
				} else if (this.focused != null) {
					forward = this.focused.handleKey(-1, FIRE);
				}
			}
			if (forward) {
				// Converts to screen-local coordinates by subtracting the root component's origin.
				// This assumes currentScreen is a valid index.
				this.screens[this.currentScreen].getComponent().handlePointer(x - this.screens[this.currentScreen].getComponent().originX, y - this.screens[this.currentScreen].getComponent().originY, type);
			}
		}
	}

	/**
	 * Clears the menu bar and refills soft-key slots 0, 1 and 2 for the current state. Each
	 * setSoftKey takes a label, a command id (-1 for none) and an optional submenu of
	 * MenuCommands. An overlay that supplies its own keys, or the disconnected state, wins and
	 * returns early. Otherwise the keys depend on the screen index and, for screens 0 and 2, on
	 * the selected page's name and the focused component.
	 */
	public final void updateSoftKeys() {
		this.menuBar.clear();
		// applySoftKeys returning true means the overlay filled the bar itself, so the screen's
		// keys are skipped.
		if (this.displayHost.isShowing() && this.displayHost.applySoftKeys(this.menuBar)) {
			return;
		}
		// While disconnected, only Connect (55) and Cancel (56) are offered, whatever screen is
		// showing.
		if (this.disconnected) {
			this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_CONNECT%"), 55, null);
			this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 56, null);
			return;
		}
		switch (this.currentScreen) {
			// Screen 0 hosts several pages in one tab list. The page is the name of the selected
			// Group, tested in turn: tree, emoticons, quick texts, profile, add, invite, SMS, file
			// explorer, and finally a chat.
			case 0:
				{
					MenuCommand[] profileCommands = null;
					boolean canAddBuddy = this.appState.canAddBuddy();
					this.titleBar.setCredentials(this.appState.getCredentials());
					if (this.isContactsScreenNamed("contactstree_main")) {
						// An expanded title bar takes over the tree's keys: Edit in slot 1 and
						// Quit in slot 0, with no settings key.
						if (this.titleBar.isExpanded()) {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
							this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_QUIT%"), 3, null);
							break;
						}
						TreeNode node = this.contactsTree.getSelectedNode();
						boolean canMinimize = this.localizer.getSetting("minimize").equals("1");
						// A buddy node gets the buddy menu. Group and ad nodes share the general
						// menu. Any other node gets only Quit.
						if (!(node instanceof GroupNode) && !(node instanceof AdNode)) {
							if (node instanceof Buddy) {
								Buddy buddy = (Buddy) node;
								boolean canConference = buddy.getAccount().getNetworkType().supportsConference()
										&& buddy.getStatus() != PresenceStatus.OFFLINE;
								boolean canBlock = buddy.getAccount().getNetworkType().supportsBlocking();
								boolean offlineMessages = buddy.getAccount().getNetworkType().supportsOfflineMessages();
								boolean smsAvailable = SmsSupport.isAvailable();
								boolean canSms = smsAvailable && !offlineMessages && buddy.getStatus() == PresenceStatus.OFFLINE;
								boolean canDelete = buddy.getAccount().getNetworkType().supportsDeletion();
								// 10 is the size with every optional entry: profile, help and quit
								// always, plus seven optional ones. Each missing feature removes
								// one. For example, no SMS at all and no minimize gives 10 - 3 = 7
								// entries.
								int count = 10;
								if (!canAddBuddy) {
									count--;
								}
								if (!canSms) {
									count--;
								}
								if (!smsAvailable) {
									count--;
								}
								if (!canMinimize) {
									count--;
								}
								if (!canBlock) {
									count--;
								}
								if (!canConference) {
									count--;
								}
								if (!canDelete) {
									count--;
								}
								// Entries are written in a fixed order. The final quit entry uses
								// index without incrementing, so the array is filled exactly.
								MenuCommand[] options = new MenuCommand[count];
								int index = 0;
								options[index++] = new MenuCommand(this, 26, this.localizer.getString("%TXT_VIEW_PROFILE%"), buddy);
								if (canSms) {
									options[index++] = new MenuCommand(this, 96, this.localizer.getString("%TXT_SEND_TEXT_MESSAGE%"), buddy);
								}
								if (canConference) {
									options[index++] = new MenuCommand(this, 31, this.localizer.getString("%TXT_STARTCONFERENCE%"));
								}
								if (canAddBuddy) {
									options[index++] = new MenuCommand(this, 33, this.localizer.getString("%TXT_ADD_BUDDY%"));
								}
								if (canBlock) {
									options[index++] = new MenuCommand(this, 35, this.localizer.getString(buddy.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"),
											buddy);
								}
								if (canDelete) {
									options[index++] = new MenuCommand(this, 34, this.localizer.getString("%TXT_DELETE%"), buddy);
								}
								if (smsAvailable) {
									options[index++] = new MenuCommand(this, 46, this.localizer.getString("%TXT_SMSAFRIEND%"));
								}
								if (canMinimize) {
									options[index++] = new MenuCommand(this, 57, this.localizer.getString("%TXT_MINIMIZE%"));
								}
								options[index++] = new MenuCommand(this, 110, this.localizer.getString("%TXT_HELP%"));
								options[index] = new MenuCommand(this, 3, this.localizer.getString("%TXT_QUIT%"));
								this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OPTIONS%"), -1, options);
								// The chat key follows SMS and offline support. When canSms is
								// true there is no chat key, because SMS is in the menu. An online
								// buddy gets plain Chat. An offline buddy gets Chat only if the
								// network takes offline messages. If SMS is also available, it
								// gets a two-entry submenu of offline message or text message
								// instead.
								MenuCommand[] chatCommands = null;
								boolean showChat = false;
								if (!canSms) {
									if (buddy.getStatus() == PresenceStatus.OFFLINE) {
										if (!smsAvailable || !offlineMessages) {
											showChat = offlineMessages;
										} else {
											chatCommands = new MenuCommand[2];
											chatCommands[0] = new MenuCommand(this, 78,
													this.localizer.getString("%TXT_SEND_OFFLINE_MESSAGE%"), buddy);
											chatCommands[1] = new MenuCommand(this, 96, this.localizer.getString("%TXT_SEND_TEXT_MESSAGE%"), buddy);
											showChat = true;
										}
									} else {
										showChat = true;
									}
								}
								if (showChat) {
									this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_CHAT%"), -1, chatCommands);
								}
							} else {
								this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_QUIT%"), 3, null);
							}
						} else {
							// Group and ad nodes: 5 is add, SMS a friend, minimize, help and quit,
							// less one for each unavailable feature.
							int count = 5;
							if (!canAddBuddy) {
								count--;
							}
							if (!SmsSupport.isAvailable()) {
								count--;
							}
							if (!canMinimize) {
								count--;
							}
							MenuCommand[] options = new MenuCommand[count];
							int index = 0;
							if (canAddBuddy) {
								options[index++] = new MenuCommand(this, 33, this.localizer.getString("%TXT_ADD_BUDDY%"));
							}
							if (SmsSupport.isAvailable()) {
								options[index++] = new MenuCommand(this, 46, this.localizer.getString("%TXT_SMSAFRIEND%"));
							}
							if (canMinimize) {
								options[index++] = new MenuCommand(this, 57, this.localizer.getString("%TXT_MINIMIZE%"));
							}
							options[index++] = new MenuCommand(this, 110, this.localizer.getString("%TXT_HELP%"));
							options[index] = new MenuCommand(this, 3, this.localizer.getString("%TXT_QUIT%"));
							this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OPTIONS%"), -1, options);
							if (node instanceof AdNode) {
								this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_VISITAD%"), 106, null);
							} else if (node instanceof GroupNode
									&& ((GroupNode) node).getChildCount() - (this.contactsTree.isHidingOffline() ? ((GroupNode) node).getOfflineCount() : 0) != 0) {
								this.menuBar.setSoftKey(1, this.localizer.getString(((GroupNode) node).isExpanded() ? "%TXT_COLLAPSE%" : "%TXT_EXPAND%"), 15, null);
							} else {
								this.menuBar.setSoftKey(1, null, -1, null);
							}
						}
						// Every tree state except the expanded title bar ends with Settings (14)
						// in slot 2.
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_SETTINGS%"), 14, null);
						break;
					}
					if (this.isContactsScreenNamed("emoselect")) {
						EmoticonPanel emoticonPanel;
						// Until the emoticon set is downloaded, slot 1 offers Download with no
						// command. Once it is, slot 1 reads Insert, or Send when the panel targets
						// a chat.
						if ((emoticonPanel = (EmoticonPanel) this.findContactItem("emoselect")).needsDownload()) {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_DOWNLOAD%"), -1, null);
						} else {
							this.menuBar.setSoftKey(1, this.localizer.getString(emoticonPanel.getTargetChat() == null ? "%TXT_INSERT%" : "%TXT_SEND%"), 16, null);
						}
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 17, null);
						break;
					}
					if (this.isContactsScreenNamed("quicktexts")) {
						// When opened from settings (previous screen 2), quick texts can only be
						// edited, not inserted.
						if (this.previousScreen == 2) {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), 80, null);
							this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_BACK%"), 25, null);
							break;
						}
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_EDIT%"), 80, null);
						this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_INSERT%"), 24, null);
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_BACK%"), 25, null);
						break;
					}
					if (this.isContactsScreenNamed("profile")) {
						Buddy buddy = ((PictureItem) this.findContactItem("profile").getChild("picture")).getBuddy();
						boolean canBlock = buddy.getAccount().getNetworkType().supportsBlocking();
						boolean canDelete = buddy.getAccount().getNetworkType().supportsDeletion();
						// Up to two profile commands. When both are unsupported no Options key is
						// set. The delete entry is written without incrementing because it is
						// always last.
						int count = 2;
						if (!canBlock) {
							count--;
						}
						if (!canDelete) {
							count--;
						}
						if (count > 0) {
							profileCommands = new MenuCommand[count];
							int index = 0;
							if (canBlock) {
								profileCommands[index++] = new MenuCommand(this, 35, this.localizer.getString(buddy.isBlocked() ? "%TXT_UNBLOCK%" : "%TXT_BLOCK%"), buddy);
							}
							if (canDelete) {
								profileCommands[index] = new MenuCommand(this, 34, this.localizer.getString("%TXT_DELETE%"), buddy);
							}
						}
						if (profileCommands != null) {
							this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OPTIONS%"), -1, profileCommands);
						}
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_BACK%"), 27, null);
						break;
					}
					if (this.isContactsScreenNamed("add_buddy")) {
						// Add (20) appears only once the username editor holds at least one
						// character.
						if (((TextField) this.findContactItem("add_buddy").getChild("username")).getEditor().getText().length() > 0) {
							this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_ADD%"), 20, null);
						}
						this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 21, null);
						break;
					}
					if (this.isContactsScreenNamed("invite_buddy")) {
						// Invite (36) needs at least one checked box. Slot 1 says Unselect if any
						// checked box is active and Select otherwise, but only while a check box
						// has focus.
						if (this.findContactItem("invite_buddy").getChildren().size() > 0) {
							boolean anyChecked = false;
							boolean activeChecked = false;
							Enumeration enumeration = this.findContactItem("invite_buddy").getChildren().elements();
							while (enumeration.hasMoreElements()) {
								Object child;
								CheckBox checkItem;
								if ((child = enumeration.nextElement()) instanceof CheckBox && (checkItem = (CheckBox) child).isChecked()) {
									anyChecked = true;
									if (checkItem.isActive()) {
										activeChecked = true;
									}
								}
							}
							if (anyChecked) {
								this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_INVITE%"), 36, null);
							}
							if (this.focused instanceof CheckBox) {
								this.menuBar.setSoftKey(1, this.localizer.getString(activeChecked ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
							}
						}
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 37, null);
						break;
					}
					if (this.isContactsScreenNamed("send_sms")) {
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_SEND%"), 97, null);
						if (this.focused instanceof TextField && ((TextField) this.focused).isEditable()) {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
						}
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 98, null);
						break;
					}
					if (this.isContactsScreenNamed("fileexplorer")) {
						DirNode entry;
						// Slot 1 appears only for a focused TextItem whose data is a DirNode.
						// Image entries read Select and other entries read Open, and both use
						// command 113.
						if (this.focused instanceof TextItem && (entry = (DirNode) ((TextItem) this.focused).getData()) instanceof DirNode && entry != null) {
							if (entry.isImage()) {
								this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_SELECT%"), 113, null);
							} else {
								this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_OPEN%"), 113, null);
							}
						}
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_REFRESH%"), 115, null);
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 114, null);
						break;
					}
					// No named page matched, so the selected tab is taken to be a chat and its
					// thread drives the keys.
					ChatItem chat = this.contactsList.getSelected();
					ChatThread thread = (ChatThread) chat.getThread();
					// When the chat's children are the thread's getItems vector, only Back (42) is
					// offered.
					if (chat.getChildren() == thread.getItems()) {
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_BACK%"), 42, null);
						break;
					}
					// A conference is any thread with more than one participant. It changes nudge
					// support, image sending and the invite labels.
					boolean conference = thread.getParticipants().size() > 1;
					boolean canNudge = thread.getAccount().getNetworkType().supportsNudge(conference);
					boolean canConference = thread.getAccount().getNetworkType().supportsConference();
					boolean hasCamera = UiTheme.isPictureTakingSupported();
					boolean hasFiles = PhotoFileBrowser.isSupported();
					// Image sending needs a camera or a file browser and is never offered in a
					// conference.
					boolean canSendImage = !(!hasCamera && !hasFiles || conference);
					boolean directInput = this.appState.getSettings().isDirectTextInput();
					boolean showChat = !directInput;
					// Four entries are fixed: emoticon, quick text, one of
					// participants/profile/add-buddy, and close chat. Each true flag adds one. For
					// example, with chat shown, nudge, no conference support and image sending,
					// the array holds 4 + 1 + 1 + 0 + 1 = 7.
					MenuCommand[] options = new MenuCommand[4 + (showChat ? 1 : 0) + (canNudge ? 1 : 0) + (canConference ? 1 : 0) + (canSendImage ? 1 : 0)];
					int index = 0;
					if (showChat) {
						options[index++] = new MenuCommand(this, 22, this.localizer.getString("%TXT_CHAT%"));
					}
					if (canNudge) {
						options[index++] = new MenuCommand(this, 30, this.localizer.getString("%TXT_SEND_NUDGE%"));
					}
					if (canSendImage) {
						options[index++] = new MenuCommand(this, 90, this.localizer.getString("%TXT_SEND_IMAGE%"), thread.getBuddy());
					}
					options[index++] = new MenuCommand(this, 29, this.localizer.getString("%TXT_INSERT_EMOTICON%"));
					options[index++] = new MenuCommand(this, 40, this.localizer.getString("%TXT_INSERT_QUICKTEXT%"));
					if (conference) {
						options[index++] = new MenuCommand(this, 41, this.localizer.getString("%TXT_VIEW_PARTICIPANTS%"));
					} else {
						Buddy buddy;
						if ((buddy = thread.getBuddy()) == null) {
							options[index++] = new MenuCommand(this, 33, this.localizer.getString("%TXT_ADD_BUDDY%"), thread);
						} else {
							options[index++] = new MenuCommand(this, 26, this.localizer.getString("%TXT_VIEW_PROFILE%"), buddy);
						}
					}
					if (canConference) {
						if (conference) {
							options[index++] = new MenuCommand(this, 31, this.localizer.getString("%TXT_INVITE%"));
						} else {
							options[index++] = new MenuCommand(this, 31, this.localizer.getString("%TXT_STARTCONFERENCE%"));
						}
					}
					options[index] = new MenuCommand(this, 32, this.localizer.getString("%TXT_CLOSE_CHAT%"));
					this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OPTIONS%"), -1, options);
					// Slot 1 priority: Download (95) for an image not yet downloaded. Next is Send
					// (23) under direct input when the input field holds text. Otherwise it is
					// Chat (22).
					if (this.focused instanceof ImageMessage && !((ImageMessage) this.focused).isDownloaded()) {
						this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_DOWNLOAD%"), 95, null);
					} else if (directInput && chat instanceof ContactChat && !((ContactChat) chat).getInputField().isEmpty()) {
						this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_SEND%"), 23, null);
					} else {
						this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_CHAT%"), 22, null);
					}
					// Under direct input, slot 2 is Delete (103). Otherwise it is Invite in a
					// conference on a network that supports conferences, else Close chat (32).
					if (this.appState.getSettings().isDirectTextInput()) {
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_DELETE%"), 103, null);
						break;
					}
					if (canConference) {
						if (conference) {
							this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_INVITE%"), 31, null);
							break;
						}
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CLOSE_CHAT%"), 32, null);
						break;
					}
					this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CLOSE_CHAT%"), 32, null);
					break;
				}
			// Screen 2 is the settings list. Its page is the selected Group's name.
			case 2:
				if (this.isAccountsScreenNamed("settings_accounts_main")) {
					Account account;
					// With no account selected, slot 1 reads Edit if the panel has an entry and
					// Add otherwise. Slot 0 is Cancel (108) in both cases.
					if ((account = this.accountsPanel.getSelectedAccount()) == null) {
						if (this.accountsPanel.hasEntry()) {
							this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_CANCEL%"), 108, null);
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
						} else {
							this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_CANCEL%"), 108, null);
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_ADD%"), -1, null);
						}
					} else if (account.getNetworkType() == NetworkType.RALNEREX) {
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_CANCEL%"), 108, null);
						this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
					} else {
						// Other accounts get a two-entry menu. It holds Connect (75) or Sign out
						// (76), labelled with the display name in brackets such as "Connect
						// [alice]", then Delete (67).
						MenuCommand[] options = new MenuCommand[2];
						if (!account.isConnected()) {
							options[0] = new MenuCommand(this, 75,
									new StringBuffer().append(this.localizer.getString("%TXT_CONNECT%")).append(" [").append(account.getDisplayName())
									.append("]").toString());
						} else {
							options[0] = new MenuCommand(this, 76,
									new StringBuffer().append(this.localizer.getString("%TXT_SIGNOUT%")).append(" [").append(account.getDisplayName())
									.append("]").toString());
						}
						options[1] = new MenuCommand(this, 67, this.localizer.getString("%TXT_DELETE%"));
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OPTIONS%"), -1, options);
						// Edit is withheld while the account is in the SIGNING_IN state or state
						// 4.
						if (account.getState() != Account.SIGNING_IN && account.getState() != 4) {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
						}
					}
				} else {
					// The about page breaks here, so it skips the OK key set below.
					if (this.isAccountsScreenNamed("aboutpanel")) {
						MenuCommand[] options = new MenuCommand[1];
						options[0] = new MenuCommand(this, 112, this.localizer.getString("%TXT_CHCKUPD%"));
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OPTIONS%"), -1, options);
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_BACK%"), 102, null);
						break;
					}
					if (this.isAccountsScreenNamed("edit_presence")) {
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OK%"), 71, null);
						this.updateCenterKey();
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 72, null);
						break;
					}
					if (this.isAccountsScreenNamed("edit_network")) {
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OK%"), 74, null);
						this.updateCenterKey();
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 72, null);
						break;
					}
					if (this.isAccountsScreenNamed("edit_ralnerex")) {
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OK%"), 116, null);
						this.updateCenterKey();
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 117, null);
						break;
					}
					if (this.isAccountsScreenNamed("nw_not_sup")) {
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_OK%"), 82, null);
						break;
					}
					if (this.isAccountsScreenNamed("addaccount_ea")) {
						this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_SIGNIN%"), 64, null);
						if (!(this.focused instanceof ChoiceField) && !(this.focused instanceof CheckBox)) {
							if (this.focused instanceof TextField) {
								this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
							}
						} else {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_CHANGE%"), -1, null);
						}
						this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 69, null);
						break;
					}
					// Any other settings page gets Cancel plus a slot 1 label that depends on the
					// focused widget.
					this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_CANCEL%"), 108, null);
					if (!(this.focused instanceof ChoiceField) && !(this.focused instanceof CheckBox)) {
						if (this.focused instanceof TextField) {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
						} else if (this.focused instanceof TextItem && this.focused.toString().equals("about")) {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_OPEN%"), -1, null);
						} else if (this.focused instanceof TextItem && this.focused.toString().equals("edit_quicktexts")) {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
						} else if (this.focused instanceof PictureItem && ((PictureItem) this.focused).isEditable()) {
							this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_CHANGE%"), -1, null);
						}
					} else {
						this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_CHANGE%"), -1, null);
					}
				}
				// Reached only from the accounts page and the generic page branch. It puts OK (19)
				// in slot 2.
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_OK%"), 19, null);
				break;
			// The screens below have fixed keys. Screens 1, 5, 16 and 24 have no case and keep an
			// empty bar apart from the ad-node rule.
			case 3:
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_BACK%"), 102, null);
				break;
			case 4:
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_BACK%"), 39, null);
				break;
			case 6:
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 48, null);
				break;
			case 7:
				this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OK%"), 51, null);
				this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_CHANGE%"), -1, null);
				break;
			case 8:
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 52, null);
				break;
			// Sign-up (9): its options include a command 999 with an unlocalized label. Slot 1
			// follows the focused widget.
			case 9:
				{
					MenuCommand[] options = new MenuCommand[4];
					options[0] = new MenuCommand(this, 101, this.localizer.getString("%TXT_SKIP_IF_MEMBER%"));
					options[1] = new MenuCommand(this, 45, this.localizer.getString("%TXT_ABOUT%"));
					options[2] = new MenuCommand(this, 999, "Handler Menu");
					options[3] = new MenuCommand(this, 3, this.localizer.getString("%TXT_QUIT%"));
					this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OPTIONS%"), -1, options);
					this.updateCenterKey();
					break;
				}
			// Sign-in (10): like sign-up, with Sign in (65) in slot 2 and sign-up and
			// forgotten-password entries added.
			case 10:
				{
					MenuCommand[] options = new MenuCommand[5];
					options[0] = new MenuCommand(this, 62, this.localizer.getString("%TXT_EA_SIGNUP%"));
					options[1] = new MenuCommand(this, 86, this.localizer.getString("%TXT_FORGOTPW%"));
					options[2] = new MenuCommand(this, 45, this.localizer.getString("%TXT_ABOUT%"));
					options[3] = new MenuCommand(this, 999, "Handler Menu");
					options[4] = new MenuCommand(this, 3, this.localizer.getString("%TXT_QUIT%"));
					this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_OPTIONS%"), -1, options);
					this.updateCenterKey();
					this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_SIGNIN%"), 65, null);
					break;
				}
			case 11:
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 70, null);
				break;
			case 12:
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 73, null);
				break;
			case 13:
				this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_QUIT%"), 54, null);
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_RETRY%"), 77, null);
				break;
			case 14:
				this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_BACK%"), 85, null);
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_RETRIEVEPW%"), 109, null);
				break;
			case 15:
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 87, null);
				this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_SNAP%"), 93, null);
				break;
			case 17:
				this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_YES%"), 88, null);
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 89, null);
				break;
			case 18:
				this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_QUIT%"), 3, null);
				this.updateCenterKey();
				break;
			case 19:
				this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_GOTO%"), 50, null);
				this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_RETRY%"), 47, null);
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_QUIT%"), 54, null);
				break;
			case 20:
				this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_SNAP%"), 91, null);
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_CANCEL%"), 92, null);
				break;
			case 21:
				this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_OK%"), 107, null);
				break;
			case 22:
				this.menuBar.setSoftKey(0, this.localizer.getString("%TXT_LEFTKEY%"), 104, null);
				break;
			case 23:
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_RIGHTKEY%"), 105, null);
				break;
			case 25:
				this.menuBar.setSoftKey(2, this.localizer.getString("%TXT_BACK%"), 111, null);
				break;
			default:
				break;
		}
		// Runs after every switch branch but not after the overlay or disconnected early returns.
		// A focused ad node always shows Visit ad in slot 1.
		if (this.focused instanceof AdNode) {
			this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_VISITAD%"), 106, null);
		}
	}

	/**
	 * The gradient is as tall as the title bar plus one settings-list item and spans the screen
	 * width. paint draws it one pixel above the title bar's lower edge.
	 */
	private void rebuildBackground() {
		ItemList itemList = (ItemList) this.screens[2].getComponent();
		synchronized (this.lock) {
			int height = this.titleBar.getHeight() + itemList.getItemHeight();
			this.background = UiTheme.createGradient(MessengerCanvas.getScreenWidth(), height, this.localizer.getColor(UiTheme.paletteAlt),
					this.localizer.getColor(UiTheme.paletteLight), this.localizer.getColor(UiTheme.paletteDark));
		}
	}

	public final void addOverlay(Overlay overlay) {
		this.displayHost.show(overlay);
	}

	/**
	 * Does nothing while screen 0 is already current. If every account is disabled, it opens the
	 * settings accounts page with a dialog instead of the contacts. Otherwise it builds the tree
	 * if needed and renames its group to contactstree_main, which is the name updateSoftKeys
	 * tests. It then shows screen 0 focused on the group's target.
	 */
	public final void initContacts() {
		if (this.currentScreen != 0) {
			if (this.appState.allAccountsDisabled()) {
				if (this.currentScreen != 2) {
					// switchScreen is skipped when settings is already showing, so the saved focus
					// is not overwritten.
					this.switchScreen(2, false);
				}
				ItemList itemList = (ItemList) this.screens[2].getComponent();
				itemList.setSelected(itemList.findItem("settings_accounts"));
				MessengerCore dialog = new MessengerCore("all_accounts_disabled", "ALLDISABLED", 0, this.appState.getEventHandler(), null);
				this.displayHost.showDialog(dialog);
				return;
			}
			// The tree is created lazily, on the first call that gets past the disabled-accounts
			// check.
			if (this.contactsTree == null) {
				this.showContacts();
			}
			Group group;
			if ((group = (Group) ((ItemList) this.screens[0].getComponent()).findItem("contactstree")) != null) {
				group.setName("contactstree_main");
				((ItemList) this.screens[0].getComponent()).setSelected(group);
			}
			this.switchScreen(0, false);
			this.focus(group.getFocusTarget());
		}
	}

	/**
	 * Shows the sign-in screen (10) with overlays suspended. ViewTracker is reset first. A tracked
	 * item that had focus is kept out of the history by setting skipHistory.
	 */
	public final void showSignOut(int n, boolean bl) {
		if (10 != this.currentScreen && this.focused instanceof TrackableItem && ((TrackableItem) this.focused).isTracked()) {
			this.skipHistory = true;
		}
		ViewTracker.reset();
		this.switchScreen(10, true);
	}

	/**
	 * Saves the old screen's focus in its slot so that coming back restores it, and records the
	 * old index as previous. Screen 1 is a separate Displayable, so the title bar and content
	 * component are left untouched. For any other screen, the slot is laid out between the bars
	 * from scroll 0, and its saved focus is restored through focus().
	 */
	public final void switchScreen(int screen, boolean suspend) {
		if (suspend) {
			this.displayHost.setSuspended(true);
		}
		if (this.currentScreen >= 0 && this.focused != null) {
			// With no screen shown yet (-1), or no focus, nothing is saved.
			this.screens[this.currentScreen].saveFocus(this.focused);
		}
		this.previousScreen = this.currentScreen;
		this.currentScreen = screen;
		if (screen == 1) {
			Display.getDisplay(AppMIDlet.getInstance()).setCurrent(this.composePanel);
			return;
		}
		// Leaving screen 1 shows the canvas again (its repaints resume).
		if (this.previousScreen == 1) {
			AppMIDlet.getInstance().showCurrentScreen();
		}
		ScreenSlot screenSlot = this.screens[screen];
		this.titleBar.setTop(screenSlot.getTop());
		this.titleBar.setState(screenSlot.getHeight());
		this.screenComponent = screenSlot.getComponent();
		// Scroll and offset are reset, so every visit starts at the top of the screen.
		this.screenComponent.scroll = 0;
		this.screenComponent.setOffset(0);
		this.screenComponent.setTop(this.titleBar.getHeight());
		this.screenComponent.setWidth(MessengerCanvas.getScreenWidth());
		this.screenComponent.setHeight(MessengerCanvas.getScreenHeight() - this.titleBar.getHeight() - this.menuBar.getHeight());
		this.screenComponent.layout();
		// focus() refuses a null or unfocusable target. It still refreshes the soft keys for the
		// new screen.
		this.focus(screenSlot.getFocus());
	}

	/**
	 * Renames a settings-list group to pageName and selects it. This is how settings pages are
	 * swapped, since isAccountsScreenNamed compares that name. Then it shows screen 2 with
	 * overlays suspended and focuses the group's target.
	 */
	public final void updateAccountField(String groupName, String pageName) {
		Group group;
		if ((group = (Group) ((ItemList) this.screens[2].getComponent()).findItem(groupName)) != null) {
			group.setName(pageName);
			((ItemList) this.screens[2].getComponent()).setSelected(group);
		}
		this.switchScreen(2, true);
		this.focus(group.getFocusTarget());
	}

	/**
	 * Same as updateAccountField for the tab list (screen 0). When select is false, only the group
	 * name changes and no screen switch or focus happens.
	 */
	public final void updateAccount(String groupName, String pageName, boolean select) {
		Group group;
		if ((group = (Group) ((ItemList) this.screens[0].getComponent()).findItem(groupName)) != null) {
			group.setName(pageName);
			if (select) {
				((ItemList) this.screens[0].getComponent()).setSelected(group);
			}
		}
		if (select) {
			this.switchScreen(0, true);
			this.focus(group.getFocusTarget());
		}
	}

	/**
	 * Creates a new thread, registers it in chatThreads and inserts its node into the tab list,
	 * selecting it when asked. No lookup is done here; findChat searches the same vector.
	 */
	public final ChatItem openChat(String contactId, Account account, String displayName, boolean select) {
		ChatThread chatThread = new ChatThread(contactId, account, displayName);
		this.chatThreads.addElement(chatThread);
		this.contactsList.insertItem(chatThread.getThreadNode(), select);
		this.contactsList.layout();
		return chatThread.getThreadNode();
	}

	/**
	 * Builds a fresh contacts tree and hangs it under the "contactstree" group of the tab list.
	 * Sort, name display and offline hiding come from settings when settings exist. The list is
	 * reset and the group inserted again unselected. The tree becomes the tab screen's saved
	 * focus.
	 */
	public final void showContacts() {
		this.contactsList = (ItemList) this.screens[0].getComponent();
		this.contactsTree = new ContactsTree("contactstree_main", this.appState.getEventHandler());
		if (this.appState.getSettings() != null) {
			this.contactsTree.configure(this.appState.getSettings().getContactSort(), this.appState.getSettings().getNameShow(), this.appState.getSettings().isHideOffline());
		}
		Group group = (Group) this.contactsList.findItem("contactstree");
		group.setTreeRoot(this.contactsTree);
		this.contactsTree.setRootVisible(true);
		this.contactsList.reset();
		this.contactsList.insertItem(group, false);
		this.screens[0].saveFocus(this.contactsTree);
		// The tree becomes the live focus directly, bypassing focus(), only if the tree page is
		// currently showing.
		if (this.isContactsScreenNamed("contactstree_main")) {
			this.focused = this.contactsTree;
		}
	}

	/**
	 * Returns the first thread whose account is the same object and whose subtitle (or contact id
	 * when the subtitle is null) equals name ignoring case. For example, "Bob" matches a thread
	 * stored as "bob". Returns null if none matches.
	 */
	public final ChatItem findChat(Account account, String name) {
		ChatItem chatItem = null;
		Enumeration enumeration = this.chatThreads.elements();
		while (enumeration.hasMoreElements()) {
			ChatThread chatThread = (ChatThread) enumeration.nextElement();
			if (account == chatThread.getAccount()
					&& (chatThread.getSubtitle() == null ? chatThread.getContactId() : chatThread.getSubtitle()).toLowerCase().equals(name.toLowerCase())) {
				chatItem = chatThread.getThreadNode();
				break;
			}
		}
		return chatItem;
	}

	protected final void refreshList() {
		if (this.contactsList != null) {
			this.contactsList.rebuild();
		}
	}

	/**
	 * Dispatches a key under the shared lock and returns false on every path. The chain runs: menu
	 * bar, overlay host, the about-panel easter egg, tree and title-bar navigation, the selected
	 * chat under direct input, then the focused component. When the focused component does not
	 * take the key, focus moves up or down and the screen root gets the key.
	 */
	protected final boolean handleKey(int keyCode, int action) {
		synchronized (this.lock) {
			// Computed before dispatch: direct input applies only on screen 0 when the selected
			// tab is a ContactChat.
			boolean directInput = this.appState.getSettings().isDirectTextInput() && this.currentScreen == 0
					&& this.contactsList.getSelected() instanceof ContactChat;
			// A false from acceptKey or from the overlay host means the key was consumed there.
			if (!this.menuBar.acceptKey(keyCode)) {
				return false;
			}
			if (!this.displayHost.handleKey(keyCode, action)) {
				return false;
			}
			// Pressing '#' three times on the about panel toggles connection details
			if (this.isAccountsScreenNamed("aboutpanel") && keyCode == Canvas.KEY_POUND) {
				this.aboutKeyCount++;
				// On the third press the counter restarts and the text toggles. Showing adds the
				// connection mode (2 shown as SOCKET, any other as HTTP) and host:port. Hiding
				// restores the saved text.
				if (this.aboutKeyCount == 3) {
					this.aboutKeyCount = 0;
					TextArea textBlock = (TextArea) this.findAccountItem("aboutpanel").getChild("text");
					String text;
					if (this.aboutText != null) {
						text = this.aboutText;
						this.aboutText = null;
					} else {
						this.aboutText = textBlock.getText();
						text = new StringBuffer().append(this.aboutText).append("\n\nConnection: ")
								.append(this.appState.getConnection().getMode() == 2 ? "SOCKET" : "HTTP").append("\nServer: ")
								.append(this.appState.getConnection().getServerHost()).append(":").append(this.appState.getConnection().getServerPort()).toString();
					}
					textBlock.setText(text);
					this.findAccountItem("aboutpanel").layout();
				}
			}
			if (this.focused == this.contactsTree) {
				// UP with the title bar expanded collapses the bar and the tree. UP with a
				// collapsible tree expands the title bar and deactivates the tree instead.
				if (action == UP) {
					if (this.titleBar.isExpanded()) {
						this.titleBar.setExpanded(false);
						this.contactsTree.setActive(true);
						this.contactsTree.collapse();
						this.updateSoftKeys();
						return false;
					}
					if (this.contactsTree.canCollapse()) {
						this.titleBar.setExpanded(true);
						this.contactsTree.setActive(false);
						this.updateSoftKeys();
						return false;
					}
				} else if (action == DOWN) {
					if (this.titleBar.isExpanded()) {
						this.titleBar.setExpanded(false);
						this.contactsTree.setActive(true);
						this.contactsTree.expandAll();
						this.updateSoftKeys();
						return false;
					}
					if (this.contactsTree.canExpand()) {
						this.titleBar.setExpanded(true);
						this.contactsTree.expandAll();
						this.contactsTree.setActive(false);
						this.updateSoftKeys();
						return false;
					}
				} else if (this.titleBar.isExpanded()) {
					this.titleBar.handleAction(action);
					return false;
				}
			}
			if (directInput) {
				// Under direct input the selected chat sees the key first. A false return means it
				// consumed the key.
				if (!this.contactsList.getSelected().handleKey(keyCode, action)) {
					return false;
				}
			}
			// handleKey returning true means the component left the key unused. Only then does
			// focus move and the screen root see the key.
			if (this.focused != null && this.focused.handleKey(keyCode, action)) {
				if ((action == UP || action == DOWN) && this.focused != null) {
					Component next = this.focused;
					// Focus wraps around the ends on every screen except sign-up (9).
					boolean wrap = this.currentScreen != 9;
					// Steps through neighbours until it is back at the current component or
					// reaches one that is both skippable and focusable, which are the stops.
					while ((next = action == UP ? next.previousFocus(wrap) : next.nextFocus(wrap)) != this.focused && (!next.isSkippable() || !next.isFocusable())) {}
					if (next != null) {
						if (action == UP) {
							// Moving up does not record the component being left in ViewTracker.
							this.skipHistory = true;
						}
						this.focus(next);
					}
				}
				// An ItemList root also receives the key. For any other root, FIRE opens the menu.
				if (this.currentScreen != -1 && this.screens[this.currentScreen].getComponent() instanceof ItemList) {
					this.screens[this.currentScreen].getComponent().handleKey(keyCode, action);
				} else if (action == FIRE) {
					this.menuBar.openMenu();
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Focuses without recording the component being left in the view history.
	 */
	public final void setFocusWithoutHistory(Component component, boolean bl) {
		this.skipHistory = true;
		this.focus(component);
	}

	/**
	 * Switches focus only if the target is non-null, different, focusable and accepted by the
	 * current screen's root. The old component is deactivated and the new one activated, with both
	 * invalidated for repaint. A tracked old component is recorded unless skipHistory was set. The
	 * soft keys are rebuilt even when the switch is refused.
	 */
	public final void focus(Component component) {
		Component screenRoot = this.currentScreen != -1 ? this.screens[this.currentScreen].getComponent() : null;
		if (component != null && component != this.focused && component.isFocusable() && screenRoot != null && screenRoot.canFocus(component)) {
			if (this.focused != null) {
				this.focused.setActive(false);
				this.focused.invalidate();
			}
			this.previousFocused = this.focused;
			this.focused = component;
			this.focused.setActive(true);
			this.focused.invalidate();
			if (!this.skipHistory && this.previousFocused instanceof TrackableItem && ((TrackableItem) this.previousFocused).isTracked()) {
				ViewTracker.record((TrackableItem) this.previousFocused);
			}
			// skipHistory is cleared only on a real switch. A refused call leaves it set for the
			// next one.
			this.skipHistory = false;
		}
		this.updateSoftKeys();
	}

	/**
	 * Moves focus to the first stop after the current screen's root, wrapping. The stops are the
	 * same as in handleKey.
	 */
	public final void focusNext() {
		if (this.currentScreen != -1) {
			Component start;
			Component next = start = this.screens[this.currentScreen].getComponent();
			while ((next = next.nextFocus(true)) != start && (!next.isSkippable() || !next.isFocusable())) {}
			if (next != null) {
				this.focus(next);
			}
		}
	}

	/**
	 * Appends one incoming or outgoing message to a chat and picks its type code from the sender
	 * and the previous sender. The message is stored, the view auto-scrolls to it when the user
	 * was at the end, and the thread is capped at 30 messages. The text is also echoed into the
	 * compose panel when it is open for the same contact.
	 */
	public final void addMessage(ChatItem chatItem, Object content, Object sender) {
		ChatThread chatThread = (ChatThread) chatItem.getThread();
		int type = 0;
		Object lastSender = null;
		boolean autoScroll;
		// On screen 0 without direct input, auto-scroll is off only when this chat is selected and
		// its focus target exists but is not the last message. That is the case when the user has
		// scrolled back.
		if (!AppState.getInstance().getSettings().isDirectTextInput() && this.currentScreen == 0) {
			autoScroll = !(this.contactsList.getSelected() == chatItem && chatItem.getFocusTarget() != null
					&& chatItem.getFocusTarget() != chatThread.getMessages().lastElement());
		} else {
			autoScroll = true;
		}
		// A chat's children can be the thread's message vector itself, or a different vector. In
		// the first case messages go through chatItem.append. Otherwise they are added to the
		// thread directly with their parent set.
		if (chatItem.getChildren() == chatThread.getMessages()) {
			Object last;
			if (!chatItem.getChildren().isEmpty() && (last = chatItem.getChildren().lastElement()) instanceof ChatMessage) {
				lastSender = ((ChatMessage) last).getSender();
			}
		} else {
			Object last;
			if (!chatThread.getMessages().isEmpty() && (last = chatThread.getMessages().lastElement()) instanceof ChatMessage) {
				lastSender = ((ChatMessage) last).getSender();
			}
		}
		// Type codes: a String or Buddy sender gets 5 when it differs from the last sender and 0
		// when it repeats. An Account sender gets 4 or 3 on the same basis. Any other sender gets
		// 7.
		if (!(sender instanceof String) && !(sender instanceof Buddy)) {
			if (sender instanceof Account) {
				if (lastSender != sender) {
					type = 4;
				} else {
					type = 3;
				}
			} else {
				type = 7;
			}
		} else if (lastSender != sender) {
			type = 5;
		}
		ChatMessage message;
		if (content instanceof Image) {
			message = new ImageMessage(this.appState.getEventHandler(), chatThread.getAccount().getNetworkType(), type, sender, -1, (Image) content);
		} else {
			// Content that is neither an Image nor a String is dropped silently.
			if (!(content instanceof String)) {
				return;
			}
			if (ImageMessage.isImageLink((String) content)) {
				int start = ((String) content).indexOf("http://");
				String url = ((String) content).substring(start);
				message = new ImageMessage(this.appState.getEventHandler(), chatThread.getAccount().getNetworkType(), type, sender, -1, url);
			} else {
				message = new ChatMessage((String) content, this.appState.getEventHandler(), chatThread.getAccount().getNetworkType(), type, sender, -1);
			}
		}
		if (chatItem.getChildren() == chatThread.getMessages()) {
			chatItem.append(message);
		} else {
			chatThread.getMessages().addElement(message);
			message.setParentItem(chatItem);
		}
		if (autoScroll) {
			// A message that is not skippable is not a focus stop, so only the current focus
			// target is repainted.
			if (message.isSkippable()) {
				chatItem.setFocusTarget(message);
				// The saved focus follows the new message only when this chat is the selected tab.
				// Live focus moves only if screen 0 is showing the messages.
				if (chatItem == this.contactsList.getSelected()) {
					this.screens[0].saveFocus(message);
					if (this.currentScreen == 0 && chatItem.getChildren() == chatThread.getMessages()) {
						this.focus(message);
					}
				}
			} else {
				chatItem.getFocusTarget().invalidate();
			}
		}
		// Keep at most 30 messages per conversation
		if (chatThread.getMessages().size() > 30) {
			// Each call removes at most one message from the front. The focus target is checked
			// first, because it may be the message being removed.
			boolean firstFocused = chatItem.getFocusTarget() == chatThread.getMessages().firstElement();
			chatThread.getMessages().removeElementAt(0);
			ChatMessage first;
			// The new first message is promoted to the start-of-run type: 0 becomes 5 and 3
			// becomes 4. A run that was cut keeps its first-message type this way.
			if ((first = (ChatMessage) chatThread.getMessages().elementAt(0)).getType() == 0) {
				first.setType(5);
			}
			if (first.getType() == 3) {
				first.setType(4);
			}
			if (firstFocused) {
				chatItem.setFocusTarget((Component) chatThread.getMessages().firstElement());
				if (chatItem == this.contactsList.getSelected()) {
					this.screens[0].saveFocus(chatItem.getFocusTarget());
					if (this.currentScreen == 0 && chatItem.getChildren() == chatThread.getMessages()) {
						this.focus((Component) chatThread.getMessages().firstElement());
					}
				}
			}
		}
		chatItem.layout();
		// While the compose panel, emoticons or quick texts are shown, text for the composing
		// contact is appended there too. The contact is matched by subtitle or contact id against
		// the recipient, or by the contact's id when there is no recipient.
		if (this.currentScreen == 1 || this.isContactsScreenNamed("emoselect") || this.isContactsScreenNamed("quicktexts")) {
			boolean matches;
			if (this.composePanel.getRecipient() != null) {
				matches = (chatThread.getSubtitle() == null && chatThread.getContactId().equals(this.composePanel.getRecipient()))
						| (chatThread.getSubtitle() != null && chatThread.getSubtitle().equals(this.composePanel.getRecipient()));
			} else {
				matches = chatThread.getContactId().equals(this.composePanel.getContact().getId());
			}
			if (matches && content instanceof String) {
				this.composePanel.appendMessage((String) content);
			}
		}
	}

	/**
	 * Like addMessage, but for messages with a timestamp and without the 30-message cap or
	 * skippable check. A header of type 6 with the localized received-offline text opens a
	 * section, unless the last message already has type 1 or 2.
	 */
	public final void addOfflineMessage(ChatItem chatItem, Object content, Object sender, long time) {
		ChatThread chatThread = (ChatThread) chatItem.getThread();
		int type = 1;
		ChatMessage lastMessage = null;
		boolean autoScroll;
		// Unlike addMessage, auto-scroll here ignores the direct-input setting.
		if (this.currentScreen == 0) {
			autoScroll = !(this.contactsList.getSelected() == chatItem && chatItem.getFocusTarget() != null
					&& chatItem.getFocusTarget() != chatThread.getMessages().lastElement());
		} else {
			autoScroll = true;
		}
		if (chatItem.getChildren() == chatThread.getMessages()) {
			Object last;
			if (!chatItem.getChildren().isEmpty() && (last = chatItem.getChildren().lastElement()) instanceof ChatMessage) {
				lastMessage = (ChatMessage) last;
			}
		} else {
			Object last;
			if (!chatThread.getMessages().isEmpty() && (last = chatThread.getMessages().lastElement()) instanceof ChatMessage) {
				lastMessage = (ChatMessage) last;
			}
		}
		// Start a "received offline" section unless one is already open
		if (lastMessage == null || lastMessage.getType() != 1 && lastMessage.getType() != 2) {
			ChatMessage header = new ChatMessage(this.localizer.getString("%TXT_REC_OFFL%"), this.appState.getEventHandler(), NetworkType.RALNEREX, 6, null, -1L);
			if (chatItem.getChildren() == chatThread.getMessages()) {
				chatItem.append(header);
			} else {
				chatThread.getMessages().addElement(header);
				header.setParentItem(chatItem);
			}
		}
		// Non-String, non-Buddy senders get type 7. Otherwise the default is 1. If there was no
		// last message, or it had type 2, the new one takes 2 and a previous 2 is lowered to 1. So
		// an empty thread gets header, then 2, then 1 and 2 as later messages arrive.
		if (!(sender instanceof String) && !(sender instanceof Buddy)) {
			type = 7;
		} else if (lastMessage == null || lastMessage.getType() == 2) {
			if (lastMessage != null) {
				lastMessage.setType(1);
			}
			type = 2;
		}
		ChatMessage message;
		if (content instanceof Image) {
			message = new ImageMessage(this.appState.getEventHandler(), chatThread.getAccount().getNetworkType(), type, sender, time, (Image) content);
		} else {
			if (!(content instanceof String)) {
				return;
			}
			if (ImageMessage.isImageLink((String) content)) {
				int start = ((String) content).indexOf("http://");
				String url = ((String) content).substring(start);
				message = new ImageMessage(this.appState.getEventHandler(), chatThread.getAccount().getNetworkType(), type, sender, time, url);
			} else {
				message = new ChatMessage((String) content, this.appState.getEventHandler(), chatThread.getAccount().getNetworkType(), type, sender, time);
			}
		}
		if (chatItem.getChildren() == chatThread.getMessages()) {
			chatItem.append(message);
		} else {
			chatThread.getMessages().addElement(message);
			message.setParentItem(chatItem);
		}
		// With auto-scroll on, the new message always becomes the focus target, skippable or not.
		if (autoScroll) {
			chatItem.setFocusTarget(message);
			if (chatItem == this.contactsList.getSelected()) {
				this.screens[0].saveFocus(message);
				if (this.currentScreen == 0 && chatItem.getChildren() == chatThread.getMessages()) {
					this.focus(message);
				}
			}
		}
		chatItem.layout();
		if (this.currentScreen == 1 || this.isContactsScreenNamed("emoselect") || this.isContactsScreenNamed("quicktexts")) {
			boolean matches;
			if (this.composePanel.getRecipient() != null) {
				matches = (chatThread.getSubtitle() == null && chatThread.getContactId().equals(this.composePanel.getRecipient()))
						| (chatThread.getSubtitle() != null && chatThread.getSubtitle().equals(this.composePanel.getRecipient()));
			} else {
				matches = chatThread.getContactId().equals(this.composePanel.getContact().getId());
			}
			if (matches && content instanceof String) {
				this.composePanel.appendMessage((String) content);
			}
		}
	}

	/**
	 * Each frame either runs the sign-out wait or draws the whole UI under the shared lock.
	 */
	protected final void paint(Graphics graphics) {
		// A set signOutDelayEnd puts painting into sign-out mode: only the progress panel is
		// drawn. The app restarts and quits once the connection is gone or has finished and the short
		// delay has passed, or once the hard limit passes, whichever comes first.
		if (this.signOutDelayEnd != -1) {
			this.progressPanel.paint(graphics);
			MessengerConnection connection;
			// Example: frame 50,000 with signOutDelayEnd 53,000 quits after 53,000 if the
			// connection is null or finished, and after signOutTimeoutEnd in any case.
			if ((((connection = this.appState.getConnection()) == null || connection.hasFinished()) && MessengerCanvas.getFrameTime() > this.signOutDelayEnd
					|| MessengerCanvas.getFrameTime() > this.signOutTimeoutEnd)
					&& !this.appState.isClosing()) {
				// Settings are saved before quitting. isClosing stops later frames from quitting
				// again.
				this.appState.getSettings().saveSettings();
				this.appState.quit();
			}
			return;
		}
		synchronized (this.lock) {
			// Queued text is posted here, on the paint thread and under the lock.
			if (this.pendingText != null) {
				this.addMessage(this.pendingItem, this.pendingText, ((ChatThread) this.pendingItem.getThread()).getAccount());
				this.pendingItem = null;
				this.pendingText = null;
			}
			// The whole screen is filled first, then the gradient, menu bar, title bar, content
			// and overlays are drawn on top in that order.
			graphics.setColor(this.localizer.getColor(UiTheme.paletteLight));
			graphics.fillRect(0, 0, MessengerCanvas.getScreenWidth(), MessengerCanvas.getScreenHeight());
			if (this.background != null) {
				// The image starts one pixel above the bottom edge of the title bar.
				graphics.drawImage(this.background, 0, this.titleBar.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
			}
			this.menuBar.paint(graphics);
			// When the title bar's paint returns true, the content is clipped to the band between
			// the bars so it cannot draw over them.
			if (this.titleBar.isVisible() && this.titleBar.paint(graphics)) {
				graphics.setClip(0, this.titleBar.getHeight(), MessengerCanvas.getScreenWidth(), MessengerCanvas.getScreenHeight() - this.titleBar.getHeight() - this.menuBar.getHeight());
			}
			this.screenComponent.paint(graphics);
			this.displayHost.paint(graphics);
		}
	}

	/**
	 * Starts sign-out. Credentials are stored again in a cleared session store, and the UI is
	 * replaced by a progress panel. When a connection exists, accounts are closed, a feature log
	 * is sent if the credentials carry a hash, the master session is logged out and pending data
	 * is flushed. Finally the two deadlines that paint checks are set.
	 */
	public final void signOut() {
		Credentials credentials = this.appState.getCredentials();
		SessionStore.getInstance().clear();
		SessionStore.getInstance().save(credentials);
		this.focused = null;
		this.menuBar.clear();
		this.progressPanel = new ProgressPanel();
		this.progressPanel.setMessage(this.localizer.getString("%TXT_SIGNINGOUT%"));
		this.localizer.clearLayout();
		MessengerConnection connection;
		if ((connection = this.appState.getConnection()) != null) {
			this.appState.closeAccounts();
			if (credentials != null && credentials.getHash() != null) {
				connection.featureLog(credentials, EventCounter.getInstance().toString());
			}
			connection.logoutMaster();
			connection.sendPending();
			connection.sendPending();
			connection.setStopped(false);
		}
		// Wait at least 3 seconds, and at most 10 or 15 seconds, before quitting
		this.signOutDelayEnd = MessengerCanvas.getFrameTime() + 3000;
		// Connection mode 1 gets the longer limit. For example, frame 50,000 gives a timeout of
		// 65,000 in mode 1 and 60,000 otherwise.
		if (connection != null && connection.getMode() == 1) {
			this.signOutTimeoutEnd = MessengerCanvas.getFrameTime() + 15000;
			return;
		}
		this.signOutTimeoutEnd = MessengerCanvas.getFrameTime() + 10000;
	}

	/**
	 * Only forgets the current screen. The next switchScreen then saves no focus and records -1 as
	 * the previous screen.
	 */
	public final void reset(int n) {
		this.currentScreen = -1;
	}

	public final int getCurrentScreenIndex() {
		return this.currentScreen;
	}

	public final ContactsTree getContactsTree() {
		return this.contactsTree;
	}

	public final ItemList getScreenList() {
		return this.contactsList;
	}

	public final ScreenSlot getScreen(int index) {
		return this.screens[index];
	}

	public final ComposePanel getComposePanel() {
		return this.composePanel;
	}

	/**
	 * Queues text for the next paint, which posts it into chatItem. A second call before then
	 * replaces the first.
	 */
	public final void setPendingTextAndItem(String text, ChatItem chatItem) {
		this.pendingText = text;
		this.pendingItem = chatItem;
	}

	public final Vector getConversations() {
		return this.chatThreads;
	}

	public final Component getFocused() {
		return this.focused;
	}

	public final void clearFocused(Component component) {
		this.focused = null;
	}

	public final int getPreviousScreenIndex() {
		return this.previousScreen;
	}

	public final DisplayHost getDisplayHost() {
		return this.displayHost;
	}

	/**
	 * Sends FIRE with key code 0 to the overlay when one is showing, otherwise to the focused
	 * component, which must then be non-null.
	 */
	public final void handleBack() {
		if (this.displayHost.isShowing()) {
			this.displayHost.handleKey(0, FIRE);
			return;
		}
		this.focused.handleKey(0, FIRE);
	}

	public final ScreenSlot[] getScreenSlots() {
		return this.screens;
	}

	/**
	 * Disconnecting puts a fixed prefix plus the localized disconnected text in the title bar.
	 * Reconnecting clears the title. Either way the soft keys are rebuilt, so Connect/Cancel
	 * appear or disappear.
	 */
	public final void setDisconnected(boolean disconnected) {
		if (disconnected) {
			this.titleBar.setTitle(new StringBuffer().append("`ccc0000`").append(this.localizer.getString("%TXT_DISCONNECTED%")).toString());
			this.disconnected = disconnected;
		} else {
			this.disconnected = disconnected;
			this.titleBar.setTitle("");
		}
		this.updateSoftKeys();
	}

	public final boolean isDisconnected() {
		return this.disconnected;
	}

	public final AccountsPanel getAccountsPanel() {
		return this.accountsPanel;
	}

	// Names ChatController uses for the members above.

	public final DisplayHost getDisplay() {
		return getDisplayHost();
	}

	public final ItemList getChatTabs() {
		return getScreenList();
	}

	public final ComposePanel getChatInput() {
		return getComposePanel();
	}

	public final Container getPanel(String id) {
		// Searches the tab list (screen 0).
		return findContactItem(id);
	}

	public final Container findPanel(String id) {
		// Searches the settings list (screen 2).
		return findAccountItem(id);
	}

	public final void showPanel(String group, String panel) {
		updateAccountField(group, panel);
	}

	public final boolean isPanelShown(String name) {
		return isContactsScreenNamed(name);
	}

	public final void setFocus(Component component) {
		focus(component);
	}

	/** Rebuilds the soft keys after a change that alters them. */
	public final void goBack() {
		updateSoftKeys();
	}

	public final AccountsPanel getAccountList() {
		return getAccountsPanel();
	}

	/** Whether a soft-key popup menu is open. */
	public final boolean isMenuOpen() {
		return activePopup != null;
	}

	/** Scrolls the current screen and its selected page back to the top. */
	public final void resetScroll() {
		if (this.screenComponent != null) {
			this.screenComponent.scroll = 0;
			if (this.screenComponent instanceof ItemList && ((ItemList) this.screenComponent).getSelected() != null) {
				((ItemList) this.screenComponent).getSelected().setScrollY(0);
			}
		}
	}

	/** Selects the tab at this index in the settings list (screen 2). */
	public final void selectTab(int index) {
		ItemList itemList = (ItemList) this.screens[2].getComponent();
		// An index outside the settings list's item count is ignored.
		if (index >= 0 && index < itemList.getItems().size()) {
			itemList.setSelected((ChatItem) itemList.getItems().elementAt(index));
		}
	}

	/** The user's settings. */
	public final AppSettings getPreferences() {
		return this.appState.getSettings();
	}

	/**
	 * Sets slot 1 from the focused component's type: check boxes, editable choices and text
	 * fields, and buttons get their action, and anything else clears the slot.
	 */
	private void updateCenterKey() {
		// Checks run in order, and the first match sets slot 1 to Unselect/Select, Change, Edit or
		// Select with no command.
		if (this.focused instanceof CheckBox) {
			this.menuBar.setSoftKey(1, this.localizer.getString(((CheckBox) this.focused).isChecked() ? "%TXT_UNSELECT%" : "%TXT_SELECT%"), -1, null);
			return;
		}
		if (this.focused instanceof ChoiceField && ((ChoiceField) this.focused).isEditable()) {
			this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_CHANGE%"), -1, null);
			return;
		}
		if (this.focused instanceof TextField && ((TextField) this.focused).isEditable()) {
			this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_EDIT%"), -1, null);
			return;
		}
		if (this.focused instanceof TextItem && (((TextItem) this.focused).getKind() == TextItem.STYLE_BUTTON || ((TextItem) this.focused).getKind() == TextItem.STYLE_BLUE_BUTTON)) {
			this.menuBar.setSoftKey(1, this.localizer.getString("%TXT_SELECT%"), -1, null);
			return;
		}
		this.menuBar.setSoftKey(1, null, -1, null);
	}

	public final TitleBar getTitleBar() {
		return this.titleBar;
	}

	/**
	 * Sets all five sign-up fields on screen 9 to input mode 2.
	 */
	public final void lockSignupFields(int n) {
		ScreenSlot screenSlot = this.screens[9];
		TextField usernameField = (TextField) screenSlot.getComponent().getChild("username");
		TextField passwordField = (TextField) screenSlot.getComponent().getChild("password");
		TextField password2Field = (TextField) screenSlot.getComponent().getChild("password2");
		usernameField.setInputMode(2);
		passwordField.setInputMode(2);
		password2Field.setInputMode(2);
		TextField emailField = (TextField) screenSlot.getComponent().getChild("email");
		emailField.setInputMode(2);
		DateField dateField = (DateField) screenSlot.getComponent().getChild("birthdate");
		dateField.setInputMode(2);
	}

	/**
	 * Sets the password, confirmation, email and newsletter widgets of the edit_ralnerex page to
	 * input mode 0.
	 */
	public final void unlockEditFields(int n) {
		Container container = this.findAccountItem("edit_ralnerex");
		((TextField) container.getChild("password")).setInputMode(0);
		((TextField) container.getChild("password2")).setInputMode(0);
		((TextField) container.getChild("email")).setInputMode(0);
		((CheckBox) container.getChild("newsletter")).setInputMode(0);
	}

	/**
	 * Walks the settings list in order and returns the first top-level item whose toString equals
	 * name, or the first match found inside a Group. Returns null when nothing matches.
	 */
	public final Container findAccountItem(String name) {
		ItemList itemList = (ItemList) this.screens[2].getComponent();
		Vector vector = itemList.getItems();
		for (int i = 0; i < vector.size(); ++i) {
			ChatItem item = (ChatItem) vector.elementAt(i);
			if (name.equals(item.toString())) {
				return item;
			}
			Container child;
			if (item instanceof Group && (child = ((Group) item).findChild(name)) != null) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Same search as findAccountItem over the tab list (screen 0).
	 */
	public final Container findContactItem(String name) {
		ItemList itemList = (ItemList) this.screens[0].getComponent();
		Vector vector = itemList.getItems();
		for (int i = 0; i < vector.size(); ++i) {
			ChatItem item = (ChatItem) vector.elementAt(i);
			if (name.equals(item.toString())) {
				return item;
			}
			Container child;
			if (item instanceof Group && (child = ((Group) item).findChild(name)) != null) {
				return child;
			}
		}
		return null;
	}

	/**
	 * True only while screen 2 is current and its selected item is a Group currently named name.
	 * updateAccountField changes that name.
	 */
	public final boolean isAccountsScreenNamed(String name) {
		if (this.currentScreen != 2) {
			return false;
		}
		ItemList itemList = (ItemList) this.screens[2].getComponent();
		if (itemList.getSelected() instanceof Group) {
			return name.equals(((Group) itemList.getSelected()).getName());
		}
		return false;
	}

	/**
	 * True only while screen 0 is current and its selected item is a Group currently named name.
	 * initContacts and updateAccount change that name.
	 */
	public final boolean isContactsScreenNamed(String name) {
		if (this.currentScreen != 0) {
			return false;
		}
		ItemList itemList = (ItemList) this.screens[0].getComponent();
		if (itemList.getSelected() instanceof Group) {
			return name.equals(((Group) itemList.getSelected()).getName());
		}
		return false;
	}

	/**
	 * Copies settings into the general settings widgets. Widgets that are absent, such as vibra
	 * after initialize removed it, are skipped. Then it prepares the account fields.
	 */
	public final void loadSettings() {
		AppSettings appSettings = this.appState.getSettings();
		Container container = this.findAccountItem("settings_general_main");
		ChoiceField choiceItem = (ChoiceField) container.getChild("customColor");
		if (choiceItem != null) {
			choiceItem.setSelectedIndex(appSettings.getCustomColor());
		}
		if ((choiceItem = (ChoiceField) container.getChild("sortby")) != null) {
			choiceItem.setSelectedIndex(appSettings.getContactSort());
		}
		if ((choiceItem = (ChoiceField) container.getChild("showby")) != null) {
			choiceItem.setSelectedIndex(appSettings.getNameShow());
		}
		CheckBox checkItem = (CheckBox) container.getChild("hideoffline");
		if (checkItem != null) {
			checkItem.setChecked(appSettings.isHideOffline());
		}
		if ((checkItem = (CheckBox) container.getChild("directTextInput")) != null) {
			checkItem.setChecked(appSettings.isDirectTextInput());
		}
		Slider soundSlider = (Slider) container.getChild("sound");
		if (soundSlider != null) {
			soundSlider.setValue(appSettings.getSoundVolume());
		}
		if ((checkItem = (CheckBox) container.getChild("vibra")) != null) {
			checkItem.setChecked(appSettings.isVibraOn());
		}
		if ((checkItem = (CheckBox) container.getChild("showdyk")) != null) {
			checkItem.setChecked(appSettings.isShowDyk());
		}
		if ((checkItem = (CheckBox) container.getChild("showrecentchats")) != null) {
			checkItem.setChecked(appSettings.isShowRecentChats());
		}
		Container accountSettings = this.findAccountItem("settings_ea_main");
		TextField customField = (TextField) accountSettings.getChild("custom");
		customField.setShown(this.appState.getCredentials().isCustomServer(true));
		customField.setModified(false);
		TextField nickField = (TextField) accountSettings.getChild("nick");
		// The nick field starts hidden and empty. Each account whose network type is Ralnerex
		// shows it. The value is filled from such an account's nickname only while the field is
		// still empty.
		nickField.setShown(false);
		nickField.setValue("");
		nickField.setModified(false);
		Enumeration enumeration = this.appState.getAccounts().elements();
		while (enumeration.hasMoreElements()) {
			Account account;
			if ((account = (Account) enumeration.nextElement()).getNetworkType().isRalnerex()) {
				nickField.setShown(true);
				if ("".equals(nickField.getValue())) {
					nickField.setValue(account.getNickname());
				}
			}
		}
	}

	/**
	 * Only the background gradient is rebuilt. No relayout happens.
	 */
	public final void refresh() {
		this.rebuildBackground();
	}
}
