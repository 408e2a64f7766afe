// Stand-in for Efí's charges API: serves POST /v1/authorize (HTTP Basic client_id:client_secret) and
// GET /v1/charge/{id} (Bearer token) from a JSON file given at start:
// {"clients": {"<client_id>": "<client_secret>"}, "charges": {"<charge_id>": {...charge data...}}}.
// Unknown charges, bad tokens and wrong credentials get an Efí-style error body.
// Run: java -cp ... stubs.efi.EfiApiServer <port> <charges.json>
package stubs.efi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class EfiApiServer {

	private final HttpServer server;
	private final JSONObject dados;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public EfiApiServer(int port, Path arquivo) throws IOException {
		dados = new JSONObject(Files.readString(arquivo, StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/authorize", this::autorizar);
		server.createContext("/v1/charge/", this::cobranca);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void autorizar(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String[] cred = auth != null && auth.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)
				: new String[0];
		JSONObject clients = dados.optJSONObject("clients", new JSONObject());
		if (!"POST".equals(ex.getRequestMethod()) || cred.length != 2 || !cred[1].equals(clients.optString(cred[0], null))) {
			responder(ex, 401, erro(401, "invalid_client", "Credenciais inválidas: client_id ou client_secret incorretos."));
			return;
		}
		String token = UUID.randomUUID().toString();
		// Tokens stay valid until the server stops; the response says expires_in 600, but this
		// stub never expires them, unlike the Efí API.
		tokens.add(token);
		responder(ex, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 600));
	}

	private void cobranca(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
			responder(ex, 401, erro(401, "invalid_token", "Token de acesso inválido ou expirado."));
			return;
		}
		String id = ex.getRequestURI().getPath().substring("/v1/charge/".length());
		JSONObject charge = dados.optJSONObject("charges", new JSONObject()).optJSONObject(id);
		if (!"GET".equals(ex.getRequestMethod()) || charge == null) {
			responder(ex, 404, erro(3500010, "charge_not_found", "A cobrança " + id + " não existe."));
			return;
		}
		responder(ex, 200, new JSONObject().put("code", 200).put("data", charge));
	}

	private static JSONObject erro(int code, String error, String descricao) {
		return new JSONObject().put("code", code).put("error", error).put("error_description", descricao);
	}

	private static void responder(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		EfiApiServer s = new EfiApiServer(Integer.parseInt(args[0]), Path.of(args[1]));
		s.start();
		System.out.println("Efí stand-in em http://localhost:" + s.getPort());
	}
}
