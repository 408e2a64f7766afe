/*
 * Charge repository in which every method runs in its own JpaUtil transaction. Save and update
 * both merge and return the managed copy, not the argument. guardar adds a confirmation dialog
 * after the commit.
 */
package br.com.galrivik.repository;

import java.util.List;

import br.com.galrivik.model.cobranca.efi.CobrancaEfi;
import br.com.galrivik.repository.filter.CobrancaFilter;
import br.com.galrivik.util.JpaUtil;
import br.com.galrivik.viewDialog.AlertaAtencao;

public class CobrancasEfi {

	/** Saves the charge and tells the user it did. */
	public CobrancaEfi guardar(CobrancaEfi cobranca) {
		CobrancaEfi salva = guardarSemConfirmacao(cobranca);
		AlertaAtencao atencao = new AlertaAtencao();
		atencao.setTpMensagem("Cobrança salva com sucesso!");
		// A modal dialog makes setVisible block until OK or close, so guardar returns only after
		// the user dismisses the message.
		atencao.setModal(true);
		atencao.setLocationRelativeTo(null);
		atencao.setVisible(true);
		return salva;
	}

	public CobrancaEfi guardarSemConfirmacao(CobrancaEfi cobranca) {
		return JpaUtil.executar(em -> em.merge(cobranca));
	}

	public CobrancaEfi atualizarSemConfirmacao(CobrancaEfi cobranca) {
		return JpaUtil.executar(em -> em.merge(cobranca));
	}

	public void remover(CobrancaEfi cobranca) {
		JpaUtil.executar(em -> {
			// remove needs a managed entity, so the detached argument is merged first inside the
			// same transaction.
			em.remove(em.merge(cobranca));
			return null;
		});
	}

	/** The charges neither cancelled nor paid. */
	public List<CobrancaEfi> pendentesAtualizacao() {
		// A charge stays in this list until one of its two flags is set and saved.
		return JpaUtil.executar(em -> em.createQuery(
				"from CobrancaEfi c where c.cancelado = false and c.quitado = false order by c.id", CobrancaEfi.class)
				.getResultList());
	}

	/** Every charge, ordered by id. */
	public List<CobrancaEfi> filtrados(CobrancaFilter filtro) {
		return JpaUtil.executar(em -> em.createQuery("from CobrancaEfi c order by c.id", CobrancaEfi.class)
				.getResultList());
	}
}
