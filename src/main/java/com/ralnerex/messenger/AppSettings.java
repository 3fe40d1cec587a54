/*
 * Keeps the user's settings in fields and stores them as an XML tree in the file "settings14",
 * with each value in a "value" attribute of a named element. loadSettings first sets defaults,
 * then, when the file exists, parses it into the fields, credentials, emoticon packs and quick
 * texts. After that it pushes the values into the widgets of the options screen, screens[2], and
 * into the contact tree. saveSettings rebuilds the whole tree from the fields and from the sound
 * and vibra widgets, then overwrites the file. Loading needs the main screen to exist, because the
 * quick-text list is rebuilt inside it.
 */
package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import unnamed.Container;
import unnamed.CheckBox;
import unnamed.ChoiceField;
import unnamed.FileUtils;
import unnamed.ItemList;
import unnamed.PhotoFileBrowser;
import unnamed.QuickTextItem;
import unnamed.ScreenSlot;
import unnamed.Slider;
import unnamed.XmlNode;
import unnamed.XmlParser;

/**
 * This class stores application settings persistently.
 */
public final class AppSettings {

    /**
     * Supplies the credentials, the main screen and the event handler used here.
     */
    private AppState app;

    /**
     * Index 2 must hold an ItemList whose items are named sound, vibra, blockSpimMsgs,
     * hideoffline, showdyk, showrecentchats, directTextInput, sortby, showby and customColor.
     */
    private ScreenSlot[] screens;

    private boolean connectionTested = false;
    private int buildNumber;
    private int leftKey;
    private int rightKey;
    /**
     * Measured in slider units, default 10. The value is multiplied by ten before it reaches
     * SoundPlayer, so 7 becomes 70.
     */
    private int soundVolume;
    private boolean vibraOn = false;
    private boolean hideOffline = false;
    private boolean directTextInput = false;
    /**
     * Selected index of the "sortby" choice field; nameShow plays the same role for "showby".
     */
    private int contactSort = 0;
    private int nameShow = 0;
    private boolean showDyk = true;
    private boolean showRecentChats = true;
    private boolean blockSpimMsgs = true;
    private boolean showSLW = true; // only ever cleared, never set back by clearShowSLW
    /**
     * Selected index of the "customColor" choice field, also passed to UiTheme.setColorScheme on
     * load.
     */
    private int customColor;
    /**
     * Locale code, "en_GB" by default, checked by isSupportedLanguage.
     */
    private String language;
    private boolean profileLangSaved = false; // whether the profile's language was saved

    /**
     * Null when unset. An empty string read from the file is turned into null.
     */
    private String defaultFileExplorerPath;

    /**
     * Holds String locations; addEmoticonPack keeps them free of duplicates.
     */
    private Vector emoticonPacks = new Vector();
    /**
     * Six fixed slots. A null or empty slot shows the theme's default text.
     */
    private String[] quickTexts = new String[6];

    /**
     * Null when none is known. An empty string read from the file becomes null.
     */
    private String uuid;

    public AppSettings(AppState app, ScreenSlot[] screens) {
        this.app = app;
        this.screens = screens;
    }

    /**
     * Exact, case-sensitive match against ten locale codes. A null language gives false.
     */
    public final boolean isSupportedLanguage() {
        return "en_GB".equals(language) || "da_DK".equals(language)
                || "de_DE".equals(language) || "es_ES".equals(language)
                || "et_EE".equals(language) || "fr_FR".equals(language)
                || "it_IT".equals(language) || "nl_NL".equals(language)
                || "pt_PT".equals(language) || "pt_BR".equals(language);

    }

