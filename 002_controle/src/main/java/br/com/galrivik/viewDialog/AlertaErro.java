/*
 * Swing dialog with a read-only, word-wrapping text area in a 420 by 160 scroll pane above an OK
 * button. Subclasses only change the title.
 */
package br.com.galrivik.viewDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Error dialog: shows the text given to setTpMensagem, closed with OK. */
public class AlertaErro extends JDialog {

	private final JTextArea tpMensagem = new JTextArea();

	public AlertaErro() {
		setTitle("Erro");
		tpMensagem.setEditable(false);
		tpMensagem.setLineWrap(true);
		tpMensagem.setWrapStyleWord(true);
		JScrollPane scroll = new JScrollPane(tpMensagem);
		scroll.setPreferredSize(new Dimension(420, 160));
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> dispose());
		JPanel botoes = new JPanel();
		botoes.add(ok);
		add(scroll, BorderLayout.CENTER);
		add(botoes, BorderLayout.SOUTH);
		// Enter presses OK, so the keyboard alone can close the dialog.
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// pack sizes the window from the preferred size of the scroll pane and the button row.
		pack();
	}

	public void setTpMensagem(String mensagem) {
		tpMensagem.setText(mensagem);
		// The caret moves back to the start, so long text shows its first lines rather than its
		// end.
		tpMensagem.setCaretPosition(0);
	}
}
