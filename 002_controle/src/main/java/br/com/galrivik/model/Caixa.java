/*
 * JPA entity for one cash entry. Its id comes from a database identity column. It links
 * many-to-one to a receivable, user, client, sale header, cash header and company, and holds a
 * date, an amount and three flags. It has only setters, so callers fill it and then store it with
 * Caixas.guardarSemConfirmacao.
 */
package br.com.galrivik.model;

import java.util.Date;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class Caixa {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@ManyToOne
	private ContaReceber contaReceber;
	@ManyToOne
	private Usuario usuario;
	@ManyToOne
	private Cliente cliente;
	@ManyToOne
	private VendaCabecalho vendaCabecalho;
	@ManyToOne
	private CaixaCabecalho caixaCabecalho;
	@ManyToOne
	private Empresa empresa;
	private Date data;
	/**
	 * The amount is a boxed Double, so it can stay null if it is never set.
	 */
	private Double valor;
	/**
	 * These flags are only written through setters here; whatever reads them lives outside this
	 * class.
	 */
	private boolean pendente;
	private boolean retirada;
	private boolean sinc;

	public void setContaReceber(ContaReceber contaReceber) {
		this.contaReceber = contaReceber;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public void setVendaCabecalho(VendaCabecalho vendaCabecalho) {
		this.vendaCabecalho = vendaCabecalho;
	}

	public void setCaixaCabecalho(CaixaCabecalho caixaCabecalho) {
		this.caixaCabecalho = caixaCabecalho;
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

	public void setPendente(boolean pendente) {
		this.pendente = pendente;
	}

	public void setRetirada(boolean retirada) {
		this.retirada = retirada;
	}

	public void setSinc(boolean sinc) {
		this.sinc = sinc;
	}
}
