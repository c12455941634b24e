/*
 * Runs CrtImagesQM image processing on sample photos from the command line. main calls prova2,
 * which builds one route with one node in memory instead of loading XML. It attaches JSON
 * processing settings to the node and processes each of four photos through a manager holding that
 * route. prova1 exercises the same class step by step on a pattern and a photo.
 */
package norrenex.qualimove.data;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import norrenex.qualimove.image.CrtImagesQM;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ProvaImatges {

	public static void main(String[] args) throws Exception {
		prova2();
	}
	
	static void prova1() throws IOException {
		prova1Int("img/IMG_20151229_180531.jpg");
		prova1Int("img/IMG_20151229_180518.jpg");
		prova1Int("img/IMG_20151229_180602.jpg");
		prova1Int("img/IMG_20151229_180658.jpg");
	}
	
		
	static void prova1Int(String file) 
	throws IOException
	{
		// Each setting is given as a JSON object before the step that uses it: crop values before
		// cropImageInt, and tolerance and multiplier before fastProc.
		CrtImagesQM tr = new CrtImagesQM();
		tr.loadPattern8BG("img/pattern180505-3.jpg");
		tr.loadReal8BG(file);
		tr.setPhotoProcess(new JSONObject(new JSONTokener(
				"{\"crop_x\":32,\"crop_y\":48,\"crop_w\":2487,\"crop_h\":4112}")));
		tr.cropImageInt();
		tr.setParams(new JSONObject(new JSONTokener(
				"{\"tolerance\":6,\"multiplier\":10}")));		
		p("fast::"+tr.fastProc());
		
		p("fi aplicació");
	}
	
	static void prova2() 
	throws IOException
	{
		prova2Int("img/IMG_20151229_180528.jpg");
		prova2Int("img/IMG_20151229_180553.jpg");
		prova2Int("img/IMG_20151229_180557.jpg");
		prova2Int("img/IMG_20151229_180600.jpg");
	}
	static void prova2Int(String sFile) 
	throws IOException
	{	
		p("inici prova2");
		ManageRQM mng = new ManageRQM();
		RouteQM route = new RouteQM("NameRoute");
		route.setPathPattern("");
		route.setPathState("");
		route.setPhotoExtension("jpg");
		NodeQM node = new NodeQM(route, "NameNode");
		node.setNamePattern("img/pattern180505-3");
		node.setPreName("imageTest");
		node.setPhotoProcess("{\"save_original_image\":true,"+
		"\"load_pattern\":true,"+
		"\"pattern_to_gray\":true,"+
	    "\"image_crop\":true,"+
		"\"crop_x\":32,"+
	    "\"crop_y\":48,"+
	    "\"crop_w\":2487,"+
	    "\"crop_h\":4112,"+
	    "\"apply_black_pattern_to_image\":true,"+
	    "\"image_to_gray\":true,"+
	    "\"apply_sobel_to_image\":false,"+
	    "\"type_process\":\"fast\"}");
		node.setParameterPhotoProcess("{\"tolerance\":6,"+
	                              "\"multiplier\":10,"+
	                              "\"minSize\":2.0,"+
	                              "\"maxSize\":7.0,"+
	                              "\"minCirc\":0.0,"+
	                              "\"maxCirc\":0.64,"+
	                              "\"subtract_particles\":10,"+
	                              "\"maximun_number_particles\":500}");
		p(node.getPhotoProcess());
		p(node.getParameterPhotoProcess());
		// The node is added after its settings are filled in. The route and node names given here
		// are the same strings later passed to processPhotoFile.
		route.addNodeQM(node);
		ArrayList<RouteQM> ar = new ArrayList<RouteQM>();
		ar.add(route);
		mng.setRoutes(ar);
		mng.setPathPhotos("");
		CrtImagesQM tr = new CrtImagesQM(mng);		
		File f = new File(sFile);
		tr.processPhotoFile("NameRoute", "NameNode", f);
		// Every run writes to the same output file, so after prova2 only the last photo's image
		// remains.
		ImageIO.write(tr.getImgReal(), "jpg", new File("proves.jpg"));
		// Saturation is read from the node after processPhotoFile returns.
		p("resultat::"+node.getSaturation());
	}
	static void p(String s){
		System.out.println(s);
	}

}
