/*
 * Entry point of the MIDlet and the bridge between the device lifecycle and the app's UI. The
 * constructor records itself so that getInstance can hand the running MIDlet to other code.
 * startApp creates one UiHandler and passes it this object. showCurrentScreen shows a new
 * MessengerCanvas on its first call and the canvas held by AppState on later calls. destroyApp
 * signs out through AppState's main screen when AppState is available.
 */
package com.ralnerex.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.HandlerUIIFace;
import unnamed.MainScreen;
import unnamed.MessengerCanvas;

public class AppMIDlet extends MIDlet implements HandlerUIIFace {

    private static AppMIDlet instance;
    /**
     * Static, so it is shared by every instance; it is cleared after the first showCurrentScreen
     * call.
     */
    private static boolean firstRun = true;

    unnamed.UiHandler uiHandler;
    
    public AppMIDlet() {
        instance = this;
    }

    public static AppMIDlet getInstance() {
        return instance;
    }

    public void showCurrentScreen() {
        Displayable current = null;
        // The first call builds a new canvas without consulting AppState.
        if (firstRun) {
            current = new MessengerCanvas();

            Display display = Display.getDisplay(this);
            display.setCurrent(current);
            firstRun = false;
        } else {
            MessengerCanvas canvas = null;
            try {
                canvas = AppState.get().getCanvas();
            } catch (IllegalStateException e) {
                return;
            }

            if (canvas != null) {
                Display display = Display.getDisplay(this);
                display.setCurrent(canvas);
            }
        }
    }

    /**
     * Called when the MIDlet is suspended by the device.
     */
    public void pauseApp() {
    }
    
    /**
     * Called when the MIDlet is shut down by the device or the user.
     * Perform cleanup here if possible.
     */
    public void destroyApp(boolean unconditional) {
        AppState appState = null;
        
        try {
            appState = AppState.get();
        } catch (IllegalStateException e) {
        }
        
        if (appState != null) {
            MainScreen mainScreen = appState.getMainScreen();
            mainScreen.signOut();
        }
    }

    public void exitApp() {
        notifyDestroyed();
    }

    public void startApp() {
        
        // startApp runs again after each resume, so this guard keeps a single handler.
        if (uiHandler == null) {
            uiHandler = new unnamed.UiHandler(this);
        }        
    }

    public void resumeUI() {
    }
}