    public final void saveSettings() {
        XmlNode rootNode = new XmlNode("settings", null, null);

        // account
        Credentials credentials = app.getCredentials();
        // Without credentials no account element is written, and a later load then sets the
        // credentials to null.
        if (credentials != null) {
            XmlNode accountNode = new XmlNode("account", null, null);
            XmlNode usernameNode = new XmlNode("username", null, null);
            usernameNode.setAttribute("value", credentials.getUsername());
            accountNode.addChild(usernameNode);
            XmlNode passwordNode = new XmlNode("password", null, null);
            // The password is kept only when "remember" is set. Otherwise an empty value is
            // written, so a later load builds credentials with an empty password.
            if (credentials.isRemember()) {
                passwordNode.setAttribute("value", credentials.getPassword());
            } else {
                passwordNode.setAttribute("value", "");
            }
            accountNode.addChild(passwordNode);
            XmlNode silentNode = new XmlNode("silent", null, null);
            silentNode.setAttribute("value", "" + credentials.isSilent());
            accountNode.addChild(silentNode);
            XmlNode rememberNode = new XmlNode("remember", null, null);
            rememberNode.setAttribute("value", "" + credentials.isRemember());
            accountNode.addChild(rememberNode);
            rootNode.addChild(accountNode);
        }

        // emoticon packs
        XmlNode emopacksNode = new XmlNode("emopacks", null, null);
        for (int i = 0; i < emoticonPacks.size(); i++) {
            String location = (String) emoticonPacks.elementAt(i);
            XmlNode packNode = new XmlNode("pack", null, null);
            packNode.setAttribute("value", location);
            emopacksNode.addChild(packNode);
        }
        rootNode.addChild(emopacksNode);
        
        // quick texts
        XmlNode quicktextsNode = new XmlNode("quicktexts", null, null);
        // All six slots are written in order, so element position matches slot index when loading.
        for (int i = 0; i < quickTexts.length; i++) {
            XmlNode textNode = new XmlNode("text", null, null);
            textNode.setAttribute("value", quickTexts[i]);
            quicktextsNode.addChild(textNode);
        }
        rootNode.addChild(quicktextsNode);

        // connection tested
        XmlNode connectionTestedNode = new XmlNode("connectiontested", null, null);
        connectionTestedNode.setAttribute("value", "" + connectionTested);
        rootNode.addChild(connectionTestedNode);

        // build number
        XmlNode buildNrNode = new XmlNode("buildnr", null, null);
        buildNrNode.setAttribute("value", "" + buildNumber);
        rootNode.addChild(buildNrNode);

        // left key
        XmlNode leftKeyNode = new XmlNode("leftkey", null, null);
        leftKeyNode.setAttribute("value", "" + leftKey);
        rootNode.addChild(leftKeyNode);

        // right key
        XmlNode rightKeyNode = new XmlNode("rightkey", null, null);
        rightKeyNode.setAttribute("value", "" + rightKey);
        rootNode.addChild(rightKeyNode);

        // profile language saved
        XmlNode profileLangSavedNode = new XmlNode("profilelangsaved", null, null);
        profileLangSavedNode.setAttribute("value", "" + profileLangSaved);
        rootNode.addChild(profileLangSavedNode);

        // language
        XmlNode languageNode = new XmlNode("language", null, null);
        languageNode.setAttribute("value", language);
        rootNode.addChild(languageNode);
        
        // uuid
        XmlNode uuidNode = new XmlNode("uuid", null, null);
        uuidNode.setAttribute("value", uuid);
        rootNode.addChild(uuidNode);

        // The sound and vibra values are read from these widgets rather than from the soundVolume
        // and vibraOn fields.
        ItemList options = (ItemList) screens[2].getContent();

        // contact sort
        XmlNode contactSortNode = new XmlNode("contactsort", null, null);
        contactSortNode.setAttribute("value", "" + contactSort);
        rootNode.addChild(contactSortNode);

        // contact name show
        XmlNode nameShowNode = new XmlNode("nameshow", null, null);
        nameShowNode.setAttribute("value", "" + nameShow);
        rootNode.addChild(nameShowNode);

        // hide offline
        XmlNode hideOfflNode = new XmlNode("hideoffl", null, null);
        hideOfflNode.setAttribute("value", "" + hideOffline);
        rootNode.addChild(hideOfflNode);
        
        // direct text input
        XmlNode directTextInputNode = new XmlNode("directTextInput", null, null);
        directTextInputNode.setAttribute("value", "" + directTextInput);
        rootNode.addChild(directTextInputNode);

        // block spim messages
        XmlNode blockSpimMsgsNode = new XmlNode("blockSpimMsgs", null, null);
        blockSpimMsgsNode.setAttribute("value", "" + blockSpimMsgs);
        rootNode.addChild(blockSpimMsgsNode);

        // sound volume
        XmlNode soundNode = new XmlNode("sound", null, null);
        soundNode.setAttribute("value", "" + ((Slider) options.getItem("sound")).getValue());
        rootNode.addChild(soundNode);

        // vibra on/off
        XmlNode vibraNode = new XmlNode("vibra", null, null);
        // "false" is written whenever the device has no vibra support, whatever the checkbox
        // shows.
        if (!SoundPlayer.getInstance().isVibraSupported()) {
            vibraNode.setAttribute("value", "false");
        } else {
            vibraNode.setAttribute("value", "" + ((CheckBox) options.getItem("vibra")).isChecked());
        }
        rootNode.addChild(vibraNode);

        // show do you know
        XmlNode showDykNode = new XmlNode("showdyk", null, null);
        showDykNode.setAttribute("value", "" + showDyk);
        rootNode.addChild(showDykNode);

        // show recent chats
        XmlNode showRecentChatsNode = new XmlNode("showrecentchats", null, null);
        showRecentChatsNode.setAttribute("value", "" + showRecentChats);
        rootNode.addChild(showRecentChatsNode);

        // show SLW
        XmlNode showSLWNode = new XmlNode("showSLW", null, null);
        showSLWNode.setAttribute("value", "" + showSLW);
        rootNode.addChild(showSLWNode);

        // custom color
        XmlNode customColorNode = new XmlNode("customColor", null, null);
        customColorNode.setAttribute("value", "" + customColor);
        rootNode.addChild(customColorNode);

        // default path for the file explorer
        if (PhotoFileBrowser.isSupported()) {
            XmlNode defaultFileExplorerPathNode = new XmlNode("defaultFileExplorerPath", null, null);
            defaultFileExplorerPathNode
                    .setAttribute("value", defaultFileExplorerPath);
            rootNode.addChild(defaultFileExplorerPathNode);
        }

        // Both this write and the InputStreamReader in loadSettings use the platform default
        // charset.
        FileUtils.writeFile("settings14", rootNode.toString().getBytes());
    }

