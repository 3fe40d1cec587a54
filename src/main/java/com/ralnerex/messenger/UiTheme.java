package com.ralnerex.messenger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ItemList;
import unnamed.ChatView;
import unnamed.ProgressContainer;
import unnamed.Paintable;
import unnamed.MessengerCanvas;
import unnamed.Group;
import unnamed.CameraView;
import unnamed.XmlNode;
import unnamed.CommandListener;
import unnamed.Component;
import unnamed.ProgressBar;
import unnamed.ChoiceField;
import unnamed.Separator;
import unnamed.XmlParser;
import unnamed.Slider;
import unnamed.MainScreen;
import unnamed.WinkItem;
import unnamed.CheckBox;
import unnamed.Container;
import unnamed.EmoticonPanel;
import unnamed.DateField;
import unnamed.FileUtils;
import unnamed.AvatarHolder;
import unnamed.NumberField;
import unnamed.TextField;
import unnamed.FormPanel;
import unnamed.ChatItem;
import unnamed.PictureItem;
import unnamed.TextArea;
import unnamed.TextItem;
import unnamed.RadioButton;

public final class UiTheme {
	private static final UiTheme instance = new UiTheme();

	private static final int FONT_SMALL = 0;
	private static final int FONT_BOLD = 1;
	private static final int FONT_TINY = 2;

	/**
	 * Every palette is indexed by the same colorIndex, so all palettes must keep the same length
	 * and order.
	 */
	public static final int[] palettePrimary = { 0xB8E6F7, 0xF76EB3, 0xB7D26F, 0xC46EF7, 0xF7726E, 0xFFC871, 0x595959 };
	public static final int[] paletteBlank = { 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff };
	public static final int[] paletteAlt = { 0x72d2f7, 0xf76eb3, 0xb7d26f, 0xc46ef7, 0xf7726e, 0xFFC871, 0x595959 };
	public static final int[] paletteLight = { 0xdef1f7, 0xf9bbda, 0xd6e5ae, 0xddb6f4, 0xf5b3b1, 0xf7dcb1, 0xc0c0c0 };
	public static final int[] paletteDark = { 0x60b0cf, 0xcf6098, 0x9ab161, 0xa560cf, 0xcf6360, 0xffb43e, 0x4c4c4c };
	public static final int[] paletteMuted = { 0x72d2f7, 0xf76eb3, 0xb7d26f, 0xc46ef7, 0xf7726e, 0xFFC871, 0x595959 };
	public static final int[] paletteDeep = { 0x03A2EF, 0xEF036F, 0x8AC318, 0xA203EF, 0xEF1503, 0xFFA905, 0x3D3D3D };
	public static final int[] paletteSoft = { 0xB8E6F7, 0xF9BBDA, 0xD6E5AE, 0xDDB6F4, 0xF5B3B1, 0xF7DCB1, 0xC0C0C0 };

	private Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font tinyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// Offset between the top of the font box and the first drawn pixel row.
	// It is subtracted from the y-position when drawing strings.
	private int baselineSmall;
	private int baselineBold;
	private int baselineTiny;

	private int heightSmall;
	private int heightBold;
	private int heightTiny;

	private int colorIndex;

	/**
	 * cachedText holds the parsed "..." items, and textWidths holds their width per font type:
	 * small, bold and tiny.
	 */
	public static Object[] cachedText;
	public static int[] textWidths = new int[3];

	private int textColor;

	private Hashtable settings = new Hashtable();
	private Hashtable strings = new Hashtable();
	private Hashtable images;
	private XmlNode layoutRoot;

	/**
	 * This vector contains a list of MainScreen instances.
	 */
	private Vector listeners;

	/**
	 * Until load() runs, heights come from the default fonts and baselines are 0.
	 */
	private UiTheme() {
		heightSmall = smallFont.getHeight();
		heightBold = boldFont.getHeight();
		heightTiny = tinyFont.getHeight();

		listeners = new Vector();
	}

	public static UiTheme getInstance() {
		return instance;
	}

	public final void addListener(MainScreen listener) {
		listeners.addElement(listener);
	}

	/**
	 * Integers are colour markers and take no width, and so does a string with an unknown font
	 * type. Width for a Paintable comes from getWidth(), the same member drawItems advances x by.
	 */
	public final int measureWidth(Object item, int fontType) {
		if (item instanceof Paintable) {
			return ((Paintable) item).getWidth();
		} else if (item instanceof Integer) {
			return 0;
		} else if (item instanceof String) {
			switch (fontType) {
				case FONT_SMALL:
					return smallFont.stringWidth((String) item);
				case FONT_BOLD:
					return boldFont.stringWidth((String) item);
				case FONT_TINY:
					return tinyFont.stringWidth((String) item);
			}
		}

		return 0;
	}

