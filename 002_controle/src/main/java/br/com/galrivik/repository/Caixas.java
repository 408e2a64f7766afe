/*
 * Stores a cash entry by merge; the returned managed instance carries the generated id.
 */
package br.com.galrivik.repository;

import br.com.galrivik.model.Caixa;
import br.com.galrivik.util.JpaUtil;

public class Caixas {

	public Caixa guardarSemConfirmacao(Caixa caixa) {
		return JpaUtil.executar(em -> em.merge(caixa));
	}
}
