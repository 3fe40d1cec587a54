package com.ralnerex.messenger;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import unnamed.FileUtils;
import unnamed.Paintable;

/**
 * The emoticons: their text codes and the small faces drawn for them. The app writes the
 * standard codes; a network with its own codes (NetworkType.hasEmoticonMapping) gets them from
 * its emoticon pack, a downloaded text (record "&lt;network&gt;.pack") that lists the network's
 * codes space separated in the order of the standard codes ("-" where it has none). Until the
 * pack is there, the setting "emoticons_&lt;network&gt;" in the same form is used, else the
 * standard codes. encode turns standard codes into the network's; indexAt finds a code in
 * received text for RichText.
 */
public final class EmoticonSet {
    /** The standard codes; the index is the emoticon's number. */
    public static final String[] CODES = { ":)", ":(", ";)", ":D", ":P", ":O", ":S", ":@", ":'(", "<3", "(y)", "(n)" };

    private static final int SMILE = 0, SAD = 1, WINK = 2, GRIN = 3, TONGUE = 4, SURPRISED = 5, CONFUSED = 6, ANGRY = 7,
            CRYING = 8, HEART = 9, YES = 10, NO = 11;

    private static final Hashtable sets = new Hashtable();
    private static Paintable[] icons;

    /** This set's code for each emoticon, null where the network has none. */
    private final String[] codes;

    private EmoticonSet(String[] codes) {
        this.codes = codes;
    }

    /** The emoticon set of a network; null gives the standard set. */
    public static synchronized EmoticonSet forNetwork(NetworkType network) {
        String key = network == null ? "" : network.toString().toLowerCase();
        EmoticonSet set = (EmoticonSet) sets.get(key);
        if (set == null) {
            String[] codes = new String[CODES.length];
            String list = null;
            if (network != null) {
                byte[] pack = FileUtils.readFile(getPackRecord(key));
                list = pack != null ? new String(pack) : UiTheme.getInstance().getSetting("emoticons_" + key);
            }
            if (list == null) {
                System.arraycopy(CODES, 0, codes, 0, CODES.length);
            } else {
                int start = 0;
                for (int i = 0; i < codes.length; i++) {
                    while (start < list.length() && list.charAt(start) <= ' ') {
                        start++;
                    }
                    int end = start;
                    while (end < list.length() && list.charAt(end) > ' ') {
                        end++;
                    }
                    String code = list.substring(start, end);
                    codes[i] = code.length() == 0 || code.equals("-") ? null : code;
                    start = end;
                }
            }
            set = new EmoticonSet(codes);
            sets.put(key, set);
        }
        return set;
    }

    /** Where an emoticon pack is fetched from, relative to the resource address. */
    public static String getPackPath(String packName) {
        return "emoticons/" + getPackRecord(packName);
    }

    /** The record a downloaded pack is kept in (the last part of its path). */
    private static String getPackRecord(String packName) {
        return packName + ".pack";
    }

    /** Whether the pack was downloaded (EmoticonDownloader records it in the settings). */
    public static boolean isPackInstalled(String packName) {
        AppSettings settings = AppState.getInstance().getSettings();
        return settings != null && settings.hasEmoticonPack(getPackRecord(packName));
    }

    /** Forgets the loaded sets, so that a pack downloaded since is read. */
    public static synchronized void reloadPacks() {
        sets.clear();
    }

