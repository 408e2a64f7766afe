/*
 * Runs a task on a remote server from an Ant build. The nested XML body is sent once in a PUT
 * request. Each 202 reply carries a pending id, which is polled by form POSTs after a pause of
 * fPingServerInterval ms until a 200 reply yields an XML result document. If the result root has a
 * taskId, a close POST follows. After that, root var children become project properties, and the
 * root status chooses between success handling (info log, resultProperty) and failure handling
 * (error log, failProperty, optional BuildException).
 */
package com.velvevo.scant.batch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.util.Base64Converter;
import org.apache.tools.ant.util.DOMElementWriter;
import org.apache.tools.ant.util.JAXPUtils;
import org.apache.tools.ant.util.XMLFragment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Extending XMLFragment makes Ant collect the task's nested elements into a DOM fragment, which
 * execute reads through getFragment().
 */
public class ScServerTask extends XMLFragment {
	
	protected static final boolean DEBUG = true;
	
	/**
	 * Copied into fPingServerInterval when each instance is created, so changing it later only
	 * affects tasks created afterwards.
	 */
	public static int sPingServerInterval = 3000;
	
	/**
	 * Fixed form body prefix for a status poll; execute appends the bytes of the pending id after
	 * it.
	 */
	protected static byte[] sPostContentGetStatus = new byte[]{
		'c', 'd', 'a', 'c', 't', 'i', 'o', 'n', '=', 'G', 'e', 't', 'S', 't', 'a', 't', 'u', 's', '&',
		't', 'a', 's', 'k', 'I', 'd', '='
	};
	/**
	 * Same layout as the poll prefix, used once to close a finished task by its id.
	 */
	protected static byte[] sPostContentClose = new byte[]{
		'c', 'd', 'a', 'c', 't', 'i', 'o', 'n', '=', 'C', 'l', 'o', 's', 'e', '&',
		't', 'a', 's', 'k', 'I', 'd', '='
	};
	
	protected URL fUrl = null;
	protected String fUser = null;
	protected String fPassword = null;
	protected File fLocalAutoLaunch = null;
	protected boolean fKillAtEnd = true;
	protected boolean fHaltOnError = true;
	protected boolean fVerbose = false;
	protected String fResultProperty;
	protected String fFailProperty = null;
	protected int fPingServerInterval = sPingServerInterval;
	
	
	
	/**
	 * @return the killAtEnd
	 */
	public boolean isKillAtEnd() {
		return fKillAtEnd;
	}

	/**
	 * @param pKillAtEnd the killAtEnd to set
	 */
	public void setKillAtEnd(boolean pKillAtEnd) {
		fKillAtEnd = pKillAtEnd;
	}

	/**
	 * @return the localAutoLaunch
	 */
	public File getLocalAutoLaunch() {
		return fLocalAutoLaunch;
	}

	/**
	 * @param pLocalAutoLaunch the localAutoLaunch to set
	 */
	public void setLocalAutoLaunch(File pLocalAutoLaunch) {
		fLocalAutoLaunch = pLocalAutoLaunch;
	}
	
	/**
	 * @return the password
	 */
	public String getPassword() {
		return fPassword;
	}

	/**
	 * @param pPassword the password to set
	 */
	public void setPassword(String pPassword) {
		fPassword = pPassword;
	}

	/**
	 * @return the url
	 */
	public URL getUrl() {
		return fUrl;
	}

	/**
	 * @param pUrl the url to set
	 */
	public void setUrl(URL pUrl) {
		fUrl = pUrl;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return fUser;
	}

	/**
	 * @param pUser the user to set
	 */
	public void setUser(String pUser) {
		fUser = pUser;
	}

	/**
	 * @return the pingServerInterval
	 */
	public int getPingServerInterval() {
		return fPingServerInterval;
	}

	/**
	 * @param pPingServerInterval the pingServerInterval to set
	 */
	public void setPingServerInterval(int pPingServerInterval) {
		// Zero or negative values are ignored and the previous interval is kept, so Thread.sleep
		// in execute never gets a negative argument, which it would reject.
		if(pPingServerInterval > 0){
			fPingServerInterval = pPingServerInterval;
		}
	}

	/**
	 * @return the resultProperty
	 */
	public String getResultProperty() {
		return fResultProperty;
	}

	/**
	 * @param pResultProperty the resultProperty to set
	 */
	public void setResultProperty(String pResultProperty) {
		fResultProperty = pResultProperty;
	}

	/**
	 * @return the failProperty
	 */
	public String getFailProperty() {
		return fFailProperty;
	}

	/**
	 * @param pFailProperty the failProperty to set
	 */
	public void setFailProperty(String pFailProperty) {
		fFailProperty = pFailProperty;
	}
	
