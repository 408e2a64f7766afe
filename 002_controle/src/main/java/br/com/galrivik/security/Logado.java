package br.com.galrivik.security;

import br.com.galrivik.model.Empresa;
import br.com.galrivik.model.Usuario;

/** The user and company logged in to this running program. */
public class Logado {

	private static Usuario usuario;
	private static Empresa empresa;

	public static Usuario getUsuario() {
		return usuario;
	}

	public static void setUsuario(Usuario usuario) {
		Logado.usuario = usuario;
	}

	public static Empresa getEmpresa() {
		return empresa;
	}

	public static void setEmpresa(Empresa empresa) {
		Logado.empresa = empresa;
	}
}
