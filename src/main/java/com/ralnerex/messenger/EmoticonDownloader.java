package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.AppConfig;
import unnamed.CommandListener;
import unnamed.ConnectionSettings;
import unnamed.FileUtils;
import unnamed.MenuCommand;
import unnamed.MessengerConnection;

/**
 * Downloads an emoticon pack over HTTP on its own thread, stores it in a record store named after
 * the pack file and adds that name to the settings' emoticon packs. The outcome goes to the
 * controller as a source-less command: 31 stored, 32 failed, 33 not enough storage, 35 the
 * server has no such pack. Before that, check asks for the pack's size: 34 with {size, free
 * space}, or 35 when the pack cannot be had.
 */
public final class EmoticonDownloader {

    /**
     * Starts downloading a pack.
     * @param path the pack's address: a full http URL, or a path on the resource server
     */
    public final void download(ChatController controller, String path) {
        new DownloadThread(controller, path, false).start();
    }

    /** Asks for a pack's size and the free space (code 34), so the user can decide on the download. */
    public final void check(CommandListener controller, String path) {
        new DownloadThread(controller, path, true).start();
    }

    /** The record store name of a pack: the last part of its path. */
    static String recordName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // record store names are at most 32 characters
        return name.length() > 32 ? name.substring(name.length() - 32) : name;
    }

    private static final class DownloadThread extends Thread {
        private final CommandListener controller;
        private final String path;
        private final boolean checkOnly;
        /** The pack's size and the free space, found by a check. */
        private int[] sizes;

        DownloadThread(CommandListener controller, String path, boolean checkOnly) {
            this.controller = controller;
            this.path = path;
            this.checkOnly = checkOnly;
        }

        public final void run() {
            int result = fetch();
            // a check that cannot reach the pack reports it as not available (back to the panel)
            controller.handleCommand(new MenuCommand(null, checkOnly && result != 34 ? 35 : result, sizes));
        }

        /** Downloads and stores the pack; returns the result code. */
        private int fetch() {
            String url = path.startsWith("http") ? path
                    : AppConfig.getInstance().getResourceUrl() + (path.startsWith("/") ? "" : "/") + path;
            HttpConnection connection = null;
            InputStream in = null;
            try {
                connection = (HttpConnection) Connector.open(MessengerConnection.buildProxyUrl(url));
                connection.setRequestMethod(HttpConnection.GET);
                ConnectionSettings.applyProxy(connection);
                int status = connection.getResponseCode();
                if (status == HttpConnection.HTTP_NOT_FOUND) {
                    return 35;
                }
                if (status != HttpConnection.HTTP_OK) {
                    return 32;
                }
                long length = connection.getLength();
                if (checkOnly) {
                    sizes = new int[] {(int) length, FileUtils.getAvailableSpace()};
                    return 34;
                }
                if (length > FileUtils.getAvailableSpace()) {
                    return 33;
                }
                in = connection.openInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream(length > 0 ? (int) length : 4096);
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    data.write(buf, 0, n);
                }
                if (data.size() == 0) {
                    return 32;
                }
                String name = recordName(path);
                if (!FileUtils.saveFile(name, data.toByteArray())) {
                    return 33;
                }
                AppState.getInstance().getSettings().addEmoticonPack(name);
                return 31;
            } catch (IOException e) {
                return 32;
            } catch (SecurityException e) {
                return 32;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }
}
