/*
 * Runs ServeiQM the way a servlet container would: start mocks a ServletContext whose getRealPath
 * resolves every path under a chosen folder, and init reads its data from there. call feeds
 * name/value pairs into a mocked request and captures the writer's text, and route wraps that to
 * ask service=route for JSON. PhotoServiceTest reuses all three helpers on its own data. The tests
 * check routing across the relation between the two lines, the far flags, the test page and the
 * 403 answer.
 */
package norrenex.qualimove.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * ServeiQM as the container joins it: init with a context whose getRealPath points at a web app
 * folder, then service(request, response). Uses the shipped data under src/main/webapp.
 */
public class ServeiQMTest {

	static final File WEBAPP = new File("src/main/webapp");

	static ServeiQM start(File webapp) throws ServletException {
		ServletContext ctx = mock(ServletContext.class);
		// Any path asked for is placed under the given folder, so a missing folder makes every
		// lookup point at files that do not exist.
		when(ctx.getRealPath(anyString())).thenAnswer(i -> new File(webapp, i.getArgument(0)).getPath());
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(ctx);
		ServeiQM servei = new ServeiQM();
		servei.init(config);
		return servei;
	}

	/** Calls service with the given name/value pairs and returns what was written. */
	static String call(ServeiQM servei, HttpServletResponse response, String... params) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Parameters are taken in pairs; a name with no value would overrun the array. Names not
		// given return null from the mock.
		for (int i = 0; i < params.length; i += 2)
			when(request.getParameter(params[i])).thenReturn(params[i + 1]);
		StringWriter out = new StringWriter();
		// The writer feeds a StringWriter directly, so the text is readable right after service
		// returns without a flush.
		when(response.getWriter()).thenReturn(new PrintWriter(out));
		servei.service(request, response);
		return out.toString();
	}

	static JSONObject route(ServeiQM servei, double lato, double lngo, double latd, double lngd, int dist)
			throws Exception {
		// Coordinates and the distance in metres are passed as strings, as a browser would send
		// them.
		return new JSONObject(call(servei, mock(HttpServletResponse.class), "service", "route",
				"latori", "" + lato, "lngori", "" + lngo, "latdest", "" + latd, "lngdest", "" + lngd,
				"dist", "" + dist));
	}

	@Test
	public void routeCrossesTheRelationInTravelOrder() throws Exception {
		// From node L1N1 to node L2N4: L1 up to L1N4, then through the relation to L2N1 onwards
		JSONObject res = route(start(WEBAPP), 41.3870, 2.1500, 41.4041, 2.1716, 100);
		assertTrue(res.getBoolean("find_route"));
		assertFalse(res.getBoolean("error"));
		assertFalse(res.getBoolean("far_origin"));
		assertFalse(res.getBoolean("far_destination"));
		JSONArray nodes = res.getJSONArray("route");
		// Eight names: L1 from Oest to Creu, then the relation to Creu Nord and on along L2 to
		// Muntanya.
		String[] expected = { "Parada Oest", "Parada Mercat", "Parada Escola", "Parada Creu",
				"Parada Creu Nord", "Parada Parc", "Parada Hospital", "Parada Muntanya" };
		assertEquals(expected.length, nodes.length());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], nodes.getJSONObject(i).getString("name"));
		assertEquals("Linia 2 - Parada Muntanya", nodes.getJSONObject(7).getString("description"));
		// The last node is the destination node itself, at the requested latitude.
		assertEquals(41.4041, nodes.getJSONObject(7).getDouble("lat"), 1e-9);
	}

	@Test
	public void farFlagsCompareEachEndWithItsOwnNode() throws Exception {
		// Origin about 111 m north of L1N1, destination on L2N4, dist 100 m
		JSONObject res = route(start(WEBAPP), 41.3880, 2.1500, 41.4041, 2.1716, 100);
		assertTrue(res.getBoolean("find_route"));
		// 0.001 degrees of latitude is about 111 m, more than the 100 m limit, while the
		// destination lies on its node.
		assertTrue(res.getBoolean("far_origin"));
		assertFalse(res.getBoolean("far_destination"));
	}

	@Test
	public void noRouteWhenNoNodeIsNearOrNoPairConnects() throws Exception {
		ServeiQM servei = start(WEBAPP);
		// Origin at 0,0 is far from every node, so no route is sought and the reply has no "route"
		// key.
		JSONObject far = route(servei, 0, 0, 41.4041, 2.1716, 100);
		assertFalse(far.getBoolean("find_route"));
		assertFalse(far.has("route"));
		// L2N4 back to L1N1: a route is followed only forwards, so nothing connects
		JSONObject back = route(servei, 41.4041, 2.1716, 41.3870, 2.1500, 100);
		assertFalse(back.getBoolean("find_route"));
		assertFalse(back.has("route"));
		// Nothing connecting is not an error: the error flag stays false.
		assertFalse(back.getBoolean("error"));
	}

	@Test
	public void testPageListsRoutesNodesAndLinks() throws Exception {
		String page = call(start(WEBAPP), mock(HttpServletResponse.class), "service", "test");
		assertTrue(page.contains("Ruta: Linia 1"));
		assertTrue(page.contains("Ruta: Linia 2"));
		assertTrue(page.contains("Parada Oest, Parada Mercat, Parada Escola, Parada Creu, "));
		assertTrue(page.contains("Parada Creu ->(Linia 2::Parada Creu Nord)"));
		assertTrue(page.contains("Parada Creu Nord ->(Linia 1::Parada Creu)"));
	}

	@Test
	public void missingOrUnknownServiceIsForbidden() throws Exception {
		ServeiQM servei = start(WEBAPP);
		HttpServletResponse none = mock(HttpServletResponse.class);
		// With no parameters getParameter("service") returns null, which the servlet answers with
		// 403.
		call(servei, none);
		verify(none).sendError(HttpServletResponse.SC_FORBIDDEN);
		HttpServletResponse unknown = mock(HttpServletResponse.class);
		call(servei, unknown, "service", "other");
		verify(unknown).sendError(HttpServletResponse.SC_FORBIDDEN);
	}

	@Test(expected = ServletException.class)
	public void initFailsWithoutTheDataFolder() throws Exception {
		// The folder does not exist, so init cannot load its data and must throw ServletException.
		start(new File("target/no-webapp"));
	}
}
