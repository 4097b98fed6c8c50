package com.lorvinor.mvc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Runs the dispatcher in Jetty, as a web app registers it, once for each of its two classes.
 */
@RunWith(Parameterized.class)
public class CoreDispatchServletTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> servlets() {
		// Each row is one constructor argument, and the {0} name pattern puts the servlet class
		// into each test's name.
		return Arrays.asList(new Object[][] { { CoreDispatchServlet.class }, { CoreDispatchServlet22.class } });
	}

	private final Class<? extends Servlet> servletClass;
	private Server server;
	private String base;

	public CoreDispatchServletTest(Class<? extends Servlet> servletClass) {
		this.servletClass = servletClass;
	}

	@Before
	public void startJetty() throws Exception {
		// Port 0 lets the operating system choose a free port, read back at startup, so no test
		// depends on a fixed port.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/ctx");
		ServletHolder dispatcher = new ServletHolder(servletClass);
		// The init-param points the dispatcher at the config that names TestController.
		dispatcher.setInitParameter("coreConfigFilePath", "/yock-mvc-test.xml");
		context.addServlet(dispatcher, "/*");
		// The forward target: prints the request attributes it receives.
		context.addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// An attribute that was never set prints as "null".
				response.getWriter().print("who=" + request.getAttribute("who") + " n=" + request.getAttribute("n"));
			}
		}), "/show");
		server.setHandler(context);
		server.start();
		// Because base includes /ctx, every path passed to get is relative to the context.
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ctx";
	}

	@After
	public void stopJetty() throws Exception {
		server.stop();
	}

	private String get(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// HttpURLConnection throws on reading the body of an error status, so callers that expect
		// a non-200 code open their own connection.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	// The config of the init-param maps the path, less the context path, to the controller,
	// whose prefix joined to the method value gives the whole path.
	@Test
	public void configuredPathRoutesToControllerMethod() throws IOException {
		assertEquals("deep", get("/t/a/b"));
	}

	@Test
	public void controllerInstanceIsReusedAcrossRequests() throws IOException {
		// Only a reused instance keeps its count field, so the second call sees 2. A new instance
		// for each request would return 1 both times.
		assertEquals("1", get("/t/count"));
		assertEquals("2", get("/t/count"));
	}

	// Requests that reach a fresh dispatcher together still make only one instance.
	@Test
	public void requestsArrivingTogetherShareOneInstance() throws Exception {
		// made is static and shared by every test and both parameter runs, so only the difference
		// is checked.
		int before = TestController.made.get();
		// Eight threads for eight requests lets all of them be in flight during the controller's
		// 100 ms constructor.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> answers = new ArrayList<Future<String>>();
		for (int i = 0; i < 8; i++) {
			answers.add(pool.submit(() -> get("/t/hello?name=x")));
		}
		for (Future<String> answer : answers) {
			assertEquals("hello x", answer.get());
		}
		pool.shutdown();
		assertEquals(1, TestController.made.get() - before);
	}

	// A controller method that throws gives the client a server error, not an empty success.
	@Test
	public void controllerFailureGivesServerError() throws IOException {
		// The connection is opened directly because get would fail its 200 assertion. The next
		// request checks that serving continues after the failure.
		assertEquals(500, ((HttpURLConnection) new URL(base + "/t/fail").openConnection()).getResponseCode());
		assertEquals("hello dee", get("/t/hello?name=dee"));
	}

	@Test
	public void responseBodyStringIsWritten() throws IOException {
		assertEquals("hello ann", get("/t/hello?name=ann"));
	}

	@Test
	public void responseDispatchForwardsModelAsRequestAttributes() throws IOException {
		assertEquals("who=bob n=42", get("/t/view?name=bob&n=21"));
	}

	@Test
	public void responseVoidWritesItselfAndReturnIsDropped() throws IOException {
		assertEquals("wrote cy", get("/t/write?name=cy"));
	}

	@Test
	public void responseBodyWinsOverResponseDispatch() throws IOException {
		assertEquals("body wins", get("/t/both"));
	}

	// Each misconfiguration prints its YockMvcException, leaves the body empty, and the next
	// request is still served.
	@Test
	public void misconfigurationsAreReportedAndServingGoesOn() throws IOException {
		// Each row pairs a request path with text that the printed report must contain.
		String[][] cases = { { "/nope", "please config <controller-mappings>'s path" },
				{ "/ghost", "please config <controller-class>'s className" },
				{ "/plain", "PlainClass don't have @Controller annotation" },
				{ "/t/missing", "TestController don't have /t/missing" },
				{ "/t/number", "@ResponseBody must return java.lang.String" },
				{ "/t/notModel", "@ResponseDispatch must return ModelAndView" } };
		// The real stream is restored in finally, so a failed assertion doesn't leave later output
		// captured.
		PrintStream err = System.err;
		for (String[] c : cases) {
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setErr(new PrintStream(printed, true));
			try {
				// get has already required status 200, so each case must succeed with an empty
				// body.
				assertEquals(c[0], "", get(c[0]));
			} finally {
				System.setErr(err);
			}
			String report = printed.toString();
			assertTrue(c[0] + ": " + report, report.contains("YockMvcException") && report.contains(c[1]));
			// Runs after every case to show the dispatcher still serves normally.
			assertEquals("hello dee", get("/t/hello?name=dee"));
		}
	}
}
