/*
 * Builds and runs the main Swing window of a picture browser: a tabbed frame with two folder lists
 * (Archive and Incoming), a Picture tab showing a 200x150 preview, and a Preferences tab holding
 * folder settings and categories. The constructor reads the folders from JPicPrefs, builds each
 * tab, then the full-size dialog, and wires one JPicHandler as action and window listener, while
 * the frame itself handles mouse clicks. Double-clicking a list entry either opens a folder (or
 * goes up through "..") or loads a .jpg or .gif into the preview and switches to the Picture tab.
 * The current folder of each list is kept in fields that savePrefs resets to the saved roots and
 * that the refresh methods list again.
 */
package fi.iki.jarde.jpic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * Main window of JPic.
 */
public class JPicMain extends JFrame implements MouseListener
{
  /**
   * Shown in the window title and on the Preferences tab, and passed to JPicPrefs.
   */
  public  static final String                 iS_Version = "0.09";
  private JPicHandler                         i_JPicHandler;
  private JPicPrefs                           i_JPicPrefs;
  protected JTabbedPane                       i_JTabbedPane;
  protected JDialog                           i_JDialog_FullSz;
  protected JList                             i_JList_Browsing;
  protected JList                             i_JList_Incoming;
  protected JPanel                            i_JPanel_Pic, i_JPanel_PicTxt, i_JPanel_PicName;
  protected JButton                           i_JButton_Pic, i_JButton_PicFull;
  protected JTextField                        i_JTextField_PicName;
  protected JButton                           i_JButton_PicDesc;
  protected JTextArea                         i_JTextArea_PicDesc;
  protected JTextField                        i_JTextField_BrowsingDir,
                                              i_JTextField_IncomingDir,
                                              i_JTextField_DataDir;
  protected JPanel                            i_JPanel_Ctgr;
  /**
   * Folder each list currently shows; both start at the roots from JPicPrefs, change on a double
   * click on a folder, and are reset to the roots by savePrefs.
   */
  protected File                              i_File_Browsing_CurDir,
                                              i_File_Incoming_CurDir;
  /**
   * Last picture opened from a list; null until then, and read by viewFullSize.
   */
  protected URL                               i_URL_ActivePic;
  /**
   * Compared by identity with the selected tab component to tell which list tab is showing.
   */
  protected JScrollPane                       i_JScrollPane_Br, i_JScrollPane_In;
  private boolean                             ib_Debug = false;  

  JPicMain(String as_Args[])
  {
    super("JPic " + iS_Version);
    try
    {
      System.getProperty("jpic.debug");
      ib_Debug = true;
      debug("Debug on");
    }
    catch (Exception e)
    {
      System.out.println("No debug");
    }
    // Created before any widget, because the menus, several buttons and the category list built
    // below are fields or calls of the handler.
    i_JPicHandler = new JPicHandler(this, ib_Debug) ;
    i_JPicPrefs = new JPicPrefs(as_Args, iS_Version, ib_Debug) ;

    i_JTabbedPane  = new JTabbedPane();

    setJMenuBar(i_JPicHandler.menuBar());

    i_File_Browsing_CurDir = i_JPicPrefs.getBrowsingRoot();
    i_File_Incoming_CurDir = i_JPicPrefs.getIncomingRoot();
    // A folder that is missing or cannot be read is shown as an empty list.
    i_JList_Browsing       = new JList(Objects.requireNonNullElse(i_File_Browsing_CurDir.list(), new String[0]));
    i_JList_Incoming       = new JList(Objects.requireNonNullElse(i_File_Incoming_CurDir.list(), new String[0]));
    i_JScrollPane_Br       = new JScrollPane(i_JList_Browsing);
    i_JScrollPane_In       = new JScrollPane(i_JList_Incoming);

    // The add order fixes the tab indices: Archive 0, Incoming 1, Picture 2, Preferences 3;
    // mouseClicked selects index 2 to show a picture, so reordering these lines breaks that.
    i_JTabbedPane.add("Archive",     i_JScrollPane_Br);
    i_JTabbedPane.add("Incoming",    i_JScrollPane_In);
    i_JTabbedPane.add("Picture",     initPicture());
    i_JTabbedPane.add("Preferences", initPreferences());

    // Must run after initPicture, because the dialog copies the icon of i_JButton_Pic.
    i_JDialog_FullSz = initFullSizeWin();

    addWindowListener(i_JPicHandler);
    // The frame listens on the tab pane and both lists, so mouseClicked sees tab changes as well
    // as clicks on list entries.
    i_JTabbedPane.addMouseListener(this);
    i_JList_Browsing.addMouseListener(this);
    i_JList_Incoming.addMouseListener(this);

    getContentPane().add(i_JTabbedPane);
    pack();
    
    setIconImage(i_JPicPrefs.getDefaultIcon());
    // Called after pack, so the fixed 400x500 size replaces the packed size.
    setSize(new Dimension(400,500));
    setVisible(true);
  } // JPicMain(String as_Args[])