    /**
     * Returns "" when the element is absent, so a boolean setting falls back to false and a
     * numeric one must be present.
     */
    private static String readSetting(XmlNode rootNode, String name, String id) {
        XmlNode node = rootNode.findChild(name);
        if (node == null) {
            return "";
        }
        return node.getAttribute(id);
    }

    /**
     * Defaults are set first, so they remain in place when the file is missing or lacks an
     * element.
     */
    public final void loadSettings() {
        ItemList options = (ItemList) screens[2].getContent();

        soundVolume = 10;
        vibraOn = true;
        blockSpimMsgs = true;
        hideOffline = false;
        language = "en_GB";
        showDyk = true;
        showRecentChats = true;
        showSLW = true;
        // The default for direct text input follows the theme's qwerty setting.
        directTextInput = isQwertyEnabled();

        // Null means no saved settings. In that case only the defaults reach the widgets, and the
        // credentials and quick-text list are left untouched.
        byte[] b = FileUtils.readFile("settings14");
        if (b != null) {
            InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(b));
            XmlNode rootNode = XmlParser.parse(reader);

            connectionTested = readSetting(rootNode, "connectiontested", "value").equals("true");
            // These elements are required: a missing one yields "", and Integer.parseInt then
            // throws NumberFormatException out of loadSettings.
            buildNumber = Integer.parseInt(readSetting(rootNode, "buildnr", "value"));
            leftKey = Integer.parseInt(readSetting(rootNode, "leftkey", "value"));
            rightKey = Integer.parseInt(readSetting(rootNode, "rightkey", "value"));
            contactSort = Integer.parseInt(readSetting(rootNode, "contactsort", "value"));
            nameShow = Integer.parseInt(readSetting(rootNode, "nameshow", "value"));
            customColor = Integer.parseInt(readSetting(rootNode, "customColor", "value"));
            UiTheme.getInstance().setColorScheme(customColor);

            String sound = readSetting(rootNode, "sound", "value");
            // Sound is the only numeric setting with a fallback: a missing element gives 10.
            soundVolume = sound.length() == 0 ? 10 : Integer.parseInt(sound);
            vibraOn = readSetting(rootNode, "vibra", "value").equals("true");
            blockSpimMsgs = readSetting(rootNode, "blockSpimMsgs", "value").equals("true");

            hideOffline = readSetting(rootNode, "hideoffl", "value").equals("true");
            showDyk = readSetting(rootNode, "showdyk", "value").equals("true");
            showRecentChats = readSetting(rootNode, "showrecentchats", "value").equals("true");
            showSLW = readSetting(rootNode, "showSLW", "value").equals("true");
            language = readSetting(rootNode, "language", "value");
            // When direct input can't be used, the stored choice is ignored and the
            // isQwertyEnabled default remains.
            if (canUseDirectTextInput()) {
                directTextInput = readSetting(rootNode, "directTextInput", "value").equals(
                        "true");
            }

            profileLangSaved = readSetting(rootNode, "profilelangsaved", "value").equals("true");
            // Runs after the language has been read, because isSupportedLanguage depends on it.
            UiTheme.getInstance().measureFonts(isSupportedLanguage());

            uuid = readSetting(rootNode, "uuid", "value");
            if ("".equals(uuid)) {
                uuid = null;
            }

            // An absent account element clears any credentials held by AppState.
            XmlNode accountNode = rootNode.findChild("account");
            if (accountNode == null) {
                this.app.setCredentials(null);
            } else {
                String username = readSetting(accountNode, "username", "value");
                String password = readSetting(accountNode, "password", "value");
                Credentials credentials = new Credentials(username, password);
                credentials.setSilent(readSetting(accountNode, "silent", "value").equals("true"));
                credentials.setRemember(readSetting(accountNode, "remember", "value").equals("true"));
                this.app.setCredentials(credentials);
            }

            XmlNode emopacksNode = rootNode.findChild("emopacks");
            if (emopacksNode != null) {
                Vector childNodes = emopacksNode.getChildren();
                if (childNodes != null) {
                    for (int i = 0; i < childNodes.size(); i++) {
                        XmlNode packNode = (XmlNode) childNodes.elementAt(i);
                        // Each pack's location is appended to the vector held by emoticonPacks.
                        emoticonPacks.addElement(packNode.getAttribute("value"));
                    }
                }
            }
            
            XmlNode quicktextsNode = rootNode.findChild("quicktexts");
            if (quicktextsNode != null) {
                Vector childNodes = quicktextsNode.getChildren();
                if (childNodes != null) {
                    // At most six texts are read; any extra elements are ignored.
                    for (int i = 0; i < childNodes.size() && i < quickTexts.length; i++) {
                        XmlNode textNode = (XmlNode) childNodes.elementAt(i);
                        quickTexts[i] = textNode.getAttribute("value");
                    }
                }
            }
            // Rebuilds the visible list from the loaded texts. The main screen must already exist.
            resetQuickTexts();

            if (PhotoFileBrowser.isSupported()) {
                defaultFileExplorerPath = readSetting(rootNode, "defaultFileExplorerPath",
                        "value");
                if ("".equals(defaultFileExplorerPath)) {
                    defaultFileExplorerPath = null;
                }
            }
        }

