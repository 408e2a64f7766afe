/*
 * Credentials entity: client id, secret, a certificate stored as a large object, and a sandbox
 * flag, all read-only here.
 */
package br.com.galrivik.model.cobranca.efi;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

@Entity
public class CredenciaisCobranca {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String clientId;
	private String clientSecret;
	@Lob
	private byte[] certicado;
	private boolean sandbox;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public byte[] getCerticado() {
		return certicado;
	}

	public boolean isSandbox() {
		return sandbox;
	}
}
