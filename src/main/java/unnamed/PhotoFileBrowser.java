package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.MediaProcessor;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.AppState;
import com.ralnerex.messenger.ChatController;
import com.ralnerex.messenger.UiTheme;

/**
 * This class contains some file exploration and JPEG->thumbnail downscaling methods based on JSR-234, JSR-75
 */
public final class PhotoFileBrowser
{
  private static PhotoFileBrowser instance;
  private final Vector listeners;
  private final DirNode rootDir;
  private DirNode currentDir;
  private final AppSettings prefs = AppState.getInstance().getSettings();


  public static final PhotoFileBrowser getInstance()
  {
    if(instance == null)
      instance = new PhotoFileBrowser();

    return instance;
  }


  private PhotoFileBrowser()
  {
    this.rootDir = new DirNode(null, "", 0);
    this.listeners = new Vector();
    // Root volumes must be listed into rootDir before initRootDir matches the saved path against
    // them.
    this.loadDirectory(null);

    this.initRootDir();
  }


  private void initRootDir()
  {
    try {
      String path;

      // A saved path wins over the platform photos folder.
      if((path = this.prefs.getDefaultFileExplorerPath()) == null)
        path = System.getProperty("fileconn.dir.photos");

      if(path == null || path.equals("") || !path.startsWith("file:///"))
        return;

      path = path.substring("file:///".length());

      // With a trailing slash, the loop below also consumes the last folder.
      if(!path.endsWith("/"))
        path += "/";

      // walk the path one folder at a time. e.g.: file:///Nokia_Series30/Photos1/ -> Nokia_Series30/Photos1/ -> Photos1/ -> (null)
      String part;
      DirNode node = null;

      for(int slash = path.indexOf("/"); slash != -1; slash = path.indexOf("/")) {
        part = path.substring(0, slash + 1);
        path = path.substring(slash + 1);

        // Every part ends in '/', so createChild always makes it a directory node.
        if(node == null)
          node = this.findRoot(part); // the first part names a root volume
        else
          node = createChild(node, part);

        // Expanded so the tree opens along the restored path.
        node.setExpanded(true);
      }

      this.setCurrentDir(node);

    } catch (Exception e) {
      // On failure the current directory stays as set by the constructor.
      ;
    }
  }


  private DirNode findRoot(String name)
  {
    for(Enumeration roots = this.rootDir.getChildren(); roots.hasMoreElements();) {
      DirNode root = (DirNode)roots.nextElement();

      // Volume names are matched case-insensitively.
      if(name.toLowerCase().equals(root.getName().toLowerCase()))
        return root;
    }

    return null;
  }


  public final void addListener(ChatController listener)
  {
    if(!this.listeners.contains(listener))
      this.listeners.addElement(listener);
  }


  /**
   * Checks if the file explorer is enabled and the device supports JSR-75. If this fails, the application cannot use any of the File Explorer functions
   */
  public static boolean isSupported()
  {
    if(!UiTheme.getInstance().getSetting("fileexplorer").equals("1"))
      return false;

    try {
      // check JSR 75
      Class.forName("javax.microedition.io.file.FileConnection");
      Class.forName("javax.microedition.io.file.FileSystemRegistry");

      return true;

    } catch (ClassNotFoundException e) {
    }

    return false;
  }


  public final void refresh(DirNode dir)
  {
    // Directory I/O runs on its own thread, so the caller is not blocked.
    new LoadDirThread(this, dir).start();
  }