  private JPanel initPicture()
  {
    ImageIcon l_ImageIcon_Orig  = i_JPicPrefs.getDefaultImage();
    Image     l_Image_Orig      = l_ImageIcon_Orig.getImage();
    // Both sizes are fixed, so the aspect ratio is not kept: an 800x600 image scales evenly to
    // 200x150, a 600x800 one is squashed; mouseClicked uses the same size.
    Image     l_Image_Resz      = l_Image_Orig.getScaledInstance(200, 150, Image.SCALE_FAST);
    ImageIcon l_ImageIcon_Resz  = new ImageIcon(l_Image_Resz);

    i_JPanel_Pic            = new JPanel(new BorderLayout());

    i_JButton_Pic           = new JButton (l_ImageIcon_Resz);
    // The button is stored in the handler, which is registered as its listener further down, so
    // the handler can recognise it as the event source.
    i_JPicHandler.i_JButton_PicFullSz  = new JButton("Full size");
    i_JTextField_PicName    = new JTextField("");
    i_JButton_PicDesc       = new JButton("Change");
    i_JTextArea_PicDesc     = new JTextArea("Text Text Text", 5, 40);

    i_JPanel_PicName        = new JPanel(new BorderLayout());
    i_JPanel_PicName.add(new JLabel("Name"),             BorderLayout.WEST);
    i_JPanel_PicName.add(i_JTextField_PicName,           BorderLayout.CENTER);
    i_JPanel_PicName.add(i_JPicHandler.i_JButton_PicFullSz, BorderLayout.EAST);

    i_JPanel_PicTxt         = new JPanel(new BorderLayout());
    JPanel l_JPanel_PicTxtB = new JPanel(new BorderLayout());

    l_JPanel_PicTxtB.add(new JLabel("Description"),      BorderLayout.NORTH);
    l_JPanel_PicTxtB.add(new JLabel(""),                 BorderLayout.CENTER);
    l_JPanel_PicTxtB.add(i_JButton_PicDesc,              BorderLayout.SOUTH);

    i_JPanel_PicTxt.add(l_JPanel_PicTxtB,                BorderLayout.WEST);
    i_JPanel_PicTxt.add(i_JTextArea_PicDesc,             BorderLayout.CENTER);

    // The description row is nested below the name row, and the pair sits below the picture.
    i_JPanel_PicName.add(i_JPanel_PicTxt,                BorderLayout.SOUTH);

    i_JPanel_Pic.add(i_JButton_Pic,                      BorderLayout.CENTER);
    i_JPanel_Pic.add(i_JPanel_PicName,                   BorderLayout.SOUTH);

    i_JPicHandler.i_JButton_PicFullSz.addActionListener(i_JPicHandler);
    
    return i_JPanel_Pic;
  } // private JPanel initPicture()


