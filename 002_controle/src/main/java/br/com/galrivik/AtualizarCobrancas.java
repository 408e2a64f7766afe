package br.com.galrivik;

import br.com.galrivik.controle.ControleCobrancaEfi;
import br.com.galrivik.model.Usuario;
import br.com.galrivik.security.Logado;

/** Start: logs in the database's first user and refreshes the pending Efí charges once. */
public class AtualizarCobrancas {

	public static void main(String[] args) {
		ControleCobrancaEfi controle = new ControleCobrancaEfi();
		Usuario usuario = controle.todosUsuarios().get(0);
		Logado.setUsuario(usuario);
		Logado.setEmpresa(usuario.getEmpresa());
		controle.atualizarCobrancasBackEnd();
		System.exit(0);
	}
}
