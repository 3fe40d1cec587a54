package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.AppConfig;
import unnamed.ConnectionSettings;
import unnamed.FileUtils;
import unnamed.MenuCommand;
import unnamed.MessengerConnection;

/**
 * Downloads an emoticon pack over HTTP on its own thread, stores it in a record store named after
 * the pack file and adds that name to the settings' emoticon packs. The outcome goes to the
 * controller as a source-less command: 31 stored, 32 failed, 33 not enough storage, 35 the
 * server has no such pack.
 */
public final class EmoticonDownloader {

    /**
     * Starts downloading a pack.
     * @param path the pack's address: a full http URL, or a path on the resource server
     */
    public final void download(ChatController controller, String path) {
        new DownloadThread(controller, path).start();
    }

    /** The record store name of a pack: the last part of its path. */
    static String recordName(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        // record store names are at most 32 characters
        return name.length() > 32 ? name.substring(name.length() - 32) : name;
    }

    private static final class DownloadThread extends Thread {
        private final ChatController controller;
        private final String path;

        DownloadThread(ChatController controller, String path) {
            this.controller = controller;
            this.path = path;
        }

        public final void run() {
            controller.handleCommand(new MenuCommand(null, fetch(), null));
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