	/**
	 * @return the haltOnError
	 */
	public boolean isHaltOnError() {
		return fHaltOnError;
	}

	/**
	 * @param pHaltOnError the haltOnError to set
	 */
	public void setHaltOnError(boolean pHaltOnError) {
		fHaltOnError = pHaltOnError;
	}

	/**
	 * @return the verbose
	 */
	public boolean isVerbose() {
		return fVerbose;
	}

	/**
	 * @param pVerbose the verbose to set
	 */
	public void setVerbose(boolean pVerbose) {
		fVerbose = pVerbose;
	}

	/**
	 * Send a PUT request with the task to the scenari server
	 * Loop on POST requests with the taskId while the server responds pending
	 * When the final result document is obtained, closes the task and reads its result datas
	 */
	public void execute(){
		if(fUrl == null && fLocalAutoLaunch == null){
			throw new BuildException("url or localAutoLaunch attribute is required", getLocation());
		}
		if(fUser != null && fPassword == null){
			throw new BuildException("password attribute is required if user is set", getLocation());
		}
		// Only the fragment's first child is sent, and it is cast to Element when written below,
		// so it must be an element node.
		Node vScTask = getFragment().getFirstChild();
		if(vScTask == null){
			throw new BuildException("No Scenari tasks declared", getLocation());
		}
		try{
			log(" [scserver] Starting", Project.MSG_INFO);
			
			String vEncodedAuth = null;
			if(fUser != null){
				// Basic credentials are user:password encoded with the platform charset, then
				// Base64; user "u" and password "p" give the header value "Basic dTpw".
				String vAuth = fUser + ":" + fPassword;
				vEncodedAuth = "Basic " + new Base64Converter().encode(vAuth.getBytes());
			}
			
			HttpURLConnection vConn = (HttpURLConnection)fUrl.openConnection();
			vConn.setDoInput(true);
			vConn.setDoOutput(true);
			vConn.setUseCaches(false);
			vConn.setRequestMethod("PUT");
			if(vEncodedAuth != null){
				vConn.setRequestProperty  ("Authorization", vEncodedAuth);
			}
			vConn.setRequestProperty("Content-Type", "text/xml"); 
			DOMElementWriter vDomWriter = new DOMElementWriter(true);
			// The body is serialized into a buffer first so its size is known and can go into a
			// request header, which has to be set before getOutputStream connects.
			ByteArrayOutputStream vBuf = new ByteArrayOutputStream(4096);
			vDomWriter.write((Element)vScTask, vBuf);
			vConn.setRequestProperty ("Lenght", Integer.toString(vBuf.size()));
			OutputStream vOut = vConn.getOutputStream();
			vBuf.writeTo(vOut);
			vOut.close();
			// A 200 reply ends here with the result Document; a 202 reply yields a pending id
			// String and enters the polling loop; any other code throws.
			Object vResult = xReadResponse(vConn);
			
			// Each pass sends a fresh POST carrying the latest id returned, so the server may hand
			// back a different id on each poll.
			while(vResult instanceof String){
				// The pause comes before every poll, including the first one right after the PUT.
				Thread.sleep(this.fPingServerInterval);
				String vId = (String)vResult;
				vConn = (HttpURLConnection)fUrl.openConnection();
				vConn.setDoInput(true);
				vConn.setDoOutput(true);
				vConn.setUseCaches(false);
				vConn.setRequestMethod("POST");
				if(vEncodedAuth != null){
					vConn.setRequestProperty  ("Authorization", vEncodedAuth);
				}
				vConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				byte[] vCt = new byte[sPostContentGetStatus.length + vId.length()];
				System.arraycopy(sPostContentGetStatus, 0, vCt, 0, sPostContentGetStatus.length);
				// Each char is narrowed to its low byte: 'A' (0x41) stays 0x41, while chars above
				// 0xFF lose their high bits.
				for(int i=0;i<vId.length();i++){
					vCt[i + sPostContentGetStatus.length] = (byte)vId.charAt(i);
				}
				vConn.setRequestProperty ("Lenght", Integer.toString(vCt.length));
				vOut = vConn.getOutputStream();
				vOut.write(vCt);
				vOut.close();
				vResult = xReadResponse(vConn);
			}
			Document vResultDoc = (Document)vResult;
			// getAttribute returns an empty string when the attribute is absent, so a result
			// without taskId skips the close request.
			String vId = vResultDoc.getDocumentElement().getAttribute("taskId");
			if(!vId.isEmpty()){
				// This asks the server to close the task. Only the response code is awaited, which
				// forces the request to be sent; the body is ignored and the connection released.
				vConn = (HttpURLConnection)fUrl.openConnection();
				vConn.setDoInput(true);
				vConn.setDoOutput(true);
				vConn.setUseCaches(false);
				vConn.setRequestMethod("POST");
				if(vEncodedAuth != null){
					vConn.setRequestProperty  ("Authorization", vEncodedAuth);
				}
				vConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				byte[] vCt = new byte[sPostContentClose.length + vId.length()];
				System.arraycopy(sPostContentClose, 0, vCt, 0, sPostContentClose.length);
				for(int i=0;i<vId.length();i++){
					vCt[i + sPostContentClose.length] = (byte)vId.charAt(i);
				}
				vConn.setRequestProperty ("Lenght", Integer.toString(vCt.length));
				vOut = vConn.getOutputStream();
				vOut.write(vCt);
				vOut.close();
				vConn.getResponseCode();
				vConn.disconnect();
			}

			String vStatus = vResultDoc.getDocumentElement().getAttribute("status");
			// A missing status attribute counts as failure, as does the value Failed; any other
			// value is treated as success.
			boolean vIsFailed = vStatus.isEmpty() || vStatus.equals("Failed");
			
			// Only direct element children named var are read; each sets the project property
			// named by its key attribute to its text content.
			for(Node vChild = vResultDoc.getDocumentElement().getFirstChild(); vChild != null; vChild = vChild.getNextSibling()){
				if(vChild.getNodeType() == Node.ELEMENT_NODE && vChild.getNodeName().equals("var")){
					String vName = ((Element)vChild).getAttribute("key");
					String vValue = ((Element)vChild).getTextContent();
					getProject().setProperty(vName, vValue);
				}
			}
			
			StringWriter vW = new StringWriter();
			// The root is written without an XML declaration and indented by one space per level;
			// this text is what gets logged and stored in the result or fail property.
			new DOMElementWriter(false).write(vResultDoc.getDocumentElement(), vW, 0, " ");
			String vRes = vW.toString();
			if(vIsFailed){
				log(vRes, Project.MSG_ERR);
				if(this.fFailProperty != null){
					getProject().setProperty(this.fFailProperty, vRes);
				}
				if(this.fHaltOnError){
					// This exception is raised inside the try, so it passes through the
					// BuildException handler below, which overwrites failProperty with the
					// exception's toString before rethrowing.
					throw new BuildException(vRes);
				}
			}else{
				if(this.fResultProperty != null){
					getProject().setProperty(this.fResultProperty, vRes);
				}
				log(vRes, Project.MSG_INFO);
			}
		}catch(BuildException e){
			e.printStackTrace();
			if(this.fFailProperty != null){
				getProject().setProperty(this.fFailProperty, e.toString());
			}
			if(this.fHaltOnError){
				throw e;
			}else{
				log(" [scserver] failed:\n"+e, Project.MSG_ERR);
			}
		}catch(Exception e){
			e.printStackTrace();
			if(this.fFailProperty != null){
				getProject().setProperty(this.fFailProperty, e.toString());
			}
			if(this.fHaltOnError){
				throw new BuildException(e);
			}else{
				log(" [scserver] failed:\n"+e, Project.MSG_ERR);
			}
		}
	}
	
