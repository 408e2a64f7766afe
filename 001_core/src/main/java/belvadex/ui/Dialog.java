package belvadex.ui;

import javax.swing.JOptionPane;

public class Dialog
{
    // Asks a yes/no question; closing the dialog gives the default answer
    static public boolean confirm(String text, boolean defaultAnswer)
    {
        int r = JOptionPane.showConfirmDialog(null, text, "", JOptionPane.YES_NO_OPTION);
        if( r == JOptionPane.CLOSED_OPTION )
            return defaultAnswer;
        return r == JOptionPane.YES_OPTION;
    }
}
