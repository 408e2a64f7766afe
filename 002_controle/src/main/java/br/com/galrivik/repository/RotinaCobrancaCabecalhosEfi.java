/*
 * Reads charge routine headers through JpaUtil in one transaction and returns them as a list
 * sorted by id.
 */
package br.com.galrivik.repository;

import java.util.List;

import br.com.galrivik.model.RotinaCobrancaCabecalhoEfi;
import br.com.galrivik.repository.filter.RotinaCobrancaCabecalhoFilter;
import br.com.galrivik.util.JpaUtil;

public class RotinaCobrancaCabecalhosEfi {

	/** Every routine, ordered by id. */
	public List<RotinaCobrancaCabecalhoEfi> filtrados(RotinaCobrancaCabecalhoFilter filtro) {
		return JpaUtil.executar(em -> em.createQuery("from RotinaCobrancaCabecalhoEfi r order by r.id", RotinaCobrancaCabecalhoEfi.class)
				.getResultList());
	}
}
