package norrenex.qualimove.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import norrenex.qualimove.image.CrtImagesQM;

import org.junit.Test;

/**
 * Public calls with no caller inside the project: UtilRQM.getNodeMinDist, UtilRQM.distanceRouteEx
 * and CrtImagesQM.sobelCount.
 */
public class UtilRQMTest {

	static NodeQM node(RouteQM route, String name, double lat, double lng) {
		NodeQM nd = new NodeQM(route, name);
		nd.setLatitude(lat);
		nd.setLongitude(lng);
		route.addNodeQM(nd);
		return nd;
	}

	@Test
	public void publicCallsWithNoCaller() {
		RouteQM route = new RouteQM("R");
		NodeQM a = node(route, "A", 41.3870, 2.1500);
		NodeQM b = node(route, "B", 41.3870, 2.1572);
		UtilRQM urqm = new UtilRQM(new ArrayList<RouteQM>(Arrays.asList(route)));

		// nearest node within 1.6 km, or null
		assertSame(b, urqm.getNodeMinDist(41.3875, 2.1560));
		assertSame(a, urqm.getNodeMinDist(41.3870, 2.1490));
		assertNull(urqm.getNodeMinDist(41.4100, 2.1500));
		// on a node whose latitude makes the cosine round to just above 1
		NodeQM c = node(route, "C", 41.3907, 2.1500);
		assertSame(c, urqm.getNodeMinDist(41.3907, 2.1500));

		// path length: 0.0072 degrees of longitude at 41.387 N is about 601 m
		assertEquals(0.601, urqm.distanceRouteEx(new ArrayList<NodeQM>(Arrays.asList(a, b))), 0.002);
		assertEquals(0, urqm.distanceRouteEx(new ArrayList<NodeQM>(Arrays.asList(a))), 0);

		// edge pixels: none on a plain image; around a white 8x8 square, a band 2 pixels wide and
		// 6 long on each side (the corners cancel)
		CrtImagesQM cimg = new CrtImagesQM();
		BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		assertEquals(0, cimg.sobelCount(img));
		img.getGraphics().fillRect(5, 5, 8, 8);
		assertEquals(4 * 2 * 6, cimg.sobelCount(img));
	}
}
