package br.com.galrivik.viewDialog;

/** Warning dialog: shows the text given to setTpMensagem, closed with OK. */
public class AlertaAtencao extends AlertaErro {

	public AlertaAtencao() {
		setTitle("Atenção");
	}
}
