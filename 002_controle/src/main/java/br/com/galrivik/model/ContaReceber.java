/*
 * Receivable entity tied to a client, a sale header and possibly a charge. Its getters expose
 * those links and the amount due. Its setters write the amount, the payment date, and the settled
 * and sync flags.
 */
package br.com.galrivik.model;

import java.util.Date;

import br.com.galrivik.model.cobranca.efi.CobrancaEfi;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class ContaReceber {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@ManyToOne
	private Cliente cliente;
	@ManyToOne
	private VendaCabecalho vendaCabecalho;
	/**
	 * ContasReceber.porCobrancaEfi queries by this column, and several receivables may point to
	 * the same charge.
	 */
	@ManyToOne
	private CobrancaEfi cobrancaEfi;
	/**
	 * Boxed, so null is possible when no amount was stored.
	 */
	private Double valorDevido;
	private Date dataPagamento;
	private boolean quitada;
	private boolean sinc;

	public Cliente getCliente() {
		return cliente;
	}

	public VendaCabecalho getVendaCabecalho() {
		return vendaCabecalho;
	}

	public Double getValorDevido() {
		return valorDevido;
	}

	public void setValorDevido(Double valorDevido) {
		this.valorDevido = valorDevido;
	}

	public void setDataPagamento(Date dataPagamento) {
		this.dataPagamento = dataPagamento;
	}

	public void setQuitada(boolean quitada) {
		this.quitada = quitada;
	}

	public void setSinc(boolean sinc) {
		this.sinc = sinc;
	}
}
