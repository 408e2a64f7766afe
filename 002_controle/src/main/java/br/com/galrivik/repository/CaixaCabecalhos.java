package br.com.galrivik.repository;

import br.com.galrivik.model.CaixaCabecalho;
import br.com.galrivik.model.Usuario;
import br.com.galrivik.util.JpaUtil;

public class CaixaCabecalhos {

	/** The user's open cash header, or null when none is open. */
	public CaixaCabecalho buscaCaixaCabecalhoAbertoPorUsuario(Usuario usuario) {
		return JpaUtil.executar(em -> em.createQuery(
				"from CaixaCabecalho c where c.usuario = :usuario and c.aberto = true order by c.id desc", CaixaCabecalho.class)
				.setParameter("usuario", usuario).setMaxResults(1).getResultStream().findFirst().orElse(null));
	}
}