  private JPanel initPreferences()
  {
    JPanel l_JPanel        = new JPanel();
    JPanel l_JPanel_Layout = new JPanel(new BorderLayout());
    i_JPicHandler.i_JButton_PrefSave = new JButton("Save");
    i_JPicHandler.i_JButton_PrefSave.addActionListener(i_JPicHandler);

    // Prefilled with the current roots; savePrefs reads the edited text back from these fields.
    i_JTextField_BrowsingDir = new JTextField(i_JPicPrefs.getBrowsingRoot().toString());
    i_JTextField_IncomingDir = new JTextField(i_JPicPrefs.getIncomingRoot().toString());
    i_JTextField_DataDir     = new JTextField(i_JPicPrefs.getDataRoot().toString());

    // Zero rows lets the grid grow one row per label and value pair in two columns.
    l_JPanel.setLayout(new GridLayout(0,2));
    l_JPanel.add(new JLabel("JPic Version"));  l_JPanel.add(new JLabel(iS_Version));
    l_JPanel.add(new JLabel("Browsing folder: ")); l_JPanel.add(i_JTextField_BrowsingDir);
    l_JPanel.add(new JLabel("Incoming folder: ")); l_JPanel.add(i_JTextField_IncomingDir);
    l_JPanel.add(new JLabel("Data folder: "));     l_JPanel.add(i_JTextField_DataDir);
    l_JPanel.add(new JLabel(""));  l_JPanel.add(i_JPicHandler.i_JButton_PrefSave);
    l_JPanel.setBorder(makeBorder("Preferences"));

    l_JPanel_Layout.add(l_JPanel, BorderLayout.NORTH);
    l_JPanel_Layout.add(initCategories(), BorderLayout.CENTER);
      
    return l_JPanel_Layout;
  } // private JPanel initPreferences()
  

  private JPanel initCategories()
  {
    i_JPicHandler.i_JButton_CtgrAdd  = new JButton("Add");
    i_JPicHandler.i_JButton_CtgrDel  = new JButton("Delete");
    i_JPicHandler.i_JButton_CtgrEdt  = new JButton("Edit");
    i_JPicHandler.i_JButton_CtgrSav  = new JButton("Save");
    i_JPicHandler.i_JButton_CtgrAdd.addActionListener(i_JPicHandler);
    i_JPicHandler.i_JButton_CtgrDel.addActionListener(i_JPicHandler);
    i_JPicHandler.i_JButton_CtgrEdt.addActionListener(i_JPicHandler);
    i_JPicHandler.i_JButton_CtgrSav.addActionListener(i_JPicHandler);

    i_JPanel_Ctgr               = new JPanel(new BorderLayout());
    JPanel l_JPanel_CtgrButtonsLayout = new JPanel(new BorderLayout());
    JPanel l_JPanel_CtgrButtons = new JPanel(new GridLayout(0,1));
    l_JPanel_CtgrButtons.add(i_JPicHandler.i_JButton_CtgrAdd);
    l_JPanel_CtgrButtons.add(i_JPicHandler.i_JButton_CtgrDel);
    l_JPanel_CtgrButtons.add(i_JPicHandler.i_JButton_CtgrEdt);
    l_JPanel_CtgrButtons.add(i_JPicHandler.i_JButton_CtgrSav);
    
    // The empty label takes the centre, pushing the button column to the bottom of the left side.
    l_JPanel_CtgrButtonsLayout.add(new JLabel(""), BorderLayout.CENTER);
    l_JPanel_CtgrButtonsLayout.add(l_JPanel_CtgrButtons, BorderLayout.SOUTH);
    i_JPanel_Ctgr.add(l_JPanel_CtgrButtonsLayout, BorderLayout.WEST);
    i_JPanel_Ctgr.add(i_JPicHandler.initCtgrList(), BorderLayout.CENTER);

    i_JPanel_Ctgr.setBorder(makeBorder("Categories"));
    
    return i_JPanel_Ctgr;
  } // private JPanel initCategories()
  

  private JDialog initFullSizeWin()
  {
    JDialog       l_JDialog     = new JDialog(this, "Full Size");
    JScrollPane   l_JScrollPane = new JScrollPane();
    i_JButton_PicFull           = new JButton();
    
    l_JDialog.setJMenuBar(i_JPicHandler.menuBarFullSz());

    // Starts with the scaled default preview; the original picture replaces it only in
    // viewFullSize.
    i_JButton_PicFull.setIcon(i_JButton_Pic.getIcon());

    l_JScrollPane.setViewportView(i_JButton_PicFull);
    l_JDialog.getContentPane().add(l_JScrollPane);
    
    l_JDialog.addWindowListener(i_JPicHandler);

    // Packs to the initial small icon; a larger picture shown later is reached through the scroll
    // pane.
    l_JDialog.pack();
    return l_JDialog;
  }


