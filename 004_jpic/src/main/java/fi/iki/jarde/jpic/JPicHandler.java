package fi.iki.jarde.jpic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Buttons, menus and windows of JPic. JPicMain creates the buttons into the fields below.
 */
public class JPicHandler implements ActionListener, WindowListener
{
  // The categories file in the data folder, one name a line.
  public  static final String                 iS_CtgrFile = "jpic-categories.txt";
  private JPicMain                            i_JPicMain;
  protected JButton                           i_JButton_PicFullSz, i_JButton_PrefSave;
  protected JButton                           i_JButton_CtgrAdd, i_JButton_CtgrDel,
                                              i_JButton_CtgrEdt, i_JButton_CtgrSav;
  protected JMenuItem                         i_JMenuItem_Exit, i_JMenuItem_Cut,
                                              i_JMenuItem_Paste, i_JMenuItem_Close;
  protected DefaultListModel<String>          i_DefaultListModel_Ctgr;
  protected JList<String>                     i_JList_Ctgr;
  private File                                i_File_Cut;
  private int                                 ii_Tab = 0;
  private boolean                             ib_Paste = false;
  private boolean                             ib_Debug = false;

  JPicHandler(JPicMain a_JPicMain, boolean ab_Debug)
  {
    i_JPicMain = a_JPicMain;
    ib_Debug   = ab_Debug;
  }


  /**
   * File: Exit. Edit: Cut and Paste, off until a file is selected or cut.
   */
  protected JMenuBar menuBar()
  {
    JMenuBar l_JMenuBar   = new JMenuBar();
    JMenu    l_JMenu_File = new JMenu("File");
    JMenu    l_JMenu_Edit = new JMenu("Edit");
    i_JMenuItem_Exit      = new JMenuItem("Exit");
    i_JMenuItem_Cut       = new JMenuItem("Cut");
    i_JMenuItem_Paste     = new JMenuItem("Paste");
    i_JMenuItem_Exit.addActionListener(this);
    i_JMenuItem_Cut.addActionListener(this);
    i_JMenuItem_Paste.addActionListener(this);
    i_JMenuItem_Cut.setEnabled(false);
    i_JMenuItem_Paste.setEnabled(false);

    l_JMenu_File.add(i_JMenuItem_Exit);
    l_JMenu_Edit.add(i_JMenuItem_Cut);
    l_JMenu_Edit.add(i_JMenuItem_Paste);
    l_JMenuBar.add(l_JMenu_File);
    l_JMenuBar.add(l_JMenu_Edit);
    return l_JMenuBar;
  } // protected JMenuBar menuBar()


  /**
   * The Full Size dialog's menu: File, Close.
   */
  protected JMenuBar menuBarFullSz()
  {
    JMenuBar l_JMenuBar   = new JMenuBar();
    JMenu    l_JMenu_File = new JMenu("File");
    i_JMenuItem_Close     = new JMenuItem("Close");
    i_JMenuItem_Close.addActionListener(this);
    l_JMenu_File.add(i_JMenuItem_Close);
    l_JMenuBar.add(l_JMenu_File);
    return l_JMenuBar;
  } // protected JMenuBar menuBarFullSz()


  /**
   * The list of categories, read from the data folder.
   */
  protected JComponent initCtgrList()
  {
    i_DefaultListModel_Ctgr = new DefaultListModel<String>();
    File l_File_Ctgr        = new File(i_JPicMain.getDataDir(), iS_CtgrFile);
    try
    {
      for (String lS_Ctgr : Files.readAllLines(l_File_Ctgr.toPath()))
        i_DefaultListModel_Ctgr.addElement(lS_Ctgr);
    }
    catch (IOException e)
    {
      debug("Not read " + l_File_Ctgr + ": " + e);
    }
    i_JList_Ctgr = new JList<String>(i_DefaultListModel_Ctgr);
    return new JScrollPane(i_JList_Ctgr);
  } // protected JComponent initCtgrList()


  /**
   * The tab showing: 0 Archive, 1 Incoming. Paste needs one of these two.
   */
  public void setTab(int ai_Tab)
  {
    ii_Tab = ai_Tab;
    setPaste(ib_Paste);
  }


  public void setSelect(boolean ab_Select)
  {
    i_JMenuItem_Cut.setEnabled(ab_Select);
  }


  public void setPaste(boolean ab_Paste)
  {
    ib_Paste = ab_Paste;
    i_JMenuItem_Paste.setEnabled(ib_Paste && ii_Tab < 2);
  }


