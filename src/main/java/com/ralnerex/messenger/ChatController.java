/*
 * Turns every MenuCommand raised by the messenger's widgets, screens, dialogs and helper tasks
 * into the matching action on the screen manager, the connection and the stored settings.
 * handleCommand sorts each command by its source. A null source carries a result or a request that
 * is told apart by code alone. The screen manager as source is passed on to handleSystemCommand, a
 * long chain keyed by code. Every other source is matched by widget type and name. Confirmation
 * dialogs are built with a string id, and their button presses come back as codes 6–11 or 53; the
 * dialog branch then picks the action by the id of the dialog on show. Three fields carry state
 * from one command to a later one: returnTarget, pendingTarget and addingAccount. bind must run
 * before any command arrives, because screens, display, settings and presenter stay null until
 * then.
 */
package com.ralnerex.messenger;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import unnamed.Account;
import unnamed.AvatarHolder;
import unnamed.Buddy;
import unnamed.ItemOrderComparator;
import unnamed.BuddyGroup;
import unnamed.CameraView;
import unnamed.ChatInputField;
import unnamed.ChatItem;
import unnamed.ChatView;
import unnamed.CheckBox;
import unnamed.ChoiceField;
import unnamed.CommandListener;
import unnamed.Component;
import unnamed.ContactsTree;
import unnamed.Container;
import unnamed.DebugConsole;
import unnamed.DirNode;
import unnamed.DisplayHost;
import unnamed.EmoticonPanel;
import unnamed.ExpandableItem;
import unnamed.PhotoFileBrowser;
import unnamed.FormPanel;
import unnamed.FormValidator;
import unnamed.RadioButton;
import unnamed.GroupNode;
import unnamed.IconRef;
import unnamed.InfoAlert;
import unnamed.ItemList;
import unnamed.ListScreen;
import unnamed.MainScreen;
import unnamed.MenuCommand;
import unnamed.ChatMessage;
import unnamed.MessengerConnection;
import unnamed.MessengerCanvas;
import unnamed.MessengerCore;
import unnamed.PictureItem;
import unnamed.PopupMenu;
import unnamed.ProgressBar;
import unnamed.Promotion;
import unnamed.PromotionImageItem;
import unnamed.PromotionLauncher;
import unnamed.PromotionTextItem;
import unnamed.QuickTextItem;
import unnamed.ReconnectButton;
import unnamed.Slider;
import unnamed.SmsSender;
import unnamed.SortedList;
import unnamed.TextArea;
import unnamed.TextField;
import unnamed.TextItem;
import unnamed.UploadContent;

