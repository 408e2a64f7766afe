package br.com.galrivik.controle;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.galrivik.model.ContaReceber;
import br.com.galrivik.model.Usuario;
import br.com.galrivik.model.cobranca.efi.CobrancaEfi;
import br.com.galrivik.repository.filter.CobrancaFilter;
import br.com.galrivik.security.Logado;
import stubs.efi.EfiApiServer;

/** Each job of ControleCobrancaEfi on the example data (exemplo/dados.sql) and the stand-in Efí API. */
class ControleCobrancaEfiTest {

	static final String URL = "jdbc:h2:mem:controle;DB_CLOSE_DELAY=-1";
	static EfiApiServer server;
	static final List<String> dialogos = new CopyOnWriteArrayList<>();
	ControleCobrancaEfi controle;

	@BeforeAll
	static void iniciar() throws Exception {
		System.setProperty("galrivik.db.url", URL);
		server = new EfiApiServer(0, Path.of("exemplo/cobrancas-efi.json"));
		server.start();
		System.setProperty("efi.url", "http://localhost:" + server.getPort());
		// Closes each dialog a path opens, keeping its text.
		Thread t = new Thread(() -> {
			while (true) {
				try {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog d && d.isShowing()) {
							dialogos.add(texto(d));
							SwingUtilities.invokeAndWait(d::dispose);
						}
					}
					Thread.sleep(50);
				} catch (Exception e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	static String texto(Container c) {
		for (Component x : c.getComponents()) {
			String s = x instanceof JTextArea a ? a.getText() : x instanceof Container k ? texto(k) : null;
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	@AfterAll
	static void parar() {
		server.stop();
	}

	@BeforeEach
	void carregar() throws Exception {
		sql("drop all objects");
		sql("runscript from ?", "exemplo/dados.sql");
		dialogos.clear();
		controle = new ControleCobrancaEfi();
		Usuario usuario = controle.todosUsuarios().get(0);
		Logado.setUsuario(usuario);
		Logado.setEmpresa(usuario.getEmpresa());
	}

	/** Runs one statement on the test database with the values as its parameters; a query gives its first column of the first row. */
	static String sql(String sql, Object... valores) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", ""); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				s.setObject(i + 1, valores[i]);
			}
			if (!s.execute()) {
				return null;
			}
			ResultSet rs = s.getResultSet();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static final String COBRANCAS = "select listagg(id || ':' || status || ':' || cancelado || ':' || quitado, ' ') within group (order by id) from CobrancaEfi";

	/** The example charge with this id (1 to 6). */
	CobrancaEfi cobranca(int id) {
		return controle.buscarCobranca(new CobrancaFilter()).get(id - 1);
	}

	@Test
	void todosUsuarios() {
		assertEquals(1, controle.todosUsuarios().size());
	}

	@Test
	void enviarBoletoClienteVelejar() throws Exception {
		File f = File.createTempFile("boleto", ".pdf");
		Files.write(f.toPath(), new byte[] {1, 2, 3});
		Date vencimento = new Date();
		controle.enviarBoletoClienteVelejar(f, cobranca(1).getCliente(), vencimento);
		assertEquals("010203:TRUE:" + new java.sql.Timestamp(vencimento.getTime()),
				sql("select rawtohex(boleto) || ':' || boletoPendente || ':' || vencimentoBoleto from AdministracaoEmpresa where id = ?", 1));
		// A client without automatic sending: nothing is stored, nothing is shown.
		controle.enviarBoletoClienteVelejar(f, cobranca(2).getCliente(), vencimento);
		assertEquals("255044462d312e340a", sql("select rawtohex(boleto) from AdministracaoEmpresa where id = ?", 2));
		assertTrue(dialogos.isEmpty());
		// An unknown CNPJ: the warning names it.
		controle.enviarBoletoClienteVelejar(f, cobranca(3).getCliente(), vencimento);
		assertEquals(List.of("Não foi possivel encontrar a empresa pelo cnpj: 77888999000100"), dialogos);
	}

	@Test
	void removerBoletoServidorVelejar() throws Exception {
		controle.removerBoletoServidorVelejar(cobranca(1).getCliente());
		assertEquals("1", sql("select count(*) from AdministracaoEmpresa where id = ? and boleto is null and not boletoPendente and vencimentoBoleto is null", 1));
	}

	@Test
	void getBoletoServidorVelejar() throws Exception {
		Path pdf = Path.of("/opt/GalriVik/documentos/boleto_pendente.pdf");
		Files.createDirectories(pdf.getParent());
		Files.deleteIfExists(pdf);
		controle.getBoletoServidorVelejar("11222333000181");
		assertEquals("%PDF-1.4\n", Files.readString(pdf));
		dialogos.clear();
		controle.getBoletoServidorVelejar("00000000000000");
		assertTrue(dialogos.get(0).startsWith("Não foi possivel exibir o boleto: java.lang.NullPointerException"));
	}

	@Test
	void quitarContaReceber() throws Exception {
		// No linked receivable: nothing is settled.
		controle.quitarContaReceber(cobranca(6));
		assertNull(sql("select id from Caixa"));
		// The cash entry records the amount due before it is zeroed, in the user's open cash header.
		controle.quitarContaReceber(cobranca(1));
		assertEquals("150.0:1:1:1:1:1:FALSE", sql("select valor || ':' || caixaCabecalho_id || ':' || cliente_id || ':' || vendaCabecalho_id"
				+ " || ':' || usuario_id || ':' || empresa_id || ':' || pendente from Caixa"));
		assertEquals("0.0:TRUE:FALSE:1", sql("select valorDevido || ':' || quitada || ':' || sinc || ':' || count(dataPagamento) from ContaReceber group by id"));
	}

	@Test
	void excluir() throws Exception {
		controle.excluir(cobranca(1));
		assertEquals("0:5", sql("select (select count(*) from ContaReceber) || ':' || count(*) from CobrancaEfi"));
	}

	@Test
	void localizarEBuscarCobranca() {
		controle.localizar();
		assertEquals(6, controle.getCobrancaList().size());
	}

	@Test
	void localizarEBuscarRotinas() {
		controle.localizarRotinas();
		assertEquals(2, controle.getRotinaCabecalhoList().size());
	}

	@Test
	void salvarComESemConfirmacao() throws Exception {
		controle.setCobrancaEdicao(new CobrancaEfi());
		controle.salvar();
		assertEquals(List.of("Cobrança salva com sucesso!"), dialogos);
		controle.salvarSemConfimacao(new CobrancaEfi());
		assertEquals("8", sql("select count(*) from CobrancaEfi"));
		CobrancaEfi cobranca = cobranca(2);
		cobranca.setStatus("settled");
		controle.atualizarSemConfimacao(cobranca);
		ContaReceber conta = new ContaReceber();
		conta.setValorDevido(12.5);
		controle.salvarContaReceberSemConfirmacao(conta);
		assertEquals("settled:12.5", sql("select status || ':' || (select valorDevido from ContaReceber where id = ?) from CobrancaEfi where id = ?", 100, 2));
		assertEquals(1, dialogos.size());
	}

	@Test
	void atualizarCobrancasBackEnd() throws Exception {
		// Charge 3, skipped for its missing chargeId, on credentials without a certificate.
		sql("insert into CredenciaisCobranca (id, clientId, sandbox) values (?, ?, ?)", 3, "Client_Id_loja", true);
		sql("update CobrancaEfi set credenciaisCobranca_id = ? where id = ?", 3, 3);
		controle.atualizarCobrancasBackEnd();
		// 1 paid: boleto cleared, receivable settled; 2 wrong credentials and 4 unknown at Efí: errors, saved as they
		// were; 3 no chargeId: skipped; 5 canceled; 6 waiting: link, barcode and PDF link applied.
		assertEquals("1:paid:FALSE:TRUE 2:new:FALSE:FALSE 3:new:FALSE:FALSE 4:new:FALSE:FALSE 5:canceled:TRUE:FALSE 6:waiting:FALSE:FALSE", sql(COBRANCAS));
		assertEquals("https://boleto.example/1006 36490.00019 00000.000000 01006.000001 1 98760000012000 https://boleto.example/1006.pdf",
				sql("select linkBoleto || ' ' || codigoBarras || ' ' || linkPdf from CobrancaEfi where id = ?", 6));
		assertEquals("0:0.0", sql("select (select count(boleto) from AdministracaoEmpresa) || ':' || valorDevido from ContaReceber"));
		assertEquals("150.0", sql("select valor from Caixa"));
		assertTrue(dialogos.isEmpty());
		// Charges already paid or cancelled are not queried again.
		sql("update CobrancaEfi set status = ? where id in (?, ?)", "x", 1, 5);
		controle.atualizarCobrancasBackEnd();
		assertEquals("x:x:1", sql("select listagg(status, ':') within group (order by id) || ':' || (select count(*) from Caixa) from CobrancaEfi where id in (?, ?)", 1, 5));
	}

	@Test
	void respostaIlegivelAindaSalvaACobranca() throws Exception {
		// A "pdf" that is no object fails after status and link are set: both are saved all the same.
		Path json = Files.createTempFile("efi", ".json");
		Files.writeString(json, "{'clients': {'Client_Id_loja': 'Client_Secret_loja'}, 'charges': {'1006': {'status': 'waiting', 'link': 'l', 'pdf': 'p'}}}");
		EfiApiServer outro = new EfiApiServer(0, json);
		outro.start();
		System.setProperty("efi.url", "http://localhost:" + outro.getPort());
		try {
			controle.atualizarCobrancasBackEnd();
		} finally {
			outro.stop();
			System.setProperty("efi.url", "http://localhost:" + server.getPort());
		}
		assertEquals("waiting:l", sql("select status || ':' || linkBoleto from CobrancaEfi where id = ?", 6));
	}

	@Test
	void certificadoAusenteNaoParaAExecucao() throws Exception {
		// Charge 2's credentials have no certificate: it is left as it was, the later charges are still queried.
		sql("update CredenciaisCobranca set certicado = ? where id = ?", null, 2);
		controle.atualizarCobrancasBackEnd();
		assertEquals("1:paid:FALSE:TRUE 2:new:FALSE:FALSE 3:new:FALSE:FALSE 4:new:FALSE:FALSE 5:canceled:TRUE:FALSE 6:waiting:FALSE:FALSE", sql(COBRANCAS));
	}

	@Test
	void contaNaoEncontradaDeixaACobrancaPendente() throws Exception {
		// The receivable's lookup fails: the paid charge 1 is not marked paid, so the next run settles it.
		sql("alter table ContaReceber rename to ContaReceberAusente");
		controle.atualizarCobrancasBackEnd();
		assertEquals("paid:FALSE", sql("select status || ':' || quitado from CobrancaEfi where id = ?", 1));
		sql("alter table ContaReceberAusente rename to ContaReceber");
		controle.atualizarCobrancasBackEnd();
		assertEquals("TRUE:150.0", sql("select quitado || ':' || (select valor from Caixa) from CobrancaEfi where id = ?", 1));
	}
}