  public void actionPerformed(ActionEvent e)
  {
    Object l_Object_Src = e.getSource();

    if (l_Object_Src == i_JButton_PicFullSz)
    {
      i_JPicMain.viewFullSize();
    }
    else if (l_Object_Src == i_JButton_PrefSave)
    {
      try
      {
        i_JPicMain.savePrefs();
      }
      catch (Exception ex)
      {
        JOptionPane.showMessageDialog(i_JPicMain, "Preferences not saved: " + ex, "JPic",
                                      JOptionPane.ERROR_MESSAGE);
      }
    }
    else if (l_Object_Src == i_JButton_CtgrAdd)
    {
      String lS_Ctgr = JOptionPane.showInputDialog(i_JPicMain, "New category");
      if (lS_Ctgr != null)
        i_DefaultListModel_Ctgr.addElement(lS_Ctgr);
    }
    else if (l_Object_Src == i_JButton_CtgrEdt || l_Object_Src == i_JButton_CtgrDel)
    {
      int li_Ctgr = i_JList_Ctgr.getSelectedIndex();
      // nothing selected in the list
      if (li_Ctgr == -1)
        return;
      if (l_Object_Src == i_JButton_CtgrDel)
      {
        i_DefaultListModel_Ctgr.remove(li_Ctgr);
        return;
      }
      String lS_Ctgr = JOptionPane.showInputDialog(i_JPicMain, "Category",
                                                   i_DefaultListModel_Ctgr.get(li_Ctgr));
      if (lS_Ctgr != null)
        i_DefaultListModel_Ctgr.set(li_Ctgr, lS_Ctgr);
    }
    else if (l_Object_Src == i_JButton_CtgrSav)
    {
      File l_File_Ctgr = new File(i_JPicMain.getDataDir(), iS_CtgrFile);
      try
      {
        Files.write(l_File_Ctgr.toPath(), Collections.list(i_DefaultListModel_Ctgr.elements()));
      }
      catch (IOException ex)
      {
        debug("Not saved " + l_File_Ctgr + ": " + ex);
      }
    }
    else if (l_Object_Src == i_JMenuItem_Cut)
    {
      JList  l_JList_Cur  = (ii_Tab == 0) ? i_JPicMain.i_JList_Browsing : i_JPicMain.i_JList_Incoming;
      String lS_Select    = (String)l_JList_Cur.getSelectedValue();
      // A refresh after the last click may have cleared the selection.
      if (lS_Select == null)
        return;
      i_File_Cut = new File(curDir(), lS_Select);
      debug("Cut " + i_File_Cut);
      setPaste(true);
    }
    else if (l_Object_Src == i_JMenuItem_Paste)
    {
      File l_File_To = new File(curDir(), i_File_Cut.getName());
      try
      {
        // Fails rather than replaces when the folder already has that name.
        Files.move(i_File_Cut.toPath(), l_File_To.toPath());
      }
      catch (IOException ex)
      {
        debug("Paste failed " + ex);
      }
      setPaste(false);
      setSelect(false);
      i_JPicMain.refresh_browsing();
      i_JPicMain.refresh_incoming();
    }
    else if (l_Object_Src == i_JMenuItem_Exit)
    {
      exit();
    }
    else if (l_Object_Src == i_JMenuItem_Close)
    {
      i_JPicMain.i_JDialog_FullSz.setVisible(false);
    }
  } // public void actionPerformed(ActionEvent e)


  /**
   * The folder of the showing tab's list.
   */
  private File curDir()
  {
    return (ii_Tab == 0) ? i_JPicMain.i_File_Browsing_CurDir : i_JPicMain.i_File_Incoming_CurDir;
  }


  /**
   * Disposing the window, and with it the dialog it owns, ends the program: no window is left.
   */
  private void exit()
  {
    i_JPicMain.dispose();
  }


  /**
   * Closing the main window ends the program; closing the Full Size dialog hides it.
   */
  public void windowClosing(WindowEvent e)
  {
    if (e.getWindow() == i_JPicMain.i_JDialog_FullSz)
      i_JPicMain.i_JDialog_FullSz.setVisible(false);
    else
      exit();
  }


  /**
   * Required by WindowListener; only windowClosing does any work.
   */
  public void windowOpened(WindowEvent e)
  {
    ; // empty
  }


  public void windowClosed(WindowEvent e)
  {
    ; // empty
  }


  public void windowIconified(WindowEvent e)
  {
    ; // empty
  }


  public void windowDeiconified(WindowEvent e)
  {
    ; // empty
  }


  public void windowActivated(WindowEvent e)
  {
    ; // empty
  }


  public void windowDeactivated(WindowEvent e)
  {
    ; // empty
  }


  /**
   * Prints only when ib_Debug is set.
   */
  private void debug(String aS)
  {
    if (ib_Debug)
      System.out.println("JPicHandler: " + aS);
  }


} // public class JPicHandler
// [EOF]