  /**
   * Loads the active picture again from its URL at its original size on each call.
   */
  protected void viewFullSize()
  {
    // Until a picture is double-clicked (i_URL_ActivePic set), the dialog keeps the default one.
    if (i_URL_ActivePic != null)
      i_JButton_PicFull.setIcon(new ImageIcon(i_URL_ActivePic));
    i_JDialog_FullSz.setVisible(true);
  }


  public File getDataDir()
  {
    return i_JPicPrefs.getDataRoot();
  }
  

  /**
   * If save throws, the remaining steps are skipped, so the current folders and both lists stay as
   * they were.
   */
  public void savePrefs() throws Exception
  {
    i_JPicPrefs.setBrowsingRoot(i_JTextField_BrowsingDir.getText());
    i_JPicPrefs.setIncomingRoot(i_JTextField_IncomingDir.getText());
    i_JPicPrefs.setDataRoot(i_JTextField_DataDir.getText());
    i_JPicPrefs.save();
    // The lists show the saved folders, so ".." stops at the new root.
    i_File_Browsing_CurDir = i_JPicPrefs.getBrowsingRoot();
    i_File_Incoming_CurDir = i_JPicPrefs.getIncomingRoot();
    refresh_browsing();
    refresh_incoming();
  } // public void savePrefs()


  private void debug(String aS)
  {
    if (ib_Debug)
      System.out.println("JPicMain: " + aS);
  }

  
  
  /**
   * A titled frame outside with 2 pixels of empty padding inside it.
   */
  private CompoundBorder makeBorder(String aS_Heading)
  {
    Border        l_Border_Out = BorderFactory.createTitledBorder(aS_Heading);
    Border        l_Border_In  = BorderFactory.createEmptyBorder(2,2,2,2); 
    return BorderFactory.createCompoundBorder(l_Border_Out, l_Border_In);
  }

  
  /**
   * Empty because MouseListener requires all five methods; only mouseClicked does work.
   */
  public void mouseReleased(MouseEvent event)
  {
    ; // empty
  }

  
  public void mouseEntered(MouseEvent event)
  {
    ; // empty
  }

  
  public void mousePressed(MouseEvent event)
  {
    ; // empty
  }

  
  public void mouseExited(MouseEvent event)
  {
    ; // empty
  }

  
  /**
   * Each click reports the tab and whether a list tab is showing with an entry selected: Archive
   * with entry 3 selected gives setSelect(true), the Picture tab always gives false.
   */
  public void mouseClicked(MouseEvent e)
  {
    int li_Tab  = i_JTabbedPane.getSelectedIndex();
    int li_Br   = i_JList_Browsing.getSelectedIndex();
    int li_In   = i_JList_Incoming.getSelectedIndex();
    
    Component l_Component_Tab = i_JTabbedPane.getSelectedComponent();
    i_JPicHandler.setTab(li_Tab);

    if ((l_Component_Tab == i_JScrollPane_Br && li_Br != -1) ||
        (l_Component_Tab == i_JScrollPane_In && li_In != -1))
    {
      i_JPicHandler.setSelect(true);
    }
    else
    {
      i_JPicHandler.setSelect(false);
    }  

    // A double click opens a folder or shows a picture in the list of the tab showing, Archive or
    // Incoming; on the other tabs it does nothing.
    if (e.getClickCount() == 2 && (l_Component_Tab == i_JScrollPane_Br || l_Component_Tab == i_JScrollPane_In))
    {
      // Incoming is the default, replaced below when the Archive tab is showing.
      File   l_File_CurDir     = i_File_Incoming_CurDir ;
      JList  l_JList_Cur       = i_JList_Incoming;

      if (l_Component_Tab == i_JScrollPane_Br) 
      {
        l_File_CurDir       = i_File_Browsing_CurDir;
        l_JList_Cur = i_JList_Browsing;
      }

      String lS_Select            = (String)l_JList_Cur.getSelectedValue();
      // nothing selected in the list
      if (lS_Select == null)
        return;

      File   l_File_Select        = new File(l_File_CurDir, lS_Select);
      
      // ".." means the parent of the current folder; only the Archive list gets that entry from
      // refresh_browsing, while the Incoming list shows a plain listing and so can only go down.
      if (lS_Select.compareTo("..") == 0)
        l_File_Select = new File(l_File_CurDir.getParent());
      
      // The folder test comes before the extension test, so a folder named "x.jpg" opens as a
      // folder; files that are neither folders nor .jpg/.gif are ignored.
      if (l_File_Select.isDirectory())
      {
        if (l_Component_Tab == i_JScrollPane_Br)
        {
          i_File_Browsing_CurDir  = l_File_Select;
          refresh_browsing();
        }
        else
        {
          i_File_Incoming_CurDir  = l_File_Select;
          refresh_incoming();
        }
      }
      else if (  lS_Select.toLowerCase(Locale.ROOT).endsWith(".jpg")
              || lS_Select.toLowerCase(Locale.ROOT).endsWith(".gif")   
              )
      {
      // picture
        try
        {
          debug(l_File_Select.toString());
          // The URL is stored before the image loads, so if a later step throws, the active
          // picture still points to this file while the preview keeps the old icon.
          i_URL_ActivePic             = l_File_Select.toURI().toURL();
          ImageIcon l_ImageIcon_Orig  = new ImageIcon(i_URL_ActivePic);
          debug("Orig " + l_ImageIcon_Orig.getIconHeight());      
            
          ImageIcon l_ImageIcon_Resz  = new ImageIcon(l_ImageIcon_Orig.getImage().getScaledInstance(200, 150, Image.SCALE_FAST));
          debug("Resz " + l_ImageIcon_Resz.getIconHeight());
            
          i_JButton_Pic.setIcon(l_ImageIcon_Resz);
          // switch to the "Picture" tab
          i_JTabbedPane.setSelectedIndex(2);
          // After the switch to the Picture tab no list entry counts as selected, and paste is
          // reported off.
          i_JPicHandler.setSelect(false);
          i_JPicHandler.setPaste(false);
        }
        catch (Exception ex)
        {
          debug("Failed " + ex.toString());
        }          
      } // else if .jpg || .gif      
    } // if double click
  } // public void mouseClicked(MouseEvent e)


