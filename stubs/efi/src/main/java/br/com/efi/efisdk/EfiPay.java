// Stand-in for the client class of Efí's Java SDK: authorizes with client_id/client_secret and calls
// the charge endpoint (detailCharge) over HTTP at the base URL of the system property "efi.url".
package br.com.efi.efisdk;

import br.com.efi.efisdk.exceptions.EfiPayException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

public class EfiPay {

	private final JSONObject options;
	private final HttpClient http = HttpClient.newHttpClient();
	/**
	 * In this stub the base URL comes from the efi.url system property; Efí's SDK picks it from
	 * the sandbox option.
	 */
	private final String baseUrl = System.getProperty("efi.url", "http://localhost:8085");

	public EfiPay(JSONObject options) {
		this.options = options;
	}

	public JSONObject call(String endpoint, Map<String, String> params, JSONObject body)
			throws EfiPayException, IOException, InterruptedException {
		// Only detailCharge works in this stub, and other endpoints throw
		// IllegalArgumentException, unlike Efí's SDK.
		if (!"detailCharge".equals(endpoint)) {
			throw new IllegalArgumentException("Endpoint não suportado: " + endpoint);
		}
		String token = autorizar().getString("access_token");
		HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/v1/charge/" + params.get("id")))
				.header("Authorization", "Bearer " + token).GET().build();
		return enviar(req);
	}

	private JSONObject autorizar() throws EfiPayException, IOException, InterruptedException {
		String basic = options.optString("client_id") + ":" + options.optString("client_secret");
		HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + "/v1/authorize"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("grant_type", "client_credentials").toString()))
				.build();
		return enviar(req);
	}

	private JSONObject enviar(HttpRequest req) throws EfiPayException, IOException, InterruptedException {
		HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		JSONObject json = new JSONObject(resp.body());
		if (resp.statusCode() >= 400) {
			throw new EfiPayException(json);
		}
		return json;
	}
}