	public final void load() {
		images = new Hashtable();
		InputStream is = null;
		String name = "";

		try {
			is = AppMIDlet.getInstance().getClass().getResourceAsStream("/images.bin");

			// Returning here, on a wrong header, leaves load() entirely. The layout, settings,
			// fonts and cached width setup below then never run.
			if (is == null) {
				System.out.println("Unable to find the images container.");

				return;
			}

			DataInputStream dis = new DataInputStream(is);

			String header = dis.readUTF();

			if (header.compareTo("IBIB") != 0) {
				System.out.println("This file doesn't contain images!");
				return;
			}

			// Unused header field.
			dis.readUnsignedShort();
			// Container layout: UTF header "IBIB", one unsigned short that is read and skipped, an
			// unsigned short image count, then for each image a UTF name, an int byte count and
			// the image bytes.
			int numImages = dis.readUnsignedShort();
			Image image;

			for (int i = 0; i < numImages; i++) {
				name = dis.readUTF();

				int size = dis.readInt();

				byte[] data = new byte[size];
				int offset = 0;
				int count;

				// read() may deliver fewer bytes than asked, so the loop repeats until the whole
				// image is in the buffer.
				while (size > 0) {
					count = dis.read(data, offset, size);
					size -= count;
					offset += count;
				}

				image = Image.createImage(data, 0, data.length);
				images.put(name, image);
			}
		} catch (IOException e) {
			// Images read before the error stay in the table. Loading continues with the layout.
			System.out.println("Error loading images. " + e.getMessage() + " (" + name + ")");
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}

		// Load the designer layout.
		InputStream resourceStream = null;

		try {
			resourceStream = getClass().getResourceAsStream("/layout.xml");
			layoutRoot = XmlParser.parse(new InputStreamReader(resourceStream));
		} finally {
			if (resourceStream != null) {
				try {
					resourceStream.close();
				} catch (IOException e) {}
			}
		}

		// Settings must be loaded before the font size is read below. A missing "fontsize" entry
		// makes Integer.parseInt fail.
		loadSettings();

		// Load fonts according to chosen fontsize
		int fontsize = Integer.parseInt((String) settings.get("fontsize"));
		int fontsizeOffset = Font.SIZE_MEDIUM;

		// Values other than 1, 2 or 3 keep the medium size.
		switch (fontsize) {
			case 1:
				fontsizeOffset = Font.SIZE_SMALL;

				break;
			case 2:
				fontsizeOffset = Font.SIZE_MEDIUM;

				break;
			case 3:
				fontsizeOffset = Font.SIZE_LARGE;

				break;
		}

		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontsizeOffset);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontsizeOffset);
		// The tiny font is always SIZE_SMALL, whatever the fontsize setting. The fonts are
		// replaced before they are measured, so measurements describe these fonts.
		tinyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Get real font height
		measureFonts(true);
		
		// Cache the '...' string and its widths.
		if (cachedText == null) {
			// cachedText and textWidths are static and computed once, with the fonts in use at the
			// first load. Later loads do not refresh them.
			RichText chatline = new RichText("...");
			
			cachedText = chatline.getItems(false);
			
			textWidths[FONT_SMALL] = getTotalWidth(cachedText, FONT_SMALL);
			textWidths[FONT_BOLD] = getTotalWidth(cachedText, FONT_BOLD);
			textWidths[FONT_TINY] = getTotalWidth(cachedText, FONT_TINY);
		}
	}

	public final void loadSettings() {
		// Load global settings.
		InputStream resourceStream = null;
		XmlNode settingsRoot;

		try {
			resourceStream = getClass().getResourceAsStream("/settings.xml");
			settingsRoot = XmlParser.parse(new InputStreamReader(resourceStream));
		} finally {
			if (resourceStream != null) {
				try {
					resourceStream.close();
				} catch (IOException e) {}
			}
		}

		// Set all settings in the hashtable so we can easily find
		// them during runtime.
		Vector settingList = settingsRoot.findChild("settings").getChildren();

		// A setting id that repeats overwrites the earlier value.
		for (Enumeration e = settingList.elements(); e.hasMoreElements();) {
			XmlNode element = (XmlNode) e.nextElement();
			String id = element.getAttribute("id");
			String value = element.getAttribute("value");

			settings.put(id, value);
		}
	}

	/**
	 * Load the string freetext value table, which contains all of the language-specific strings. If
	 * the string value cannot be found in this table, the ID itself is used for the string value.
	 * If no strings are loaded, the textual ID is used.
	 */
	public final boolean loadStrings(String path, boolean fromPackage) {
		InputStream is = null;

		if (fromPackage) {
			byte[] text = FileUtils.readFile(path);

			if (text != null) {
				is = new ByteArrayInputStream(text);
			}
		} else {
			is = getClass().getResourceAsStream("/" + path);
		}

		// Entries are merged into the existing table, which is never cleared. After an
		// IOException, the pairs parsed so far remain and false is returned.
		try {
			if (is != null) {
				parseProperties(is, strings);

				return true;
			}
		} catch (IOException ex) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}

		return false;
	}

	public final void clearLayout() {
		layoutRoot = null;
	}

	public final String getLocalizedText(XmlNode element, String attribute) {
		String result = element.getAttributeOrEmpty(attribute);

		if (strings != null) {
			int i = 0;

			// "%TXT_NAME%" is looked up with both percent signs as the key. A missing entry leaves
			// "TXT_NAME" in place. Scanning resumes after the inserted text, so a replacement is
			// never expanded again. An unterminated token ends the scan.
			while (i < result.length()) {
				// Firstly, check if this item is localized.
				int tokenIndex = result.indexOf("%TXT_", i);

				if (tokenIndex < 0) {
					break;
				}

				// The search starts inside the "%TXT_" prefix, so it finds the closing percent
				// sign and never the opening one.
				int tokenEndIndex = result.indexOf('%', tokenIndex + 4);

				if (tokenEndIndex <= 0) {
					break;
				}

				// This is a localized string.
				String localToken = (String) strings.get(result.substring(tokenIndex, tokenEndIndex + 1));
				String newItem = localToken;

				// If the key was not found, take the identifier
				// without the percent signs.
				if (localToken == null) {
					newItem = result.substring(tokenIndex + 1, tokenEndIndex);
				}

				// Replace the ID with the local text.
				result = result.substring(0, tokenIndex) + newItem + result.substring(tokenEndIndex + 1);

				// Set index.
				i = tokenIndex + newItem.length();
			}
		}

		return result;
	}

	/**
	 * Get the current locale this device has to work in.
	 */
	public static String getLocale() {
		String locale = System.getProperty("microedition.locale");

		// If the locale property is not set, or if it's incomplete, default to English (GB).
		if ((locale == null) || (locale.length() < 2)) {
			locale = "en_GB";
		}

		// Make sure the locale is in the format "language_country".
		locale = locale.replace('-', '_');

		return locale;
	}

	public final String getString(String key, String defaultValue) {
		String result = (String) strings.get(key);

		if (result == null) {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * A missing key returns the key itself.
	 */
	public final String getString(String key) {
		return getString(key, key);
	}

	/**
	 * The name ChatController uses for getString(key).
	 */
	public final String translate(String key) {
		return getString(key);
	}

	/**
	 * Any type other than bold or tiny falls back to the small font. The same applies to getFont.
	 */
	public final int getLineHeight(int fontType) {
		switch (fontType) {
			case FONT_BOLD:
				return heightBold;
			case FONT_TINY:
				return heightTiny;
		}

		return heightSmall;
	}

	public final Font getFont(int fontType) {
		switch (fontType) {
			case FONT_BOLD:
				return boldFont;
			case FONT_TINY:
				return tinyFont;
		}

		return smallFont;
	}

	/**
	 * Lines end at LF or CR. A CR LF pair yields an empty line, which has no '=' and is skipped.
	 * The key and value are split at the first '=', so a value may itself contain '='. Both are
	 * trimmed, and a later duplicate key overwrites an earlier one.
	 */
	private static void parseProperties(InputStream inStream, Hashtable propertyTable) throws IOException {
		String[] encoding = new String[] { "UTF-8", "utf-8", "UTF8", "utf8", };
		InputStreamReader isr = null;

		try {
			// The first UTF-8 spelling the platform accepts is used. If none is accepted, the
			// platform default encoding is used.
			for (int i = 0; i < encoding.length; i++) {
				try {
					isr = new InputStreamReader(inStream, encoding[i]);

					break;
				} catch (UnsupportedEncodingException ex) {}
			}

			if (isr == null) {
				isr = new InputStreamReader(inStream);
			}

			StringBuffer sb = new StringBuffer();
			int p;

			// Each line holds a "key=value" pair.
			do {
				p = isr.read();

				// End of stream (-1) also flushes the buffer, so a last line without a line break
				// is still stored.
				if ((p != 10) && (p != 13) && (p != -1)) {
					sb.append((char) p);
				} else {
					String property = sb.toString();
					int index = property.indexOf('=');

					if (index >= 0) {
						propertyTable.put(property.substring(0, index).trim(), property.substring(index + 1).trim());
					}

					sb.delete(0, sb.length());
				}
			} while (p != -1);
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {}
			}
		}
	}

	public final String getSetting(String identifier) {
		return (String) settings.get(identifier);
	}

	public final void clearImages() {
		images.clear();
	}

	public final Image getImage(String imageName) {
		Image result = null;

		if (imageName.startsWith("/")) {
			try {
				result = Image.createImage(imageName + (imageName.endsWith(".png") ? "" : ".png"));
			} catch (IOException e) {}
		} else {
			result = (Image) images.get(imageName);
		}

		return result;
	}

	public static void tileImageHorizontal(Image image, int x, int y, int width, Graphics g) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		g.clipRect(x, cy, width, ch);

		// The loop runs one tile past the end so the last partial tile is drawn. The clip cuts it
		// to [x, x + width). The image width must be positive, or the loop never ends.
		for (int col = x; col < (x + width + image.getWidth()); col += image.getWidth()) {
			g.drawImage(image, col, y, Graphics.TOP | Graphics.LEFT);
		}

		// The caller's clip is restored, because clipRect above only narrows it.
		g.setClip(cx, cy, cw, ch);
	}

	public static void tileImageVertical(Image image, int x, int y, int height, Graphics g) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		g.clipRect(cx, y, cw, height);

		// The image height must be positive, or the loop never ends. The clip limits the tiles to
		// [y, y + height).
		for (int row = y; row < (y + height + image.getHeight()); row += image.getHeight()) {
			g.drawImage(image, x, row, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(cx, cy, cw, ch);
	}

	public static Image createGradient(int width, int height, int startColour, int endColour) {
		return createGradient(width, height, startColour, endColour, -1);
	}

	public static Image createGradient(int width, int height, int startColour, int endColour, int borderColour) {
		if (width < 1) {
			width = 1;
		}

		Image gradientImage = Image.createImage(width, height);
		Graphics g = gradientImage.getGraphics();

		drawGradient(g, 0, 0, width, height, startColour, endColour, borderColour);

		return gradientImage;
	}

	public static void fillGradient(Graphics g, int x, int y, int width, int height, int startColour, int endColour) {
		drawGradient(g, x, y, width, height, startColour, endColour, -1);
	}

	private static void drawGradient(Graphics g, int x, int y, int width, int height, int startColour, int endColour, int borderColour) {
		// A height of 0 returns here because it would otherwise be a divisor below. A negative
		// height divides but draws no rows.
		if (height == 0) {
			return;
		}

		// Each channel is moved into bits 16-23, so the per-row step keeps 16 fractional bits. For
		// example, red 0x00 to 0xFF over 100 rows steps by 0xFF0000 / 100 = 167116, about 2.55 per
		// row, and >> 16 takes the integer part when drawing.
		int r = startColour & 0x00FF0000;
		int gr = (startColour & 0x0000FF00) << 8;
		int b = (startColour & 0x000000FF) << 16;

		int tr = endColour & 0x00FF0000;
		int tg = (endColour & 0x0000FF00) << 8;
		int tb = (endColour & 0x000000FF) << 16;

		int dr = (tr - r) / height;
		int dg = (tg - gr) / height;
		int db = (tb - b) / height;
		int startY = 0;

		// -1 means no border. With a border, row 0 takes the border colour and row 1 starts at
		// startColour, so the gradient ends one step short of endColour.
		if (borderColour != -1) {
			g.setColor(borderColour);
			g.drawLine(x, y, x + width, y);
			startY = 1;
		}

		for (int i = startY; i < height; i++) {
			g.setColor(r >> 16, gr >> 16, b >> 16);

			// Rows above y = 0 are skipped, but the colour still advances so the visible rows keep
			// their place in the gradient.
			if ((y + i) >= 0) {
				g.drawLine(x, y + i, x + width, y + i);
			}

			r += dr;
			gr += dg;
			b += db;
		}
	}

	public final XmlNode findElement(String id, XmlNode root) {
		XmlNode result = null;

		// A null root means the layout from load(), so load must have run and clearLayout must not
		// have been called since. The search is depth-first and returns the first match in
		// document order.
		if (root == null) {
			root = layoutRoot;
		}

		// Check if this is the one we're looking for.
		if (root.getAttributeOrEmpty("id").equals(id)) {
			return root;
		}

		// Search nested elements.
		Vector children = root.getChildren();

		if (children != null) {
			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				XmlNode element = (XmlNode) e.nextElement();
				result = findElement(id, element);

				if (result != null) {
					break;
				}
			}
		}

		return result;
	}

	public final Component createComponent(XmlNode xml, CommandListener commandListener) {
		Component result = null;
		boolean childrenHandled = false;
		String type = xml.getTagName();
		String id = xml.getAttributeOrEmpty("id");
		String title = getLocalizedText(xml, "title");
		String value = getLocalizedText(xml, "text");
		int i = 0;

		// "`n`" markers in the text become newlines.
		while (true) {
			i = value.indexOf("`n`");

			if (i < 0) {
				break;
			}

			value = value.substring(0, i) + "\n" + value.substring(i + 3);
		}

		if (type.equals("chatline")) {
			TextItem chatline = new TextItem(id, value, commandListener, NetworkType.DEFAULT);
			chatline.setPrefix(xml.getAttributeOrEmpty("pre"));
			result = chatline;
		} else if (type.equals("checkbox")) {
			CheckBox checkBox = new CheckBox(id, value, commandListener);

			if (xml.hasAttribute("info")) {
				checkBox.setInfo(getLocalizedText(xml, "info"));
			}

			String titleFontColor = xml.getAttributeOrEmpty("titlefontcolor");

			// Colour attributes are parsed as decimal integers. An empty attribute leaves the
			// component default.
			if (!"".equals(titleFontColor)) {
				checkBox.setTitleFontColor(Integer.parseInt(titleFontColor));
			}

			String titleShadowColor = xml.getAttributeOrEmpty("titleshadowcolor");

			if (!"".equals(titleShadowColor)) {
				checkBox.setTitleShadowColor(Integer.parseInt(titleShadowColor));
			}

			result = checkBox;
		} else if (type.equals("combobox")) {
			Vector items = xml.getChildren();
			String[] options = null;

			if (items != null) {
				options = new String[items.size()];

				i = 0;

				for (Enumeration e = items.elements(); e.hasMoreElements();) {
					XmlNode item = (XmlNode) e.nextElement();

					options[i++] = getLocalizedText(item, "text");
				}
			}

			ChoiceField combobox = new ChoiceField(id, title, options, commandListener);

			String titleFontColor = xml.getAttributeOrEmpty("titlefontcolor");

			if (!"".equals(titleFontColor)) {
				combobox.setTitleFontColor(Integer.parseInt(titleFontColor));
			}

			String titleShadowColor = xml.getAttributeOrEmpty("titleshadowcolor");

			if (!"".equals(titleShadowColor)) {
				combobox.setTitleShadowColor(Integer.parseInt(titleShadowColor));
			}

			result = combobox;
			childrenHandled = true; // This component already takes care of its children.
		} else if (type.equals("radiobutton")) {
			Vector items = xml.getChildren();
			RadioButton radioButton = new RadioButton(id, title, commandListener);

			String titleFontColor = xml.getAttributeOrEmpty("titlefontcolor");

			if (!"".equals(titleFontColor)) {
				radioButton.setTitleFontColor(Integer.parseInt(titleFontColor));
			}

			String titleShadowColor = xml.getAttributeOrEmpty("titleshadowcolor");

			if (!"".equals(titleShadowColor)) {
				radioButton.setTitleShadowColor(Integer.parseInt(titleShadowColor));
			}

			if (items != null) {
				for (Enumeration e = items.elements(); e.hasMoreElements();) {
					XmlNode item = (XmlNode) e.nextElement();

					radioButton.addOption(getLocalizedText(item, "text"), getLocalizedText(item, "value"));
				}
			}

			result = radioButton;
			// Like the combobox, the radio button uses its child elements as options, so the
			// generic child pass below skips them.
			childrenHandled = true;
		} else if (type.equals("editbox")) {
			TextField editBox = new TextField(id, title, value, commandListener);

			if (xml.getAttributeOrEmpty("type").equals("password")) {
				editBox.setPassword(true);
			}

			String titleFontColor = xml.getAttributeOrEmpty("titlefontcolor");

			if (!"".equals(titleFontColor)) {
				editBox.setTitleFontColor(Integer.parseInt(titleFontColor));
			}

			String titleShadowColor = xml.getAttributeOrEmpty("titleshadowcolor");

			if (!"".equals(titleShadowColor)) {
				editBox.setTitleShadowColor(Integer.parseInt(titleShadowColor));
			}

			if (xml.hasAttribute("default")) {
				editBox.setDefaultText(getLocalizedText(xml, "default"));
			}

			if (xml.hasAttribute("length")) {
				String profile = getSetting("device");

				if (profile == null) {
					profile = "";
				}

				profile = profile.toLowerCase();

				// The "length" attribute is ignored when the "device" setting is lg_kp500, in any
				// letter case.
				if (!("lg_kp500".equals(profile))) {
					editBox.setMaxLength(Integer.parseInt(xml.getAttribute("length")));
				}
			}

			if (xml.hasAttribute("editable")) {
				editBox.setEditable(xml.getAttributeOrEmpty("editable").equals("true"));
			}

			if (xml.hasAttribute("constraints")) {
				String constraints = xml.getAttributeOrEmpty("constraints");

				if ("NUMERIC".equals(constraints)) {
					editBox.setConstraints(javax.microedition.lcdui.TextField.NUMERIC);
				} else if ("PHONENUMBER".equals(constraints)) {
					editBox.setConstraints(javax.microedition.lcdui.TextField.PHONENUMBER);
				}
			}

			result = editBox;
		} else if (type.equals("emoticonselector")) {
			result = new EmoticonPanel(id, commandListener);
		} else if (type.equals("label") || type.equals("button") || type.equals("bluebutton")) {
			TextItem label = new TextItem(id, value, commandListener);

			label.setFocusable(xml.getAttributeOrEmpty("canfocus").equals("true"));
			label.setSingleLine(xml.getAttributeOrEmpty("singleline").equals("true"));
			label.setCentered(xml.getAttributeOrEmpty("center").equals("true"));
			label.setPrefix(xml.getAttributeOrEmpty("pre"));

			String style = xml.getAttributeOrEmpty("style");

			if (style.equals("none")) {
				label.setStyle(TextItem.STYLE_NONE);
			}

			String fontType = xml.getAttributeOrEmpty("fonttype");
			int labelFontType = 0;

			// "small" selects the tiny font. Anything else except "bold" uses the small font.
			if (fontType.equals("bold")) {
				labelFontType = FONT_BOLD;
			} else if (fontType.equals("small")) {
				labelFontType = FONT_TINY;
			}

			label.setFontType(labelFontType);

			value = xml.getAttributeOrEmpty("fontcolor");

			if (!"".equals(value)) {
				label.setFontColor(Integer.parseInt(value));
			}

			// A component is opaque only when transparent="false" is written. A missing attribute
			// leaves it not opaque.
			label.setOpaque(xml.getAttributeOrEmpty("transparent").equals("false"));
			label.setHideFocusColors(xml.getAttributeOrEmpty("hideFocusColors").equals("true"));
			value = xml.getAttributeOrEmpty("cposx");

			if (!(value.equals(""))) {
				label.setContentX(Integer.parseInt(value));
			}

			// Button styles are applied last and override the style, font and focus attributes
			// read above.
			if (type.equals("button")) {
				label.setStyle(TextItem.STYLE_BUTTON);
				label.setFocusable(true);
			} else if (type.equals("bluebutton")) {
				label.setStyle(TextItem.STYLE_BLUE_BUTTON);
				label.setFontColor(0xffffff);
				label.setFontType(FONT_BOLD);
				label.setFocusable(true);
			}

			result = label;
		} else if (type.equals("panel")) {
			Container panel = new Container(id, commandListener);

			String layout;

			if (xml.hasAttribute("layout")) {
				layout = xml.getAttribute("layout");

				if (layout.equals("center")) {
					panel.setLayout(Container.LAYOUT_CENTER);
				}
			}

			String style = xml.getAttributeOrEmpty("style");

			if (style.equals("none")) {
				panel.setStyle(Container.STYLE_NONE);
			} else if (style.equals("gradient")) {
				panel.setStyle(Container.STYLE_GRADIENT);
			}

			panel.setInnerPanel(xml.getAttributeOrEmpty("innerpanel").equals("true"));
			panel.setOpaque(xml.getAttributeOrEmpty("transparent").equals("false"));
			result = panel;
		} else if (type.equals("multipanel")) {
			FormPanel multiPanel = new FormPanel(id, commandListener, title);

			String layout;

			if (xml.hasAttribute("layout")) {
				layout = xml.getAttribute("layout");

				if (layout.equals("center")) {
					multiPanel.setLayout(Container.LAYOUT_CENTER);
				}
			}

			result = multiPanel;
		} else if (type.equals("picturebox")) {
			PictureItem picture = new PictureItem(id, xml.getAttributeOrEmpty("image"), commandListener);

			if (xml.getAttributeOrEmpty("border").equals("none")) {
				picture.setStyle(PictureItem.STYLE_NO_BORDER);
			}

			result = picture;
		} else if (type.equals("separator")) {
			result = new Separator(id, commandListener);
		} else if (type.equals("slider")) {
			result = new Slider(id, title, commandListener);
		} else if (type.equals("tabcontrol")) {
			result = new ItemList(id, commandListener);
		} else if (type.equals("progressbar")) {
			result = new ProgressBar(id, title, commandListener);
		} else if (type.equals("splash")) {
			Vector items = xml.getChildren();
			boolean progressOnly = (items != null) && !items.isEmpty();
			ProgressContainer splashContainer = new ProgressContainer(progressOnly, value, commandListener);

			if (xml.getAttributeOrEmpty("style").equals("gradient")) {
				splashContainer.setStyle(Container.STYLE_GRADIENT);
			}

			// If we have a progress text, display the progress bar!
			if (xml.hasAttribute("progresstext")) {
				value = getLocalizedText(xml, "progresstext");
				splashContainer.getProgressBar().setText(value);
				splashContainer.showProgress(true);
			}

			result = splashContainer;
		} else if (type.equals("multitab")) {
			String shortTitle = title;

			if (xml.hasAttribute("shorttitle")) {
				shortTitle = xml.getAttribute("shorttitle");
			}

			result = new Group(id, title, shortTitle, commandListener);
		} else if (type.equals("tabpage")) {
			String shortTitle = title;

			if (xml.hasAttribute("shorttitle")) {
				shortTitle = xml.getAttribute("shorttitle");
			}

			result = new ChatItem(id, title, shortTitle, commandListener);
		} else if (type.equals("textscroll")) {
			TextArea box = new TextArea(id, value, commandListener);

			box.setCentered(xml.getAttributeOrEmpty("center").equals("true"));
			result = box;
		} else if (type.equals("numberfield")) {
			// First digits.
			i = 0;

			Vector inputDigits = new Vector();
			String digitsValue;

			// Digits are read from digits_0, digits_1 and so on. The first missing index ends the
			// list.
			while ((digitsValue = (xml.getAttribute("digits_" + i)) ) != null) {
				inputDigits.addElement(digitsValue);
				i++;
			}

			int[] digits = new int[inputDigits.size()];

			i = 0;

			for (Enumeration e = inputDigits.elements(); e.hasMoreElements();) {
				digits[i++] = Integer.parseInt((String) e.nextElement());
			}

			String initialContent = xml.getAttributeOrEmpty("initialcontent");

			result = new NumberField(id, title, commandListener, digits, initialContent);
		} else if (type.equals("datefield")) {
			// First digits.
			i = 0;

			Vector inputDigits = new Vector();
			String digitsValue;

			while ((digitsValue = (xml.getAttribute("digits_" + i)) ) != null) {
				inputDigits.addElement(digitsValue);
				i++;
			}

			int[] digits = new int[inputDigits.size()];

			i = 0;

			for (Enumeration e = inputDigits.elements(); e.hasMoreElements();) {
				digits[i++] = Integer.parseInt((String) e.nextElement());
			}

			String initialContent = xml.getAttributeOrEmpty("initialcontent");

			result = new DateField(id, title, commandListener, initialContent);
		} else if (type.equals("picturelabel")) {
			// "size" is required. An empty value makes Integer.parseInt fail.
			int size = Integer.parseInt(xml.getAttributeOrEmpty("size"));
			AvatarHolder picture = new AvatarHolder(id, value, commandListener, size);

			picture.setCentered(xml.getAttributeOrEmpty("center").equals("true"));
			result = picture;
		} else if (type.equals("viewfinderpanel")) {
			CameraView viewFinderPanel = new CameraView(id, commandListener);

			if (xml.hasAttribute("layout")) {
				String layout = xml.getAttribute("layout");

				if (layout.equals("center")) {
					viewFinderPanel.setLayout(Container.LAYOUT_CENTER);
				}
			}

			// The view size is set only when both width and height are given.
			if (xml.hasAttribute("width") && xml.hasAttribute("height")) {
				int width = Integer.parseInt(xml.getAttributeOrEmpty("width"));
				int height = Integer.parseInt(xml.getAttributeOrEmpty("height"));

				viewFinderPanel.setViewSize(width, height);
			}

			result = viewFinderPanel;
		} else {
			// An unknown tag returns null, and its whole subtree is skipped. The parent ignores
			// null children.
			System.out.println("Unknown component type (" + type + ")");
		}

		if ((result != null) && (result instanceof ChatView)) {
			((ChatView) result).setEnabled("true".equals(xml.getAttributeOrEmpty("validate")));
		}

		// Add sub components.
		Vector children;

		if ((result != null) && (!childrenHandled) && ((children = xml.getChildren()) != null)) {
			for (Enumeration e = children.elements(); e.hasMoreElements();) {
				XmlNode child = (XmlNode) e.nextElement();
				Component c = createComponent(child, commandListener);

				if (c != null) {
					// A tab page under a tabcontrol is added as a page. Every other child is added
					// as a plain component.
					if ((c instanceof ChatItem) && (result instanceof ItemList)) {
						((ItemList) result).addPage((ChatItem) c, false);
					} else {
						((Container) result).add(c);
					}
				}
			}
		}

		return result;
	}

	/**
	 * The result is at least the line height, even for an empty array. Strings do not count, and a
	 * WinkItem adds its diameter to its size.
	 */
	public final int getMaxHeight(Object[] items, int fontType) {
		// Start with the line height of the font.
		int maxHeight = getLineHeight(fontType);

		for (int i = 0; i < items.length; i++) {
			Object item = items[i];
			int itemHeight = 0;

			// Add the size to the max with if the item has a graphical 
			// representation in the chat window. Integers are used to label
			// colours and won't directly be drawn.
			if (item instanceof Paintable) {
				int itemSize = ((Paintable) item).getHeight();

				// If this is a WinkItem, increase the size.
				if (item instanceof WinkItem) {
					itemSize += ((WinkItem) item).getDiameter();
				}

				itemHeight = itemSize;
			}

			// Overwrite max height with the new value if necessary.
			maxHeight = Math.max(itemHeight, maxHeight);
		}

		return maxHeight;
	}

	public final int getTotalWidth(Object[] items, int fontType) {
		return measureWidth(items, 0, items.length, fontType);
	}

	/**
	 * Returns the width of a set of items so they can be drawn in a horizontal manner.
	 * 
	 * @param items - items array.
	 * @param offset - index at which to start measuring.
	 * @param end - index at which to stop measuring, or -1 for the end of the array.
	 * @param fontType - font used for strings.
	 */
	public final int measureWidth(Object[] items, int offset, int end, int fontType) {
		// end is an exclusive index. -1 means the end of the array.
		if (end == -1) {
			end = items.length;
		}

		int width = 0;

		for (int i = offset; i < end; i++) {
			Object item = items[i];

			width += measureWidth(item, fontType);
		}

		return width;
	}

	/**
	 * Returns the width this text would take up on canvas.
	 */
	public final int measureText(String text, NetworkType network, int fontType) {
		RichText components = new RichText(text, network);
		Object[] elements = components.getItems(false);

		return getTotalWidth(elements, fontType);
	}

	/**
	 * Draws a row of items (strings, colour changes and paintable items) onto the canvas.
	 * 
	 * @param g - Graphics object for the canvas.
	 * @param items - Items to draw.
	 * @param xStart - X start position.
	 * @param yStart - Y start position.
	 * @param hCentered - Whether the row is centered horizontally on xStart.
	 * @param vCentered - Whether the items are centered vertically on yStart.
	 * @param fontType - Font used for strings.
	 * @return Returns the height of the drawn row.
	 */
	public final int drawItems(Graphics g, Object[] items, int xStart, int yStart, boolean hCentered, boolean vCentered, int fontType) {
		return drawItems(g, items, 0, items == null ? 0 : items.length, xStart, yStart, hCentered, vCentered, fontType);
	}

	/**
	 * Draws part of a row of items onto the canvas.
	 * 
	 * @param g - Graphics object for the canvas.
	 * @param items - Object array of items which we're drawing.
	 * @param start - Starting offset of the items.
	 * @param end - Index at which to stop drawing, or -1 for the end of the array.
	 * @param xStart - X start position.
	 * @param yStart - Y start position.
	 * @param hCentered - Whether the row is centered horizontally on xStart.
	 * @param vCentered - Whether the items are centered vertically on yStart.
	 * @param fontType - Font used for strings.
	 * @return Returns the height of the drawn row.
	 */
	public final int drawItems(Graphics g, Object[] items, int start, int end, int xStart, int yStart, boolean hCentered, boolean vCentered, int fontType) {
		if (end == -1) {
			end = items.length;
		}

		int itemHeight = getLineHeight(fontType);

		if (items == null) {
			return itemHeight;
		}

		int currentX = xStart;

		int currentY = yStart;

		// The row is centred on xStart. A row 80 pixels wide at xStart 100 starts at x = 60.
		if (hCentered) {
			currentX -= measureWidth(items, start, end, fontType) / 2;
		}

		g.setFont(getFont(fontType));
		g.setColor(textColor);

		// Search for the line height of the items.
		for (int i = start; i < end; i++) {
			// The row height is the larger of the line height and the tallest Paintable, where
			// getHeight() is the vertical size. Items that are not vertically centred are centred
			// within this height.
			Object item = items[i];

			if (item instanceof Paintable) {
				int height = ((Paintable) item).getHeight();

				if (height > itemHeight) {
					itemHeight = height;
				}
			}
		}

		// Draw out each item.
		for (int i = start; i < end; i++) {
			Object item = items[i];

			// Check for colour change.
			if (item instanceof Integer) {
				// textColor is a field, so a colour change persists into later drawItems, drawText
				// and drawChar calls.
				textColor = ((Integer) item).intValue();
				g.setColor(textColor);
			} else if (item instanceof Paintable) {
				int height = ((Paintable) item).getHeight();
				int displayY = currentY;

				if (vCentered) {
					displayY = currentY - (height >> 1);
				} else if (height == itemHeight) {
					displayY = currentY;
				} else {
					displayY = currentY + ((itemHeight - height) / 2);
				}

				((Paintable) item).paint(g, currentX, displayY, Graphics.TOP | Graphics.LEFT);
				currentX += ((Paintable) item).getWidth();
			} else if (item instanceof String) {
				int height = getLineHeight(fontType);
				int displayY = currentY;

				if (vCentered) {
					displayY = currentY - (height >> 1);
				} else if (height == itemHeight) {
					displayY = currentY;
				} else {
					displayY = currentY + ((itemHeight - height) / 2);
				}

				int base = baselineSmall;

				switch (fontType) {
					case FONT_SMALL:
						base = baselineSmall;
						break;
					case FONT_BOLD:
						base = baselineBold;
						break;
					case FONT_TINY:
						base = baselineTiny;
						break;
				}

				// Subtracting the measured baseline lines the first inked row up with displayY,
				// not the top of the font box.
				g.drawString((String) item, currentX, displayY - base, Graphics.TOP | Graphics.LEFT);

				currentX += getFont(fontType).stringWidth((String) item);
			}
		}

		return itemHeight;
	}

	/**
	 * Draws a string value onto the canvas.
	 * 
	 * @param g - Graphics object for the canvas.
	 * @param text - Text to draw.
	 * @param xStart - X start position.
	 * @param yStart - Y start position.
	 * @param hCentered - Whether the text is centered horizontally on xStart.
	 * @param vCentered - Not used; the text is never centered vertically.
	 * @param network - Network the text belongs to.
	 * @return Returns the height of the text.
	 */
	public final int drawText(Graphics g, String text, int xStart, int yStart, boolean hCentered, boolean vCentered, NetworkType network) {
		// The vCentered argument is ignored, and the text is always drawn with the small font.
		RichText components = new RichText(text, network);
		Object[] elements = components.getItems(false);

		return drawItems(g, elements, xStart, yStart, hCentered, false, FONT_SMALL);
	}

	/**
	 * Draws character onto canvas.
	 */
	public final int drawChar(Graphics g, char c, int xStart, int yStart) {
		g.setFont(getFont(FONT_SMALL));
		g.setColor(textColor);

		g.drawChar(c, xStart, yStart, Graphics.TOP | Graphics.LEFT);

		return getLineHeight(FONT_SMALL);
	}

	/**
	 * Wrap text to fit the given target width.
	 * 
	 * @param text - Text to wrap.
	 * @param targetWidth - Maximum width the text may consume.
	 * @param network - Network the text belongs to.
	 * @param fontType - Font used for measuring.
	 * @return Returns a String array containing the wrapped lines.
	 */
	public final String[] wrapText(String text, int targetWidth, NetworkType network, int fontType) {
		return wrapText(text, targetWidth, network, fontType, true);
	}

	/**
	 * Wrap text to fit the given target width.
	 * 
	 * @param text - Text to wrap.
	 * @param targetWidth - Maximum width the text may consume.
	 * @param network - Network the text belongs to.
	 * @param fontType - Font used for measuring.
	 * @param measureText - Whether the whole text is measured as parsed items or as a plain string.
	 * @return Returns a String array containing the wrapped lines.
	 */
	public final String[] wrapText(String text, int targetWidth, NetworkType network, int fontType, boolean measureText) {
		if ((text == null) || (text.length() == 0) || (targetWidth <= 0)) {
			return new String[] { "" };
		}

		int width = 0;

		if (measureText) {
			width = measureText(text, network, fontType);
		} else {
			width = measureWidth(text, fontType);
		}

		// Check if the text contains line feeds.
		if (((width <= targetWidth) && (text.indexOf('\n') == -1) && (text.indexOf('\r') == -1))) {
			// Fast path: the text fits and has no line breaks. Only here does the measureText flag
			// choose how the text is measured.
			return new String[] { text };
		}

		char[] array = text.toCharArray();
		Vector lines = new Vector();

		// Allowed to do label decoding?
		boolean labelAllowed = true;
		int inlineLabel = -1;

		int lineBreak = -1;
		int lastBreak = -1;

		for (int i = 0; i < array.length; i++) {
			char token = array[i];

			// Check if this is an inline label (e.g. emoticon)?
			if (token == '`') {
				// Backticks delimit inline labels. The flag flips on each one, and inlineLabel
				// remembers the last backtick seen.
				labelAllowed = !labelAllowed;

				inlineLabel = i;
			}

			// Break candidates are a line feed, a carriage return, a space that does not follow a
			// backtick or another space, and the final character.
			if (token == '\n' || token == '\r' || (token == ' ' && (i > 0 && (array[i - 1] != '`' && array[i - 1] != ' ')) || i == (array.length - 1))) {
				int fullWidth = measureText(text.substring(lineBreak + 1, i), network, fontType);
				// On the last character, the whole remainder is taken if it fits. A trailing line
				// break then adds an empty last line.
				boolean grabAll = (i == (array.length - 1)) && measureText(text.substring((lineBreak + 1)), network, fontType) < targetWidth;

				if (grabAll) {
					int last = (i + 1);

					if ((token == '\n') || (token == '\r')) {
						last = i;
					}

					lines.addElement(text.substring(lineBreak + 1, last));

					lastBreak = i;

					if ((token == '\n') || (token == '\r')) {
						lines.addElement("");
					}
				} else if (fullWidth < targetWidth && i != (array.length - 1)) {
					// Snip out this line.
					if (token == '\n') {
						// In a CR LF or LF CR pair, only the first character ends a line. The
						// second only moves lineBreak past itself, so no extra empty line appears.
						if (i != 0 && array[i - 1] == '\r') {
							array[i] = '\r';
						} else {
							lines.addElement(text.substring(lineBreak + 1, i));
						}

						lineBreak = i;
					} else if (token == '\r') {
						if (i != 0 && array[i - 1] == '\n') {
							array[i] = '\n';
						} else {
							lines.addElement(text.substring(lineBreak + 1, i));
						}

						lineBreak = i;
					}

					// A space that still fits only records the latest possible break in lastBreak.
					lastBreak = i;
				} else {
					// No space since the line start: the word is cut, trying shorter prefixes from
					// the current position backwards until one fits.
					if (lineBreak == lastBreak) {
						// This word is too large to fit on single line, so snip.
						for (int split = i; split >= (lineBreak + 1); --split) {
							// Preserve labels.
							if (array[split] == '`') {
								// A label is never cut in the middle. If the label begins the
								// line, the cut moves to after the current word instead.
								int trackLabel = inlineLabel;

								inlineLabel = text.lastIndexOf('`', split - 1);

								if (labelAllowed && (inlineLabel == (lineBreak + 1))) {
									// The label starts right at the line start: restore the
									// label position and continue after the current word.
									inlineLabel = trackLabel;

									lineBreak = (i - 1);
									lastBreak = (i - 1);

									break;
								} else {
									labelAllowed = !labelAllowed;
								}
							}

							// Inside a label, only split at the label start.
							if (!labelAllowed) {
								// Inside a label, the only allowed cut is at the label's opening
								// backtick.
								split = inlineLabel;
							}

							int sectionWidth = measureText(text.substring(lineBreak + 1, split), network, fontType);

							if (sectionWidth < targetWidth) {
								// This part fits onto one line.
								lines.addElement(text.substring(lineBreak + 1, split));

								lineBreak = (split - 1);
								lastBreak = (split - 1);

								// Continue scanning from the split position.
								i = (split - 1);

								// Next label tracking.
								labelAllowed = true;
								inlineLabel = text.lastIndexOf('`', split - 1);

								break;
							}
						}
					} else {
						// On overflow, the line ends at the last fitting space, which is left out
						// of both lines. Scanning restarts just after it.
						lines.addElement(text.substring(lineBreak + 1, lastBreak));
						lineBreak = lastBreak;
						i = lastBreak;
					}
				}
			}
		}

		// Move the Strings to a String array. 
		String[] result = new String[lines.size()];

		lines.copyInto(result);

		return result;
	}

	/**
	 * Scale an image down to at most half the screen width.
	 */
	public static Image fitToScreen(Image image) {
		Image result = image;
		int screenWidth = MessengerCanvas.getScreenWidth();

		screenWidth /= 2;

		// Scale image if required.
		int imageWidth = image.getWidth();

		if (imageWidth > screenWidth) {
			int imageHeight = image.getHeight();

			imageWidth = screenWidth;
			// With a 240-pixel screen, the limit is 120. A 200 x 150 image becomes 120 x 90,
			// keeping its aspect ratio.
			imageHeight = (imageWidth * imageHeight) / image.getWidth();
			result = scaleImage(image, imageWidth, imageHeight);
		}

		return result;
	}

	public static boolean isPictureTakingSupported() {
		String encodings = System.getProperty("video.snapshot.encodings");
		String supportsCapture = System.getProperty("supports.video.capture");
		boolean picTakingOn = "1".equals(UiTheme.getInstance().getSetting("pictaking"));
		// All three must hold: capture support, at least one snapshot encoding, and the
		// "pictaking" setting set to "1".
		return "true".equals(supportsCapture) && encodings != null && picTakingOn;
	}

	/**
	 * Scale an image to a new width and height by sampling the source pixels.
	 */
	public static Image scaleImage(Image src, int outX, int outY) {
		Image result = null;
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();

		// The source is returned unchanged when both the width and the height already equal the
		// target.
		if ((srcWidth != outX) || (srcHeight != outY)) {
			int[] outImage = new int[outX * outY];

			int[] inImage = new int[srcWidth * srcHeight];

			src.getRGB(inImage, 0, srcWidth, 0, 0, srcWidth, srcHeight);

			for (int y = 0; y < outY; y++) {
				// The offset is half a source step, so samples are taken near the middle of each
				// step. For 400 -> 100 pixels, the offset is 2 and the sampled columns are 2, 6,
				// 10 and so on. The created image ignores alpha.
				int offsetY = srcHeight / (outY * 2);

				for (int x = 0; x < outX; x++) {
					int offsetX = srcWidth / (outX * 2);

					outImage[(y * outX) + x] = inImage[(offsetY + (y * srcHeight) / outY) * srcWidth + offsetX + ((x * srcWidth) / outX)];
				}
			}

			result = Image.createRGBImage(outImage, outX, outY, false);
		} else {
			result = src;
		}

		return result;
	}

	public final void measureFonts(boolean isLatin) {
		// baseline & height of small font
		int[] fontSpecs = measureFont(FONT_SMALL, isLatin);

		if (fontSpecs != null) {
			baselineSmall = fontSpecs[0];
			heightSmall = fontSpecs[1];
		}

		// ... of bold font
		fontSpecs = measureFont(FONT_BOLD, isLatin);

		if (fontSpecs != null) {
			baselineBold = fontSpecs[0];
			heightBold = fontSpecs[1];
		}

		// ... of tiny font
		fontSpecs = measureFont(FONT_TINY, isLatin);

		if (fontSpecs != null) {
			baselineTiny = fontSpecs[0];
			heightTiny = fontSpecs[1];
		}
	}

	private int[] fontProbeState = new int[3];

	private int[] measureFont(int type, boolean isLatin) {
		// fontProbeState per font type is 0 for never measured, 1 for measured with the Latin
		// probe, and 2 for measured with the CJK probe. A repeat call with the same script returns
		// null, so measureFonts keeps the previous values even if the Font object has since
		// changed.
		if (fontProbeState[type] != 0) {
			boolean currentIsCJK = !isLatin;
			boolean probeIsCJK = (fontProbeState[type] == 2);

			if (probeIsCJK == currentIsCJK) {
				return null;
			}
		}

		fontProbeState[type] = isLatin ? 1 : 2;

		// create buffer image and get its Graphics context
		Image buffy = Image.createImage(150, 5 + (getFont(type).getHeight() << 1));
		// The buffer is 5 + 2 * font height rows tall, so text drawn at y = 5 with descenders fits
		// inside it. Only the first 150 pixel columns of the probe string are examined.
		int h = buffy.getHeight();
		int w = buffy.getWidth();

		// draw some specific glyphs
		String glyphs;

		if (isLatin) {
			glyphs = "abdfgAGQ013&@!#%'";
		} else {
			glyphs = "abdfgAQ\u9396\u806f\u7d61\u4eba&@!#%'";
		}

		Graphics g = buffy.getGraphics();
		g.setColor(0);
		g.setFont(getFont(type));
		// Row 0 stays blank because drawing starts at y = 5, which lets the top-left pixel serve
		// as the background colour in the scans below.
		g.drawString(glyphs, 0, 5, Graphics.TOP | Graphics.LEFT);

		// read pixel colors
		int[] pixels = new int[w * h];
		buffy.getRGB(pixels, 0, w, 0, 0, w, h);

		// the top-left pixel is taken as the background color
		int bgCol = pixels[0];
		int ix = 0, iy = 0;
		boolean found = false;

		for (iy = 0; iy < h; iy++) {
			for (ix = 0; ix < w; ix++) {
				if (pixels[(iy * w) + ix] != bgCol) {
					found = true;

					break;
				}
			}

			if (found) {
				break;
			}
		}

		// start of the first glyph above the baseline
		int y1 = found ? iy : 0;

		// find last non-transparent row from bottom up
		found = false;

		for (iy = h - 1; iy >= 0; iy--) {
			for (ix = 0; ix < w; ix++) {
				if (pixels[(iy * w) + ix] != bgCol) {
					found = true;

					break;
				}
			}

			if (found) {
				break;
			}
		}

		// mark end of the glyphs below the baseline
		int y2 = found ? iy : 0;

		// A probe string drawn at y = 5 whose first inked row is 8 and last inked row is 20 gives
		// baseline 8 - 2 - 5 = 1 and height 20 - 6 + 2 = 16. The line keeps two blank rows above
		// and below the ink, and drawItems subtracts the baseline so the ink starts two rows below
		// the requested y. If nothing is inked, y1 and y2 are 0, giving baseline -7 and height 4.
		int calculatedBaseline = (y1 - 2) - 5;
		int calculatedHeight = (y2 - (y1 - 2) + 2);

		return new int[] { calculatedBaseline, calculatedHeight };
	}

	public final void setTextColor(int color) {
		textColor = color;
	}

	public final void setColorScheme(int scheme) {
		// Listeners are only refreshed when the scheme actually changes.
		if (colorIndex != scheme) {
			colorIndex = scheme;

			for (int i = 0; i < listeners.size(); i++) {
				MainScreen listener = (MainScreen) listeners.elementAt(i);

				listener.refresh();
			}
		}
	}

	public final int getColor(int[] colorSet) {
		// colorIndex must be below the palette length. Each palette here has 7 entries, so valid
		// schemes are 0-6.
		int result = colorSet[colorIndex];

		return result;
	}
}
