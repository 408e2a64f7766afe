/*
 * Charge entity holding a chargeId, a status string, cancelled and paid flags, the boleto link,
 * barcode and PDF link, and links to a client and to credentials.
 * CobrancasEfi.pendentesAtualizacao selects only rows whose two flags are both false. Setting
 * either flag therefore takes the charge out of that list for later runs.
 */
package br.com.galrivik.model.cobranca.efi;

import br.com.galrivik.model.Cliente;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

@Entity
public class CobrancaEfi {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	/**
	 * Read-only here, since there is only a getter, so it can be null when the stored row has
	 * none.
	 */
	private String chargeId;
	private String status;
	private boolean cancelado;
	private boolean quitado;
	private String linkBoleto;
	private String codigoBarras;
	private String linkPdf;
	@ManyToOne
	private Cliente cliente;
	@ManyToOne
	private CredenciaisCobranca credenciaisCobranca;

	public String getChargeId() {
		return chargeId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isCancelado() {
		return cancelado;
	}

	public void setCancelado(boolean cancelado) {
		this.cancelado = cancelado;
	}

	public boolean isQuitado() {
		return quitado;
	}

	public void setQuitado(boolean quitado) {
		this.quitado = quitado;
	}

	public void setLinkBoleto(String linkBoleto) {
		this.linkBoleto = linkBoleto;
	}

	public void setCodigoBarras(String codigoBarras) {
		this.codigoBarras = codigoBarras;
	}

	public void setLinkPdf(String linkPdf) {
		this.linkPdf = linkPdf;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public CredenciaisCobranca getCredenciaisCobranca() {
		return credenciaisCobranca;
	}
}
