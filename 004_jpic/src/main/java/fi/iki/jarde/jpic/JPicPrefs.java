package fi.iki.jarde.jpic;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.ImageIcon;

/**
 * Preferences of JPic: the browsing, incoming and data folders, kept in a properties file.
 */
public class JPicPrefs
{
  private File                                i_File_Prefs;
  private String                              iS_Version;
  private Properties                          i_Properties = new Properties();
  private boolean                             ib_Debug = false;

  /**
   * The first argument may name the preferences file, else it is .jpic.properties in the user's
   * home. Until one is saved, all three folders are the user's home, which exists.
   */
  JPicPrefs(String as_Args[], String aS_Version, boolean ab_Debug)
  {
    ib_Debug   = ab_Debug;
    iS_Version = aS_Version;
    String lS_Home = System.getProperty("user.home");

    if (as_Args.length > 0)
      i_File_Prefs = new File(as_Args[0]);
    else
      i_File_Prefs = new File(lS_Home, ".jpic.properties");

    i_Properties.setProperty("browsing", lS_Home);
    i_Properties.setProperty("incoming", lS_Home);
    i_Properties.setProperty("data",     lS_Home);

    try (FileInputStream l_FileInputStream = new FileInputStream(i_File_Prefs))
    {
      i_Properties.load(l_FileInputStream);
    }
    catch (IOException e)
    {
      debug("Not read " + i_File_Prefs + ": " + e);
    }
  } // JPicPrefs(String as_Args[], String aS_Version, boolean ab_Debug)


  public File getBrowsingRoot()
  {
    return new File(i_Properties.getProperty("browsing"));
  }


  public File getIncomingRoot()
  {
    return new File(i_Properties.getProperty("incoming"));
  }


  public File getDataRoot()
  {
    return new File(i_Properties.getProperty("data"));
  }


  public void setBrowsingRoot(String aS_Dir) throws IOException
  {
    i_Properties.setProperty("browsing", folder(aS_Dir));
  }


  public void setIncomingRoot(String aS_Dir) throws IOException
  {
    i_Properties.setProperty("incoming", folder(aS_Dir));
  }


  public void setDataRoot(String aS_Dir) throws IOException
  {
    i_Properties.setProperty("data", folder(aS_Dir));
  }


  /**
   * A folder that is not a directory is refused, so it never reaches the file.
   */
  private String folder(String aS_Dir) throws IOException
  {
    if (!new File(aS_Dir).isDirectory())
      throw new IOException("not a folder: " + aS_Dir);
    return aS_Dir;
  }


  /**
   * Writes the folders to the file the next start reads.
   */
  public void save() throws IOException
  {
    try (FileOutputStream l_FileOutputStream = new FileOutputStream(i_File_Prefs))
    {
      i_Properties.store(l_FileOutputStream, "JPic " + iS_Version);
    }
    debug("Saved " + i_File_Prefs);
  } // public void save()


  /**
   * The window icon: a blank placeholder.
   */
  public Image getDefaultIcon()
  {
    return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
  }


  /**
   * The picture shown before one is chosen: a blank placeholder.
   */
  public ImageIcon getDefaultImage()
  {
    return new ImageIcon(new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB));
  }


  /**
   * Prints only when ib_Debug is set.
   */
  private void debug(String aS)
  {
    if (ib_Debug)
      System.out.println("JPicPrefs: " + aS);
  }


} // public class JPicPrefs
// [EOF]
