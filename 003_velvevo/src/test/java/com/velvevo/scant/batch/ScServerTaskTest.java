/*
 * Exercises the scserver task against an HTTP stub that is started once for the class on a free
 * port and requires credentials admin:secret. Some tests use instead a one-off server that streams
 * its reply. sUrl and the open sTask prefix are shared, and each test finishes the prefix with
 * attributes, a closing '>' and a body. The helpers build a new project per call in the per-test
 * temporary folder.
 */
package com.velvevo.scant.batch;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.velvevo.scant.AntRun;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.scenari.ScenariServer;

public class ScServerTaskTest {

	static HttpServer sServer;
	static String sUrl;
	static String sTask;

	@TempDir
	File fDir;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system choose a free port, and the actual port is read back for sUrl.
		sServer = ScenariServer.start(0, "admin:secret");
		sUrl = "http://127.0.0.1:" + sServer.getAddress().getPort() + "/";
		// The tag is left open so that each test can append a password and other attributes.
		sTask = "<scserver url='" + sUrl + "' user='admin' pingServerInterval='10' ";
	}

	@AfterAll
	static void stop() {
		sServer.stop(0);
	}

	Project run(String pTarget) throws Exception {
		return new AntRun(fDir, pTarget).run();
	}

	String fails(String pTarget) throws Exception {
		AntRun vAnt = new AntRun(fDir, pTarget);
		return assertThrows(BuildException.class, vAnt::run).getMessage();
	}

	@Test
	public void sendsTaskPollsAndSetsResultVars() throws Exception {
		// The publish element's attributes come back as the properties name and format, and the
		// whole result XML is stored in res.
		Project vProject = run(sTask + "password='secret' resultProperty='res'><publish name='book' format='pdf'/></scserver>");
		assertEquals("book", vProject.getProperty("name"));
		assertEquals("pdf", vProject.getProperty("format"));
		assertTrue(vProject.getProperty("res").contains("status=\"Done\""), vProject.getProperty("res"));
		// The task was closed: the server no longer knows its id.
		HttpURLConnection vConn = (HttpURLConnection) new URL(sUrl).openConnection();
		vConn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()));
		vConn.setDoOutput(true);
		// A DOTALL regex pulls the numeric taskId attribute out of the result XML, and a GetStatus
		// form body is then posted with the same credentials.
		vConn.getOutputStream().write(("cdaction=GetStatus&taskId=" + vProject.getProperty("res").replaceAll("(?s).*taskId=\"(\\d+)\".*", "$1")).getBytes());
		assertEquals(404, vConn.getResponseCode());
	}

	@Test
	public void failedResultSetsFailPropertyAndHaltsOnlyWithHaltOnError() throws Exception {
		// With haltOnError false the build continues. The failed result goes to failProperty, and
		// resultProperty stays unset.
		Project vProject = run(sTask + "password='secret' haltOnError='false' failProperty='err' resultProperty='res'><publish><part/></publish></scserver>");
		assertTrue(vProject.getProperty("err").contains("status=\"Failed\""), vProject.getProperty("err"));
		assertNull(vProject.getProperty("res"));
		// Under the default halting, the same failure ends the build and the result appears in the
		// exception message.
		assertTrue(fails(sTask + "password='secret'><publish><part/></publish></scserver>").contains("status=\"Failed\""));
	}

	@Test
	public void readsPendingIdSentInChunksWithoutLength() throws Exception {
		// A backlog of 0 means the system default.
		HttpServer vServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		vServer.createContext("/", pEx -> {
			String vBody = new String(pEx.getRequestBody().readAllBytes());
			boolean vPut = "PUT".equals(pEx.getRequestMethod());
			// A response length of 0 selects chunked encoding, so no Content-Length header is
			// sent.
			pEx.sendResponseHeaders(vPut ? 202 : 200, 0);
			try (OutputStream vOut = pEx.getResponseBody()) {
				// PUT gets 202, and the id arrives as '4' and then '2' in separate chunks, so the
				// client has to read to the end of the stream to get 42.
				if (vPut) {
					vOut.write('4');
					vOut.flush();
					vOut.write('2');
				} else {
					// Any other request, such as the status poll, gets a Done result that echoes
					// the request body back as var sent.
					vOut.write(("<result status='Done'><var key='sent'><![CDATA[" + vBody + "]]></var></result>").getBytes());
				}
			}
		});
		vServer.start();
		try {
			// No user attribute is given, so no password is required.
			Project vProject = run("<scserver url='http://127.0.0.1:" + vServer.getAddress().getPort() + "/' pingServerInterval='10'><a/></scserver>");
			assertEquals("cdaction=GetStatus&taskId=42", vProject.getProperty("sent"));
		} finally {
			vServer.stop(0);
		}
	}

	@Test
	public void checksAttributesAndAccess() throws Exception {
		// A missing url, a user without a password and a wrong password each fail the build with
		// their own message.
		assertEquals("url or localAutoLaunch attribute is required", fails("<scserver><a/></scserver>"));
		assertEquals("password attribute is required if user is set", fails(sTask + "><a/></scserver>"));
		assertTrue(fails(sTask + "password='wrong'><a/></scserver>").startsWith("Acces to Scenari Server forbidden"));
	}
}
