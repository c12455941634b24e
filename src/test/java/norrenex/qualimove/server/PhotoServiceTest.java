/*
 * Drives service=photo end to end: setUp serves a fixed PNG frame over HTTP with Basic
 * authentication, writes a route file whose two nodes point at that server, and starts ServeiQM on
 * the temporary folder through ServeiQMTest.start. Each test then calls service=photo through
 * ServeiQMTest.call and reads the stored values back through service=route, so the saturation a
 * photo produces is only seen through the route reply. The second test takes its readings before
 * and after the calls, so it depends only on the photo calls leaving the readings unchanged.
 */
package norrenex.qualimove.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * service=photo through ServeiQM, on the test's own route data: node F (fast) and node P
 * (particles), both watched by a camera served here on an ephemeral loopback port.
 */
public class PhotoServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer camera;
	private ServeiQM servei;
	private File states;

	/**
	 * Step flags and crop box shared by both nodes; %s takes the process type, so F and P differ
	 * only in that value and their longitude.
	 */
	static final String STEPS = "{\"save_original_image\":true,\"load_pattern\":true,\"pattern_to_gray\":true,"
			+ "\"image_crop\":true,\"crop_x\":10,\"crop_y\":10,\"crop_w\":40,\"crop_h\":20,"
			+ "\"apply_black_pattern_to_image\":true,\"image_to_gray\":true,\"apply_sobel_to_image\":false,"
			+ "\"type_process\":\"%s\"}";
	/**
	 * The expected values in the first test come from these numbers: multiplier 10 scales the fast
	 * result, and subtract_particles 1 with maximun_number_particles 10 gives (3 - 1) / 10 for
	 * three dots.
	 */
	static final String PARAMS = "{\"tolerance\":6,\"multiplier\":10,\"minSize\":2.0,\"maxSize\":50.0,"
			+ "\"minCirc\":0.0,\"maxCirc\":1.0,\"subtract_particles\":1,\"maximun_number_particles\":10}";

	/**
	 * Builds one node element; the camera URL carries the port the server got in setUp, and the
	 * user and password must match the Authorization header the handler expects.
	 */
	static String node(String name, double lng, String type, int port) {
		return "<node><name>" + name + "</name><displayName>" + name + "</displayName>"
				+ "<coordenates latitude=\"41.0\" longitude=\"" + lng + "\"/><limitSaturation value=\"0.8\"/>"
				+ "<namePhotoPattern>pattern</namePhotoPattern><preNamePhotoState>" + name + "_</preNamePhotoState>"
				+ "<urlCameraIP>http://localhost:" + port + "/</urlCameraIP>"
				+ "<userCameraIP>cam</userCameraIP><pwdCameraIP>secret</pwdCameraIP>"
				+ "<photoProcess>" + String.format(STEPS, type) + "</photoProcess>"
				+ "<parameterPhotoProcess>" + PARAMS + "</parameterPhotoProcess></node>";
	}

	/** Sets the grey value of the w x h rectangle at (x0, y0). */
	static BufferedImage fill(BufferedImage im, int x0, int y0, int w, int h, int value) {
		for (int x = x0; x < x0 + w; x++)
			for (int y = y0; y < y0 + h; y++)
				im.getRaster().setSample(x, y, 0, value);
		return im;
	}

	static BufferedImage grey(int w, int h, int value) {
		return fill(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY), 0, 0, w, h, value);
	}

	@Before
	public void setUp() throws Exception {
		// Frame 60x40 of grey 100. In the crop (10,10,40,20) the lower half is 150 with three 2x2
		// black dots, so half of the pattern's unmasked pixels match and three particles remain.
		BufferedImage frame = fill(grey(60, 40, 100), 10, 20, 40, 10, 150);
		// Frame x 25, 32 and 40 map to crop columns 15, 22 and 30. These are past the pattern's 10
		// masked columns, and rows 22–23 fall in the crop's lower half, so the dots stay apart as
		// three particles.
		for (int dot : new int[] { 25, 32, 40 })
			fill(frame, dot, 22, 2, 2, 0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(frame, "png", png);
		String auth = "Basic " + Base64.getEncoder().encodeToString("cam:secret".getBytes());
		// Port 0 lets the system pick a free port; the real number is read back below and written
		// into the route file.
		camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		camera.createContext("/", ex -> {
			if (auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.sendResponseHeaders(200, png.size());
				ex.getResponseBody().write(png.toByteArray());
			} else
				ex.sendResponseHeaders(401, -1);
			// Closing the exchange ends the response; without it the client would wait for more
			// data.
			ex.close();
		});
		camera.start();
		int port = camera.getAddress().getPort();

		File data = tmp.newFolder("data");
		new File(data, "relations").mkdirs();
		new File(data, "routes").mkdirs();
		new File(data, "images/p").mkdirs();
		states = new File(data, "images/s");
		states.mkdirs();
		// Longitudes 2.0 and 2.001 at latitude 41 are about 84 m apart, which is within the 100 m
		// distance used in saturations().
		Files.writeString(new File(data, "routes/R.xml").toPath(), "<route><properties><name>R</name>"
				+ "<displayName>R</displayName><pathPattern>p/</pathPattern><pathState>s/</pathState>"
				+ "<photoExtension>png</photoExtension></properties><nodes>" + node("F", 2.0, "fast", port)
				+ node("P", 2.001, "particles", port) + "</nodes></route>");
		// Pattern 40x20: the first 10 columns black (masked), the rest grey 100
		ImageIO.write(fill(grey(40, 20, 100), 0, 0, 10, 20, 0), "png", new File(data, "images/p/pattern.png"));
		// Started only after the route and pattern files exist, so init reads them.
		servei = ServeiQMTest.start(tmp.getRoot());
	}

	@After
	public void tearDown() {
		// Frees the port after each test; a new server is made in the next setUp.
		camera.stop(0);
	}

	private void photo(String... params) throws Exception {
		ServeiQMTest.call(servei, mock(HttpServletResponse.class), params);
	}

	/** Saturations of F and P as service=route reports them. */
	private double[] saturations() throws Exception {
		// Index 0 is F and index 1 is P because the route from F's position to P's lists them in
		// that order.
		JSONArray nodes = ServeiQMTest.route(servei, 41.0, 2.0, 41.0, 2.001, 100).getJSONArray("route");
		return new double[] { nodes.getJSONObject(0).getDouble("saturation"),
				nodes.getJSONObject(1).getDouble("saturation") };
	}

	@Test
	public void fastAndParticlesStoreTheSaturationOfTheServedImage() throws Exception {
		photo("service", "photo", "route", "R", "node", "F");
		photo("service", "photo", "route", "R", "node", "P");
		double[] sat = saturations();
		// Crop rows 0–9 are grey 100 like the pattern, and rows 10–19 are not: 30 unmasked columns
		// × 10 rows = 300 of 600.
		assertEquals(0.5 * 10, sat[0], 1e-9); // 300 of 600 unmasked pixels match, multiplier 10
		assertEquals((3 - 1) / 10.0, sat[1], 1e-9); // 3 particles, less 1, over 10
		String[] saved = states.list();
		assertEquals(2, saved.length);
		// Each saved name is the node's prefix, 14 digits and the route's png extension; list
		// order is not fixed, so either node may come first.
		assertTrue(String.join(",", saved).matches("(F|P)_\\d{14}\\.png,(F|P)_\\d{14}\\.png"));
	}

	@Test
	public void missingParameterOrUnknownNodeChangesNothing() throws Exception {
		double[] before = saturations();
		photo("service", "photo", "route", "R");
		photo("service", "photo", "node", "F");
		photo("service", "photo", "route", "R", "node", "X");
		double[] after = saturations();
		assertEquals(before[0], after[0], 0);
		assertEquals(before[1], after[1], 0);
		// No state image is written when the call is rejected.
		assertEquals(0, states.list().length);
	}
}
