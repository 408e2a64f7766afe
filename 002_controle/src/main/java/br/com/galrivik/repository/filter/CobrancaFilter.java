package br.com.galrivik.repository.filter;

import br.com.galrivik.model.Cliente;

/** The criteria of the charges screen; one left empty does not filter. */
public class CobrancaFilter {

	private Cliente cliente;
	private String status;

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