    /** Replaces every standard code in the text with this set's code for the same emoticon. */
    public String encode(String text) {
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length()) {
            int index = find(CODES, text, i);
            if (index >= 0) {
                out.append(codes[index] != null ? codes[index] : CODES[index]);
                i += CODES[index].length();
            } else {
                out.append(text.charAt(i));
                i++;
            }
        }
        return out.toString();
    }

    /** The emoticon whose code in this set starts at pos in the text (the longest), or -1. */
    public int indexAt(String text, int pos) {
        return find(codes, text, pos);
    }

    /** This set's code for the emoticon, or the standard code when the network has none. */
    public String getCode(int index) {
        return codes[index] != null ? codes[index] : CODES[index];
    }

    private static int find(String[] list, String text, int pos) {
        int best = -1;
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && text.startsWith(list[i], pos) && (best < 0 || list[i].length() > list[best].length())) {
                best = i;
            }
        }
        return best;
    }

    /** The picture of an emoticon, sized to the small font's line. */
    public static synchronized Paintable getIcon(int index) {
        if (icons == null) {
            int size = UiTheme.getInstance().getLineHeight(0);
            icons = new Paintable[CODES.length];
            for (int i = 0; i < icons.length; i++) {
                icons[i] = new Face(i, size);
            }
        }
        return icons[index];
    }

    /** An emoticon drawn with lines and arcs. */
    private static final class Face implements Paintable {
        private final int kind;
        private final int size;

        Face(int kind, int size) {
            this.kind = kind;
            this.size = size;
        }

        public int getWidth() {
            return size;
        }

        public int getHeight() {
            return size;
        }

        public void paint(Graphics g, int x, int y, int anchor) {
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= size / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x -= size;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= size / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y -= size;
            }
            int color = g.getColor();
            int d = size - 1;
            int u = Math.max(1, size / 8);
            if (kind == HEART) {
                g.setColor(0xE0203A);
                g.fillArc(x, y + u, d / 2 + 1, d / 2 + 1, 0, 360);
                g.fillArc(x + d / 2, y + u, d / 2 + 1, d / 2 + 1, 0, 360);
                g.fillTriangle(x, y + u + d / 4 + 1, x + d, y + u + d / 4 + 1, x + d / 2, y + d);
                g.setColor(color);
                return;
            }
            g.setColor(kind == ANGRY ? 0xF05030 : kind == YES ? 0x40B040 : kind == NO ? 0xD03030 : 0xFFD020);
            g.fillArc(x, y, d, d, 0, 360);
            g.setColor(0x000000);
            g.drawArc(x, y, d, d, 0, 360);
            int cx = x + d / 2;
            if (kind == YES || kind == NO) {
                g.setColor(0xFFFFFF);
                g.fillRect(x + 3 * u, y + d / 2 - u / 2, d - 6 * u + 1, u);
                if (kind == YES) {
                    g.fillRect(cx - u / 2, y + 3 * u, u, d - 6 * u + 1);
                }
                g.setColor(color);
                return;
            }
            int eyeY = y + d / 3;
            int eyeL = x + d / 3;
            int eyeR = x + 2 * d / 3;
            g.fillRect(eyeL - u / 2, eyeY, u, u + 1);
            if (kind == WINK) {
                g.drawLine(eyeR - u, eyeY + u / 2, eyeR + u, eyeY + u / 2);
            } else {
                g.fillRect(eyeR - u / 2, eyeY, u, u + 1);
            }
            int mouthY = y + 2 * d / 3;
            int mw = d / 2;
            switch (kind) {
                case SAD:
                case CRYING:
                case ANGRY:
                    g.drawArc(cx - mw / 2, mouthY, mw, d / 3, 0, 180);
                    if (kind == CRYING) {
                        g.setColor(0x3080F0);
                        g.fillRect(eyeL - u / 2, eyeY + u + 1, u, d / 4);
                    }
                    break;
                case GRIN:
                    g.fillArc(cx - mw / 2, mouthY - d / 6, mw, d / 3, 180, 180);
                    break;
                case SURPRISED:
                    g.drawArc(cx - d / 8, mouthY - d / 10, d / 4, d / 4, 0, 360);
                    break;
                case CONFUSED:
                    g.drawLine(cx - mw / 2, mouthY + u, cx, mouthY);
                    g.drawLine(cx, mouthY, cx + mw / 2, mouthY + u);
                    break;
                case TONGUE:
                    g.drawLine(cx - mw / 2, mouthY, cx + mw / 2, mouthY);
                    g.setColor(0xE04060);
                    g.fillArc(cx - u, mouthY, 2 * u + 1, 2 * u + 1, 0, 360);
                    break;
                default:
                    g.drawArc(cx - mw / 2, mouthY - d / 6, mw, d / 3, 180, 180);
                    break;
            }
            g.setColor(color);
        }
    }
}
