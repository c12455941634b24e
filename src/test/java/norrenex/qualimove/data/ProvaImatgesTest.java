package norrenex.qualimove.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the driver as its user does, in its own JVM from a folder holding img/, on made photos of
 * the size its crop box needs.
 */
public class ProvaImatgesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void driverPrintsTheSaturationOfEachPhoto() throws Exception {
		File img = tmp.newFolder("img");
		// Pattern: 100 black columns, the rest grey 100. Photo: grey 100, but grey 150 from the
		// middle of the crop box down, so half of the unmasked pattern pixels match.
		BufferedImage pattern = new BufferedImage(2487, 4112, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage photo = new BufferedImage(2519, 4160, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 2519; x++)
			for (int y = 0; y < 4160; y++) {
				if (x < 2487 && y < 4112)
					pattern.getRaster().setSample(x, y, 0, x < 100 ? 0 : 100);
				photo.getRaster().setSample(x, y, 0, y < 48 + 2056 ? 100 : 150);
			}
		ImageIO.write(pattern, "png", new File(img, "pattern180505-3.jpg"));
		ImageIO.write(photo, "png", new File(img, "IMG_20151229_180528.jpg"));
		for (String t : new String[] { "180553", "180557", "180600" })
			Files.copy(new File(img, "IMG_20151229_180528.jpg").toPath(),
					new File(img, "IMG_20151229_" + t + ".jpg").toPath());

		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), ProvaImatges.class.getName())
				.directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		assertEquals(out, 4, out.split("resultat::5\\.0\n", -1).length - 1);
		assertTrue(new File(tmp.getRoot(), "proves.jpg").isFile());
		assertEquals(true, tmp.getRoot().list((d, n) -> n.matches("imageTest\\d{14}\\.jpg")).length > 0);
	}
}
