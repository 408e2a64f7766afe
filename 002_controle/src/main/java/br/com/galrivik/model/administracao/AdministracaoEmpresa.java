/*
 * Company administration record, found by its CNPJ string, holding a stored boleto, a pending flag
 * and a due date. AdministracaoEmpresas looks it up by CNPJ and saves changes by merge.
 */
package br.com.galrivik.model.administracao;

import java.util.Date;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

@Entity
public class AdministracaoEmpresa {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String cnpj;
	@Lob
	private byte[] boleto;
	private boolean boletoPendente;
	private Date vencimentoBoleto;

	public byte[] getBoleto() {
		return boleto;
	}

	public void setBoleto(byte[] boleto) {
		this.boleto = boleto;
	}

	public void setBoletoPendente(boolean boletoPendente) {
		this.boletoPendente = boletoPendente;
	}

	public void setVencimentoBoleto(Date vencimentoBoleto) {
		this.vencimentoBoleto = vencimentoBoleto;
	}
}