        ((Slider) options.getItem("sound")).setValue(soundVolume);
        // The checkbox is updated only on devices with vibra, but the flag is still passed to
        // SoundPlayer.
        if (SoundPlayer.getInstance().isVibraSupported()) {
            ((CheckBox) options.getItem("vibra")).setChecked(vibraOn);
        }
        SoundPlayer.getInstance().setVibra(vibraOn);
        // Converts slider units for SoundPlayer, e.g. 10 * 100 / 10 = 100 and 3 * 100 / 10 = 30.
        SoundPlayer.getInstance().setVolume(soundVolume * 100 / 10);
        ((CheckBox) options.getItem("blockSpimMsgs")).setChecked(blockSpimMsgs);
        ((CheckBox) options.getItem("hideoffline")).setChecked(hideOffline);
        ((CheckBox) options.getItem("showdyk")).setChecked(showDyk);
        ((CheckBox) options.getItem("showrecentchats")).setChecked(showRecentChats);
        CheckBox directTextInputItem = (CheckBox) options.getItem("directTextInput");
        directTextInputItem.setChecked(directTextInput);
        // The checkbox stays visible but disabled when qwerty is missing or "-1", or when the
        // language is unsupported.
        directTextInputItem.setEnabled(canUseDirectTextInput());
        ((ChoiceField) options.getItem("sortby")).setSelectedIndex(contactSort);
        ((ChoiceField) options.getItem("showby")).setSelectedIndex(nameShow);
        ((ChoiceField) options.getItem("customColor")).setSelectedIndex(customColor);

