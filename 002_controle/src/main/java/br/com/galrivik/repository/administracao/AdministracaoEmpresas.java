/*
 * Administration record repository: lookup by CNPJ and save by merge, each in its own transaction.
 */
package br.com.galrivik.repository.administracao;

import br.com.galrivik.model.administracao.AdministracaoEmpresa;
import br.com.galrivik.util.JpaUtil;

public class AdministracaoEmpresas {

	/** The company's administration record with this CNPJ, or null when there is none. */
	public AdministracaoEmpresa porCnpj(String cnpj) {
		// If several rows share a CNPJ, the ordering and the one-row limit return the one with the
		// lowest id.
		return JpaUtil.executar(em -> em.createQuery(
				"from AdministracaoEmpresa a where a.cnpj = :cnpj order by a.id", AdministracaoEmpresa.class)
				.setParameter("cnpj", cnpj).setMaxResults(1).getResultStream().findFirst().orElse(null));
	}

	public AdministracaoEmpresa guardarSemConfirmacao(AdministracaoEmpresa administracaoEmpresa) {
		return JpaUtil.executar(em -> em.merge(administracaoEmpresa));
	}
}
