/*
 * Stands in for a Scenari server, as ScServerTask (003_velvevo) talks to it over HTTP:
 * a PUT of a task gives a new id and 202 with that id as body; a form POST with
 * cdaction=GetStatus&taskId=... answers 202 once, then 200 with the result document
 * <result taskId status> holding one <var key> per attribute of the task element;
 * cdaction=Close&taskId=... forgets the task. A task element with child elements is
 * one this stand-in cannot run: its status is "Failed". With user:password given,
 * every request needs them by Basic authentication, else 401.
 * Usage: java stubs.scenari.ScenariServer PORT [user:password]
 */
package stubs.scenari;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ScenariServer {

	/** Tasks received and not closed yet: id to result document. */
	protected final Map<String, Document> fTasks = new ConcurrentHashMap<>();
	/** Ids whose status was asked once already. */
	protected final Map<String, Boolean> fPolled = new ConcurrentHashMap<>();
	protected final AtomicInteger fNextId = new AtomicInteger();
	protected final String fAuth;

	public ScenariServer(String pUserPassword) {
		fAuth = pUserPassword == null ? null : "Basic " + Base64.getEncoder().encodeToString(pUserPassword.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts a server on the loopback port pPort (0: any free port); pUserPassword may be null. */
	public static HttpServer start(int pPort, String pUserPassword) throws IOException {
		ScenariServer vSc = new ScenariServer(pUserPassword);
		HttpServer vServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
		vServer.createContext("/", vSc::handle);
		vServer.start();
		return vServer;
	}

	public static void main(String[] pArgs) throws IOException {
		HttpServer vServer = start(Integer.parseInt(pArgs[0]), pArgs.length > 1 ? pArgs[1] : null);
		System.out.println("Scenari stand-in on http://127.0.0.1:" + vServer.getAddress().getPort() + "/");
	}

	protected void handle(HttpExchange pEx) throws IOException {
		try {
			byte[] vBody = pEx.getRequestBody().readAllBytes();
			if (fAuth != null && !fAuth.equals(pEx.getRequestHeaders().getFirst("Authorization"))) {
				pEx.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"scenari\"");
				send(pEx, 401, "");
			} else if ("PUT".equals(pEx.getRequestMethod())) {
				String vId = Integer.toString(fNextId.incrementAndGet());
				fTasks.put(vId, run(vId, vBody));
				send(pEx, 202, vId);
			} else if ("POST".equals(pEx.getRequestMethod())) {
				Map<String, String> vForm = new HashMap<>();
				for (String vPair : new String(vBody, StandardCharsets.UTF_8).split("&")) {
					int vEq = vPair.indexOf('=');
					if (vEq > 0) vForm.put(URLDecoder.decode(vPair.substring(0, vEq), StandardCharsets.UTF_8), URLDecoder.decode(vPair.substring(vEq + 1), StandardCharsets.UTF_8));
				}
				String vId = vForm.get("taskId");
				Document vResult = vId == null ? null : fTasks.get(vId);
				if (vResult == null) {
					send(pEx, 404, "Unknown task " + vId);
				} else if ("GetStatus".equals(vForm.get("cdaction"))) {
					if (fPolled.put(vId, Boolean.TRUE) == null) {
						send(pEx, 202, vId);
					} else {
						ByteArrayOutputStream vOut = new ByteArrayOutputStream();
						Transformer vTr = TransformerFactory.newInstance().newTransformer();
						vTr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
						vTr.transform(new DOMSource(vResult), new StreamResult(vOut));
						pEx.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
						send(pEx, 200, vOut.toString(StandardCharsets.UTF_8));
					}
				} else if ("Close".equals(vForm.get("cdaction"))) {
					fTasks.remove(vId);
					fPolled.remove(vId);
					send(pEx, 200, "");
				} else {
					send(pEx, 400, "Unknown cdaction");
				}
			} else {
				send(pEx, 405, "");
			}
		} catch (Exception e) {
			send(pEx, 500, e.toString());
		}
	}

	/**
	 * Runs the task sent: one var per attribute of the task element (key: attribute name, text: its
	 * value), status "Done"; a body that is no XML or a task with child elements gives "Failed".
	 */
	protected Document run(String pId, byte[] pTask) throws Exception {
		DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
		vFactory.setNamespaceAware(true);
		Document vResult = vFactory.newDocumentBuilder().newDocument();
		Element vRoot = vResult.createElement("result");
		vRoot.setAttribute("taskId", pId);
		vResult.appendChild(vRoot);
		Element vTask;
		try {
			vTask = vFactory.newDocumentBuilder().parse(new ByteArrayInputStream(pTask)).getDocumentElement();
		} catch (Exception e) {
			vRoot.setAttribute("status", "Failed");
			vRoot.setAttribute("error", e.toString());
			return vResult;
		}
		for (Node vChild = vTask.getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
			if (vChild.getNodeType() == Node.ELEMENT_NODE) {
				vRoot.setAttribute("status", "Failed");
				vRoot.setAttribute("error", "Cannot run task '" + vTask.getTagName() + "': unexpected element '" + vChild.getNodeName() + "'");
				return vResult;
			}
		}
		NamedNodeMap vAtts = vTask.getAttributes();
		for (int i = 0; i < vAtts.getLength(); i++) {
			Element vVar = vResult.createElement("var");
			vVar.setAttribute("key", vAtts.item(i).getNodeName());
			vVar.setTextContent(vAtts.item(i).getNodeValue());
			vRoot.appendChild(vVar);
		}
		vRoot.setAttribute("status", "Done");
		return vResult;
	}

	protected static void send(HttpExchange pEx, int pCode, String pBody) throws IOException {
		byte[] vBytes = pBody.getBytes(StandardCharsets.UTF_8);
		pEx.sendResponseHeaders(pCode, vBytes.length == 0 ? -1 : vBytes.length);
		try (OutputStream vOut = pEx.getResponseBody()) {
			vOut.write(vBytes);
		}
	}
}