	/**
	 * Reading the response code sends the request if it has not gone yet. A 200 reply is parsed as
	 * XML into a Document, a 202 reply returns the body as the pending id String, 401 and 403
	 * throw an access error, and other codes throw with the code in the message.
	 */
	protected Object xReadResponse(HttpURLConnection pConn) throws Exception{
		Object vResult = null;
		
		int vRespCode = pConn.getResponseCode();
		if (vRespCode == HttpURLConnection.HTTP_OK){
			InputStream vIn = pConn.getInputStream();
			vResult = JAXPUtils.getDocumentBuilder().parse(vIn);
			pConn.disconnect();
		}else  if (vRespCode == HttpURLConnection.HTTP_ACCEPTED){
			// The body is read to its end, whether or not a Content-Length is declared. The bytes
			// are decoded with the platform charset.
			InputStream vIn = pConn.getInputStream();
			vResult = new String(vIn.readAllBytes());
			if(isVerbose()){
				log(" [scserver] pending... Id=" + vResult, Project.MSG_INFO);
			}
			pConn.disconnect();
		}else{
			pConn.disconnect();
			switch(vRespCode){
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				case HttpURLConnection.HTTP_FORBIDDEN:
					throw new BuildException("Acces to Scenari Server forbidden. \nPlease authentify again...");
				default:
					throw new BuildException("Scenari Server response unknown ("+vRespCode+").");
			}
		}
		return vResult;
	}
	
	
	
	

}
