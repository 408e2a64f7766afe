/*
 * Routine header entity with only a generated id; RotinaCobrancaCabecalhosEfi lists these rows in
 * id order.
 */
package br.com.galrivik.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

@Entity
public class RotinaCobrancaCabecalhoEfi {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
}
