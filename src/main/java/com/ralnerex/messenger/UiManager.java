package com.ralnerex.messenger;

import unnamed.MainScreen;
import unnamed.ScreenSlot;

/**
 * The screen side of the application as the loaders see it: gives access to the screen that is
 * showing, so it can be released before the texts are replaced and the screens rebuilt.
 */
public final class UiManager {

    private final AppState appState;

    UiManager(AppState appState) {
        this.appState = appState;
    }

    /** The screen that is showing now. */
    public final ActiveScreen getActiveScreen() {
        return new ActiveScreen(appState.getMainScreen());
    }

    /** The showing screen of the main screen. */
    public static final class ActiveScreen {
        private final MainScreen mainScreen;

        ActiveScreen(MainScreen mainScreen) {
            this.mainScreen = mainScreen;
        }

        /**
         * Lets go of the showing screen: no component of it keeps the focus (and so receives
         * keys), and the screen does not bring its focus back when shown again.
         */
        public final void release() {
            if (mainScreen == null) {
                return;
            }
            int index = mainScreen.getCurrentScreenIndex();
            if (index >= 0) {
                ScreenSlot slot = mainScreen.getScreen(index);
                if (slot != null) {
                    slot.saveFocus(null);
                }
            }
            mainScreen.clearFocused(null);
        }
    }
}