public final class ChatController
        implements CommandListener
{
    /**
     * Source of the connection, credentials, buddy list, pending requests and device settings; the
     * static getAppState accessor exposes it too.
     */
    private final AppState appState;
    /**
     * Shared UiTheme used for every user-visible string. Keys look like "%TXT_NAME%", and the code
     * treats a result equal to the key as "no translation" (see onChoiceChanged and editAccount).
     */
    private final UiTheme localizer;
    /**
     * The account vector, fetched from appState once at construction. Code 56 empties it only by
     * calling appState.removeAccount, so that loop ends only when removeAccount shrinks this same
     * vector.
     */
    private final Vector sessions;

    /**
     * The next four fields stay null until bind runs, and every handler dereferences them without
     * a check.
     */
    private UiListener presenter;
    private MainScreen screens;
    private DisplayHost display;
    private AppSettings settings;

    /**
     * Holds the loginEA argument of the last addAccount call: true when the account was added from
     * the settings form, false when it came from the stand-alone add-account screen.
     * isAddingAccount reports it.
     */
    private boolean addingAccount = false;
    /**
     * The chat tab to show again after a side panel (profile, quick texts, invite) closes. Codes
     * 40 and 81, showProfile and showInviteBuddies set it; codes 24, 27, 36, 37 and inviteBuddies
     * read it. Code 81 sets it to null when it comes from screen 2.
     */
    private ChatItem returnTarget;
    /**
     * The tab that was current when choosePicture started. A ChatView here means a picked image
     * goes to that chat; anything else means it becomes the user's avatar. It is cleared after the
     * fileimageok dialog, on code 114 and after a failed file load.
     */
    private ChatItem pendingTarget;

    /**
     * Static copies set in bind, so that broadcastAlert works without a reference to the
     * controller. Calling broadcastAlert before bind therefore dereferences null.
     */
    public static DisplayHost sharedDisplay;
    public static ChatController instance;

    /**
     * Only captures state that exists before the UI. Screens, settings and presenter arrive later
     * through bind.
     */
    public ChatController(AppState appState)
    {
        this.appState = appState;
        localizer = UiTheme.getInstance();
        sessions = appState.getSessions();
    }

    /**
     * Wires the controller to the UI and publishes it through the static fields. The display is
     * taken from the main screen, so this object and broadcastAlert use the same DisplayHost.
     */
    public final void bind(MainScreen mainscreen, AppSettings appsettings, UiListener uilistener)
    {
        screens = mainscreen;
        settings = appsettings;
        presenter = uilistener;
        display = mainscreen.getDisplay();
        sharedDisplay = display;
        instance = this;
    }

    /**
     * Sole entry point for UI commands. The branches are tested in order and the first match
     * handles the command, so their order matters: a TextField with code 2 is caught before the
     * general TextField branch, and a ChoiceField reaches onChoiceChanged only when it also passes
     * the TextField check and carries code 11. Several branches re-enter this method with a new
     * MenuCommand whose source is screens, which lands in handleSystemCommand.
     */
    public final void handleCommand(MenuCommand c)
    {
        // Commands without a source are told apart by code alone. This class raises code 2 in this
        // form itself, with the text to send as data (see codes 16 and 24).
        if (c.getSource() == null)
        {
            // Codes 23 and 22 both go back to the previous screen before the warning opens, so the
            // alert shows over that screen rather than over the one that failed.
            if (c.getCode() == 23)
            {
                screens.switchScreen(screens.getPreviousScreenIndex(), true);
                display.showDialog(new MessengerCore("languagenospace", localizer.translate("%TXT_ALERT%"), localizer.translate("%TXT_LANG_NOSPACE%"), "warning", 0, this, null));
            }
            else if (c.getCode() == 22)
            {
                screens.switchScreen(screens.getPreviousScreenIndex(), true);
                display.showDialog(new MessengerCore("languagefailed", localizer.translate("%TXT_ALERT%"), localizer.translate("%TXT_LANGUAGE_FAILED%"), "warning", 0, this, null));
            }
            else if (c.getCode() == 21)
            {
                // Code 21 rebuilds everything from scratch, in this order: screens reset and
                // re-initialized, state reset, theme reloaded, settings reloaded, language and
                // texts refreshed. Only after that can the language-dependent screens be chosen.
                screens.reset(-1);
                screens.initialize();
                appState.reset();
                UiTheme.getInstance().load();
                settings.loadSettings();
                appState.reloadLanguage();
                appState.refreshTexts();
                // With stored credentials the user goes to screen 10. Without them the logo
                // picture on screen 8 is blanked before screen 24 is shown.
                if (appState.getCredentials() != null)
                {
                    screens.switchScreen(10, false);
                }
                else
                {
                    // The find chain assumes screen 8 holds "innerPanel" with "networks_logo". The
                    // instanceof check only guards the type, so a missing "innerPanel" would
                    // throw.
                    Component logo = screens.getScreen(8).getContent().find("innerPanel").find("networks_logo");
                    if (logo instanceof PictureItem)
                    {
                        ((PictureItem) logo).setImage((Image) null);
                    }
                    screens.switchScreen(24, true);
                }
            }
            else if (c.getCode() == 34)
            {
                // required and free space in bytes
                int[] sizes = (int[]) c.getData();
                // The byte counts are divided by 1024 with integer division. For example, sizes
                // {204800, 1048576} show "200 kB" and "1024 kB", and 1500 bytes shows as 1 kB.
                TextArea scroll = (TextArea) screens.getScreen(17).getContent().find("scroll");
                scroll.setText(new StringBuffer().append("`c000000`").append(localizer.translate("%TXT_SURE_TO_DL%")).append("\n\n")
                        .append(localizer.translate("%TXT_SPACE_REQ%")).append(" ").append(sizes[0] / 1024).append(" kB\n")
                        .append(localizer.translate("%TXT_FREE_SPACE%")).append(" ").append(sizes[1] / 1024).append(" kB").toString());
                screens.switchScreen(17, true);
            }
            else if (c.getCode() == 35)
            {
                // Codes 35 and 33 first put the emoticon panel back on the contacts-tree screen,
                // then warn over it.
                screens.updateAccount("contactstree", "emoselect", true);
                display.showDialog(new MessengerCore("emopackna", localizer.translate("%TXT_ALERT%"), localizer.translate("%TXT_EMO_NA%"), "warning", 0, this, null));
            }
            else if (c.getCode() == 33)
            {
                screens.updateAccount("contactstree", "emoselect", true);
                display.showDialog(new MessengerCore("rmsfull", localizer.translate("%TXT_ALERT%"), localizer.translate("%TXT_RMS_FULL%"), "warning", 0, this, null));
            }
            else if (c.getCode() == 31)
            {
                // Emoticon download finished. The "emo_dl_started" alert opened by code 88 is
                // closed by id, the success note is shown, and the panel is told it is no longer
                // downloading. Only then is it sent code 2 and laid out again, so the reload sees
                // the cleared flag.
                display.closeDialog("emo_dl_started");
                display.showDialog(new InfoAlert("emosuccess", localizer.translate("%TXT_EMO_DL_SUCCESS%"), "info", this, null, display));
                ((EmoticonPanel) screens.getPanel("emoselect")).setDownloading(false);
                ((EmoticonPanel) screens.getPanel("emoselect")).handleCommand(new MenuCommand(null, 2, null));
                ((EmoticonPanel) screens.getPanel("emoselect")).layout();
            }
            else if (c.getCode() == 32)
            {
                ((EmoticonPanel) screens.getPanel("emoselect")).setDownloading(false);
                // On failure only the downloading flag is reset. The panel stays as it was, and
                // the started alert is not closed by id here.
                display.showDialog(new MessengerCore("emofailed", localizer.translate("%TXT_ALERT%"), localizer.translate("%TXT_EMO_DL_FAILED%"), "warning", 0, this, null));
            }
            else if (c.getCode() == 2)
            {
                // Code 2 sends the command's text to the target stored in the chat input (contact
                // id, account, buddy). The field is emptied only after sendText has read it, and
                // screen 0 is shown first so the sent message appears in the chat list.
                screens.switchScreen(0, false);
                sendText((String) c.getData(), screens.getChatInput().getContactId(), screens.getChatInput().getAccount(), screens.getChatInput().getBuddy());
                screens.getChatInput().setString("");
            }
            else if (c.getCode() == 3)
            {
                screens.updateAccount("contactstree", "emoselect", true);
            }
            else if (c.getCode() == 4)
            {
                screens.updateAccount("contactstree", "quicktexts", true);
            }
            else if (c.getCode() == 5)
            {
                // Code 5 cancels the full-screen input: the draft is dropped and the typing state
                // is cleared, using the same rules as sendText.
                screens.getChatInput().setString("");

                // A chat that was opened but never used is closed so that no empty tab is left
                // behind. The contacts-tree tab is never closed this way.
                if (!"contactstree".equals(screens.getChatTabs().getCurrent().toString())
                        && screens.getChatTabs().getCurrent().getMessages().size() == 0)
                {
                    // drop the empty chat and fall back to the first tab
                    screens.getChatTabs().close(screens.getChatTabs().getCurrent());
                    screens.getChatTabs().select((ChatItem) screens.getChatTabs().getItems().firstElement());
                }

                String contactId = screens.getChatInput().getContactId();
                Buddy buddy = screens.getChatInput().getBuddy();

                // Same typing-state rules as sendText: a lone buddy gets a per-buddy update, a
                // room a room update, anything else none.
                if (contactId == null && buddy != null)
                {
                    appState.getConnection().sendTyping(buddy, false);
                }
                else
                {
                    // For a room or group chat the thread is looked up through findChat with the
                    // stored account and contact id, and its participant count picks the kind of
                    // typing update.
                    ChatThread thread = (ChatThread) screens.findChat(screens.getChatInput().getAccount(), contactId).getThread();

                    if (thread.getParticipants().size() < 2)
                    {
                        Buddy buddyFeed = thread.getBuddy();
                        if (buddyFeed != null)
                        {
                            appState.getConnection().sendTyping(buddyFeed, false);
                        }
                    }
                    else if (thread.getRoomId() != null)
                    {
                        appState.getConnection().sendRoomTyping(thread, false);
                    }
                }

                // Back to screen 0 whatever kind of typing update was sent.
                screens.switchScreen(0, false);
            }
        }
        else if (c.getSource() == screens)
        {
            // Commands the screen manager raises itself (menus, soft keys, dialog buttons) all go
            // through the code chain in handleSystemCommand.
            handleSystemCommand(c);
        }
        else if (c.getSource() instanceof CameraView)
        {
            // A camera capture reports back with a tag as data. "tp_ok" comes from screen 20 (a
            // picture for a chat recipient, code 91) and "imageok" from screen 15 (a picture for
            // the avatar, code 93). The previous screen is restored first, so the confirm dialog
            // opens over it.
            screens.switchScreen(screens.getPreviousScreenIndex(), true);
            if (c.getData().equals("tp_ok"))
            {
                CameraView camera = (CameraView) screens.getScreen(20).getContent();
                // The size shown uses integer kB, as in code 34. The dialog id "tp_ok" is what the
                // dialog-button branch of handleSystemCommand later matches to send, retake or
                // drop the picture.
                MessengerCore dialog = new MessengerCore("tp_ok", localizer.translate("%TXT_T_HAPPYIMG%"), (new StringBuffer()).append(localizer.translate("%TXT_SENDTHISIMG%")).append(" (").append(camera.getImageSize() / 1024).append("kB)").toString(), "camera", 6, appState.getDialogListener(), null);

                // The captured image travels in the command's value. The preview is not focusable,
                // so focus stays on the dialog's buttons, and the dialog width is set only after
                // the item is added so it fits its content.
                PictureItem snapshot = new PictureItem("snapshot", (Image) c.getValue(), this);
                snapshot.setFocusable(false);
                snapshot.setAlignment(11);
                dialog.addItem(snapshot);
                dialog.setWidth(dialog.getContentWidth());
                screens.getDisplay().showDialog(dialog);
                return;
            }
            if (c.getData().equals("imageok"))
            {
                // The avatar variant: dialog id "imageok" and button set 1. In the button branch,
                // code 8 uploads the picture and any other code reopens the camera on screen 15.
                MessengerCore dialog = new MessengerCore("imageok", localizer.translate("%TXT_T_HAPPYIMG%"), localizer.translate("%TXT_M_HAPPYIMG%"), "camera", 1, appState.getDialogListener(), null);
                PictureItem snapshot = new PictureItem("snapshot", (Image) c.getValue(), this);
                snapshot.setFocusable(false);
                snapshot.setAlignment(11);
                dialog.addItem(snapshot);
                dialog.setWidth(dialog.getContentWidth());
                screens.getDisplay().showDialog(dialog);
                return;
            }
        }
        else if (c.getSource() instanceof TextField && c.getCode() == 2)
        {
            // Disabled text fields and sliders are not allowed to take focus even when clicked.
            if (c.getSource().isEnabled())
            {
                screens.setFocus(c.getSource());
            }
        }
        else if (c.getSource() instanceof CheckBox && c.getCode() == 1)
        {
            // On the invite panel any checkbox click ends with goBack, before the silent-login
            // check below is reached.
            if (screens.isPanelShown("invite_buddy"))
            {
                screens.goBack();
                return;
            }
            // The warning appears only while the device setting asks for it and the box has just
            // been ticked. Answering the "silent_warning" dialog with code 10 calls clearShowSLW,
            // which stops later warnings.
            if ("silentlogin".equals(c.getSource().toString()) && appState.getDeviceSettings().isShowSLW()
                    && ((CheckBox) c.getSource()).isChecked())
            {
                MessengerCore dialog = new MessengerCore("silent_warning", localizer.translate("%TXT_LOGIN_SILENT%"), localizer.translate("%TXT_SILENT_WARNING%"), "warn", 7, this, null);
                screens.getDisplay().showDialog(dialog);
            }
        }
        else if (c.getSource() instanceof Slider && c.getCode() == 1)
        {
            if (c.getSource().isEnabled())
            {
                screens.setFocus(c.getSource());
            }
        }
        else if (c.getSource() instanceof TextField)
        {
            // Code 1 on any text field while the add-buddy panel is shown closes that panel.
            if (c.getCode() == 1 && screens.isPanelShown("add_buddy"))
            {
                screens.goBack();
                return;
            }
            if (c.getSource() instanceof ChoiceField && c.getCode() == 11)
            {
                onChoiceChanged(c);
            }
        }
        else if (c.getSource() instanceof ProgressBar && c.getSource().toString().equals("img_upload_pb"))
        {
            // The progress bar belongs to the "img_upload" dialog built in uploadImage. That
            // dialog's data is {image, account}, and on completion (code 1) both are added to the
            // current chat as a message before the dialog closes. Code 2 closes it without adding
            // anything.
            if (c.getCode() == 1)
            {
                Object[] uploadData = (Object[]) ((MessengerCore) c.getSource().getOwner()).getData();
                screens.addMessage(screens.getChatTabs().getCurrent(), uploadData[0], uploadData[1]);
                display.closeDialog("img_upload");
                return;
            }
            if (c.getCode() == 2)
            {
                display.closeDialog("img_upload");
            }
        }
        else
        {
            if (c.getSource() instanceof ReconnectButton)
            {
                // The reconnect button bypasses the dialog flow and asks the presenter to
                // reconnect at once.
                presenter.reconnect();
                return;
            }
            if (c.getSource() == screens.getContactsTree())
            {
                // Code 32 from the contacts tree is an activation. What it does depends on the
                // type of the selected node: a buddy opens a chat, a list screen toggles group
                // view, a group node expands or collapses.
                if (c.getCode() == 32)
                {
                    if (c.getData() instanceof Buddy)
                    {
                        Buddy buddy = (Buddy) c.getData();
                        boolean canChat = true;

                        // Offline buddies can be chatted with only when their network allows
                        // offline chat and the user's preference enables it; otherwise the click
                        // is ignored.
                        if (buddy.getStatus() == PresenceStatus.OFFLINE)
                        {
                            canChat = buddy.getAccount().getNetwork().allowsOfflineChat() && screens.getPreferences().isOfflineChatEnabled();
                        }

                        if (canChat)
                        {
                            openChatWith(buddy);
                        }
                        return;
                    }
                    if (c.getData() instanceof ListScreen)
                    {
                        screens.getContactsTree().toggleGroups();
                        return;
                    }
                    if (c.getData() instanceof GroupNode)
                    {
                        ((GroupNode) c.getData()).toggle();
                        return;
                    }
                }
                else if (c.getCode() == 33)
                {
                    // Code 33 from the tree goes back. Every other tree code is dropped by the
                    // return that follows.
                    screens.goBack();
                }
                return;
            }
            if (c.getSource() instanceof ItemList)
            {
                // Selecting a chat entry marks it read and focuses its inner focus target, or the
                // entry itself when it has none. For real chat threads the unread flag is also
                // cleared on each buddy of the entry.
                if (c.getCode() == 1)
                {
                    ChatItem clickedItem = (ChatItem) c.getData();
                    clickedItem.setUnread(false);
                    Component clickedItemInner = clickedItem.getFocusTarget();
                    if (clickedItemInner == null)
                    {
                        clickedItemInner = clickedItem;
                    }
                    screens.setFocus(clickedItemInner);

                    if (screens.getChatTabs() != null && clickedItem.getThread() instanceof ChatThread)
                    {
                        Enumeration buddiesEnum = clickedItem.getBuddies().elements();
                        while (buddiesEnum.hasMoreElements())
                        {
                            ((Buddy) buddiesEnum.nextElement()).setUnread(false);
                        }
                    }
                }
            }
            else if (c.getSource() instanceof EmoticonPanel)
            {
                // Any command from the emoticon panel is treated as picking the highlighted
                // emoticon (code 16).
                handleCommand(new MenuCommand(screens, 16, null));
            }
            else if (c.getSource() instanceof QuickTextItem && c.getCode() == 41)
            {
                // Edits to a quick text are saved only while the quick-texts panel is shown; the
                // index ties the text to its slot in settings.
                if (screens.isPanelShown("quicktexts"))
                {
                    QuickTextItem quickText = (QuickTextItem) c.getSource();
                    settings.setQuickText(quickText.getIndex(), quickText.getText());
                }
            }
            else if (c.getSource() instanceof TextItem)
            {
                // A ChatMessage with code 11 only takes focus; the code-1 handling below applies
                // to it as well.
                if (c.getSource() instanceof ChatMessage && c.getCode() == 11)
                {
                    screens.setFocus(c.getSource());
                }

                if (c.getCode() == 1)
                {
                    // The panel checks come before the label checks, so while quick texts or the
                    // file explorer are shown, a click never reaches the button names below.
                    String label = c.getSource().toString();
                    if (screens.isPanelShown("quicktexts"))
                    {
                        // From screen 2 a quick text opens its options (code 80); from anywhere
                        // else it is inserted into the chat (code 24).
                        if (screens.getPreviousScreenIndex() == 2)
                        {
                            handleCommand(new MenuCommand(screens, 80, null));
                            return;
                        }
                        handleCommand(new MenuCommand(screens, 24, null));
                        return;
                    }
                    if (screens.isPanelShown("fileexplorer"))
                    {
                        handleCommand(new MenuCommand(screens, 113, null));
                        return;
                    }
                    if (label.equals("about"))
                    {
                        handleCommand(new MenuCommand(screens, 45, null));
                        return;
                    }
                    if (label.equals("gobtn"))
                    {
                        handleCommand(new MenuCommand(screens, 58, null));
                        return;
                    }
                    if (label.equals("signinbtn"))
                    {
                        handleCommand(new MenuCommand(screens, 79, null));
                        return;
                    }
                    if (label.equals("edit_quicktexts"))
                    {
                        handleCommand(new MenuCommand(screens, 81, null));
                        return;
                    }
                    // The login button ticks "remember" before screen 10 opens; code 62 does the
                    // same before registration.
                    if (label.equals("login_btn"))
                    {
                        ((CheckBox) screens.getScreen(10).getContent().find("remember")).setChecked(true);
                        screens.switchScreen(10, true);
                        return;
                    }
                    if (label.equals("create_ea_btn"))
                    {
                        handleCommand(new MenuCommand(screens, 62, null));
                        return;
                    }
                    // Sign-in and sign-out buttons on the account panels. The panel is saved
                    // first, and a failed validation stops here so nothing is sent with bad data.
                    // savePresenceAccount always returns true, so only the network panel can
                    // block.
                    if (label.startsWith("signbutton"))
                    {
                        boolean saved;

                        if (label.equals("signbutton_net"))
                        {
                            saved = saveNetworkAccount();
                        }
                        else
                        {
                            saved = savePresenceAccount();
                        }

                        if (!saved)
                        {
                            return;
                        }
                        TextItem comp = (TextItem) c.getSource();
                        Account account = (Account) comp.getData();
                        if (account != null)
                        {
                            // The button's own text decides the action. editAccount sets it to the
                            // translated %TXT_SIGNIN% or %TXT_SIGNOUT%, so any other text,
                            // including sign-out, takes the logout path.
                            if (comp.getText().equals(localizer.translate("%TXT_SIGNIN%")))
                            {
                                signInAccount(account);
                            }
                            else
                            {
                                // Networks that ask for it have their cached data dropped before
                                // logout. The same order is used by code 76 and the "signout"
                                // dialog.
                                if (account.getNetwork().clearsCacheOnSignOut())
                                {
                                    appState.clearAccountCache(account);
                                }
                                appState.getConnection().logout(account);
                                presenter.closeAccount(account, true);
                            }
                        }
                        // The accounts list is shown again whether or not the button had an
                        // account attached.
                        screens.showPanel("settings_accounts", "settings_accounts_main");
                        return;
                    }
                    // In the chat screen (index 0), with no menu open, a click on a collapsed
                    // expandable message goes to code 95, which toggles it.
                    if (c.getSource() instanceof ExpandableItem && !((ExpandableItem) c.getSource()).isExpanded()
                            && screens.getCurrentScreenIndex() == 0
                            && screens.getChatTabs().getCurrent().getThread() instanceof ChatThread && !screens.isMenuOpen())
                    {
                        handleCommand(new MenuCommand(screens, 95, null));
                        return;
                    }
                    // A click on a message in a chat thread opens the input screen through code
                    // 22, with the chat's buddy as data.
                    if (c.getSource() instanceof ChatMessage && screens.getCurrentScreenIndex() == 0
                            && screens.getChatTabs().getCurrent().getThread() instanceof ChatThread && !screens.isMenuOpen())
                    {
                        Buddy buddy = ((ChatThread) screens.getChatTabs().getCurrent().getThread()).getBuddy();
                        handleCommand(new MenuCommand(screens, 22, buddy));
                    }
                }
            }
            else
            {
                // An avatar holder starts picture selection, and the tab current at that moment
                // becomes pendingTarget.
                if (c.getSource() instanceof AvatarHolder)
                {
                    choosePicture(c);
                    return;
                }
                // Code 23 from a chat view is forwarded with its data to the direct-input send in
                // handleSystemCommand.
                if (c.getSource() instanceof ChatView && c.getCode() == 23)
                {
                    handleCommand(new MenuCommand(screens, 23, c.getData()));
                }
            }
        }
    }

    /**
     * Callback with the bytes and decoded image of a file picked in the browser. Non-empty data
     * opens the "fileimageok" confirm dialog, whose data array {UploadContent, scaled image} is
     * read back by the dialog-button branch. Empty or null data shows a failure alert and clears
     * pendingTarget.
     */
    public final void onImageLoaded(byte data[], Image image)
    {
        if (data != null && data.length != 0)
        {
            UploadContent uploadContent = new UploadContent(data);
            // The image may be null (bytes not decodable); the dialog still opens, and the avatar
            // variant then shows the no-image text.
            Image scaled = image == null ? null : UiTheme.fitToScreen(image);
            MessengerCore dialog;
            // The text depends on pendingTarget: for a chat it shows the file size in integer kB
            // (a 51200-byte file shows "50kB"); for the avatar it shows the image or no-image
            // message.
            if (pendingTarget instanceof ChatView)
            {
                dialog = new MessengerCore("fileimageok",
                        localizer.translate("%TXT_T_HAPPYIMG_FILE%"),
                        (new StringBuffer()).append(localizer.translate("%TXT_SENDTHISIMG%")).append(" (").append(data.length / 1024).append("kB)").toString(),
                        "camera",
                        1,
                        appState.getDialogListener(),
                        (new Object[] {
                                uploadContent, scaled
                        }));
            }
            else
            {
                dialog = new MessengerCore("fileimageok",
                        localizer.translate("%TXT_T_HAPPYIMG_FILE%"),
                        scaled == null ? localizer.translate("%TXT_M_NOHAPPYIMG%") : localizer.translate("%TXT_M_HAPPYIMG%"),
                        "info",
                        1,
                        appState.getDialogListener(),
                        (new Object[] {
                                uploadContent, scaled
                        })
                );
            }
            // The preview is added even when scaled is null; the PictureItem is then built with a
            // null image.
            PictureItem snapshot = new PictureItem("snapshot", scaled, this);
            snapshot.setFocusable(false);
            snapshot.setAlignment(11);
            dialog.addItem(snapshot);
            dialog.setWidth(dialog.getContentWidth());
            screens.getDisplay().showDialog(dialog);
            return;
        }
        screens.getDisplay().showDialog(new MessengerCore("fileimagefail",
                localizer.translate("%TXT_T_FILE_NOT_LOADED%"),
                localizer.translate("%TXT_FILE_NOT_LOADED%"),
                "warning",
                0,
                this,
                null)
        );
        pendingTarget = null;
    }

    /**
     * Rebuilds the file-explorer panel from one directory node: an "up" entry when the node has a
     * parent, then one entry per child, then the panel is shown on the contacts-tree screen.
     */
    public final void showFileTree(DirNode node)
    {
        FormPanel fe = (FormPanel) screens.getPanel("fileexplorer");
        fe.removeAll();
        // The header is set only below the root, and the up entry takes the empty name with isUp
        // true, so its label is just the up-arrow icon markup.
        if (node.getParent() != null)
        {
            fe.setHeader(node.getHeader());
            addFileEntry("", node.getParent(), fe, true);
        }
        // A node with no children enumeration yields an explorer showing only the up entry.
        Enumeration children = node.getChildren();
        if (children != null)
        {
            while (children.hasMoreElements())
            {
                addFileEntry(null, (DirNode) children.nextElement(), fe, false);
            }
        }
        screens.updateAccount("contactstree", "fileexplorer", true);
    }

    /**
     * entryName overrides the node's name: null means use node.getName(). A child named "pics"
     * becomes a focusable item labelled with the folder or picture icon followed by "pics". The
     * node is stored as item data, and code 113 reads it from there when the entry is opened.
     */
    private void addFileEntry(String entryName, DirNode node, Container fileExplorer, boolean isUp)
    {
        String name = entryName == null ? node.getName() : entryName;

        TextItem item = new TextItem(name,
                isUp ? "`idir_up`" : new StringBuffer().append(node.isImage() ? "`ipic`  " : "`idir`  ").append(name).toString(),
                this);

        item.setData(node);
        item.setFocusable(true);
        fileExplorer.add(item);
    }

    /**
     * Silently does nothing when the platform has no photo browser; the search runs on its own
     * thread so the UI is not blocked.
     */
    private void openFileBrowser()
    {
        if (PhotoFileBrowser.isSupported())
        {
            (new FileBrowseThread(this)).start();
        }
    }

    /**
     * Reacts to changes of the "provider" choice (account forms) and the "buddysession" choice
     * (add-buddy form). It relabels and prefills the username field for the chosen network and,
     * for buddysession, refills the group choice.
     */
    private void onChoiceChanged(MenuCommand command)
    {
        ChoiceField choice = (ChoiceField) command.getSource();
        if (choice.toString().equals("provider") || choice.toString().equals("buddysession"))
        {
            Component panel = choice.getOwner();
            NetworkType network = null;
            if (choice.toString().equals("provider"))
            {
                // The provider label is matched by substring, ignoring case. The first network in
                // enumeration order whose name occurs anywhere in the label wins, so a short
                // network name inside a longer label can match first.
                Enumeration networks = NetworkType.elements();
                while (networks.hasMoreElements())
                {
                    NetworkType candidate = (NetworkType) networks.nextElement();
                    if (((String) command.getData()).toLowerCase().indexOf(candidate.toString().toLowerCase()) != -1)
                    {
                        network = candidate;
                        break;
                    }
                }
            }
            else
            {
                // For buddysession the network is read from the selected account itself.
                network = ((Account) choice.getModel().getSelectedData()).getNetwork();
            }
            if (network != null)
            {
                // A per-network key is built from the upper-cased network name. When translate
                // returns the key unchanged, the generic default label is used instead.
                String idName = new StringBuffer().append("%TXT_IDNAME_").append(network.toString().toUpperCase()).append("%").toString();
                String idLabel;
                if ((idLabel = localizer.translate(idName)).equals(idName))
                {
                    idLabel = localizer.translate("%TXT_IDNAME_DEFAULT%");
                }
                // The default id falls back to an empty string when no per-network text exists.
                String defIdKey = new StringBuffer().append("%TXT_DEFID_").append(network.toString().toUpperCase()).append("%").toString();
                String defaultId;
                if ((defaultId = localizer.translate(defIdKey)).equals(defIdKey))
                {
                    defaultId = "";
                }
                ((TextField) panel.find("username")).setLabel(idLabel);
                // On the edit_network panel a username the user already typed is kept; elsewhere,
                // or when the field is empty, the default id is written.
                if (!screens.isAccountsScreenNamed("edit_network") || ((TextField) panel.find("username")).getText().equals(""))
                {
                    ((TextField) panel.find("username")).setText(defaultId);
                }
            }
            // On the edit_network panel the password is cleared on every change, so a password
            // meant for one network is not sent to another.
            if (screens.isAccountsScreenNamed("edit_network"))
            {
                ((TextField) panel.find("password")).setText("");
            }
            // The group list is rebuilt from scratch for the selected account, and the choice is
            // hidden when that account has no groups.
            if (choice.toString().equals("buddysession"))
            {
                ChoiceField groupChoice = (ChoiceField) screens.getPanel("add_buddy").find("buddygroup");
                groupChoice.getModel().removeAll();
                Account account = (Account) choice.getModel().getSelectedData();
                Enumeration groups = account.getGroups();
                while (groups.hasMoreElements())
                {
                    BuddyGroup group = (BuddyGroup) groups.nextElement();
                    groupChoice.getModel().addItem(group.getLabel(), group);
                }
                if (groupChoice.getModel().getItems().size() > 0)
                {
                    groupChoice.setSelectedIndex(0);
                    groupChoice.setVisible(true);
                    return;
                }
                groupChoice.setVisible(false);
            }
        }
    }

    /**
     * Sends text to the chat that matches contactId or buddy, opening a chat when none exists,
     * then clears the typing state. Whitespace-only text is not sent, but the typing state is
     * still cleared.
     */
    private void sendText(String text, String contactId, Account account, Buddy buddy)
    {
        String message = text;
        NetworkType network;
        // Networks with their own emoticon codes get the text re-encoded before sending; the trim
        // check applies to the encoded text.
        if ((network = account.getNetwork()) != null && network.hasEmoticonMapping())
        {
            message = EmoticonSet.forNetwork(network).encode(message);
        }
        if (message.trim().length() > 0)
        {
            ChatItem item = null;
            // Lookup order: the chat for contactId (room or contact), then the chat for the
            // buddy's id, then a new chat for the buddy. The last two steps dereference buddy, so
            // a call with both lookups failing needs a buddy.
            if (contactId != null)
            {
                item = screens.findChat(account, contactId);
            }
            if (item == null)
            {
                item = screens.findChat(account, buddy.getId());
            }
            if (item == null)
            {
                item = screens.openChat(buddy.getId(), buddy.getAccount(), buddy.getDisplayName(), false);
            }
            // Every text, one-to-one or room, goes out through sendRoomMessage with the chat's
            // thread. The text is then stored as pending with its item so the screen can show it,
            // and the tab is selected.
            appState.getConnection().sendRoomMessage((ChatThread) item.getThread(), message);
            screens.setPendingTextAndItem(message, item);
            screens.getChatTabs().select(item);
        }
        if (contactId == null && buddy != null)
        {
            appState.getConnection().sendTyping(buddy, false);
        }
        else
        {
            ChatThread thread = (ChatThread) screens.findChat(account, contactId).getThread();
            if (thread.getParticipants().size() < 2)
            {
                Buddy threadBuddy;
                if ((threadBuddy = thread.getBuddy()) != null)
                {
                    appState.getConnection().sendTyping(threadBuddy, false);
                }
            }
            else if (thread.getRoomId() != null)
            {
                appState.getConnection().sendRoomTyping(thread, false);
            }
        }
        // Focus returns to the current tab's focus target after each send.
        screens.setFocus(screens.getChatTabs().getCurrent().getFocusTarget());
    }

    /**
     * Opens or reuses the chat with one buddy. Depending on the direct-input setting, the new chat
     * either opens as a tab with inline input or goes to the full-screen input on screen 1.
     */
    private void openChatWith(Buddy buddy)
    {
        ChatItem existing = null;
        Enumeration chats = screens.getConversations().elements();
        while (chats.hasMoreElements())
        {
            ChatThread thread = (ChatThread) chats.nextElement();
            // A thread matches when it is a one-to-one chat with this buddy on the same account,
            // or when its only participant has the buddy's id. Because && binds tighter than ||,
            // the second test does not check the account.
            if (thread.getAccount() == buddy.getAccount() && thread.getRoomId() == null
                    && thread.getContactId().equals(buddy.getId())
                    || thread.getParticipants().size() == 1 && ((String) thread.getParticipants().firstElement()).equals(buddy.getId()))
            {
                // The loop does not stop at a hit, so when several threads match, the last one in
                // getConversations wins.
                existing = thread.getChatItem();
            }
        }
        // An existing chat is just selected, and any dialog or menu is dismissed.
        if (existing != null)
        {
            screens.getChatTabs().select(existing);
            display.dismiss(true);
            return;
        }
        // Direct input: a new tab is opened with no pending text and focused. Otherwise the input
        // screen is primed with buddy, account and an empty quote, and a typing-started notice is
        // sent.
        if (appState.getDeviceSettings().isDirectTextInput())
        {
            ChatItem item = screens.openChat(buddy.getId(), buddy.getAccount(), buddy.getDisplayName(), false);
            screens.setPendingTextAndItem(null, item);
            screens.getChatTabs().select(item);
            screens.setFocus(item);
        }
        else
        {
            screens.getChatInput().setBuddy(buddy);
            screens.getChatInput().setContactId(null);
            screens.getChatInput().setAccount(buddy.getAccount());
            screens.getChatInput().setQuotedText("");
            screens.switchScreen(1, true);
            appState.getConnection().sendTyping(buddy, true);
        }
        ((EmoticonPanel) screens.getPanel("emoselect")).setContext(buddy.getAccount().getNetwork(), null);
    }

    /**
     * Handles codes raised by the screen manager. The checks are a flat chain in which each branch
     * returns, so a code runs at most one branch, and an unknown code does nothing.
     */
    private void handleSystemCommand(MenuCommand appmenucommand)
    {
        // Code 999 opens the debug console.
        if (appmenucommand.getCode() == 999)
        {
            DebugConsole.show();
            return;
        }
        if (appmenucommand.getCode() == 107)
        {
            screens.switchScreen(22, true);
            return;
        }
        if (appmenucommand.getCode() == 104)
        {
            screens.switchScreen(23, true);
            return;
        }
        if (appmenucommand.getCode() == 105)
        {
            // The version string joins the MIDlet-Version property and the theme's build setting
            // with a dash. It is passed with device name and screen size to the resource loader
            // before diagnostics start on screen 6.
            String build = localizer.getSetting("build");
            String version = (new StringBuffer()).append(AppMIDlet.getInstance().getAppProperty("MIDlet-Version")).append("-").append(build).toString();
            String device = localizer.getSetting("device");
            String width = Integer.toString(MessengerCanvas.getScreenWidth());
            String height = Integer.toString(MessengerCanvas.getScreenHeight());
            appState.getResourceLoader().setQueryParams(device, version, width, height);
            screens.switchScreen(6, true);
            appState.startDiagnostics();
            return;
        }
        if (appmenucommand.getCode() == 103)
        {
            // Code 103 quotes into the inline input field; on tabs without one it does nothing.
            ChatItem contact = screens.getChatTabs().getCurrent();
            if (contact instanceof ChatView)
            {
                ChatInputField chatInput = ((ChatView) contact).getInputField();
                chatInput.insertQuote();
            }
            return;
        }
        // Code 113 opens the file-explorer entry that has focus. The DirNode was stored as the
        // item's data in addFileEntry; items without data are ignored.
        if (appmenucommand.getCode() == 113)
        {
            Component focused = screens.getFocused();
            DirNode node;
            if (focused != null && focused instanceof TextItem && (node = (DirNode) ((TextItem) focused).getData()) != null)
            {
                // Picking a picture first returns to the chat or avatar panel, then loads the file
                // asynchronously. The result comes back through onImageLoaded.
                if (node.isImage())
                {
                    returnFromPicture();
                    PhotoFileBrowser.getInstance().loadThumbnailsAsync(node);
                    return;
                }
                PhotoFileBrowser.getInstance().refresh(node);
            }
            return;
        }
        if (appmenucommand.getCode() == 12)
        {
            // The key carries no value: the choice dialog's data is the buddy of the chat, if any.
            appmenucommand = new MenuCommand(screens, 12, null, display.getDialogData());
            display.dismiss(true);
            openCamera(appmenucommand);
            return;
        }
        // Code 13 chooses the file source from the "selectpicsrc" dialog.
        if (appmenucommand.getCode() == 13)
        {
            display.dismiss(true);
            openFileBrowser();
            return;
        }
        // Code 114 leaves picture selection, and pendingTarget is dropped so a later image is not
        // sent to the old target.
        if (appmenucommand.getCode() == 114)
        {
            returnFromPicture();
            pendingTarget = null;
            return;
        }
        // Code 115 goes one directory up, but only when the current directory allows it.
        if (appmenucommand.getCode() == 115)
        {
            DirNode node = PhotoFileBrowser.getInstance().getCurrentDir();
            if (node != null && node.canGoUp())
            {
                node.goUp();
                PhotoFileBrowser.getInstance().refresh(node);
            }
            return;
        }
        // Screen 15 holds the avatar camera and screen 20 the chat camera (see openCamera). Codes
        // 87 and 92 stop the matching camera and go back; codes 93 and 91 capture with the tag
        // that the CameraView branch of handleCommand reads.
        if (appmenucommand.getCode() == 87)
        {
            ((CameraView) screens.getScreen(15).getContent()).stop();
            screens.switchScreen(screens.getPreviousScreenIndex(), true);
            return;
        }
        if (appmenucommand.getCode() == 93)
        {
            ((CameraView) screens.getScreen(15).getContent()).capture("imageok");
            return;
        }
        if (appmenucommand.getCode() == 92)
        {
            ((CameraView) screens.getScreen(20).getContent()).stop();
            screens.switchScreen(screens.getPreviousScreenIndex(), true);
            return;
        }
        if (appmenucommand.getCode() == 91)
        {
            ((CameraView) screens.getScreen(20).getContent()).capture("tp_ok");
            return;
        }
        if (appmenucommand.getCode() == 86)
        {
            screens.switchScreen(14, true);
            return;
        }
        if (appmenucommand.getCode() == 85)
        {
            screens.switchScreen(screens.getPreviousScreenIndex(), true);
            return;
        }
        // Code 112: button set 2 with "updatemessage" lets the user open the update URL;
        // "noupdate" only informs.
        if (appmenucommand.getCode() == 112)
        {
            display.dismiss(true);
            if (appState.isUpdateAvailable())
            {
                display.showDialog(new MessengerCore("updatemessage",
                        localizer.translate("%TXT_UPDT_T%"),
                        localizer.translate("%TXT_UPDTAV%"),
                        "info",
                        2,
                        this,
                        null));
                return;
            }
            display.showDialog(new MessengerCore("noupdate",
                    localizer.translate("%TXT_UPDT_T%"),
                    localizer.translate("%TXT_NUPDTAV%"),
                    "info",
                    0,
                    this,
                    null));
            return;
        }
        // Code 109 sends a password reminder for the name on screen 14. The trimmed name must be 5
        // to 20 characters long, so "abcd" (4) is rejected with a dialog and the screen stays
        // open.
        if (appmenucommand.getCode() == 109)
        {
            TextField forgotUsername = (TextField) screens.getScreen(14).getContent().find("username");
            String username = forgotUsername.getText().trim();

            if (username.length() < 5 || username.length() > 20)
            {
                MessengerCore dialog = new MessengerCore("", localizer.translate("%TXT_INVALIDENTRY%"),
                        UiTheme.getInstance().translate("%TXT_LOGINNAME_LENGTH%"), "warning", 0, this, null);
                screens.getDisplay().showDialog(dialog);
                return;
            }

            // The pending-request list is cleared and state reset before the new request is
            // queued, so code 77 (resend) replays only this reminder.
            screens.switchScreen(screens.getPreviousScreenIndex(), true);
            Vector requests = AppState.getInstance().getPendingRequests();
            requests.removeAllElements();
            AppState.getInstance().reset();
            requests.addElement(AppState.getInstance().getConnection().retrievePassword(username));

            MessengerCore dialog = new MessengerCore("ea_forgot_go", localizer.translate("%TXT_FORGOTMAILSENT%"),
                    UiTheme.getInstance().translate("%TXT_FORGOTMAILSENT_M%"), "info", 0, this, null);
            screens.getDisplay().showDialog(dialog);
            return;
        }
        // Codes 83 and 84 are the two outcomes of the "ea_choice" dialog: login screen 10, or
        // registration screen 9 with the username field focused.
        if (appmenucommand.getCode() == 83)
        {
            screens.switchScreen(10, true);
            return;
        }
        if (appmenucommand.getCode() == 84)
        {
            screens.switchScreen(9, true);
            screens.setFocus(screens.getScreen(9).getContent().find("username"));
            return;
        }
        // Code 101 asks whether the user already has an account; the answer is handled at the end
        // of the dialog branch.
        if (appmenucommand.getCode() == 101)
        {
            display.dismiss(true);
            MessengerCore dialog = new MessengerCore("ea_choice", localizer.translate("%TXT_EBUDDYACCOUNT%"),
                    UiTheme.getInstance().translate("%TXT_SUREID%"), "info", 1, this, null);
            screens.getDisplay().showDialog(dialog);
            return;
        }
        // Code 77 replays queued requests, for example after a failed connection.
        if (appmenucommand.getCode() == 77)
        {
            resendPendingRequests();
            return;
        }
        // Codes 75 and 76 sign the account selected in the account list in or out, then go back
        // whether or not an account was selected.
        if (appmenucommand.getCode() == 75)
        {
            display.dismiss(true);
            Account account0 = screens.getAccountList().getSelected();
            if (account0 != null)
            {
                signInAccount(account0);
            }
            screens.goBack();
            return;
        }
        if (appmenucommand.getCode() == 76)
        {
            display.dismiss(true);
            Account account1 = screens.getAccountList().getSelected();
            if (account1 != null)
            {
                if (account1.getNetwork().clearsCacheOnSignOut())
                {
                    appState.clearAccountCache(account1);
                }
                appState.getConnection().logout(account1);
                presenter.closeAccount(account1, true);
            }
            screens.goBack();
            return;
        }
        // Code 79 adds an account from screen 18 and, only if validation passes, moves to screen
        // 12 and refreshes the list.
        if (appmenucommand.getCode() == 79)
        {
            display.dismiss(true);
            if (addAccount(false))
            {
                screens.switchScreen(12, true);
                screens.getAccountList().refresh();
            }
            return;
        }
        // Code 69 empties the settings add-account form and resets its provider to the first entry
        // before showing the accounts list.
        if (appmenucommand.getCode() == 69)
        {
            display.dismiss(true);
            screens.showPanel("settings_accounts", "settings_accounts_main");
            screens.resetScroll();
            TextField usernameField = (TextField) screens.findPanel("addaccount_ea").find("username");
            usernameField.setText("");
            usernameField.setValidationState(TextField.VALID);
            TextField passwordField = (TextField) screens.findPanel("addaccount_ea").find("password");
            passwordField.setText("");
            ChoiceField provider = (ChoiceField) screens.findPanel("addaccount_ea").find("provider");
            provider.setSelectedIndex(0);
            provider.refresh();
            return;
        }
        if (appmenucommand.getCode() == 66)
        {
            display.dismiss(true);
            screens.showPanel("settings_accounts", "addaccount_ea");
            ChoiceField provider = (ChoiceField) screens.findPanel("addaccount_ea").find("provider");
            screens.setFocus(provider);
            return;
        }
        // The account to remove travels as dialog data, so the "remove_account" button branch can
        // act on it later without asking the list again.
        if (appmenucommand.getCode() == 67)
        {
            display.dismiss(true);
            Account account2 = screens.getAccountList().getSelected();
            if (account2 != null)
            {
                String text = (new StringBuffer()).append(localizer.translate("%TXT_SURETOREMOVE%")).append("\n").append(account2.getUserId()).toString();
                display.showDialog(new MessengerCore("remove_account", localizer.translate("%TXT_T_SURETOREMOVE%"), text, "warning", 1, this, account2));
            }
            return;
        }
        if (appmenucommand.getCode() == 63)
        {
            display.dismiss(true);
            addAccount(false);
            return;
        }
        if (appmenucommand.getCode() == 64)
        {
            display.dismiss(true);
            addAccount(true);
            return;
        }
        // Code 57 minimizes: setting the MIDP Display's current displayable to null asks the
        // platform to send the application to the background.
        if (appmenucommand.getCode() == 57)
        {
            EventCounter.getInstance().count("minimize");
            display.dismiss(true);
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(null);
            return;
        }
        // Code 3 (sign out): a survey, if any, takes precedence. Otherwise a promotion with index
        // 1 switches the dialog to button set 8 and adds a text (type 0) or image (type 1) item;
        // other types get no item, though the set stays 8.
        if (appmenucommand.getCode() == 3)
        {
            display.dismiss(true);
            if (appState.getSurveyUrl() != null)
            {
                String text = (new StringBuffer()).append(localizer.translate("%TXT_SURVEYSIGNOUT%")).append(" '").append(appState.getSurveyName()).append("'. ").append(localizer.translate("%TXT_PARTICIPATE%")).toString();
                display.showDialog(new MessengerCore("surveyexit", localizer.translate("%TXT_T_SURETOSIGNOUT%"), text, "warning", 1, this, null));
                return;
            }
            Promotion promotion = appState.getPromotions().getPromotion(1);
            MessengerCore dialog = new MessengerCore("exit", localizer.translate("%TXT_T_SURETOSIGNOUT%"), localizer.translate("%TXT_SURETOSIGNOUT%"), "warning", promotion == null ? 1 : 8, this, promotion);
            if (promotion != null)
            {
                if (promotion.getType() == 0)
                {
                    PromotionTextItem textItem = new PromotionTextItem(promotion);
                    textItem.setWidth(dialog.getContentWidth());
                    dialog.addItem(textItem);
                }
                else if (promotion.getType() == 1)
                {
                    PromotionImageItem imageItem = new PromotionImageItem(promotion);
                    imageItem.setWidth(dialog.getContentWidth());
                    dialog.addItem(imageItem);
                }
            }
            display.showDialog(dialog);
            return;
        }
        // Code 54 asks before ending the application; the "terminate" branch exits on code 8.
        if (appmenucommand.getCode() == 54)
        {
            display.dismiss(true);
            display.showDialog(new MessengerCore("terminate", localizer.translate("%TXT_T_SURETOSIGNOUT%"), localizer.translate("%TXT_SURETOSIGNOUT%"), "warning", 1, this, null));
            return;
        }
        // Code 4 opens the menu bar; code 5 closes any popup by showing null.
        if (appmenucommand.getCode() == 4)
        {
            screens.getMenuBar().openMenu();
            return;
        }
        if (appmenucommand.getCode() == 5)
        {
            display.showPopup((PopupMenu) null);
            return;
        }
        if (appmenucommand.getCode() == 8 || appmenucommand.getCode() == 9 || appmenucommand.getCode() == 6
                || appmenucommand.getCode() == 7 || appmenucommand.getCode() == 53 || appmenucommand.getCode() == 10
                || appmenucommand.getCode() == 11)
        {
            // button pressed in the dialog that is currently shown
            String dialogId = display.getDialogId();
            // "ea_choice" is handled after all other ids: code 8 means go to login, any other
            // button goes to registration.
            if (!dialogId.equals("ea_choice"))
            {
                // "imageok" (avatar camera): code 8 accepts. The holder's URL is cleared and
                // refreshed, the captured bytes are uploaded and the camera is released. Any other
                // code reopens the camera on screen 15 and leaves it running.
                if (dialogId.equals("imageok"))
                {
                    display.dismiss(false);
                    CameraView camera = (CameraView) screens.getScreen(15).getContent();
                    if (appmenucommand.getCode() != 8)
                    {
                        screens.switchScreen(15, true);
                        camera.start();
                        return;
                    }
                    AvatarHolder picture = (AvatarHolder) screens.findPanel("settings_ea_main").find("picture");
                    picture.setAvatarUrl((String) null);
                    picture.refreshAvatar();
                    byte[] imageData = camera.getImageData();
                    appState.getConnection().setPicture(new UploadContent(imageData));
                    camera.release();
                }
                else if (dialogId.equals("fileimageok"))
                {
                    // The data array {UploadContent, Image} is read while the dialog is still
                    // shown, then the dialog is dismissed.
                    Object dialogData = display.getDialogData();
                    display.dismiss(false);
                    if (appmenucommand.getCode() == 8)
                    {
                        UploadContent content = (UploadContent) ((Object[]) dialogData)[0];
                        Image image = (Image) ((Object[]) dialogData)[1];
                        // Where an accepted file image goes depends on pendingTarget: a chat
                        // upload to the chat's buddy, or an avatar upload on its own thread.
                        if (pendingTarget instanceof ChatView)
                        {
                            ChatThread thread = (ChatThread) pendingTarget.getThread();
                            uploadImage(thread.getBuddy(), content, image);
                        }
                        else
                        {
                            AvatarHolder picture = (AvatarHolder) screens.findPanel("settings_ea_main").find("picture");
                            picture.setAvatarUrl((String) null);
                            picture.refreshAvatar();
                            new AvatarUploadThread(this, content).start();
                        }
                    }
                    // pendingTarget is cleared whichever button was pressed.
                    pendingTarget = null;
                }
                else if (dialogId.equals("tp_ok"))
                {
                    display.dismiss(false);
                    CameraView camera = (CameraView) screens.getScreen(20).getContent();
                    // "tp_ok": code 6 sends the picture to the camera's recipient, code 53 retakes
                    // it, code 7 drops it and releases the camera. Other codes only dismiss,
                    // leaving the camera unreleased.
                    if (appmenucommand.getCode() == 6)
                    {
                        sendImage(camera);
                    }
                    else if (appmenucommand.getCode() == 53)
                    {
                        screens.switchScreen(20, true);
                        camera.start();
                    }
                    else if (appmenucommand.getCode() == 7)
                    {
                        camera.release();
                    }
                }
                else if (dialogId.equals("sendingerror"))
                {
                    display.dismiss(false);
                    CameraView camera = (CameraView) screens.getScreen(20).getContent();
                    // "sendingerror": code 53 retries sending the same captured picture; any other
                    // button releases the camera.
                    if (appmenucommand.getCode() != 53)
                    {
                        camera.release();
                        return;
                    }
                    sendImage(camera);
                }
                else if (dialogId.equals("img_upload"))
                {
                    display.dismiss(false);
                    // Code 7 on the upload dialog cancels the running upload; any other button
                    // only hides the dialog.
                    if (appmenucommand.getCode() == 7)
                    {
                        appState.getConnection().cancelUpload();
                    }
                }
                else if (dialogId.equals("remove_account"))
                {
                    // On confirm the account is closed in the UI first, then removed from state
                    // and from the server login list, and the account list is refreshed.
                    if (appmenucommand.getCode() == 8)
                    {
                        Account account = (Account) display.getDialogData();
                        presenter.closeAccount(account, false);
                        appState.removeAccount(account);
                        appState.getConnection().removeLogin(account);
                        screens.getAccountList().refresh();
                    }
                    display.dismiss(false);
                }
                else if (dialogId.equals("updatemessage"))
                {
                    display.dismiss(false);
                    // A failing platformRequest is ignored, leaving the user on the current
                    // screen.
                    if (appmenucommand.getCode() == 6)
                    {
                        try
                        {
                            AppMIDlet.getInstance().platformRequest(appState.getConnection().getUpdateUrl());
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                else if (dialogId.equals("delete"))
                {
                    Buddy buddy;
                    // Delete is done only on code 8 with a buddy in the dialog data: server first,
                    // then the local list.
                    if (appmenucommand.getCode() == 8 && (buddy = (Buddy) display.getDialogData()) != null)
                    {
                        appState.getConnection().deleteContact(buddy);
                        appState.removeBuddy(buddy);
                    }
                    display.dismiss(false);
                }
                else if (dialogId.equals("new"))
                {
                    Buddy buddy = (Buddy) display.getDialogData();
                    // The contact request is answered with accept = (code 8); any other button
                    // declines, and the dialog data must hold the buddy.
                    appState.getConnection().acceptContact(buddy.getAccount(), buddy.getId(), appmenucommand.getCode() == 8);
                    display.dismiss(false);
                }
                else if (dialogId.equals("exit"))
                {
                    // Code 8 signs out. Code 11 (the promotion button of set 8) opens the
                    // promotion first and then signs out too.
                    if (appmenucommand.getCode() == 8 || appmenucommand.getCode() == 11)
                    {
                        Object dialogData;
                        if (appmenucommand.getCode() == 11 && (dialogData = display.getDialogData()) != null && dialogData instanceof Promotion)
                        {
                            PromotionLauncher.open((Promotion) dialogData);
                        }
                        screens.signOut();
                    }
                    display.dismiss(false);
                }
                else if (dialogId.equals("surveyexit"))
                {
                    // "surveyexit" signs out on any button; code 8 also opens the survey URL, and
                    // a failure is ignored.
                    screens.signOut();
                    if (appmenucommand.getCode() == 8)
                    {
                        try
                        {
                            AppMIDlet.getInstance().platformRequest(appState.getSurveyUrl());
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    display.dismiss(false);
                }
                else if (dialogId.equals("terminate"))
                {
                    if (appmenucommand.getCode() == 8)
                    {
                        appState.exit();
                    }
                    display.dismiss(false);
                }
                else if (dialogId.equals("reconnecting"))
                {
                    // "reconnecting": any button triggers an immediate reconnect.
                    display.dismiss(true);
                    presenter.reconnect();
                }
                else if (dialogId.equals("connectionlost"))
                {
                    // The connection is marked lost before anything else. Code 6 keeps the session
                    // in a disconnected state; any other code disconnects and reports sign-out to
                    // the presenter.
                    appState.setConnected(false);
                    display.dismiss(true);
                    if (appmenucommand.getCode() == 6)
                    {
                        screens.setDisconnected(true);
                        return;
                    }
                    appState.getConnection().disconnect(false);
                    presenter.onSignedOut();
                }
                else if (dialogId.equals("signout"))
                {
                    // The account to sign out comes from the dialog data; the steps match code 76.
                    if (appmenucommand.getCode() == 8)
                    {
                        Account account = (Account) display.getDialogData();
                        if (account.getNetwork().clearsCacheOnSignOut())
                        {
                            appState.clearAccountCache(account);
                        }
                        appState.getConnection().logout(account);
                        presenter.closeAccount(account, true);
                    }
                    display.dismiss(false);
                }
                else if (dialogId.equals("confirmlanguage"))
                {
                    display.dismiss(false);
                    if (appmenucommand.getCode() == 6)
                    {
                        // The selected index of the language choice also indexes the resource
                        // loader's value list, so both must keep the same order. The download runs
                        // on a LanguageDownloadThread while screen 8 is shown.
                        ChoiceField language = (ChoiceField) screens.getScreen(7).getContent().find("language");
                        String languageCode = (String) appState.getResourceLoader().getValues().elementAt(language.getModel().getSelectedIndex());
                        LanguageDownloader loader = appState.getResourceLoader();
                        screens.switchScreen(8, true);
                        new LanguageDownloadThread(this, loader, languageCode).start();
                    }
                }
                else if (dialogId.equals("silent_warning"))
                {
                    display.dismiss(false);
                    if (appmenucommand.getCode() == 10)
                    {
                        appState.getDeviceSettings().clearShowSLW(false);
                    }
                }
                else if (dialogId.equals("invitation"))
                {
                    // The invitation arrives as a Hashtable with keys "session" (Account), "room"
                    // and "user". It is read before dismissing, and any button except 8 declines.
                    Hashtable invitation = (Hashtable) display.getDialogData();
                    display.dismiss(false);
                    Account account = (Account) invitation.get("session");
                    String room = (String) invitation.get("room");
                    String user = (String) invitation.get("user");
                    Buddy inviter = appState.getBuddyList().findBuddy(user, account);
                    if (appmenucommand.getCode() != 8)
                    {
                        appState.getConnection().declineInvitation(account, room);
                        return;
                    }
                    appState.getConnection().acceptInvitation(account, room);
                    // After accepting, a room chat is reused or opened (named after the inviter,
                    // or "conference" when unknown). The inviter is added as a member, and a grey
                    // system line announces them before the tab is selected.
                    if (room != null)
                    {
                        ChatItem item;
                        if ((item = screens.findChat(account, room)) == null)
                        {
                            item = screens.openChat(room, account, inviter == null ? "conference" : inviter.getDisplayName(), true);
                        }
                        ChatThread thread = (ChatThread) item.getThread();
                        thread.addMember(user, room);
                        String joined = new StringBuffer().append(inviter == null ? user : inviter.getDisplayName()).append(" ")
                                .append(localizer.translate("%TXT_JOINEDROOM%")).toString();
                        screens.addMessage(thread.getChatItem(), new StringBuffer().append("`c808080`").append(joined).toString(), null);
                        screens.getChatTabs().select(item);
                    }
                }
                else
                {
                    // Any other dialog id just closes.
                    display.dismiss(false);
                }
                return;
            }
            display.dismiss(false);
            if (appmenucommand.getCode() == 8)
            {
                handleCommand(new MenuCommand(screens, 83, null));
            }
            else
            {
                handleCommand(new MenuCommand(screens, 84, null));
            }
            return;
        }
        // Code 2 opens the edit panel for an account or for the credentials, whichever the command
        // carries.
        if (appmenucommand.getCode() == 2)
        {
            editAccount(appmenucommand);
            return;
        }
        // Code 78 opens a chat with the buddy in the command's value, dismissing any dialog first.
        if (appmenucommand.getCode() == 78)
        {
            display.dismiss(true);
            openChatWith((Buddy) appmenucommand.getValue());
            return;
        }
        // Code 22 opens the full-screen input for the current chat. The target id is the room id
        // when present, else the contact id, and the last message is offered as quote text. A
        // typing-started notice goes to the room for group chats with a room id, or to the single
        // buddy otherwise.
        if (appmenucommand.getCode() == 22)
        {
            ChatItem contact1 = screens.getChatTabs().getCurrent();
            ChatThread chatThread1 = (ChatThread) contact1.getThread();
            Buddy buddy = null;

            // The buddy is set only when the command carries one; code 22 raised from the chat
            // list passes the thread's buddy.
            if (appmenucommand.getData() instanceof Buddy)
            {
                buddy = (Buddy) appmenucommand.getData();
            }

            String username = chatThread1.getRoomId() == null ? chatThread1.getContactId() : chatThread1.getRoomId();

            screens.getChatInput().setContactId(username);
            screens.getChatInput().setBuddy(buddy);
            screens.getChatInput().setAccount(chatThread1.getAccount());

            if (contact1.getMessages().size() > 0)
            {
                ChatMessage lastMessage = (ChatMessage) contact1.getMessages().lastElement();
                screens.getChatInput().setQuotedText(lastMessage.getText());
            }
            else
            {
                screens.getChatInput().setQuotedText("");
            }

            ((EmoticonPanel) screens.getPanel("emoselect")).setContext(chatThread1.getAccount().getNetwork(), null);
            screens.switchScreen(1, true);

            if (chatThread1.getParticipants().size() >= 2)
            {
                if (chatThread1.getRoomId() != null)
                {
                    appState.getConnection().sendRoomTyping(chatThread1, true);
                }
                return;
            }
            Buddy buddy0 = chatThread1.getBuddy();
            if (buddy0 != null)
            {
                appState.getConnection().sendTyping(buddy0, true);
            }
            return;
        }
        // Code 14 loads the stored settings into the form before showing it; code 15 toggles group
        // display in the tree.
        if (appmenucommand.getCode() == 14)
        {
            screens.loadSettings();
            screens.showPanel("settings_general", "settings_general_main");
            return;
        }
        if (appmenucommand.getCode() == 15)
        {
            screens.getContactsTree().toggleGroups();
            return;
        }
        // Code 17 closes the emoticon panel and returns to the chat it was opened for, or to the
        // input screen when it was opened from there.
        if (appmenucommand.getCode() == 17)
        {
            ChatItem targetItem = ((EmoticonPanel) screens.getFocused()).getTargetChat();
            if (targetItem != null)
            {
                screens.updateAccount("contactstree", "contactstree_main", false);
                ((ItemList) screens.getScreen(0).getContent()).select(targetItem);
                return;
            }
            screens.updateAccount("contactstree", "contactstree_main", false);
            screens.switchScreen(1, true);
            return;
        }
        if (appmenucommand.getCode() == 16)
        {
            // Code 16 inserts the chosen emoticon. Without a target chat it goes into the
            // full-screen input. With one, the tab is selected and the text is either inserted
            // inline (ChatView with direct input) or sent at once through the null-source code 2
            // path.
            String textMsg = ((EmoticonPanel) screens.getFocused()).getSelectedText();
            ChatItem contact3 = ((EmoticonPanel) screens.getFocused()).getTargetChat();
            if (contact3 == null)
            {
                screens.getChatInput().insertText(textMsg);
                screens.updateAccount("contactstree", "contactstree_main", false);
                screens.switchScreen(1, true);
            }
            else
            {
                screens.updateAccount("contactstree", "contactstree_main", false);
                ((ItemList) screens.getScreen(0).getContent()).select(contact3);
                if (!(contact3 instanceof ChatView) || !appState.getDeviceSettings().isDirectTextInput())
                {
                    handleCommand(new MenuCommand(null, 2, textMsg));
                    return;
                }
                ((ChatView) contact3).getInputField().insertText(textMsg);
                screens.switchScreen(0, false);
                screens.setFocus(contact3.getFocusTarget());
            }
            return;
        }
        if (appmenucommand.getCode() == 102)
        {
            // Code 102: from screen 2 it returns to the general settings panel; from anywhere else
            // to the previous screen.
            if (screens.getCurrentScreenIndex() == 2)
            {
                screens.showPanel("settings_general", "settings_general_main");
                return;
            }
            screens.switchScreen(screens.getPreviousScreenIndex(), true);
            return;
        }
        if (appmenucommand.getCode() == 19)
        {
            saveGeneralSettings();
            return;
        }
        if (appmenucommand.getCode() == 20)
        {
            // Code 20 adds a buddy. The id must pass the selected account's network check, and the
            // group name stays "" when no group is selected or the selected group has an empty
            // name.
            TextField enterUsername = (TextField) screens.getPanel("add_buddy").find("username");
            ChoiceField chooseNetwork = (ChoiceField) screens.getPanel("add_buddy").find("buddysession");
            Account currentAccount = (Account) chooseNetwork.getModel().getSelectedData();
            String buddyId = enterUsername.getText();

            if (!currentAccount.getNetwork().isValidId(buddyId))
            {
                display.showDialog(new MessengerCore("invalidbuddy", localizer.translate("%TXT_T_NOTADDBUDDY%"), localizer.translate("%TXT_INVALIDENTRY%"), "warning", 0, this, null));
                return;
            }
            ChoiceField groupChoice = (ChoiceField) screens.getPanel("add_buddy").find("buddygroup");
            String buddyGroup = "";
            BuddyGroup group;
            if (groupChoice.hasSelection() && !(group = (BuddyGroup) groupChoice.getModel().getSelectedData()).getName().equals(""))
            {
                buddyGroup = group.getName();
            }

            appState.getConnection().addContact(currentAccount, buddyId, buddyGroup);
            screens.updateAccount("contactstree", "contactstree_main", true);
            return;
        }
        if (appmenucommand.getCode() == 21)
        {
            screens.updateAccount("contactstree", "contactstree_main", true);
            return;
        }
        // Code 25 leaves quick-text edit mode, restoring every item before the panel closes.
        if (appmenucommand.getCode() == 25)
        {
            setQuickTextEditMode(false);
            screens.updateAccount("contactstree", "contactstree_main", false);
            screens.switchScreen(screens.getPreviousScreenIndex(), true);
            return;
        }
        if (appmenucommand.getCode() == 24)
        {
            // Code 24 inserts the focused quick text. From the input screen (previous index 1) it
            // is appended to the input and that screen returns. Otherwise returnTarget's tab gets
            // it inline with direct input; in every other case it is sent through code 2.
            EventCounter.getInstance().count("qtext");
            String textMsg = ((TextItem) screens.getFocused()).getText();
            if (screens.getPreviousScreenIndex() != 1)
            {
                screens.updateAccount("contactstree", "contactstree_main", false);
                if (returnTarget != null)
                {
                    screens.getChatTabs().select(returnTarget);
                    if (returnTarget instanceof ChatView && appState.getDeviceSettings().isDirectTextInput())
                    {
                        ((ChatView) returnTarget).getInputField().insertText(textMsg);
                        screens.getChatTabs().select(returnTarget);
                        screens.switchScreen(0, false);
                        screens.setFocus(returnTarget.getFocusTarget());
                        return;
                    }
                }
                handleCommand(new MenuCommand(null, 2, textMsg));
                return;
            }
            screens.updateAccount("contactstree", "contactstree_main", false);
            if (returnTarget != null)
            {
                screens.getChatTabs().select(returnTarget);
            }
            screens.getChatInput().insertText(textMsg);
            screens.switchScreen(screens.getPreviousScreenIndex(), true);
            return;
        }
        // Code 80 opens the options of the focused quick text; the focus must be a QuickTextItem.
        if (appmenucommand.getCode() == 80)
        {
            ((QuickTextItem) screens.getFocused()).showOptions();
            return;
        }
        // Codes 26 and 90 open the profile panel and picture selection.
        if (appmenucommand.getCode() == 26)
        {
            showProfile(appmenucommand);
            return;
        }
        if (appmenucommand.getCode() == 90)
        {
            choosePicture(appmenucommand);
            return;
        }
        if (appmenucommand.getCode() == 27)
        {
            // Code 27 closes the profile: a pending avatar URL is dropped and the tab saved in
            // returnTarget is selected.
            Container profile = screens.getPanel("profile");
            AvatarHolder picture = (AvatarHolder) profile.find("picture");
            picture.setPendingUrl((String) null);
            screens.updateAccount("contactstree", "contactstree_main", true);
            screens.getChatTabs().select(returnTarget);
            return;
        }
        if (appmenucommand.getCode() == 29)
        {
            // Code 29 opens the emoticon panel bound to the current chat, so code 16 later finds
            // it through getTargetChat; code 40 does the same for quick texts and saves the tab in
            // returnTarget.
            ChatThread chatThread2 = (ChatThread) screens.getChatTabs().getCurrent().getThread();
            String username = chatThread2.getRoomId() == null ? chatThread2.getContactId() : chatThread2.getRoomId();
            screens.getChatInput().setContactId(username);
            screens.getChatInput().setBuddy((Buddy) null);
            screens.getChatInput().setAccount(chatThread2.getAccount());
            display.dismiss(false);
            ((EmoticonPanel) screens.getPanel("emoselect")).setContext(chatThread2.getAccount().getNetwork(), chatThread2.getChatItem());
            screens.updateAccount("contactstree", "emoselect", true);
            return;
        }
        if (appmenucommand.getCode() == 40)
        {
            ChatThread chatThread3 = (ChatThread) screens.getChatTabs().getCurrent().getThread();
            String username = chatThread3.getRoomId() == null ? chatThread3.getContactId() : chatThread3.getRoomId();
            screens.getChatInput().setContactId(username);
            screens.getChatInput().setBuddy((Buddy) null);
            screens.getChatInput().setAccount(chatThread3.getAccount());
            display.dismiss(false);
            returnTarget = screens.getChatTabs().getCurrent();
            screens.updateAccount("contactstree", "quicktexts", true);
            return;
        }
        if (appmenucommand.getCode() == 30)
        {
            // Code 30 sends a buzz to the current chat and writes a grey "you sent a nudge" line
            // into it.
            display.dismiss(false);
            ChatThread chatThread4 = (ChatThread) screens.getChatTabs().getCurrent().getThread();
            appState.getConnection().sendBuzz(chatThread4);
            screens.addMessage(screens.getChatTabs().getCurrent(), (new StringBuffer()).append("`c808080`").append(localizer.translate("%TXT_YOUSENTNUDGE%")).toString(), null);
            screens.goBack();
            return;
        }
        if (appmenucommand.getCode() == 32)
        {
            // Code 32 closes the current chat: a composing state is cleared, a pending
            // notification is closed, and the server room is left when needed, before the thread
            // is dropped and the tab closed.
            display.dismiss(false);
            ChatItem contact7 = screens.getChatTabs().getCurrent();
            ChatThread chatThread5 = (ChatThread) contact7.getThread();
            if (contact7 instanceof ChatView)
            {
                ChatView chatGroup = (ChatView) contact7;
                if (chatGroup.isComposing())
                {
                    chatGroup.setComposing(false);
                }
                if (chatGroup.hasPendingNotification())
                {
                    ChatNotifier.getInstance().notifyClosed(chatThread5.getBuddy());
                }
            }
            // The server side is left only for networks that close chats on the server, or for
            // room chats.
            if (chatThread5.getAccount().getNetwork().closesOnServer() || chatThread5.getRoomId() != null)
            {
                appState.getConnection().leaveRoom(chatThread5);
            }
            screens.getConversations().removeElement(chatThread5);
            screens.getChatTabs().close(screens.getChatTabs().getCurrent());
            return;
        }
        if (appmenucommand.getCode() == 33)
        {
            showAddBuddy(appmenucommand);
            return;
        }
        // Code 34 asks before deleting; the buddy travels as dialog data for the "delete" branch.
        if (appmenucommand.getCode() == 34)
        {
            display.dismiss(false);
            Buddy buddyForRemove = (Buddy) appmenucommand.getValue();
            MessengerCore dialog = new MessengerCore("delete", localizer.translate("%TXT_T_SURETODELETE%"), (new StringBuffer()).append(localizer.translate("%TXT_SURETODELETE%")).append("\n").append(buddyForRemove.getId()).toString(), "warning", 1, this, buddyForRemove);
            display.showDialog(dialog);
            return;
        }
        if (appmenucommand.getCode() == 35)
        {
            // Code 35 flips the block flag locally first, then sends the new state.
            display.dismiss(false);
            Buddy buddyEdit = (Buddy) appmenucommand.getValue();
            buddyEdit.setBlocked(!buddyEdit.isBlocked());
            appState.getConnection().blockContact(buddyEdit);
            screens.goBack();
            return;
        }
        if (appmenucommand.getCode() == 31)
        {
            showInviteBuddies();
            return;
        }
        if (appmenucommand.getCode() == 37)
        {
            // Code 37 (cancel invite) returns to returnTarget, or shows the tree when returnTarget
            // is the contacts-tree tab.
            if (!returnTarget.toString().equals("contactstree"))
            {
                screens.updateAccount("contactstree", "contactstree_main", false);
                screens.getChatTabs().select(returnTarget);
                return;
            }
            screens.updateAccount("contactstree", "contactstree_main", true);
            return;
        }
        if (appmenucommand.getCode() == 36)
        {
            // Code 36 sends the invitations, then returns to the saved tab.
            inviteBuddies();
            screens.updateAccount("contactstree", "contactstree_main", false);
            screens.getChatTabs().select(returnTarget);
            return;
        }
        // Codes 38 and 39 switch to screen 4 and back.
        if (appmenucommand.getCode() == 38)
        {
            screens.switchScreen(4, true);
            return;
        }
        if (appmenucommand.getCode() == 39)
        {
            screens.switchScreen(screens.getPreviousScreenIndex(), true);
            return;
        }
        if (appmenucommand.getCode() == 41)
        {
            display.dismiss(false);
            ChatItem item = screens.getChatTabs().getCurrent();
            ChatThread thread = (ChatThread) item.getThread();
            // Code 41 shows the participants. The first item of the thread's item list is expected
            // to be a TextArea and is reused for the list. Integer.toString(0, 16) yields "0", so
            // the text starts with "`c0`". Each participant appears by display name when known,
            // else by id.
            TextArea participantsText = (TextArea) thread.getItems().firstElement();
            StringBuffer buffer = new StringBuffer().append("`c")
                    .append(Integer.toString(0, 16)).append("`")
                    .append(localizer.translate("%TXT_PARTICIPANTS%")).append("\n\n");
            Enumeration participants = thread.getParticipants().elements();
            while (participants.hasMoreElements())
            {
                String participantId = (String) participants.nextElement();
                Buddy participant = appState.getBuddyList().findBuddy(participantId, thread.getAccount());
                buffer.append(participant == null ? participantId : participant.getDisplayName());
                buffer.append('\n');
            }
            participantsText.setText(buffer.toString());
            // The chat is pointed at the thread's items instead of its messages, the input field
            // is told to stay hidden, and the view scrolls to the top; code 42 switches back.
            item.setMessages(thread.getItems());
            ChatInputField inputField;
            if ((inputField = ((ChatView) item).getInputField()) != null)
            {
                inputField.setShowingParticipants(true);
            }
            screens.getChatTabs().refresh();
            screens.setFocus(participantsText);
            item.setScrollX(0);
            item.setScrollY(0);
            return;
        }
        if (appmenucommand.getCode() == 42)
        {
            ChatItem item = screens.getChatTabs().getCurrent();
            Vector messages = ((ChatThread) item.getThread()).getMessages();
            item.setMessages(messages);
            ChatInputField inputField;
            if ((inputField = ((ChatView) item).getInputField()) != null)
            {
                inputField.setShowingParticipants(false);
            }
            screens.getChatTabs().refresh();
            screens.setFocus(item.getFocusTarget());
            return;
        }
        // Code 45: from settings (screen 2) the about text opens as a panel, elsewhere as screen 3
        // with its text focused.
        if (appmenucommand.getCode() == 45)
        {
            if (screens.getCurrentScreenIndex() == 2)
            {
                screens.showPanel("settings_general", "aboutpanel");
                return;
            }
            TextArea aboutText = (TextArea) screens.getScreen(3).getContent().find("text");
            screens.getScreen(3).setFocused(aboutText);
            screens.getScreen(3).getContent().layout();
            screens.switchScreen(3, true);
            return;
        }
        // Codes 46 and 96 open the SMS form in invite or plain mode (see showSmsForm); only the
        // counted event differs.
        if (appmenucommand.getCode() == 46)
        {
            showSmsForm(appmenucommand);
            EventCounter.getInstance().count("smsinvite");
            return;
        }
        if (appmenucommand.getCode() == 47)
        {
            appState.startDiagnostics();
            screens.switchScreen(6, true);
            return;
        }
        // Code 48 (connection test failed): diagnostics stop, the loader moves to a new generation
        // and any connection is stopped and dropped, before screen 19 and the failure dialog are
        // shown.
        if (appmenucommand.getCode() == 48)
        {
            appState.stopDiagnostics();
            appState.getResourceLoader().nextGeneration();
            MessengerConnection conn;
            if ((conn = appState.getConnection()) != null)
            {
                conn.setStopped(true);
            }
            appState.setConnection((MessengerConnection) null);
            screens.switchScreen(19, true);
            MessengerCore dialog = new MessengerCore("connTestFailed", localizer.translate("%TXT_CT_FAILED1%"), localizer.translate("%TXT_CT_FAILED2%"), "warning", 5, this, null);
            display.showDialog(dialog);
            return;
        }
        if (appmenucommand.getCode() == 49)
        {
            screens.switchScreen(7, true);
            return;
        }
        // Code 51 asks to confirm the selected language; the dialog's text is the selected item's
        // label.
        if (appmenucommand.getCode() == 51)
        {
            ChoiceField language = (ChoiceField) screens.getScreen(7).getContent().find("language");
            TextItem selected = (TextItem) language.getModel().getItems().elementAt(language.getModel().getSelectedIndex());
            MessengerCore confirm = new MessengerCore("confirmlanguage", localizer.translate("%TXT_SURE%"), selected.getText(), "question", 2, this, null);
            display.showDialog(confirm);
            return;
        }
        if (appmenucommand.getCode() == 52)
        {
            // Code 52 moves the resource loader to a new generation before returning to the
            // language screen.
            appState.getResourceLoader().nextGeneration();
            screens.switchScreen(7, true);
            return;
        }
        if (appmenucommand.getCode() == 50)
        {
            // Code 50 opens the website and exits; if platformRequest throws, the application
            // keeps running.
            display.dismiss(false);
            try
            {
                AppMIDlet.getInstance().platformRequest("http://m.chatapp.example");
                appState.exit();
                return;
            }
            catch (Exception e)
            {
                return;
            }
        }
        if (appmenucommand.getCode() == 55)
        {
            // Code 55 drops the disconnected state and signs out through the presenter.
            screens.setDisconnected(false);
            appState.getConnection().disconnect(false);
            presenter.onSignedOut();
            return;
        }
        if (appmenucommand.getCode() == 56)
        {
            // Code 56 logs out completely: every session is closed and removed, the master login
            // is ended, the connection is dropped, focus is cleared and the login screen opens.
            screens.setDisconnected(false);
            while (!sessions.isEmpty())
            {
                Account account = (Account) sessions.firstElement();
                presenter.closeAccount(account, false);
                appState.removeAccount(account);
            }
            MessengerConnection conn;
            if ((conn = appState.getConnection()) != null)
            {
                conn.logoutMaster();
                conn.setStopped(false);
                appState.setConnection((MessengerConnection) null);
            }
            screens.clearFocused(null);
            screens.switchScreen(10, true);
            return;
        }
        if (appmenucommand.getCode() == 58)
        {
            // Code 58 registers: the first invalid field on screen 9 gets focus; only a fully
            // valid form saves settings, starts registration and shows screen 12.
            Component invalidField;
            if ((invalidField = FormValidator.validate(screens.getScreen(9).getContent())) == null)
            {
                settings.saveSettings();
                register();
                screens.switchScreen(11, true);
                return;
            }
            screens.setFocus(invalidField);
            return;
        }
        if (appmenucommand.getCode() == 59)
        {
            // Code 59 asks the screen manager for its sign-out view on screen 10; code 65 logs in.
            screens.showSignOut(10, true);
            return;
        }
        if (appmenucommand.getCode() == 65)
        {
            login();
            return;
        }
        if (appmenucommand.getCode() == 62)
        {
            // Code 62 blanks the logo on screen 24 and ticks "remember" before opening
            // registration.
            Component logo = screens.getScreen(24).getContent().find("networks_logo");
            if (logo instanceof PictureItem)
            {
                ((PictureItem) logo).setImage((Image) null);
            }
            ((CheckBox) screens.getScreen(10).getContent().find("remember")).setChecked(true);
            screens.switchScreen(9, true);
            return;
        }
        if (appmenucommand.getCode() == 70)
        {
            // Code 70 abandons a registration in progress and returns to the form.
            if (appState.getConnection() != null)
            {
                appState.getConnection().setStopped(true);
            }
            appState.setConnection((MessengerConnection) null);
            appState.setRegistering(false);
            screens.switchScreen(9, true);
            return;
        }
        if (appmenucommand.getCode() == 73)
        {
            cancelConnection();
            return;
        }
        if (appmenucommand.getCode() == 106)
        {
            // Code 106 opens promotion 0 only while the contacts tree has focus.
            if (screens.getFocused() instanceof ContactsTree)
            {
                Promotion promotion = appState.getPromotions().getPromotion(0);
                PromotionLauncher.open(promotion);
            }
            return;
        }
        if (appmenucommand.getCode() == 72)
        {
            screens.showPanel("settings_accounts", "settings_accounts_main");
            return;
        }
        if (appmenucommand.getCode() == 117)
        {
            screens.showPanel("settings_accounts", "settings_accounts_main");
            return;
        }
        if (appmenucommand.getCode() == 116)
        {
            // Code 116 returns to the accounts list only when the credentials form saved;
            // otherwise the form stays with its errors marked.
            if (saveRalnerexAccount())
            {
                screens.showPanel("settings_accounts", "settings_accounts_main");
                return;
            }
            screens.showPanel("settings_accounts", "edit_ralnerex");
            return;
        }
        if (appmenucommand.getCode() == 71)
        {
            // Code 71 saves the presence panel without checking a result, since
            // savePresenceAccount always returns true; code 74 moves on only when the network
            // panel validated.
            savePresenceAccount();
            screens.showPanel("settings_accounts", "settings_accounts_main");
            return;
        }
        if (appmenucommand.getCode() == 74)
        {
            if (saveNetworkAccount())
            {
                screens.showPanel("settings_accounts", "settings_accounts_main");
            }
            return;
        }
        if (appmenucommand.getCode() == 82)
        {
            screens.showPanel("settings_accounts", "settings_accounts_main");
            return;
        }
        if (appmenucommand.getCode() == 88)
        {
            ((EmoticonPanel) screens.getPanel("emoselect")).setDownloading(true);
            screens.updateAccount("contactstree", "emoselect", true);
            display.showDialog(new InfoAlert("emo_dl_started", localizer.translate("%TXT_DOWNLOADING_EMO%"), "info", this, null, display));
            String packPath = EmoticonSet.getPackPath(((EmoticonPanel) screens.getPanel("emoselect")).getPackName());
            appState.getEmoticonDownloader().download(this, packPath);
            return;
        }
        if (appmenucommand.getCode() == 89)
        {
            screens.updateAccount("contactstree", "emoselect", true);
            return;
        }
        if (appmenucommand.getCode() == 81)
        {
            // Code 81 opens quick texts: from screen 2 in edit mode with no tab to return to; from
            // elsewhere the current tab is saved for code 24.
            if (screens.getCurrentScreenIndex() == 2)
            {
                returnTarget = null;
                setQuickTextEditMode(true);
            }
            else
            {
                returnTarget = screens.getChatTabs().getCurrent();
            }
            screens.updateAccount("contactstree", "quicktexts", true);
            return;
        }
        if (appmenucommand.getCode() == 95)
        {
            ((ExpandableItem) screens.getFocused()).toggle();
            screens.goBack();
            return;
        }
        if (appmenucommand.getCode() == 96)
        {
            showSmsForm(appmenucommand);
            EventCounter.getInstance().count("smsoffline");
            return;
        }
        if (appmenucommand.getCode() == 98)
        {
            screens.updateAccount("contactstree", "contactstree_main", true);
            return;
        }
        if (appmenucommand.getCode() == 97)
        {
            // Code 97 sends the SMS. Both fields must be non-blank after trimming. The Integer 46
            // marks an invite, which is the value codes 99 and 100 test to choose invite or plain
            // wording.
            Container smsForm = screens.getPanel("send_sms");
            TextField phoneField = (TextField) smsForm.find("phonenumber");
            TextField messageField = (TextField) smsForm.find("textmessage");
            String phoneNumber = phoneField.getText();
            String message = messageField.getText();
            if (phoneNumber != null && !phoneNumber.trim().equals("") && message != null
                    && !message.trim().equals(""))
            {
                Integer integer = null;
                if (smsForm.find("invite_friend_instructions") != null)
                {
                    integer = new Integer(46);
                }
                SmsSender.send(phoneNumber.trim(), message.trim(), screens, appState.getDialogListener(), integer);
                screens.updateAccount("contactstree", "contactstree_main", false);
                return;
            }
            display.showDialog(new MessengerCore("smsfailed", localizer.translate("%TXT_ALERT%"),
                    localizer.translate("%TXT_SEND_SMS_EMPTY_FIELDS%"), "warning", 0, this, null));
            return;
        }
        if (appmenucommand.getCode() == 99)
        {
            Object data;
            String text;
            // Codes 99 and 100 report the SMS result; data 46 selects the invite texts, any other
            // or null data the plain ones.
            if ((data = appmenucommand.getData()) != null && data instanceof Integer && ((Integer) data).intValue() == 46)
            {
                text = localizer.translate("%TXT_SMSSUCCESS%");
            }
            else
            {
                text = localizer.translate("%TXT_SEND_SMS_SUCCESS%");
            }
            display.showDialog(new InfoAlert("smsok", text, "info", this, null, display));
            return;
        }
        if (appmenucommand.getCode() == 100)
        {
            Object data;
            String text;
            if ((data = appmenucommand.getData()) != null && data instanceof Integer && ((Integer) data).intValue() == 46)
            {
                text = localizer.translate("%TXT_SMSFAILED%");
            }
            else
            {
                text = localizer.translate("%TXT_SEND_SMS_FAIL%");
            }
            display.showDialog(new MessengerCore("smsfailed", localizer.translate("%TXT_ALERT%"), text, "warning", 0, this, null));
            return;
        }
        if (appmenucommand.getCode() == 23)
        {
            // Code 23 sends the inline input of the current chat. It needs direct input and a
            // ChatView; otherwise thread stays null and nothing is sent. The field is emptied and
            // composing cleared before sending.
            boolean inline = appState.getDeviceSettings().isDirectTextInput();
            ChatItem item = screens.getChatTabs().getCurrent();
            ChatThread thread = null;
            String text = null;
            if (inline && item instanceof ChatView)
            {
                ChatView chatView = (ChatView) item;
                text = chatView.getInputField().getText();
                thread = (ChatThread) item.getThread();
                chatView.getInputField().setText("");
                chatView.setComposing(false);
            }
            if (thread != null)
            {
                sendText(text, thread.getRoomId() == null ? thread.getContactId() : thread.getRoomId(), thread.getAccount(), thread.getBuddy());
            }
            return;
        }
        if (appmenucommand.getCode() == 108)
        {
            // Code 108 rebuilds the contacts, code 110 opens screen 25, and code 111 shows the
            // tree panel.
            screens.initContacts();
            return;
        }
        if (appmenucommand.getCode() == 110)
        {
            screens.switchScreen(25, true);
            return;
        }
        if (appmenucommand.getCode() == 111)
        {
            screens.updateAccount("contactstree", "contactstree_main", true);
        }
    }

    /**
     * Saves the edit_network panel and returns false when validation fails, after marking the
     * field or showing a dialog. Only the first matching change is applied: a new network, else a
     * new user id, else a new password, else a changed auto sign-in flag.
     */
    private boolean saveNetworkAccount()
    {
        Component panel = screens.findPanel("edit_network");
        ChoiceField provider = (ChoiceField) panel.find("provider");
        String username = ((TextField) panel.find("username")).getText();
        String password = ((TextField) panel.find("password")).getText();
        boolean autoSignin = ((CheckBox) panel.find("autosignin")).isChecked();

        Account account = provider.getAccount();
        NetworkType newNetwork = NetworkType.fromIndex(provider.getModel().getSelectedIndex());

        // A network change makes a new Account. validateAccount returns 0 when valid, 1 for a bad
        // id (marked on the username field) and anything else for missing details.
        if (newNetwork != account.getNetwork())
        {
            Account account1 = new Account(newNetwork, username);
            account1.setPassword(password);
            int result;
            if ((result = AppState.validateAccount(account1)) != 0)
            {
                String key;
                if (result == 1)
                {
                    key = "INVALID_EMAIL";
                    ((TextField) panel.find("username")).setValidationState(TextField.INVALID);
                }
                else
                {
                    key = "M_NOTALLDETAILS";
                }
                display.showDialog(new MessengerCore("details", localizer.translate("%TXT_INVALIDENTRY%"), localizer.translate((new StringBuffer()).append("%TXT_").append(key).append("%").toString()), "warning", 0, this, null));
                return false;
            }

            ((TextField) panel.find("username")).setValidationState(0);
            // The old login is removed from server and state before the new one is added, and the
            // provider choice then points at the new account.
            appState.getConnection().removeLogin(account);
            appState.removeAccount(account);
            appState.getConnection().addLogin(account1, appState.getCredentials());
            provider.setAccount(account1);
        }
        else if (!username.toLowerCase().equals(account.getUserId().toLowerCase()))
        {
            if (!account.getNetwork().isValidId(username))
            {
                ((TextField) panel.find("username")).setValidationState(TextField.INVALID);
                display.showDialog(new MessengerCore("invalidentry", localizer.translate("%TXT_INVALIDENTRY%"), localizer.translate("%TXT_INVALID_EMAIL%"), "warning", 0, this, null));
                return false;
            }

            ((TextField) panel.find("username")).setValidationState(TextField.VALID);
            account.setAutoSignIn(autoSignin);
            // "********" is the placeholder editAccount puts in the field. Placeholder or empty
            // means "no new password" and stores "", so the stored one is not re-sent.
            if (!password.equals("") && !password.equals("********"))
            {
                account.setPassword(password);
            }
            else
            {
                account.setPassword("");
            }
            // updateLogin gets the new name as a separate argument while the account still holds
            // the old id; the id is changed only afterwards.
            appState.getConnection().updateLogin(account, appState.getCredentials(), username);
            account.setUserId(username);
        }
        else if (!password.equals("") && !password.equals("********"))
        {
            account.setAutoSignIn(autoSignin);
            account.setPassword(password);
            appState.getConnection().updateLogin(account, appState.getCredentials(), null);
        }
        else if (autoSignin != account.isAutoSignIn())
        {
            account.setAutoSignIn(autoSignin);
            account.setPassword("");
            appState.getConnection().updateLogin(account, appState.getCredentials(), null);
        }
        return true;
    }

    /**
     * Saves the edit_presence panel. The account comes from the username item's data, set in
     * editAccount, and the method always returns true.
     */
    private boolean savePresenceAccount()
    {
        Component presence = screens.findPanel("edit_presence");
        boolean autoSignin = ((CheckBox) presence.find("autosignin")).isChecked();

        Account account = (Account) ((TextItem) presence.find("username")).getData();

        // For an account whose state is neither 3 nor OFFLINE only auto sign-in can change, since
        // the password field is hidden then (see editAccount). In those two states a new password
        // or a changed flag is sent, with the same placeholder rule as saveNetworkAccount.
        if (account.getState() != 3 && account.getState() != Account.OFFLINE)
        {
            if (autoSignin != account.isAutoSignIn())
            {
                account.setAutoSignIn(autoSignin);
                appState.getConnection().updateLogin(account, appState.getCredentials(), null);
            }
        }
        else
        {
            String password = ((TextField) presence.find("password")).getText();
            if (!password.equals("") && !password.equals("********"))
            {
                account.setAutoSignIn(autoSignin);
                account.setPassword(password);
                appState.getConnection().updateLogin(account, appState.getCredentials(), null);
            }
            else if (autoSignin != account.isAutoSignIn())
            {
                account.setAutoSignIn(autoSignin);
                account.setPassword("");
                appState.getConnection().updateLogin(account, appState.getCredentials(), null);
            }
        }
        return true;
    }

    /**
     * The login request carries the master credentials' status. The account is marked as signing
     * in and no longer manually signed out before the panel closes; appState must hold credentials
     * here.
     */
    private void signInAccount(Account account)
    {
        appState.getConnection().networkLoginRequest(account, appState.getCredentials().getStatus());
        account.setState(Account.SIGNING_IN);
        account.setManualSignOut(false);
        screens.goBack();
    }

    /**
     * Only QuickTextItem children change mode; any other child on the panel is skipped.
     */
    private void setQuickTextEditMode(boolean editMode)
    {
        Vector items = screens.getPanel("quicktexts").getChildren();
        for (int i = 0; i < items.size(); i++)
        {
            if (items.elementAt(i) instanceof QuickTextItem)
            {
                ((QuickTextItem) items.elementAt(i)).setEditMode(editMode);
            }
        }
    }

    /**
     * Prepares the shared "send_sms" form for code 46 (invite a friend: fixed message, instruction
     * text) or any other code (free message). The phone field is always emptied and the warning
     * recoloured.
     */
    private void showSmsForm(MenuCommand appmenucommand)
    {
        FormPanel form = (FormPanel) screens.getPanel("send_sms");
        TextItem title = form.getTitleItem();
        TextField phoneField = (TextField) form.find("phonenumber");
        phoneField.setText("");
        TextField messageField = (TextField) form.find("textmessage");
        TextItem warning = (TextItem) form.find("sms_warning");
        warning.setTextColor(6710886);
        Component instructions = form.find("invite_friend_instructions");
        if (appmenucommand.getCode() == 46)
        {
            // The instruction item is inserted at index 1 only when missing, so reopening the
            // invite form does not add it twice; plain mode removes it. Code 97 tests for this
            // item to mark the send as an invite.
            if (instructions == null)
            {
                TextItem instructionsItem = new TextItem("invite_friend_instructions", localizer.translate("%TXT_SMSINSTRUCTION%"), appState.getDialogListener());
                instructionsItem.setFocusable(true);
                form.insert(instructionsItem, 1);
            }
            phoneField.setLabel(localizer.translate("%TXT_SMSNONUMBER%"));
            title.setText(localizer.translate("%TXT_SMSAFRIEND%"));
            messageField.setLabel(localizer.translate("%TXT_SMS_CONTENT%"));
            // The invite text is fixed, so editing is turned off; plain mode turns it back on.
            messageField.setText(new StringBuffer().append(localizer.translate("%TXT_SMSTEXT%")).append("\"").toString());
            messageField.setEditable(false);
        }
        else
        {
            if (instructions != null)
            {
                form.remove(instructions);
            }
            phoneField.setLabel(localizer.translate("%TXT_PHONE_NUMBER%"));
            title.setText(localizer.translate("%TXT_SEND_TEXT_MESSAGE%"));
            messageField.setLabel(localizer.translate("%TXT_MESSAGE%"));
            messageField.setText(localizer.translate("%TXT_SEND_SMS_TXTMESSAGE%"));
            messageField.setEditable(true);
        }
        screens.updateAccount("contactstree", "send_sms", true);
    }

    /**
     * Opens the matching edit panel for the command's data: Credentials data gives the credentials
     * form; otherwise an Account, from the data or the list selection, gives the
     * unsupported-network, presence or network panel. With no account at all nothing happens.
     */
    private void editAccount(MenuCommand appmenucommand)
    {
        if (appmenucommand.getData() != null && appmenucommand.getData() instanceof Credentials)
        {
            Credentials credentials = (Credentials) appmenucommand.getData();
            Component panel = screens.findPanel("edit_ralnerex");
            ((TextItem) panel.find("username")).setText((new StringBuffer()).append("`istatus_normal_ralnerex` ").append(credentials.getUsername()).toString());
            ((TextItem) panel.find("username")).setFontStyle(1);
            // The fields start from the account's values, so that only what the user changes is sent.
            ((TextField) panel.find("password")).setText(credentials.getPassword());
            ((TextField) panel.find("password2")).setText(credentials.getPassword());
            ((TextField) panel.find("email")).setText(credentials.getEmail());
            ((CheckBox) panel.find("newsletter")).setChecked(credentials.wantsNewsletter());
            screens.showPanel("settings_accounts", "edit_ralnerex");
            return;
        }

        Account account = null;
        // loggedIn is false when there are no credentials; together with the account state it
        // decides between the presence and network panels below.
        boolean loggedIn = appState.getCredentials() != null ? appState.getCredentials().isLoggedIn() : false;

        if (appmenucommand.getData() != null && appmenucommand.getData() instanceof Account)
        {
            account = (Account) appmenucommand.getData();
        }
        if (account == null)
        {
            account = screens.getAccountList().getSelected();
        }
        if (account == null)
        {
            return;
        }
        if (account.getNetwork() == NetworkType.UNSUPPORTED)
        {
            Component component = screens.findPanel("nw_not_sup");
            ((TextItem) component.find("username")).setText(account.getUserId());
            ((TextItem) component.find("username")).setIcon(new IconRef(new StringBuffer().append(account.getNetwork().getIconName()).append("_grey").toString(), 1));

            TextArea scrollable = (TextArea) component.find("scroll");
            String body = localizer.translate("%TXT_NW_NOT_SUP%");

            // The placeholder may be written "{0}" or "(0)", and only the first one is replaced.
            // Both are three characters long, hence pos + 3: "X {0} Y" gives pos 2 and becomes "X
            // " + label + " Y".
            int pos = body.indexOf("{0}");
            if (pos == -1)
            {
                pos = body.indexOf("(0)");
            }

            if (pos != -1)
            {
                body = (new StringBuffer()).append(body.substring(0, pos)).append(account.getNetworkLabel()).append(body.substring(pos + 3)).toString();
            }

            // The text shows the filled-in body, then the list of supported networks, each block
            // behind its own colour markup.
            scrollable.setText((new StringBuffer()).append("\n\n`cfa5800`").append(body).append("\n\n`c282828`").append(localizer.translate("%TXT_NW_SUP%")).append(" ").append(NetworkType.getSupportedList()).toString());
            screens.showPanel("settings_accounts", "nw_not_sup");
            return;
        }
        // Routing: with logged-in credentials, an account in a state other than 0 and 3, or a
        // pending one, gets the presence panel; every other account gets the full network panel.
        if (loggedIn && (account.getState() != 3 && account.getState() != Account.OFFLINE || account.isPending()))
        {
            Component component = screens.findPanel("edit_presence");
            ((TextItem) component.find("username")).setText((new StringBuffer()).append("`i").append(account.getNetwork().getIconName()).append("` ").append(account.getUserId()).toString());
            ((TextItem) component.find("username")).setFontStyle(1);
            ((TextField) component.find("password")).setText("********");
            ((CheckBox) component.find("autosignin")).setChecked(account.isAutoSignIn());
            ((TextItem) component.find("signbutton_pres")).setData(account);
            TextField passwordField = (TextField) component.find("password");
            // States other than 3 and OFFLINE hide the password and turn the button into sign-out;
            // the button's text is what handleCommand later compares with %TXT_SIGNIN%.
            if (account.getState() != 3 && account.getState() != Account.OFFLINE)
            {
                passwordField.setVisible(false);
                ((TextItem) component.find("signbutton_pres")).setText(localizer.translate("%TXT_SIGNOUT%"));
            }
            else
            {
                passwordField.setVisible(true);
                ((TextItem) component.find("signbutton_pres")).setText(localizer.translate("%TXT_SIGNIN%"));
            }
            ((TextItem) component.find("username")).setData(account);
            screens.showPanel("settings_accounts", "edit_presence");
            screens.resetScroll();
            return;
        }

        // Network panel: the provider choice is reset and refilled with one label per network, and
        // the account's current network is selected by its label.
        Component component = screens.findPanel("edit_network");
        ChoiceField provider = (ChoiceField) component.find("provider");
        provider.setAccount(account);
        provider.getModel().reset();
        ((TextItem) component.find("signbutton_net")).setData(account);
        ((TextItem) component.find("signbutton_net")).setText(localizer.translate("%TXT_SIGNIN%"));

        Enumeration networks = NetworkType.elements();
        while (networks.hasMoreElements())
        {
            NetworkType networktype = (NetworkType) networks.nextElement();
            // Each label is the network's icon markup followed by the translation of "%TXT_" +
            // upper-cased icon name + "%", the same string used for selectByLabel just below.
            String s2 = new StringBuffer().append("`i").append(networktype.getIconName()).append("` ")
                    .append(localizer.translate(new StringBuffer().append("%TXT_").append(networktype.getIconName().toUpperCase()).append("%").toString())).toString();
            provider.getModel().addLabel(s2);
            if (networktype == account.getNetwork())
            {
                provider.selectByLabel(s2);
            }
        }

        // Same per-network id label lookup as onChoiceChanged, falling back to the default label.
        String idName = (new StringBuffer()).append("%TXT_IDNAME_").append(account.getNetwork().toString().toUpperCase()).append("%").toString();
        String s1;
        if ((s1 = localizer.translate(idName)).equals(idName))
        {
            s1 = localizer.translate("%TXT_IDNAME_DEFAULT%");
        }

        ((TextField) component.find("username")).setLabel(s1);
        ((TextField) component.find("username")).setText(account.getUserId());
        ((TextField) component.find("username")).setValidationState(0);
        ((TextField) component.find("password")).setText("********");
        ((CheckBox) component.find("autosignin")).setChecked(account.isAutoSignIn());
        screens.showPanel("settings_accounts", "edit_network");
    }

    /**
     * A Buddy in the value selects the chat camera on screen 20 and makes the buddy its recipient;
     * sendImage later reads it. Without one, the avatar camera on screen 15 opens.
     */
    private void openCamera(MenuCommand appmenucommand)
    {
        if (appmenucommand.getValue() != null && appmenucommand.getValue() instanceof Buddy)
        {
            Buddy buddy = (Buddy) appmenucommand.getValue();
            screens.switchScreen(20, true);
            ((CameraView) screens.getScreen(20).getContent()).start();
            ((CameraView) screens.getScreen(20).getContent()).setRecipient(buddy);
            return;
        }
        screens.switchScreen(15, true);
        ((CameraView) screens.getScreen(15).getContent()).start();
    }

    /**
     * Fills the profile panel for the buddy in the command's value, then saves the current tab so
     * code 27 can return to it.
     */
    private void showProfile(MenuCommand appmenucommand)
    {
        Buddy buddy = (Buddy) appmenucommand.getValue();
        Container profile = screens.getPanel("profile");
        TextItem displayName = (TextItem) profile.find("displayname");
        TextItem passport = (TextItem) profile.find("passport");
        TextItem profileStatus = (TextItem) profile.find("profilestatus");
        TextItem pmsgTitle = (TextItem) profile.find("pmsg_title");
        TextItem pmsg = (TextItem) profile.find("pmsg");
        AvatarHolder avatar = (AvatarHolder) profile.find("picture");
        avatar.setBuddy(buddy);
        String imgURL;
        // A known avatar URL is used directly; otherwise the picture is requested from the server.
        // loadAvatar runs either way.
        if ((imgURL = buddy.getAvatarUrl()) != null)
        {
            avatar.setAvatarUrl(imgURL);
        }
        else
        {
            appState.getConnection().requestPicture(buddy);
        }
        avatar.loadAvatar();
        avatar.setEditable(false);
        avatar.setAlignment(1);
        avatar.setPadding(2);
        profileStatus.setText(buddy.getStatusText());
        displayName.setText(buddy.getDisplayName());
        displayName.setTextColor(10066329);
        passport.setText(buddy.getId());
        passport.setTextColor(10066329);

        String st = buddy.getPersonalMessage();
        // The personal message is shown only for a status other than UNKNOWN or BLOCKED and a
        // non-empty text; otherwise it is hidden and cleared, so no old text is left.
        if (buddy.getStatus() != PresenceStatus.UNKNOWN && buddy.getStatus() != PresenceStatus.BLOCKED && st != null && st.length() > 0)
        {
            pmsgTitle.setVisible(true);
            pmsg.setVisible(true);
            pmsg.setText(st);
            pmsg.setTextColor(10066329);
        }
        else
        {
            pmsgTitle.setVisible(false);
            pmsg.setVisible(false);
            pmsg.setText("");
        }
        returnTarget = screens.getChatTabs().getCurrent();
        screens.updateAccount("contactstree", "profile", true);
        EventCounter.getInstance().count("viewprofile");
    }

    /**
     * Sends invitations for the boxes checked on the invite panel. Without a room in returnTarget,
     * the first checked buddy chooses account, network and a new room id; a room in returnTarget
     * supplies all three itself.
     */
    private void inviteBuddies()
    {
        Container invite = screens.getPanel("invite_buddy");
        ChatItem target = null;
        String roomId;
        Account account;
        boolean mode;
        // With no room yet the first checked buddy decides everything; unchecked panels return
        // without sending.
        if (!(returnTarget.getThread() instanceof ChatThread) || ((ChatThread) returnTarget.getThread()).getRoomId() == null)
        {
            Buddy buddy = null;
            Enumeration enm = invite.getChildren().elements();
            while (enm.hasMoreElements())
            {
                Component child = (Component) enm.nextElement();
                if (child instanceof CheckBox && ((CheckBox) child).isChecked())
                {
                    buddy = (Buddy) ((CheckBox) child).getData();
                    break;
                }
            }
            if (buddy == null)
            {
                return;
            }

            NetworkType nw = (account = buddy.getAccount()).getNetwork();
            mode = nw.invitesInBatch();
            roomId = nw.createRoomId(buddy);

            // Some networks open the room chat at once; for the others target stays null and no
            // "inviting" lines are written.
            if (nw.opensRoomOnInvite())
            {
                target = screens.openChat(roomId, account, buddy.getDisplayName(), true);
                screens.getChatTabs().select(target);
            }
        }
        else
        {
            // With a room in returnTarget, that chat receives the notes, and its room and account
            // are used.
            ChatThread thread = (ChatThread) (target = returnTarget).getThread();
            roomId = thread.getRoomId();
            mode = (account = thread.getAccount()).getNetwork().invitesInBatch();
        }

        // networks that invite in one request take a comma-separated id list
        String usersList = "";
        Enumeration enu = invite.getChildren().elements();
        while (enu.hasMoreElements())
        {
            Component child = (Component) enu.nextElement();
            if (child instanceof CheckBox && ((CheckBox) child).isChecked())
            {
                Buddy buddyInvite = (Buddy) ((CheckBox) child).getData();
                if (target != null)
                {
                    screens.addMessage(target, new StringBuffer().append("`c808080`").append(localizer.translate("%TXT_INVITINGCHAT%")).append(" ").append(buddyInvite.getDisplayName()).append("...").toString(), null);
                }
                if (mode)
                {
                    usersList = new StringBuffer().append(usersList).append(buddyInvite.getId()).append(",").toString();
                    continue;
                }
                appState.getConnection().inviteContact(account, roomId, buddyInvite.getId(), localizer.translate("%TXT_JOIN_CONFERENCE%"));
            }
        }

        // In batch mode each id was followed by a comma, so the last one is cut off: ids "a" and
        // "b" build "a,b," and send "a,b". When no box is checked, nothing is sent.
        if (mode && usersList.length() > 0)
        {
            usersList = usersList.substring(0, usersList.length() - 1);
            appState.getConnection().inviteContact(account, roomId, usersList, localizer.translate("%TXT_JOIN_CONFERENCE%"));
        }
    }

    /**
     * Builds the invite panel: one checkbox per candidate buddy, sorted, with the chat's own buddy
     * or the tree's selected buddy pre-checked. The current tab is saved for codes 36 and 37.
     */
    private void showInviteBuddies()
    {
        returnTarget = screens.getChatTabs().getCurrent();
        Account account = null;
        ChatThread thread = null;
        Buddy selectedBuddy = null;
        // The account comes from the current chat, or from the buddy selected in the tree when its
        // panel is shown; otherwise it stays null.
        if (screens.getChatTabs().getCurrent().getThread() instanceof ChatThread)
        {
            account = (thread = (ChatThread) screens.getChatTabs().getCurrent().getThread()).getAccount();
        }
        else if (screens.isPanelShown("contactstree_main") && screens.getContactsTree().getSelected() instanceof Buddy)
        {
            account = (selectedBuddy = (Buddy) screens.getContactsTree().getSelected()).getAccount();
        }

        Container invite = screens.getPanel("invite_buddy");
        invite.removeAll();

        SortedList candidates = new SortedList(new ItemOrderComparator());
        Enumeration eBuddies = appState.getBuddyList().getBuddies().elements();
        while (eBuddies.hasMoreElements())
        {
            Buddy buddy = (Buddy) eBuddies.nextElement();
            // Candidates share the account and are not OFFLINE. For a room chat, buddies already
            // taking part are left out.
            if (buddy.getAccount() == account && buddy.getStatus() != PresenceStatus.OFFLINE
                    && (thread == null || thread.getRoomId() == null || !thread.getParticipants().contains(buddy.getId())))
            {
                candidates.add(buddy);
            }
        }

        Enumeration sorted = candidates.elements();
        while (sorted.hasMoreElements())
        {
            Buddy buddy = (Buddy) sorted.nextElement();
            boolean isdefaultselected = false;
            if (thread != null && thread.getRoomId() == null && thread.getContactId().equals(buddy.getId()))
            {
                isdefaultselected = true;
            }
            // Checkboxes are appended to the children directly with their parent set, rather than
            // through add; each holds its buddy as data for inviteBuddies.
            CheckBox checkBox = new CheckBox("", buddy.getDisplayName(), this);
            checkBox.setData(buddy);
            checkBox.setParent(invite);
            invite.getChildren().addElement(checkBox);
            if (buddy == selectedBuddy || isdefaultselected)
            {
                checkBox.setChecked(true);
            }
        }

        // An empty panel gets a centred "no buddies" text so it is not shown blank.
        if (invite.getChildren().size() == 0)
        {
            TextItem noResult = new TextItem("", localizer.translate("%TXT_NOBUDDIES%"), null);
            noResult.setAlignment(1);
            noResult.setPadding(8);
            invite.add(noResult);
        }

        invite.layout();
        screens.updateAccount("contactstree", "invite_buddy", true);
    }

    /**
     * Opens the add-buddy panel. The account choice lists only ONLINE accounts whose network
     * supports adding, and preselects the account of a ChatThread in the value, with its contact
     * id as the username.
     */
    private void showAddBuddy(MenuCommand appmenucommand)
    {
        display.dismiss(false);
        Account account = null;
        String usr = null;
        if (appmenucommand.getValue() instanceof ChatThread)
        {
            account = ((ChatThread) appmenucommand.getValue()).getAccount();
            usr = ((ChatThread) appmenucommand.getValue()).getContactId();
        }

        ChoiceField accountChoice = (ChoiceField) screens.getPanel("add_buddy").find("buddysession");
        TextField usernameField = (TextField) screens.getPanel("add_buddy").find("username");
        accountChoice.getModel().removeAll();

        int accountCount = 0;
        int current = 0;
        Enumeration eAccounts = sessions.elements();
        while (eAccounts.hasMoreElements())
        {
            Account account2 = (Account) eAccounts.nextElement();
            if (account2.getState() == Account.ONLINE && account2.getNetwork().supportsAddBuddy())
            {
                accountChoice.getModel().addItem(account2.getLabel(), account2);
                // current counts only listed accounts. With sessions A (offline), B and C (both
                // listed) and the thread on C, C is listed second, so index 1 is selected; with no
                // match it stays 0.
                if (account == account2)
                {
                    current = accountCount;
                }
                accountCount++;
            }
        }

        accountChoice.setSelectedIndex(current);
        accountChoice.refresh();

        if (usr != null)
        {
            usernameField.setText(usr);
        }

        screens.updateAccount("contactstree", "add_buddy", true);
    }

    /**
     * Writes every field of the general settings and profile forms to settings, the connection and
     * the UI, then saves settings and rebuilds the contacts.
     */
    private void saveGeneralSettings()
    {
        Container container = screens.findPanel("settings_general_main");
        ContactsTree tree = screens.getContactsTree();

        boolean hideOfflineFriends = ((CheckBox) container.find("hideoffline")).isChecked();
        int sortBy = ((ChoiceField) container.find("sortby")).getModel().getSelectedIndex();
        int showBy = ((ChoiceField) container.find("showby")).getModel().getSelectedIndex();

        settings.setContactOptions(sortBy, showBy, hideOfflineFriends);

        int colorScheme;
        // The colour scheme is applied to the theme only when it actually changed.
        if ((colorScheme = ((ChoiceField) container.find("customColor")).getModel().getSelectedIndex()) != settings.getCustomColor())
        {
            settings.setCustomColor(colorScheme);
            localizer.setColorScheme(colorScheme);
        }

        if (tree != null)
        {
            tree.setSorting(sortBy, showBy, hideOfflineFriends, true);
            screens.getScreen(0).setFocused(tree);
        }

        boolean sendMessageBySingleEnter = ((CheckBox) container.find("directTextInput")).isChecked();
        // Empty chats are closed only when direct input is being switched off.
        if (settings.isDirectTextInput() && !sendMessageBySingleEnter)
        {
            // close chats that have no messages yet
            Vector emptyChats = new Vector(screens.getConversations().size());
            Enumeration recents = screens.getConversations().elements();
            while (recents.hasMoreElements())
            {
                ChatThread thread = (ChatThread) recents.nextElement();
                ChatItem item = thread.getChatItem();
                if (item instanceof ChatView && item.getMessages().isEmpty())
                {
                    emptyChats.addElement(thread);
                }
            }

            // Threads are gathered first and removed in this second pass, so getConversations is not
            // changed while it is enumerated.
            for (int i = 0; i < emptyChats.size(); i++)
            {
                ChatThread thread = (ChatThread) emptyChats.elementAt(i);
                screens.getConversations().removeElement(thread);
                screens.getChatTabs().close(thread.getChatItem());
            }
        }

        settings.setDirectTextInput(sendMessageBySingleEnter);
        settings.setSoundVolume(((Slider) container.find("sound")).getValue());
        // The stored volume is scaled by 100 / 10 with integer maths, so a slider value of 7 sets
        // 70.
        SoundPlayer.getInstance().setVolume(100 * settings.getSoundVolume() / 10);

        boolean vibra;
        // Devices without vibration always store false, whatever the checkbox says.
        if (!SoundPlayer.getInstance().isVibraSupported())
        {
            vibra = false;
        }
        else
        {
            vibra = ((CheckBox) container.find("vibra")).isChecked();
        }

        if (settings.isVibraOn() != vibra)
        {
            settings.setVibraOn(vibra);
            SoundPlayer.getInstance().setVibra(vibra);
            EventCounter.getInstance().count(vibra ? "vibon" : "viboff");
        }

        boolean isBlockedSpim = ((CheckBox) container.find("blockSpimMsgs")).isChecked();
        settings.setBlockSpimMsgs(isBlockedSpim);

        boolean showRecent = ((CheckBox) container.find("showrecentchats")).isChecked();
        boolean recentPrev = settings.isShowRecentChats();
        settings.setShowRecentChats(showRecent);
        // The contacts are reloaded only when the recent-chats option changed.
        if (recentPrev != showRecent)
        {
            screens.reloadContacts();
        }

        boolean newShowDyk = ((CheckBox) container.find("showdyk")).isChecked();
        if (settings.isShowDyk() != newShowDyk)
        {
            settings.setShowDyk(newShowDyk);
            EventCounter.getInstance().count(newShowDyk ? "showdyk" : "hidedyk");
        }

        Container profile = screens.findPanel("settings_ea_main");
        int statusIndex = ((ChoiceField) profile.find("status")).getModel().getSelectedIndex();
        String custom = ((TextField) profile.find("custom")).getText();
        String nick = ((TextField) profile.find("nick")).getText();
        Credentials credentials = appState.getCredentials();
        PresenceStatus newStatus = PresenceStatus.fromIndex(statusIndex, null);

        // custom may be null; it is trimmed only when present.
        if (custom != null)
        {
            custom = custom.trim();
        }

        // && binds tighter than ||, so a new status always counts, while a changed text counts
        // only when the field was edited. Status unchanged, text "x" against "y", field modified:
        // sent.
        if (credentials.getStatus() != newStatus || !credentials.getStatusText(false).equals(custom) && ((TextField) profile.find("custom")).isModified())
        {
            credentials.setStatus(newStatus);
            // The "click here" hint text counts as no message, and custom becomes "" so the
            // per-network messages below get an empty text.
            if (custom != null && !custom.equals(localizer.translate("%TXT_CLICKHERE_PM%")))
            {
                credentials.setStatusText(custom, true);
            }
            else
            {
                custom = "";
                credentials.setStatusText(null, true);
            }

            appState.getConnection().sendStatus(credentials);

            // Each session gets the text its network builds for the new status and its own state;
            // a null from the network means nothing is sent.
            for (int index = 0; index < sessions.size(); index++)
            {
                Account item = (Account) sessions.elementAt(index);
                String statusMsg;
                if ((statusMsg = item.getNetwork().getStatusMessage(newStatus, item.getState(), custom)) != null)
                {
                    appState.getConnection().sendStatusMessage(item, newStatus, statusMsg);
                }
            }
        }

        // A modified nickname goes to every ONLINE session whose network supports nicknames.
        if (((TextField) profile.find("nick")).isModified())
        {
            for (int index = 0; index < sessions.size(); index++)
            {
                Account item = (Account) sessions.elementAt(index);
                if (item.getState() == Account.ONLINE && item.getNetwork().supportsNickname())
                {
                    appState.getConnection().sendScreen(item, nick);
                }
            }
        }

        settings.saveSettings();
        screens.initContacts();
    }

    /**
     * Validates the credentials form. Errors are collected one per line: a bad email and
     * mismatched passwords give two lines in one dialog. Only changed values are sent, and true is
     * returned even when nothing changed.
     */
    private boolean saveRalnerexAccount()
    {
        Container compo = screens.findPanel("edit_ralnerex");
        String password = ((TextField) compo.find("password")).getText();
        String password2 = ((TextField) compo.find("password2")).getText();
        String email = ((TextField) compo.find("email")).getText();
        boolean isRalnerexNewsSelected = ((CheckBox) compo.find("newsletter")).isChecked();
        String errorsList = null;

        // A null email skips the check and counts as valid.
        if (email != null && !FormValidator.isValidEmail(email))
        {
            ((TextField) compo.find("email")).setValidationState(TextField.INVALID);
            errorsList = localizer.translate("%TXT_INVALID_EMAIL%");
        }
        else
        {
            ((TextField) compo.find("email")).setValidationState(TextField.VALID);
        }

        if (password != null && password2 != null && password.equals(password2))
        {
            ((TextField) compo.find("password")).setValidationState(TextField.VALID);
            ((TextField) compo.find("password2")).setValidationState(TextField.VALID);
        }
        else
        {
            ((TextField) compo.find("password")).setValidationState(TextField.INVALID);
            ((TextField) compo.find("password2")).setValidationState(TextField.INVALID);
            String inputPassword = localizer.translate("%TXT_INVALID_PASSWORDS%");
            errorsList = errorsList == null ? inputPassword : (new StringBuffer()).append(errorsList).append("\n").append(inputPassword).toString();
        }

        if (errorsList != null)
        {
            display.showDialog(new MessengerCore("invalidentry", localizer.translate("%TXT_T_NOTSAVEACCOUNT%"), errorsList, "warning", 0, this, null));
            return false;
        }

        Credentials ralnerexAccount = appState.getCredentials();
        // Each setter returns whether the value changed, and those flags tell updateProfile what
        // to send.
        boolean emailChanged = ralnerexAccount.setEmail(email);
        boolean newslChanged = ralnerexAccount.setNewsletter(isRalnerexNewsSelected);
        boolean passwordChanged = ralnerexAccount.setPassword(password);

        if (emailChanged || newslChanged || passwordChanged)
        {
            appState.getConnection().updateProfile(ralnerexAccount, emailChanged, passwordChanged, newslChanged);
        }
        return true;
    }

    /**
     * Logs in with the name and password from screen 10, both trimmed and both required. Silent
     * login forces INVISIBLE status, also in the settings status choice. The credentials are
     * stored and saved, the queue is cleared, and a login request is queued behind a new
     * LoginListener.
     */
    private void login()
    {
        TextField loginfield = (TextField) screens.getScreen(10).getContent().find("username");
        TextField passwordfield = (TextField) screens.getScreen(10).getContent().find("password");
        boolean silentLogin = ((CheckBox) screens.getScreen(10).getContent().find("silentlogin")).isChecked();
        boolean rememberMe = ((CheckBox) screens.getScreen(10).getContent().find("remember")).isChecked();

        String login = loginfield.getText().trim();
        String password = passwordfield.getText().trim();
        if (login.equals("") || password.equals(""))
        {
            display.showDialog(new MessengerCore("details", localizer.translate("%TXT_INVALIDENTRY%"), localizer.translate("%TXT_M_NOTALLDETAILS%"), "warning", 0, this, null));
            return;
        }
        Credentials ralnerexAccount = new Credentials(login, password);
        ralnerexAccount.setSilent(silentLogin);

        if (silentLogin)
        {
            ((ChoiceField) screens.findPanel("settings_ea_main").find("status")).selectByLabel(PresenceStatus.INVISIBLE.getName());
            ralnerexAccount.setStatus(PresenceStatus.INVISIBLE);
        }

        ralnerexAccount.setRemember(rememberMe);
        appState.setCredentials(ralnerexAccount);
        appState.getDeviceSettings().saveSettings();

        // The pending list is cleared and the state reset before the listener is set and the login
        // request queued, so code 77 replays only this login.
        Vector vector = appState.getPendingRequests();
        vector.removeAllElements();
        appState.reset();

        LoginListener connectTask = new LoginListener(this, ralnerexAccount);
        appState.setConnectionListener(connectTask);
        vector.addElement(appState.getConnection().createLoginRequest());

        screens.switchScreen(12, true);

        // A login that has not finished after 90000 ms (90 s) triggers LoginTimeoutTask; the timer
        // is handed to appState.
        Timer timeoutTimer = new Timer();
        timeoutTimer.schedule(new LoginTimeoutTask(this), 90000L);
        appState.setLoginTimer(timeoutTimer);
    }

    /**
     * Synchronized, so a cancel from code 73 and one through closeConnection do not interleave.
     * The connection is stopped before it is dropped.
     */
    private synchronized void cancelConnection()
    {
        if (appState.getConnection() != null)
        {
            appState.getConnection().setStopped(true);
        }
        appState.setConnection((MessengerConnection) null);
        screens.switchScreen(screens.getPreviousScreenIndex(), true);
    }

    /**
     * Re-queues every pending request on the reset connection. With credentials the progress
     * screen 12 follows; without them the form errors are cleared and registration screen 9 opens.
     */
    private void resendPendingRequests()
    {
        appState.reset();
        Enumeration requests = appState.getPendingRequests().elements();
        while (requests.hasMoreElements())
        {
            Hashtable request = (Hashtable) requests.nextElement();
            appState.getConnection().enqueueRequest(request);
        }

        if (appState.getCredentials() != null)
        {
            screens.switchScreen(12, true);
            return;
        }
        FormValidator.clear();
        screens.switchScreen(9, true);
    }

    /**
     * Validates and adds a network account. loginEA true reads the settings form and switches to
     * the accounts tab; false reads screen 18 and adds to its list. Returns false, with a dialog,
     * when validation fails.
     */
    private boolean addAccount(boolean loginEA)
    {
        addingAccount = loginEA;

        Container component;
        if (loginEA)
        {
            component = screens.findPanel("addaccount_ea");
        }
        else
        {
            component = (Container) screens.getScreen(18).getContent();
        }

        TextField usernameField = (TextField) component.find("username");
        String accountName = usernameField.getText().trim();
        TextField passwordField = (TextField) component.find("password");
        String password = passwordField.getText().trim();
        ChoiceField provider = (ChoiceField) component.find("provider");
        // The provider's selected index is turned into the network by NetworkType.fromIndex, so
        // the choice must list networks in that order.
        NetworkType networktype = NetworkType.fromIndex(provider.getModel().getSelectedIndex());

        Account account1 = new Account(networktype, accountName);
        account1.setPassword(password);

        int result;
        // Same result codes as in saveNetworkAccount: 1 marks the username as invalid, anything
        // else reports missing details.
        if ((result = AppState.validateAccount(account1)) != 0)
        {
            String key;
            if (result == 1)
            {
                key = "INVALID_EMAIL";
                usernameField.setValidationState(TextField.INVALID);
            }
            else
            {
                key = "M_NOTALLDETAILS";
            }
            display.showDialog(new MessengerCore("details", localizer.translate("%TXT_T_NOTADDNW%"), localizer.translate((new StringBuffer()).append("%TXT_").append(key).append("%").toString()), "warning", 0, this, null));
            return false;
        }

        if (loginEA)
        {
            // The settings form is emptied and reset after a successful add so that it opens blank
            // next time.
            usernameField.setValidationState(0);
            usernameField.setText("");
            passwordField.setText("");
            provider.setSelectedIndex(0);
            provider.refresh();
            appState.getConnection().addLogin(account1, appState.getCredentials());
            screens.selectTab(0);
            screens.showPanel("settings_accounts", "settings_accounts_main");
        }
        else
        {
            // On screen 18 the provider keeps focus for the next account; setFocus is called only
            // when that screen is actually shown.
            screens.getScreen(18).setFocused(provider);
            if (screens.getCurrentScreenIndex() == 18)
            {
                screens.setFocus(provider);
            }
            screens.getAccountList().add(account1);
            appState.getConnection().addLogin(account1, appState.getCredentials());
        }
        return true;
    }

    public final boolean isAddingAccount()
    {
        return addingAccount;
    }

    /**
     * Uploads the last capture of the chat camera to its recipient.
     */
    private void sendImage(CameraView camera)
    {
        uploadImage((Buddy) camera.getRecipient(), new UploadContent(camera.getImageData()), camera.getImage());
    }

    /**
     * Shows the upload dialog with a progress bar, tells the buddy a picture is coming and starts
     * ImageUploadThread. The dialog data {image, account} is what the progress-bar branch adds to
     * the chat when done.
     */
    private void uploadImage(Buddy buddy, UploadContent content, Image image)
    {
        // A missing preview is replaced by a 1×1 image so the dialog data and the later chat
        // message always hold an image.
        if (image == null)
        {
            image = Image.createImage(1, 1);
        }

        MessengerCore dialog = new MessengerCore("img_upload",
                localizer.translate("%TXT_T_IM_UPLOADING%"),
                localizer.translate("%TXT_M_IM_UPLOADING%"),
                "camera",
                4,
                appState.getDialogListener(),
                new Object[] {
                        image,
                        buddy.getAccount()
                }
        );
        ProgressBar progressBar = new ProgressBar("img_upload_pb", this);
        progressBar.setBarHeight(localizer.getLineHeight(0));

        dialog.addItem(progressBar);
        dialog.setWidth(dialog.getContentWidth());
        screens.getDisplay().showDialog(dialog);

        Account fromAccount = buddy.getAccount();
        // The notice names the sender by nickname, or by user id when no nickname is set.
        String message = fromAccount.getNickname() == null ? fromAccount.getUserId() : fromAccount.getNickname();

        appState.getConnection().sendMessage(buddy, (new StringBuffer()).append(message).append(" ").append(localizer.translate("%TXT_IS_SENDING%")).toString());

        (new ImageUploadThread(this, buddy, content, progressBar)).start();
    }

    /**
     * Starts registration with the fields of screen 9 (validated by code 58 before this call). The
     * credentials are stored and saved, then a login request is queued behind a
     * RegistrationListener, the same sequence as login.
     */
    private void register()
    {
        appState.setRegistering(true);

        TextField idField = (TextField) screens.getScreen(9).getContent().find("username");
        TextField passwordField = (TextField) screens.getScreen(9).getContent().find("password");
        TextField emailField = (TextField) screens.getScreen(9).getContent().find("email");

        String id = idField.getText();
        String password = passwordField.getText();
        String email = emailField.getText();

        boolean isRalnerexNewsSelected = ((CheckBox) screens.getScreen(9).getContent().find("newsletter")).isChecked();
        RadioButton genderField = (RadioButton) screens.getScreen(9).getContent().find("gender");
        TextField ageField = (TextField) screens.getScreen(9).getContent().find("age");

        Integer age = null;
        // A blank or non-numeric age leaves age null, and no birth date is sent.
        try
        {
            age = new Integer(Integer.parseInt(ageField.getText()));
        }
        catch (Exception e)
        {
        }
        Credentials ralnerexAccount = new Credentials(id, password);
        ralnerexAccount.setEmail(email);
        // Any gender value other than "M" is stored as 'F'.
        ralnerexAccount.setGender("M".equals(genderField.getSelectedValue()) ? 'M' : 'F');
        ralnerexAccount.setNewsletter(isRalnerexNewsSelected);

        if (age != null)
        {
            // The month is zero-based (hence + 1); age 30 gives a birth date of today's day and
            // month, 30 years back.
            ralnerexAccount.setBirthDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            ralnerexAccount.setBirthMonth(Calendar.getInstance().get(Calendar.MONTH) + 1);
            ralnerexAccount.setBirthYear(Calendar.getInstance().get(Calendar.YEAR) - age.intValue());
        }
        appState.setCredentials(ralnerexAccount);
        appState.getDeviceSettings().saveSettings();

        Vector vector = appState.getPendingRequests();
        vector.removeAllElements();
        appState.reset();

        RegistrationListener registration = new RegistrationListener(this);
        appState.setConnectionListener(registration);
        vector.addElement(appState.getConnection().createLoginRequest());
    }

    /**
     * Starts picture selection for the current tab. With both file browser and camera the
     * "selectpicsrc" dialog asks, carrying the command's value so code 12 can pass a buddy on to
     * openCamera. With neither nothing happens, though pendingTarget stays set.
     */
    private void choosePicture(MenuCommand appmenucommand)
    {
        display.dismiss(true);
        pendingTarget = screens.getChatTabs().getCurrent();
        boolean hasFileBrowser = PhotoFileBrowser.isSupported();
        boolean hasCamera = UiTheme.isPictureTakingSupported();

        if (hasFileBrowser && hasCamera)
        {
            MessengerCore dialog = new MessengerCore("selectpicsrc", localizer.translate("%TXT_T_SEL_PIC_SRC%"), localizer.translate("%TXT_SEL_PIC_SRC%"), "info", 9, appState.getDialogListener(), appmenucommand.getValue());
            dialog.setWidth(dialog.getContentWidth());
            screens.getDisplay().showDialog(dialog);
            return;
        }
        if (hasCamera)
        {
            openCamera(appmenucommand);
            return;
        }
        if (hasFileBrowser)
        {
            openFileBrowser();
        }
    }

    /**
     * Returns to the chat that asked for the picture, or to the profile settings when it was for
     * the avatar.
     */
    private void returnFromPicture()
    {
        if (pendingTarget != null && pendingTarget instanceof ChatView)
        {
            screens.updateAccount("contactstree", "contactstree_main", false);
            screens.getChatTabs().select(pendingTarget);
            return;
        }
        screens.showPanel("settings_ea", "settings_ea_main");
    }

    /**
     * These static accessors give code in the same package read access to the controller's private
     * fields and to cancelConnection.
     */
    static AppState getAppState(ChatController controller)
    {
        return controller.appState;
    }

    static MainScreen getScreens(ChatController controller)
    {
        return controller.screens;
    }

    static void closeConnection(ChatController controller)
    {
        controller.cancelConnection();
    }

    static UiTheme getTheme(ChatController controller)
    {
        return controller.localizer;
    }

    static DisplayHost getDisplayHost(ChatController controller)
    {
        return controller.display;
    }

    /**
     * Shows an info alert from anywhere through the static display and controller; it needs a
     * prior bind.
     */
    public static void broadcastAlert(String text)
    {
        sharedDisplay.showDialog(new InfoAlert("asal", text, "info", instance, null, sharedDisplay));
    }
}