  private void loadDirectory(DirNode dir)
  {
    if(!isSupported())
      return;

    if((dir != null) && dir.needsRefresh()) {
      // refresh contents
      dir.clearChildren();
    }

    if(dir == null || !dir.isLoaded()) {
      // load a new directory
      Enumeration files = null;
      boolean nokia = false;
      FileConnection fcon = null;

      try {
        // A null dir means list the root volumes.
        if(dir == null) {
          // get ROOT directories
          files = FileSystemRegistry.listRoots();
          dir = this.rootDir;

          String device = UiTheme.getInstance().getSetting("device");

          if(device.startsWith("nokia"))
            nokia = true; // tweak file browser to work on Nokia phones
        } else {
          String path = dir.getPath();

          // try to connect and list the directories in further
          fcon = (FileConnection)Connector.open(path, Connector.READ);

          // Only paths ending in '/' are listed; a file path adds no children.
          if(path.endsWith("/"))
            files = fcon.list();
        }

        if(files != null) {
          while(files.hasMoreElements()) {
            String filename = (String)files.nextElement();

            // at the root level on a Nokia device, only include volumes ending in ":/"
            if(!nokia || filename.endsWith(":/"))
              createChild(dir, filename);
          }
        }

      } catch (Exception e) {
      } finally {
        if(fcon != null) {
          try {
            fcon.close();
          } catch (Exception e) {
            ;
          }
        }
      }
    }

    // This is reached even after a listing error, so listeners always receive the directory,
    // possibly only partly filled.
    this.setCurrentDir(dir);

    for(int i = 0; i < this.listeners.size(); ++i)
      ((ChatController)this.listeners.elementAt(i)).showFileTree(dir);
  }


  private static DirNode createChild(DirNode parent, String name)
  {
    int type;

    // Type codes: 1 JPEG, 2 GIF, 3 PNG, 0 directory, -1 skipped. Extensions match
    // case-insensitively and without a dot.
    if(!name.toLowerCase().endsWith("jpg") && !name.toLowerCase().endsWith("jpeg"))
      if(name.toLowerCase().endsWith("png"))
        type = 3;
      else if(name.toLowerCase().endsWith("gif"))
        type = 2;
      else if(name.endsWith("/")) // directory
        type = 0;
      else
        type = -1;
    else
      type = 1;

    // Unsupported files are neither added nor returned.
    if(type != -1) {
      DirNode child = new DirNode(parent, name, type);
      parent.addChild(child);
      return child;
    }

    return null;
  }


  public final void loadThumbnailsAsync(DirNode dir)
  {
    new LoadThumbsThread(this, dir).start();
  }


  private byte[] readFile(DirNode file, int maxSize)
  {
    FileConnection fcon = null;
    InputStream in = null;
    byte[] data = null;

    try {
      // read the contents of the original file
      fcon = (FileConnection)Connector.open(file.getPath(), Connector.READ);

      int size = (int)fcon.fileSize();
      boolean s60 = UiTheme.getInstance().getSetting("series").startsWith("S60");

      // S60 reads any file under the bound directly; others resample above maxSize. When scaleJpeg
      // returns null, so does readFile.
      if(size >= 512000000 || !s60 && size > maxSize) {
        // resample the image
        data = scaleJpeg(in = fcon.openInputStream(), size);
      } else {
        in = fcon.openInputStream();
        data = new byte[size];
        new DataInputStream(in).readFully(data);
      }
    } catch (Exception e) {
      ;
    } finally {
      if(in != null) {
        try {
          in.close();
        } catch (IOException e) {
          ;
        }
      }

      if(fcon != null) {
        try {
          fcon.close();
        } catch (IOException e) {
          ;
        }
      }
    }

    return data;
  }


