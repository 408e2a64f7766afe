/*
 * Manages payment-API charges (CobrancaEfi) for one screen and for a background update. It keeps
 * the search filters and result lists, and saves, updates and deletes charges through the
 * CobrancasEfi repository. Boleto PDFs are stored on the AdministracaoEmpresa record found by
 * CNPJ, and the Velejar methods put them there, clear them or open them. atualizarCobrancasBackEnd
 * asks the EfiPay SDK for the state of each open charge. For each one, consultarCobranca copies
 * back the status and links, clears the stored boleto, settles the linked receivable by writing a
 * Caixa entry, and saves the charge. Errors in the boleto methods open modal dialogs, while errors
 * from the API go to stderr.
 */
package br.com.galrivik.controle;

import br.com.efi.efisdk.EfiPay;
import br.com.efi.efisdk.exceptions.EfiPayException;
import br.com.galrivik.model.Caixa;
import br.com.galrivik.model.Cliente;
import br.com.galrivik.model.ContaReceber;
import br.com.galrivik.model.RotinaCobrancaCabecalhoEfi;
import br.com.galrivik.model.Usuario;
import br.com.galrivik.model.administracao.AdministracaoEmpresa;
import br.com.galrivik.model.cobranca.efi.CobrancaEfi;
import br.com.galrivik.repository.CaixaCabecalhos;
import br.com.galrivik.repository.Caixas;
import br.com.galrivik.repository.CobrancasEfi;
import br.com.galrivik.repository.ContasReceber;
import br.com.galrivik.repository.RotinaCobrancaCabecalhosEfi;
import br.com.galrivik.repository.Usuarios;
import br.com.galrivik.repository.administracao.AdministracaoEmpresas;
import br.com.galrivik.repository.filter.CobrancaFilter;
import br.com.galrivik.repository.filter.RotinaCobrancaCabecalhoFilter;
import br.com.galrivik.security.Logado;
import br.com.galrivik.util.OSValidator;
import br.com.galrivik.util.Stack;
import br.com.galrivik.viewDialog.AlertaAtencao;
import br.com.galrivik.viewDialog.AlertaErro;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class ControleCobrancaEfi {
	
	/**
	 * Charge being edited; salvar replaces it with the instance the repository returns.
	 */
	private CobrancaEfi cobrancaEdicao;
	private CobrancasEfi cobrancas;
	private RotinaCobrancaCabecalhosEfi rotinaCobrancaCabecalhos;
	/**
	 * Filled by localizar from cobrancaFilter; atualizarCobrancasBackEnd uses its own local list
	 * and leaves this one alone.
	 */
	private List<CobrancaEfi> cobrancaList;
	/**
	 * Not created in inicirVariaveis, so it stays null until localizarRotinas or the setter runs.
	 */
	private List<RotinaCobrancaCabecalhoEfi> rotinaCabecalhoList;
	private CobrancaFilter cobrancaFilter;
	private RotinaCobrancaCabecalhoFilter rotinaCobrancaCabecalhoFilter;
	private ContasReceber contasReceber;
	private Caixas caixas;
	private Usuarios usuarios;
	private AdministracaoEmpresas administracaoEmpresas;
    /**
     * Overwritten by each boleto method, so it only holds the company from the latest CNPJ lookup.
     */
    private AdministracaoEmpresa administracaoEmpresa;
    private CaixaCabecalhos caixaCabecalhos;
	
	public ControleCobrancaEfi(){
		// Created here before inicirVariaveis builds the other repositories.
		administracaoEmpresas = new AdministracaoEmpresas();
		inicirVariaveis();
	}


	/**
	 * Builds fresh repositories, filters and an empty charge list.
	 */
	private void inicirVariaveis(){
		cobrancaList = new ArrayList<>();
		cobrancaFilter = new CobrancaFilter();
		rotinaCobrancaCabecalhoFilter = new RotinaCobrancaCabecalhoFilter();
		cobrancas = new CobrancasEfi();
		rotinaCobrancaCabecalhos = new RotinaCobrancaCabecalhosEfi();
		usuarios = new Usuarios();
		contasReceber = new ContasReceber();
		caixas = new Caixas();
		caixaCabecalhos = new CaixaCabecalhos();
	}
	
	public List<Usuario> todosUsuarios(){
		return usuarios.buscarUsuarios();
	}
	
	/**
	 * Does nothing unless the client has automatic boleto sending turned on; if it does, the file
	 * bytes are stored on the client's company record as a pending boleto with its due date.
	 */
	public void enviarBoletoClienteVelejar(File f, Cliente cliente, Date vencimento){
		if(cliente.getEnvioBoletoAutomatico()){
			try {
				administracaoEmpresa = administracaoEmpresas.porCnpj(cliente.getCnpj());
				if(administracaoEmpresa!=null){
					InputStream is = new FileInputStream(f);
			        // The buffer is sized from the file length cast to int, and the whole file is
			        // read into memory at once.
			        byte[] bytes = new byte[(int) f.length()];
			        int offset = 0;
			        int numRead = 0;
			        // read may return fewer bytes than asked for, so the loop moves offset forward
			        // until the array is full or the stream ends (-1). For a 10,000-byte file, a
			        // first read of 8,192 leaves a second read for the remaining 1,808.
			        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			            offset += numRead;
			        }
			        administracaoEmpresa.setBoleto(bytes);
			        administracaoEmpresa.setBoletoPendente(true);
			        administracaoEmpresa.setVencimentoBoleto(vencimento);
			        is.close();
			        administracaoEmpresas.guardarSemConfirmacao(administracaoEmpresa);
				}else{
					AlertaAtencao atencao = new AlertaAtencao();
					atencao.setTpMensagem("Não foi possivel encontrar a empresa pelo cnpj: " + cliente.getCnpj());
					atencao.setModal(true);
					atencao.setLocationRelativeTo(null);
					atencao.setVisible(true);
				}
			} catch (Exception e) {
				AlertaErro atencao = new AlertaErro();
				atencao.setTpMensagem("Não foi possivel enviar o boleto para o servidor: " + Stack.getStack(e, null));
				atencao.setModal(true);
				atencao.setLocationRelativeTo(null);
				atencao.setVisible(true);
			}
		}
	}
	
	/**
	 * Clears the stored boleto, its pending flag and its due date. consultarCobranca also calls
	 * this, so a background update can open a dialog when the company is missing.
	 */
	public void removerBoletoServidorVelejar(Cliente cliente){
		try {
			administracaoEmpresa = administracaoEmpresas.porCnpj(cliente.getCnpj());
			if(administracaoEmpresa!=null){
		        administracaoEmpresa.setBoleto(null);
		        administracaoEmpresa.setBoletoPendente(false);
		        administracaoEmpresa.setVencimentoBoleto(null);
		        administracaoEmpresas.guardarSemConfirmacao(administracaoEmpresa);
			}else{
				AlertaAtencao atencao = new AlertaAtencao();
				atencao.setTpMensagem("Não foi possivel encontrar a empresa pelo cnpj: " + cliente.getCnpj());
				atencao.setModal(true);
				atencao.setLocationRelativeTo(null);
				atencao.setVisible(true);
			}
		} catch (Exception e) {
			AlertaErro atencao = new AlertaErro();
			atencao.setTpMensagem("Não foi possivel dar baixa no boleto no servidor: " + Stack.getStack(e, null));
			atencao.setModal(true);
			atencao.setLocationRelativeTo(null);
			atencao.setVisible(true);
		}
		
	}
	
	/**
	 * Writes the company's stored boleto to a fixed path, overwriting any earlier file, and opens
	 * it. If porCnpj finds no company, the dereference throws, and the catch shows that as an
	 * error dialog.
	 */
	public void getBoletoServidorVelejar(String cnpj){
		File f = null;
		try {
			administracaoEmpresa = administracaoEmpresas.porCnpj(cnpj);
			
			byte[] bytes = administracaoEmpresa.getBoleto();
			// Any system name other than "linux" or "mac os x" gets the Windows path.
			if(OSValidator.retornarSistema().equals("linux") || OSValidator.retornarSistema().equals("mac os x")){
				f = new File("/opt/GalriVik/documentos/boleto_pendente.pdf");
			}else{
				f = new File("c:\\GalriVik\\documentos\\boleto_pendente.pdf");			
			}
	        // The stream is closed before the viewer is started, so the file is complete when it
	        // opens.
	        try (FileOutputStream fos = new FileOutputStream(f)) {
	        	fos.write(bytes);
	        }
	        try{
		        if(OSValidator.retornarSistema().equals("linux") || OSValidator.retornarSistema().equals("mac os x")){
			        Desktop.getDesktop().open(new File("/opt/GalriVik/documentos/boleto_pendente.pdf"));
		        }else{
		        	Desktop.getDesktop().open(new File("c:\\GalriVik\\documentos\\boleto_pendente.pdf"));
		        }	        	
	        }catch(Exception e2){
	        	Runtime.getRuntime().exec("okular /opt/GalriVik/documentos/boleto_pendente.pdf");
	        }	        
		} catch (Exception e) {
			AlertaErro atencao = new AlertaErro();
			atencao.setTpMensagem("Não foi possivel exibir o boleto: " + Stack.getStack(e, null));
			atencao.setModal(true);
			atencao.setLocationRelativeTo(null);
			atencao.setVisible(true);
		}
	}
	
	
	/**
	 * Settles the charge's receivable by saving a Caixa entry for the full amount due. Then it
	 * marks the receivable paid, with a payment date and zero owed.
	 */
	public void quitarContaReceber(CobrancaEfi cobranca){
		ContaReceber contaReceber = null;
		try{
			// get(0) throws on an empty list; the catch leaves contaReceber null so nothing is
			// settled. A failed lookup is not caught here. Only the first linked receivable is settled.
			contaReceber = contasReceber.porCobrancaEfi(cobranca).get(0);
		}catch(IndexOutOfBoundsException e){
			// nenhuma conta vinculada à cobrança
		}
		
		if(contaReceber!=null){
			Caixa caixa = new Caixa();
			caixa.setContaReceber(contaReceber);
			caixa.setData(new Date());
			caixa.setPendente(false);
			caixa.setRetirada(false);
			caixa.setUsuario(Logado.getUsuario());
			caixa.setCliente(contaReceber.getCliente());
			caixa.setVendaCabecalho(contaReceber.getVendaCabecalho());
			// This reads valorDevido before it is zeroed further down, so the order matters. A
			// receivable owing 150.0 gives a Caixa of 150.0 and then a balance of 0.
			caixa.setValor(contaReceber.getValorDevido());
			// When the company requires an opened cash register, the entry is tied to the open
			// cash header of the current user. Otherwise it gets no header.
			if(Logado.getEmpresa().getAberturaCaixa()){
				caixa.setCaixaCabecalho(caixaCabecalhos.buscaCaixaCabecalhoAbertoPorUsuario(Logado.getUsuario()));
			}
			caixa.setEmpresa(Logado.getEmpresa());
			caixa.setPendente(false);
			caixa.setSinc(false);
			caixas.guardarSemConfirmacao(caixa);
			contaReceber.setDataPagamento(new Date());
			contaReceber.setQuitada(true);
			contaReceber.setValorDevido(0D);
			contaReceber.setSinc(false);
			contasReceber.guardarSemConfirmação(contaReceber);
		}
	}
	
	/**
	 * Removes every receivable linked to the charge, then the charge. A null or empty list just
	 * removes the charge.
	 */
	public void excluir(CobrancaEfi cobranca) {
		List<ContaReceber> contaReceberList = contasReceber.porCobrancaEfi(cobranca);
		if(contaReceberList!=null && contaReceberList.size()>0){
			for(int i=0;i<contaReceberList.size();i++){
				contasReceber.remover(contaReceberList.get(i));
			}
		}
		cobrancas.remover(cobranca);
	}
	
	public void localizar(){
		// Replaces the result list, using whatever cobrancaFilter holds at this point.
		cobrancaList = buscarCobranca(cobrancaFilter);
	}
	
	public void salvar(){
		// Stores the returned entity back, so later edits work on the persisted instance.
		cobrancaEdicao = cobrancas.guardar(cobrancaEdicao);
	}
	
	/**
	 * Saves without the confirming version used by salvar and returns the repository's result.
	 */
	public CobrancaEfi salvarSemConfimacao(CobrancaEfi cobranca){
		return cobrancas.guardarSemConfirmacao(cobranca);
	}
	
	/**
	 * Updates an existing charge and returns the repository's result.
	 */
	public CobrancaEfi atualizarSemConfimacao(CobrancaEfi cobranca){
		return cobrancas.atualizarSemConfirmacao(cobranca);
	}
	
	public List<CobrancaEfi> buscarCobranca(CobrancaFilter filtro){
		return cobrancas.filtrados(filtro);
	}
	
	
	public List<CobrancaEfi> getCobrancaList() {
		return cobrancaList;
	}

	public void setCobrancaList(List<CobrancaEfi> cobrancaList) {
		this.cobrancaList = cobrancaList;
	}

	public CobrancaFilter getCobrancaFilter() {
		return cobrancaFilter;
	}

	public void setCobrancaFilter(CobrancaFilter cobrancaFilter) {
		this.cobrancaFilter = cobrancaFilter;
	}
	
	public CobrancaEfi getCobrancaEdicao() {
		return cobrancaEdicao;
	}


	public void setCobrancaEdicao(CobrancaEfi cobrancaEdicao) {
		this.cobrancaEdicao = cobrancaEdicao;
	}
	
	public void localizarRotinas(){
		// Replaces the routine list, using the current rotinaCobrancaCabecalhoFilter.
		rotinaCabecalhoList = buscarRotinaCobranca(rotinaCobrancaCabecalhoFilter);
	}
	
	public List<RotinaCobrancaCabecalhoEfi> buscarRotinaCobranca(RotinaCobrancaCabecalhoFilter filtro){
		return rotinaCobrancaCabecalhos.filtrados(filtro);
	}
	
	public CobrancasEfi getCobrancas() {
		return cobrancas;
	}


	public void setCobrancas(CobrancasEfi cobrancas) {
		this.cobrancas = cobrancas;
	}


	public List<RotinaCobrancaCabecalhoEfi> getRotinaCabecalhoList() {
		return rotinaCabecalhoList;
	}

	public void setRotinaCabecalhoList(
			List<RotinaCobrancaCabecalhoEfi> rotinaCabecalhoList) {
		this.rotinaCabecalhoList = rotinaCabecalhoList;
	}	
	
	/**
	 * Saves a receivable through the same method quitarContaReceber uses.
	 */
	public ContaReceber salvarContaReceberSemConfirmacao(ContaReceber contaReceber){
		return contasReceber.guardarSemConfirmação(contaReceber);
	}
	
	/**
	 * Queries the API one charge at a time for the charges the repository reports as pending an
	 * update.
	 */
	public void atualizarCobrancasBackEnd(){
		List<CobrancaEfi> cobrancaList = cobrancas.pendentesAtualizacao();
		
		for (CobrancaEfi cobranca : cobrancaList) {
			// Skips charges that have no API id or are already marked canceled or paid, so
			// finished charges are not queried again.
			if (StringUtils.isNotBlank(cobranca.getChargeId()) && !cobranca.isCancelado() && !cobranca.isQuitado()) {
				consultarCobranca(cobranca);
			}
		}
	}
	
	/**
	 * Builds the SDK options from the charge's own credentials and calls detailCharge with its
	 * charge id. It copies the response fields onto the charge and then saves it.
	 */
	private void consultarCobranca(CobrancaEfi cobranca) {
	    JSONObject options = new JSONObject();
	    options.put("client_id", cobranca.getCredenciaisCobranca().getClientId());
	    options.put("client_secret", cobranca.getCredenciaisCobranca().getClientSecret());

	    byte[] certificadoBytes = cobranca.getCredenciaisCobranca().getCerticado();
	    if (certificadoBytes == null || certificadoBytes.length == 0) {
	        // Reported like an API error; this charge is left as it was and the run goes on.
	        System.err.println("Certificado não configurado nas credenciais da cobrança: " + cobranca.getChargeId());
	        return;
	    }

	    // The certificate goes to the SDK as raw bytes from the credentials record.
	    options.put("certificate", certificadoBytes);
	    options.put("sandbox", cobranca.getCredenciaisCobranca().isSandbox());
	    options.put("partner_token", "PARTNER_TOKEN_PLACEHOLDER");

	    HashMap<String, String> params = new HashMap<>();
	    params.put("id", cobranca.getChargeId());

	    try {
	        // A new client is built for each charge, because the credentials come from each
	        // charge.
	        EfiPay efi = new EfiPay(options);
	        JSONObject response = efi.call("detailCharge", params, new JSONObject());

	        // A response without "data" leaves the charge's fields as they were; the charge is
	        // still saved below.
	        if (response.has("data")) {
	            JSONObject dataObject = response.getJSONObject("data");

	            if (dataObject.has("status")) {
	                String statusValue = dataObject.getString("status");
	                // The status is stored exactly as returned. Any status other than "canceled"
	                // sets the canceled flag back to false.
	                cobranca.setStatus(statusValue);

	                if ("canceled".equals(statusValue)) {
	                    cobranca.setCancelado(true);
	                    removerBoletoServidorVelejar(cobranca.getCliente());
	                } else {
	                    cobranca.setCancelado(false);
	                }

	                // The paid flag is only ever set to true here, never reset, and only once the
	                // boleto is cleared and the linked receivable settled; if settling fails, the
	                // charge stays pending and is queried again on the next run.
	                if ("paid".equals(statusValue)) {
	                    removerBoletoServidorVelejar(cobranca.getCliente());
	                    quitarContaReceber(cobranca);
	                    cobranca.setQuitado(true);
	                }
	            }

	            // The link, barcode and pdf.charge are copied only when present; a missing key
	            // keeps the earlier value.
	            if (dataObject.has("link")) {
	                cobranca.setLinkBoleto(dataObject.getString("link"));
	            }

	            if (dataObject.has("barcode")) {
	                cobranca.setCodigoBarras(dataObject.getString("barcode"));
	            }
	            
	            if (dataObject.has("pdf")) {
	                JSONObject pdfObj = dataObject.getJSONObject("pdf");
	                if (pdfObj.has("charge")) {
	                    cobranca.setLinkPdf(pdfObj.getString("charge"));
	                }
	            }
	        }

	    } catch (EfiPayException e) {
	        System.err.println("Erro na API EfiPay - Código: " + e.getCode() + ", Erro: " + e.getError() + ", Descrição: " + e.getErrorDescription());
	    } catch (Exception e) {
	        System.err.println("Erro inesperado ao consultar cobrança: " + e.getMessage());
	        e.printStackTrace();
	    }

	    // Reached after a success or an error, but not by the early return for a missing
	    // certificate.
	    atualizarSemConfimacao(cobranca);
	}




}
