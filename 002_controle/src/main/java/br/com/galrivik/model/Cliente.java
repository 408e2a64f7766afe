/*
 * Client entity whose CNPJ and automatic-boleto flag can only be read here, so both come from
 * stored rows.
 */
package br.com.galrivik.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

@Entity
public class Cliente {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String cnpj;
	private boolean envioBoletoAutomatico;

	public String getCnpj() {
		return cnpj;
	}

	public boolean getEnvioBoletoAutomatico() {
		return envioBoletoAutomatico;
	}
}