  /**
   * Downscales a JPEG to at most 300px on its longer side using JSR-234. Returns null if the device
   * cannot do this or if the image is already small enough.
   */
  private static byte[] scaleJpeg(InputStream in, int size)
  {
    byte data[] = null;
    String capabilities = System.getProperty("supports.mediacapabilities");

    // Both the encoding and the post-processing capabilities are required.
    if(capabilities.indexOf("imageencoding") == -1
       || capabilities.indexOf("imagepostprocessing") == -1) {
      ; // skip JPEG resampling
    } else {
      ByteArrayOutputStream out = null;

      try {
        out = new ByteArrayOutputStream();

        // resample the JPEG in memory
        MediaProcessor processor = GlobalManager.createMediaProcessor("image/jpeg");
        processor.setInput(in, size);
        processor.setOutput(out);

        ImageFormatControl format = (ImageFormatControl)processor.getControl("javax.microedition.amms.control.ImageFormatControl");
        format.setFormat("image/jpeg");
        format.setParameter("version type", "JPEG");
        // The output is re-encoded as JPEG at quality 70.
        format.setParameter("quality", 70);

        ImageTransformControl transform = (ImageTransformControl)processor.getControl("javax.microedition.amms.control.imageeffect.ImageTransformControl");
        int sourceWidth = transform.getSourceWidth();
        int sourceHeight = transform.getSourceHeight();

        int targetWidth;
        int targetHeight;

        // data is still null here; the finally block still closes out.
        if(sourceWidth <= 300 && sourceHeight <= 300) {
          return data;
        }

        // limit the resampled JPEG size to 300px max
        if(sourceWidth > sourceHeight) {
          targetWidth = 300;
          targetHeight = sourceHeight * 300 / sourceWidth;
        } else {
          targetHeight = 300;
          targetWidth = sourceWidth * 300 / sourceHeight;
        }

        transform.setTargetSize(targetWidth, targetHeight, 0);

        processor.complete();

        data = out.toByteArray();
      } catch (Throwable e) {
        // Any failure, including a missing control, yields null.
        ;
      } finally {
        // dispose the JPEG stream
        try {
          out.close();
        } catch (IOException e) {
          ;
        }
      }
    }

    return data;
  }


  public final DirNode getCurrentDir()
  {
    // A null current directory is shown as the root.
    return this.currentDir == null ? this.rootDir : this.currentDir;
  }


  private void setCurrentDir(DirNode dir)
  {
    this.currentDir = dir;

    // Null clears the saved path. A root volume (no parent) leaves it unchanged.
    if(this.currentDir == null)
      this.prefs.setDefaultFileExplorerPath(null);
    else if(this.currentDir.getParent() != null)
      this.prefs.setDefaultFileExplorerPath(this.currentDir.getPath());
  }

  // helper methods for accessing private methods within threads
  static void loadDirectoryFor(PhotoFileBrowser browser, DirNode dir) { browser.loadDirectory(dir); }
  static byte[] readFileOf(PhotoFileBrowser browser, DirNode file, int maxSize) { return browser.readFile(file, maxSize); }


  static boolean isSmallJpeg(PhotoFileBrowser browser, byte[] data, int maxPixels)
  {
    int pos = 0;

    // Every JPEG begins with the SOI marker 0xFF 0xD8.
    if((0xFF & data[pos++]) != 255 || (0xFF & data[pos++]) != 216)
      return false; // not a JPEG

    //--- If it really is a JPEG, we scan through the file until we find the Start of Frame segment. Once we find
    //    the SOF segment, we read the height and width of the image
    int height = Integer.MAX_VALUE;
    int width = Integer.MAX_VALUE;
    int segmentLength;

    // Each segment starts with 0xFF. Its length counts its own two length bytes, hence the skip of
    // segmentLength - 2. The scan stops at a byte other than 0xFF.
    for(; (0xFF & data[pos++]) == 255; pos += segmentLength - 2) {
      int marker = 0xFF & data[pos++];
      segmentLength = (0xFF & data[pos++]) << 8 | (0xFF & data[pos++]);

      // Markers 0xC0 (baseline SOF0) and 0xC2 (progressive SOF2) are recognised.
      if(marker == 192 || marker == 194) {
        pos++; // skip the sample precision
        // Big-endian 16-bit values: bytes 0x01 0xE0 give 480.
        height = (0xFF & data[pos++]) << 8 | (0xFF & data[pos++]);
        width = (0xFF & data[pos++]) << 8 | (0xFF & data[pos]);
        break;
      }
    }

    // Example: 640x480 is 307200 pixels.
    return ((long) width * height) <= maxPixels;
  }


  /**
   * Calls system's garbage collector and notifies delegates
   */
  static void notifyThumbnail(PhotoFileBrowser browser, byte[] data, Image image)
  {
    // Garbage is collected before listeners get the image, so memory left from decoding can be
    // reclaimed first.
    System.gc();

    for(int i = 0; i < browser.listeners.size(); ++i)
      ((ChatController)browser.listeners.elementAt(i)).onImageLoaded(data, image);
  }
}