  protected void refresh_incoming()
  {
    // A folder that is missing or cannot be read gives null from list(), shown as an empty list.
    i_JList_Incoming.setListData(Objects.requireNonNullElse(i_File_Incoming_CurDir.list(), new String[0]));
  }
  

  protected void refresh_browsing()
  {
    // Compares absolute path strings, not canonical paths, so two spellings of the same folder
    // count as different; only at the root is ".." left out, keeping navigation inside the root.
    String  lS_Root           = i_JPicPrefs.getBrowsingRoot().getAbsolutePath();
    String  lS_Curr           = i_File_Browsing_CurDir.getAbsolutePath();
      
    if (lS_Root.compareTo(lS_Curr) == 0)
    {
      i_JList_Browsing.setListData(Objects.requireNonNullElse(i_File_Browsing_CurDir.list(), new String[0]));
    }
    else
    {
      String lS_TheFilesOrig[]  = Objects.requireNonNullElse(i_File_Browsing_CurDir.list(), new String[0]);
      // One slot longer than the listing: three entries give an array of four, with ".." at index
      // 0 and the entries copied to indices 1 to 3.
      String lS_TheFilesWith[]  = new String[lS_TheFilesOrig.length +1];
      System.arraycopy(lS_TheFilesOrig, 0, lS_TheFilesWith, 1, lS_TheFilesOrig.length);
      lS_TheFilesWith[0]        = "..";
      i_JList_Browsing.setListData(lS_TheFilesWith);
    }
  } // protected void refresh_browsing()


  public static void main(String as_Args[])
  {
    // The constructor builds the whole window and makes it visible.
    new JPicMain(as_Args);
  } // public static void main(String as_Args[])


} // public class JPicMain
// [EOF]
