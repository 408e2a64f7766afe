package br.com.galrivik.repository;

import java.util.List;

import br.com.galrivik.model.Usuario;
import br.com.galrivik.util.JpaUtil;

public class Usuarios {

	public List<Usuario> buscarUsuarios() {
		// An empty table gives an empty list, not null.
		return JpaUtil.executar(em -> em.createQuery("from Usuario u order by u.id", Usuario.class).getResultList());
	}
}