        // The contact tree may not exist yet during startup, so it receives the options only when
        // present.
        if (this.app.getMainScreen() != null && this.app.getMainScreen().getContactsTree() != null) {
            this.app.getMainScreen().getContactsTree().setContactOptions(contactSort, nameShow, hideOffline);
        } 
    }

    /**
     * Changes only the fields: no widget is updated and no file is written. leftKey, rightKey,
     * customColor and the credentials keep their values.
     */
    public final void resetSettings() {
        connectionTested = false;
        defaultFileExplorerPath = null;
        buildNumber = 0;
        soundVolume = 10;
        vibraOn = true;
        blockSpimMsgs = true;
        hideOffline = false;
        profileLangSaved = false;
        language = "en_GB";
        contactSort = 0;
        nameShow = 0;
        directTextInput = isQwertyEnabled();
        showDyk = true;
        showRecentChats = true;
        showSLW = true;
        uuid = null;
        // A fresh array, so resetQuickTexts shows theme defaults in every slot.
        quickTexts = new String[6];
        resetQuickTexts();

        emoticonPacks = new Vector();
    }

    /**
     * True only when the theme's "qwerty" setting is exactly "1".
     */
    public static boolean isQwertyEnabled() {
        String qwerty = UiTheme.getInstance().getSetting("qwerty");
        return (qwerty != null) && qwerty.equals("1");
    }

    /**
     * Any present value other than "-1" is accepted, e.g. "0" or "1", but only for a supported
     * language.
     */
    private boolean canUseDirectTextInput() {
        String qwerty = UiTheme.getInstance().getSetting("qwerty");
        return (qwerty != null) && (!qwerty.equals("-1")) && isSupportedLanguage();
    }

    public final int getLeftKey() {
        return leftKey;
    }

    public final void setLeftKey(int leftKey) {
        this.leftKey = leftKey;
    }

    public final int getRightKey() {
        return rightKey;
    }

    public final void setRightKey(int rightKey) {
        this.rightKey = rightKey;
    }

    public final boolean isConnectionTested() {
        return connectionTested;
    }

    public final void setConnectionTested(boolean connectionTested) {
        this.connectionTested = connectionTested;
    }

    public final int getSoundVolume() {
        return soundVolume;
    }

    public final void setSoundVolume(int soundVolume) {
        this.soundVolume = soundVolume;
    }

    public final int getBuildNumber() {
        return buildNumber;
    }

    public final void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    public final boolean isVibraOn() {
        return vibraOn;
    }

    public final void setVibraOn(boolean vibraOn) {
        this.vibraOn = vibraOn;
    }

    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public final String getUuid() {
        return uuid;
    }

    /**
     * A location already present is ignored; a new one is saved to the file at once.
     */
    public final void addEmoticonPack(String location) {
        if (!hasEmoticonPack(location)) {
            emoticonPacks.addElement(location);
            saveSettings();
        }
    }

    public final Vector getEmoticonPacks() {
        return emoticonPacks;
    }

    /**
     * Linear search using equals; a null location never matches.
     */
    public final boolean hasEmoticonPack(String location) {
        for (int i = 0; i < emoticonPacks.size(); i++) {
            String l = (String) emoticonPacks.elementAt(i);
            if (l.equals(location)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * An index of 6 or more is ignored, and a negative one throws ArrayIndexOutOfBoundsException.
     * The file is saved, but the visible list is not rebuilt.
     */
    public final void setQuickText(int i, String text) {
        if (i < quickTexts.length) {
            quickTexts[i] = text;
            saveSettings();
        }
    }

    /**
     * Clears the main screen's "quicktexts" container and adds one disabled QuickTextItem per
     * slot, with ids qt1 to qt6 and titles made of the localized prefix and the slot number.
     */
    private void resetQuickTexts() {
        String id;
        String title;
        String text;

        Container quickTextList = app.getMainScreen().findContactItem("quicktexts");
        quickTextList.clear();

        String titlePattern = UiTheme.getInstance().getString("%TXT_QUICKTEXT%") + " ";

        for (int i = 0; i < this.quickTexts.length; i++) {
            id = "qt" + (i + 1);
            title = titlePattern + (i + 1);

            // An empty slot falls back to the per-slot theme string, e.g. slot 0 looks up
            // %TXT_QUICKTEXT_1%. When getString returns the pattern itself, no translation exists
            // and the generic empty text is used.
            if (i >= this.quickTexts.length || this.quickTexts[i] == null || this.quickTexts[i].equals("")) {
                String pattern = "%TXT_QUICKTEXT_" + (i + 1) + "%";
                text = UiTheme.getInstance().getString(pattern);
                if (text.equals(pattern)) {
                    text = UiTheme.getInstance().getString("%TXT_QT_EMPTY%");
                }
            } else {
                text = this.quickTexts[i];
            }

            QuickTextItem item = new QuickTextItem(id, i, title, text, app.getEventHandler(), NetworkType.DEFAULT);
            item.setEnabled(false);
            quickTextList.add(item);
        }
    }

    public final boolean isHideOffline() {
        return hideOffline;
    }

    /**
     * Whether chats with offline contacts may be opened: only while offline contacts are shown
     * in the contact list.
     */
    public final boolean isOfflineChatEnabled() {
        return !hideOffline;
    }

    public final boolean isShowDyk() {
        return showDyk;
    }

    public final void setShowDyk(boolean showDyk) {
        this.showDyk = showDyk;
    }

    /**
     * Sets the contact list options.
     * @param sortIndex sort index
     * @param nameByIndex name definition index
     * @param hideOfflineLocal hide offline or not
     */
    public final void setContactOptions(int sortIndex, int nameByIndex, boolean hideOfflineLocal) {
        // Updates the fields only; saveSettings must be called for the change to persist.
        hideOffline = hideOfflineLocal;
        contactSort = sortIndex;
        nameShow = nameByIndex;
    }

    public final int getContactSort() {
        return contactSort;
    }

    public final int getNameShow() {
        return nameShow;
    }

    public final boolean isProfileLangSaved() {
        return profileLangSaved;
    }

    public final void markProfileLangSaved(boolean b) {
        profileLangSaved = true;
    }

    public final String getLanguage() {
        return language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final boolean isDirectTextInput() {
        return directTextInput;
    }

    public final void setDirectTextInput(boolean directTextInput) {
        this.directTextInput = directTextInput;
    }

    public final boolean isShowSLW() {
        return showSLW;
    }

    public final void clearShowSLW(boolean showSLW) {
        this.showSLW = false;
    }

    public final int getCustomColor() {
        return customColor;
    }

    public final void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    public final boolean isShowRecentChats() {
        return showRecentChats;
    }

    public final void setShowRecentChats(boolean showRecentChats) {
        this.showRecentChats = showRecentChats;
    }

    public final boolean isBlockSpimMsgs() {
        return blockSpimMsgs;
    }

    public final void setBlockSpimMsgs(boolean blockSpimMsgs) {
        this.blockSpimMsgs = blockSpimMsgs;
    }

    public final String getDefaultFileExplorerPath() {
        return defaultFileExplorerPath;
    }

    public final void setDefaultFileExplorerPath(String defaultFileExplorerPath) {
        this.defaultFileExplorerPath = defaultFileExplorerPath;
    }

}
