package br.com.galrivik.repository.filter;

import br.com.galrivik.model.Cliente;

/** The criteria of the charge routines screen; one left empty does not filter. */
public class RotinaCobrancaCabecalhoFilter {

	private Cliente cliente;
	private String descricao;

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
}
