/*
 * Receivable repository: lookup by linked charge in id order, save by merge, and removal, each in
 * its own transaction.
 */
package br.com.galrivik.repository;

import java.util.List;

import br.com.galrivik.model.ContaReceber;
import br.com.galrivik.model.cobranca.efi.CobrancaEfi;
import br.com.galrivik.util.JpaUtil;

public class ContasReceber {

	public List<ContaReceber> porCobrancaEfi(CobrancaEfi cobranca) {
		return JpaUtil.executar(em -> em.createQuery(
				"from ContaReceber c where c.cobrancaEfi = :cobranca order by c.id", ContaReceber.class)
				.setParameter("cobranca", cobranca).getResultList());
	}

	public ContaReceber guardarSemConfirmação(ContaReceber contaReceber) {
		return JpaUtil.executar(em -> em.merge(contaReceber));
	}

	public void remover(ContaReceber contaReceber) {
		JpaUtil.executar(em -> {
			// The detached argument is merged first so that remove gets a managed instance.
			em.remove(em.merge(contaReceber));
			return null;
		});
	}
}
