package br.com.galrivik.repository;

import java.util.List;

import br.com.galrivik.model.RotinaCobrancaCabecalhoEfi;
import br.com.galrivik.repository.filter.RotinaCobrancaCabecalhoFilter;
import br.com.galrivik.util.JpaUtil;

public class RotinaCobrancaCabecalhosEfi {

	/** The routines that match the filter; a criterion left empty does not filter. */
	public List<RotinaCobrancaCabecalhoEfi> filtrados(RotinaCobrancaCabecalhoFilter filtro) {
		String descricao = filtro.getDescricao() == null || filtro.getDescricao().isBlank() ? null
				: "%" + filtro.getDescricao().toLowerCase() + "%";
		return JpaUtil.executar(em -> em.createQuery("from RotinaCobrancaCabecalhoEfi r where (:cliente is null or r.cliente = :cliente)"
				+ " and (:descricao is null or lower(r.descricao) like :descricao) order by r.id", RotinaCobrancaCabecalhoEfi.class)
				.setParameter("cliente", filtro.getCliente())
				.setParameter("descricao", descricao)
				.getResultList());
	}
}
