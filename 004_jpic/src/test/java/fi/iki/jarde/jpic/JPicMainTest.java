/*
 * Starts JPic on the Swing event thread against a temporary tree of archive, incoming, data and
 * other folders, with its preferences saved before each test. Each test drives it through the
 * handler's buttons and menu items, mouse events on its lists and window events, and then checks
 * lists, tabs, icons and files. onEdt waits for each step, so assertions read settled state.
 * Dialogs the handler opens are modal, so answer clicks from off the event thread and polls for
 * the pane. All windows are disposed after each test.
 */
package fi.iki.jarde.jpic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives JPic as its main builds it, under a display (xvfb-run). */
class JPicMainTest
{
  @TempDir Path dir;
  String[] args;
  JPicMain m;
  JPicHandler h;

  /**
   * Lets a lambda throw checked exceptions, which Runnable does not allow.
   */
  interface Job { void run() throws Exception; }

  static void onEdt(Job j) throws Exception
  {
    // invokeAndWait blocks until the job ends. A checked failure is wrapped as a RuntimeException,
    // which invokeAndWait reports to the test as an InvocationTargetException.
    SwingUtilities.invokeAndWait(() -> { try { j.run(); } catch (Exception e) { throw new RuntimeException(e); } });
  }

  @BeforeEach
  void folders() throws Exception
  {
    // a.jpg is 64 pixels wide, and pictureFullSizeAndClose reads that width back from the
    // full-size icon.
    for (String d : new String[] {"archive/sub", "incoming", "data", "other"})
      Files.createDirectories(dir.resolve(d));
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("archive/a.jpg").toFile());
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", dir.resolve("archive/sub/c.gif").toFile());
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("incoming/d.jpg").toFile());
    // A file in the archive that is not a picture.
    Files.writeString(dir.resolve("archive/note.txt"), "x");
    // The first argument names the preferences file, as JPicPrefs reads it.
    args = new String[] {dir.resolve("p.properties").toString()};
    JPicPrefs p = new JPicPrefs(args, "test", false);
    p.setBrowsingRoot(dir.resolve("archive").toString());
    p.setIncomingRoot(dir.resolve("incoming").toString());
    p.setDataRoot(dir.resolve("data").toString());
    // Saved before start so that JPicMain opens these roots.
    p.save();
    start();
  }

  void start() throws Exception
  {
    onEdt(() -> { m = new JPicMain(args); });
    // h is picked from the frame's window listeners, and each call to start replaces both m and h.
    for (Object l : m.getWindowListeners()) if (l instanceof JPicHandler) h = (JPicHandler) l;
  }

  @AfterEach
  void close() throws Exception
  {
    // Also disposes the full-size dialog and any option pane that a failed test left open.
    onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }

  /** Selects value in list (null: nothing) and clicks it count times through JPicMain's listener. */
  void click(JList l, String value, int count) throws Exception
  {
    onEdt(() -> {
      if (value == null) l.clearSelection(); else l.setSelectedValue(value, false);
      // The click is at 2,2 with the given count, and a count of 2 acts as a double click.
      l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, count, false));
    });
  }

  static List<Object> items(JList l)
  {
    // Copies the model into a list so that tests can compare contents with equals.
    Object[] o = new Object[l.getModel().getSize()];
    for (int i = 0; i < o.length; i++) o[i] = l.getModel().getElementAt(i);
    return Arrays.asList(o);
  }

  /**
   * Depth-first search that returns the first component of type k, or null.
   */
  static <T> T find(Container c, Class<T> k)
  {
    for (Component x : c.getComponents())
    {
      if (k.isInstance(x)) return k.cast(x);
      T t = (x instanceof Container) ? find((Container) x, k) : null;
      if (t != null) return t;
    }
    return null;
  }

  /** Clicks b, then answers the option pane it opens: text typed (if any), OK. Returns the message. */
  static Object answer(AbstractButton b, String text) throws Exception
  {
    // invokeLater is used instead of onEdt because the click opens a modal dialog, and
    // invokeAndWait would block until that dialog closed.
    SwingUtilities.invokeLater(b::doClick);
    JOptionPane o = null;
    // Polls up to 200 times, 25 ms apart (about 5 seconds), for a showing dialog that holds an
    // option pane.
    for (int i = 0; o == null && i < 200; i++)
    {
      Thread.sleep(25);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && find(w, JOptionPane.class) != null) o = find(w, JOptionPane.class);
    }
    JOptionPane pane = o;
    onEdt(() -> {
      // Input dialogs contain a text field. For message dialogs text is null, and the first button
      // found is clicked.
      if (text != null) find(pane, JTextField.class).setText(text);
      find(pane, JButton.class).doClick();
    });
    // Several empty round trips let the events queued by the dialog closing, and the handler's
    // follow-up, run before returning.
    for (int i = 0; i < 3; i++) onEdt(() -> {});
    return pane.getMessage();
  }

  @Test
  void foldersOpenAndDotDotOnlyBelowRoot() throws Exception
  {
    assertFalse(items(m.i_JList_Browsing).contains(".."));
    click(m.i_JList_Browsing, "sub", 2);
    // Inside sub, ".." is listed first.
    assertEquals(List.of("..", "c.gif"), items(m.i_JList_Browsing));
    click(m.i_JList_Browsing, "..", 2);
    assertFalse(items(m.i_JList_Browsing).contains(".."));
    assertTrue(items(m.i_JList_Browsing).contains("a.jpg"));
  }

  @Test
  void pictureFullSizeAndClose() throws Exception
  {
    onEdt(() -> h.i_JButton_PicFullSz.doClick());  // before any picture: the default one
    assertTrue(m.i_JDialog_FullSz.isVisible());
    onEdt(() -> h.i_JMenuItem_Close.doClick());
    assertFalse(m.i_JDialog_FullSz.isVisible());

    click(m.i_JList_Browsing, "a.jpg", 2);
    // A double click on a picture switches to tab 2, the picture tab.
    assertEquals(2, m.i_JTabbedPane.getSelectedIndex());
    onEdt(() -> h.i_JButton_PicFullSz.doClick());
    assertEquals(64, m.i_JButton_PicFull.getIcon().getIconWidth());
    // Closing the dialog from its window hides it and leaves the main frame displayable.
    onEdt(() -> m.i_JDialog_FullSz.dispatchEvent(new WindowEvent(m.i_JDialog_FullSz, WindowEvent.WINDOW_CLOSING)));
    assertFalse(m.i_JDialog_FullSz.isVisible());
    assertTrue(m.isDisplayable());

    // Written after start, so the list shows it only after refresh_browsing.
    ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("archive/b #2.jpg").toFile());
    // Back to tab 0, because the earlier double click left the picture tab showing.
    onEdt(() -> { m.refresh_browsing(); m.i_JTabbedPane.setSelectedIndex(0); });
    click(m.i_JList_Browsing, "b #2.jpg", 2);  // a '#' in the name
    onEdt(() -> h.i_JButton_PicFullSz.doClick());
    assertEquals(32, m.i_JButton_PicFull.getIcon().getIconWidth());
  }

  @Test
  void nothingSelectedOrNotAPicture() throws Exception
  {
    Icon l_Icon = m.i_JButton_Pic.getIcon();
    // A click with nothing selected and a click on a non-picture must neither switch tabs nor
    // change the picture.
    click(m.i_JList_Browsing, null, 2);
    click(m.i_JList_Browsing, "note.txt", 2);
    assertEquals(0, m.i_JTabbedPane.getSelectedIndex());
    assertSame(l_Icon, m.i_JButton_Pic.getIcon());
    assertTrue(items(m.i_JList_Browsing).contains("note.txt"));
  }

  @Test
  void prefsSavedReadAtNextStartAndFailureTold() throws Exception
  {
    String l_Other = dir.resolve("other").toString();
    // Saving the preferences also reloads the browsing list from the new root.
    onEdt(() -> { m.i_JTextField_BrowsingDir.setText(l_Other); h.i_JButton_PrefSave.doClick(); });
    assertEquals(List.of(), items(m.i_JList_Browsing));  // the saved folder's contents, no ".."
    onEdt(() -> m.dispose());
    // A restart shows that the saved root is read at start.
    start();
    assertEquals(l_Other, m.i_JTextField_BrowsingDir.getText());
    assertEquals(List.of(), items(m.i_JList_Browsing));

    // args[0] is the preferences file, and putting a folder in its place makes the next write
    // fail.
    Files.delete(Path.of(args[0]));
    Files.createDirectory(Path.of(args[0]));  // the file can't be written now
    assertTrue(answer(h.i_JButton_PrefSave, null).toString().startsWith("Preferences not saved"));
  }

  @Test
  void prefsFolderThatIsNoneRefused() throws Exception
  {
    onEdt(() -> m.i_JTextField_BrowsingDir.setText(dir.resolve("nosuch").toString()));
    assertTrue(answer(h.i_JButton_PrefSave, null).toString().startsWith("Preferences not saved"));
    // A fresh JPicPrefs still reads the archive root, so the refused folder was never written.
    assertEquals(dir.resolve("archive").toString(), new JPicPrefs(args, "test", false).getBrowsingRoot().toString());

    onEdt(() -> m.dispose());
    Files.delete(dir.resolve("incoming/d.jpg"));
    Files.delete(dir.resolve("incoming"));  // gone since it was saved: JPic starts, the list empty
    start();
    assertEquals(List.of(), items(m.i_JList_Incoming));
  }

  @Test
  void categoriesAddEditDeleteSave() throws Exception
  {
    // Each Add opens an input dialog, and x and then y are appended.
    answer(h.i_JButton_CtgrAdd, "x");
    answer(h.i_JButton_CtgrAdd, "y");
    onEdt(() -> h.i_JList_Ctgr.setSelectedIndex(0));
    // Edit replaces the selected x with z.
    answer(h.i_JButton_CtgrEdt, "z");
    // Deleting y leaves only z, which is saved to the data folder and read back by the next
    // instance.
    onEdt(() -> { h.i_JList_Ctgr.setSelectedIndex(1); h.i_JButton_CtgrDel.doClick(); h.i_JButton_CtgrSav.doClick(); m.dispose(); });
    start();
    assertEquals(List.of("z"), items(h.i_JList_Ctgr));
  }

  @Test
  void cutInIncomingPasteInArchiveFolder() throws Exception
  {
    onEdt(() -> m.i_JTabbedPane.setSelectedIndex(1));
    // A single click selects d.jpg, which enables Cut, while Paste stays off until something is
    // cut.
    click(m.i_JList_Incoming, "d.jpg", 1);
    assertTrue(h.i_JMenuItem_Cut.isEnabled());
    assertFalse(h.i_JMenuItem_Paste.isEnabled());
    onEdt(() -> { h.i_JMenuItem_Cut.doClick(); m.i_JTabbedPane.setSelectedIndex(2); });
    click(m.i_JList_Incoming, null, 1);  // a click while the Picture tab shows
    // On the picture tab both items stay off, even with a file cut.
    assertFalse(h.i_JMenuItem_Cut.isEnabled() || h.i_JMenuItem_Paste.isEnabled());

    onEdt(() -> m.i_JTabbedPane.setSelectedIndex(0));
    // Opening sub sets the folder the paste goes to, and because the cut file is still pending,
    // Paste comes back on tab 0.
    click(m.i_JList_Browsing, "sub", 2);
    assertTrue(h.i_JMenuItem_Paste.isEnabled());
    onEdt(() -> h.i_JMenuItem_Paste.doClick());
    assertTrue(new File(dir.toFile(), "archive/sub/d.jpg").exists());
    // Sorted, because the order of the listing is not asserted.
    assertEquals(List.of("..", "c.gif", "d.jpg"), items(m.i_JList_Browsing).stream().sorted().toList());
    assertEquals(List.of(), items(m.i_JList_Incoming));
    // The paste moved the file, emptied the incoming list and turned Paste off again.
    assertFalse(h.i_JMenuItem_Paste.isEnabled());
  }

  @Test
  void exitAndClosingEndTheProgram() throws Exception
  {
    // Exit disposes the frame, and a frame that is no longer displayable shows it was disposed.
    onEdt(() -> h.i_JMenuItem_Exit.doClick());
    assertFalse(m.isDisplayable());
    start();
    // Closing the main window through a window event has the same effect.
    onEdt(() -> m.dispatchEvent(new WindowEvent(m, WindowEvent.WINDOW_CLOSING)));
    assertFalse(m.isDisplayable());
  }
}
