package com.ralnerex.messenger;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.IconRef;
import unnamed.WinkItem;

/**
 * Splits a text with inline markup into the items UiTheme measures and draws: String runs,
 * Integer colours for "`cRRGGBB`", Paintable icons for "`iNAME`" (an image of the theme) and
 * WinkItems for "`wNAME`". In texts of a network, its emoticon codes (the standard ones where it
 * has no mapping of its own) become emoticon pictures.
 */
public final class RichText {
    private final String text;
    private final NetworkType network;

    public RichText(String text) {
        this(text, null);
    }

    public RichText(String text, NetworkType network) {
        this.text = text == null ? "" : text;
        this.network = network;
    }

    /**
     * @param keepUnknown whether markup that cannot be shown (an unknown tag, a missing image)
     *            stays in the text as written; otherwise it is left out
     */
    public Object[] getItems(boolean keepUnknown) {
        String source = text;
        EmoticonSet emoticons = network != null ? EmoticonSet.forNetwork(network) : null;
        Vector items = new Vector();
        StringBuffer run = new StringBuffer();
        int length = source.length();
        int i = 0;
        while (i < length) {
            char c = source.charAt(i);
            int emoticon = emoticons == null ? -1 : emoticons.indexAt(source, i);
            if (emoticon >= 0) {
                if (run.length() > 0) {
                    items.addElement(run.toString());
                    run.setLength(0);
                }
                items.addElement(EmoticonSet.getIcon(emoticon));
                i += emoticons.getCode(emoticon).length();
                continue;
            }
            int end;
            if (c == '`' && (end = source.indexOf('`', i + 1)) > i + 1) {
                Object item = parseTag(source.substring(i + 1, end));
                if (item != null || !keepUnknown) {
                    if (run.length() > 0) {
                        items.addElement(run.toString());
                        run.setLength(0);
                    }
                    if (item != null) {
                        items.addElement(item);
                    }
                    i = end + 1;
                    continue;
                }
            }
            run.append(c);
            i++;
        }
        if (run.length() > 0) {
            items.addElement(run.toString());
        }
        Object[] result = new Object[items.size()];
        items.copyInto(result);
        return result;
    }

    /** The item for one tag without its backticks, or null when it cannot be shown. */
    private static Object parseTag(String tag) {
        char kind = tag.charAt(0);
        String name = tag.substring(1);
        if (kind == 'c') {
            try {
                return new Integer(Integer.parseInt(name, 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (kind == 'i' || kind == 'w') {
            if (name.length() == 0) {
                return null;
            }
            Image image = UiTheme.getInstance().getImage(name);
            if (image == null) {
                return null;
            }
            return kind == 'i' ? (Object) new IconRef(name, 0) : new WinkItem(image);
        }
        return null;
    }
}
