package norrenex.qualimove.image;

import ij.ImagePlus;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import norrenex.qualimove.data.ManageRQM;
import norrenex.qualimove.data.NodeQM;
import norrenex.qualimove.data.UtilRQM;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * CLASS CrtImagesQM: acquires a camera photo, processes it against a pattern
 * and stores the resulting saturation value in the node
 *
 */
public class CrtImagesQM {

	private static final long serialVersionUID = -6861350955742067879L;
	
	private BufferedImage	imgPattern;
	private BufferedImage	imgReal;
	private JSONObject 		photoProcess;
	private JSONObject 		params;
	private ManageRQM		mng;
	
	/**
	 * This is 0xFF000000, a negative int, so comparisons against it with > or < work on signed
	 * packed ARGB values.
	 */
	private static final int black = Color.BLACK.getRGB();

/**
 * Constructor
 */	
	public CrtImagesQM() {
	}
	
/**
 * Constructor with parameter	
 * 
 * @param mng	ManageRQM	
 */		
	public CrtImagesQM(ManageRQM mng) {
		this.mng = mng;
	}
	
/**
 * Return the imgPattern
 * 
 * @return imgPattern	BufferedImage
 */	
	public BufferedImage getImgPattern() {
		return imgPattern;
	}

/**
 * Set the imgPattern
 * 
 * @param imgPatern	BufferedImage
 */	
	public void setImgPatern(BufferedImage imgPatern) {
		this.imgPattern = imgPatern;
	}

/**
 * Return the imgReal
 * 
 * @return imgReal BufferedImage
 */	
	public BufferedImage getImgReal() {
		return imgReal;
	}

/**
 * Set the imgReal
 * 
 * @param imgReal	BufferedImage
 */	
	public void setImgReal(BufferedImage imgReal) {
		this.imgReal = imgReal;
	}

/**
 * Load the imgPattern
 * 
 * @param file	String
 */	
	public void loadPattern(String file) throws IOException {
		this.imgPattern = ImageIO.read(new File(file));
	}

/**
 * Load the imgReal
 * 
 * @param file	String
 */	
	public void loadReal(String file) throws IOException {
		this.imgReal = ImageIO.read(new File(file));
	}
	
/**
 * Load the imgPattern and convert to 8 bits Grey
 * 
 * @param file	String
 */	
	public void loadPattern8BG(String file) throws IOException {
		this.imgPattern = convertImg(ImageIO.read(new File(file)),BufferedImage.TYPE_BYTE_GRAY);
	}

/**
 * Load the imgReal and convert to 8 bits Grey
 * 
 * @param file	String
 */	
	public void loadReal8BG(String file) throws IOException {
		this.imgReal = convertImg(ImageIO.read(new File(file)),BufferedImage.TYPE_BYTE_GRAY);
	}

	public JSONObject getPhotoProcess() {
		return photoProcess;
	}

	public void setPhotoProcess(JSONObject photoProcess) {
		this.photoProcess = photoProcess;
	}
	
	public JSONObject getParams() {
		return params;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	
/**
 * Process a camera photo acquiring from a url camera
 * 
 * @param sRoute	String
 * @param sNode		String
 */	
	public void processPhotoUrl(String sRoute, String sNode) throws MalformedURLException, IOException {
		processPhoto(sRoute, sNode, null);
	}

	
/**
 * Process a camera photo acquiring from a file
 * 
 * @param sRoute	String
 * @param sNode		String
 * @param file 		File
 */	
	public void processPhotoFile(String sRoute, String sNode, File file) throws MalformedURLException, IOException {
		processPhoto(sRoute, sNode, file);
	}
	
/**
 * Process a camera photo acquiring from a source depending 
 * if the file is or not valid
 * 
 * @param sRoute	String
 * @param sNode		String
 * @param file 		File
 */	
	public void processPhoto(String sRoute, String sNode, File file) throws MalformedURLException, IOException { 
		
		UtilRQM urqm = new UtilRQM(mng.getRoutes());
	   	NodeQM	node = urqm.getNodeRouteByName(sRoute, sNode);
	   	double saturation = 0.0;
	   	
	   	// Initialize JSON photoProcess and params
		JSONTokener tokener = new JSONTokener(node.getPhotoProcess());
		// Every key read below must exist in these JSON strings, otherwise org.json throws
		// JSONException.
		photoProcess = new JSONObject(tokener);
		tokener = new JSONTokener(node.getParameterPhotoProcess());
		params = new JSONObject(tokener);
	   	
		if (file != null) {	// Load the image from a file
			
			// ImageIO.read returns null when no reader accepts the data, and every later step then
			// fails on imgReal.
			this.imgReal = ImageIO.read(file);
		}
		else {				// Load the image from an IP address
			
		   	// Loads the image camera
		   	URL url = new URL(node.getUrlCameraIP());
			
		   	// Builds the basic authentication
		   	String userPassword = node.getUserCameraIP() + ":" + node.getPwdCameraIP();
		   	// The credentials are encoded with the platform default charset.
		   	String encoding = DatatypeConverter.printBase64Binary(userPassword.getBytes());
		   	URLConnection uc = url.openConnection();
		    uc.setRequestProperty("Authorization", "Basic " + encoding);

		    // Read from URL
			try (InputStream in = uc.getInputStream()) {
				this.imgReal= ImageIO.read(in);
			}
		}

		// Saves the original imgReal
		if (photoProcess.getBoolean("save_original_image")) {
			
			ImageIO.write(this.imgReal, "jpg",
					new File(mng.getPathPhotos() + node.getRoute().getPathState() 
							+ node.getPreName()
							+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()))
							+ "." + node.getRoute().getPhotoExtension()));
		}
		
		if (photoProcess.getBoolean("load_pattern")) {
			
			if (photoProcess.getBoolean("pattern_to_gray")) 
			{
				loadPattern8BG(mng.getPathPhotos() + node.getRoute().getPathPattern() 
						+ node.getNamePattern() + "." + node.getRoute().getPhotoExtension());
			} else {
				loadPattern(mng.getPathPhotos() + node.getRoute().getPathPattern() 
						+ node.getNamePattern() + "." + node.getRoute().getPhotoExtension());}
		}

		if (photoProcess.getBoolean("image_crop")) {
			
			cropImageInt();
		}
		
		if (photoProcess.getBoolean("apply_black_pattern_to_image")) {
			
			applyBlackPatternToImage();
		}
			
		// Gray conversion comes after the black pattern so masked pixels stay pure black.
		if (photoProcess.getBoolean("image_to_gray")) { 
			this.imgReal = convertImg(this.imgReal,BufferedImage.TYPE_BYTE_GRAY);
		}
		
		if (photoProcess.getBoolean("apply_sobel_to_image")) {
			
			// sobel returns a binary image, so later steps see only black and white.
			this.imgReal = sobel(this.imgReal);
		}
		
		// Any other type_process leaves the saturation at 0.0.
		if (photoProcess.getString("type_process").equals("fast")) {
			
			saturation = this.fastProc();
		}
		else if (photoProcess.getString("type_process").equals("particles")) {
			
			saturation = this.particlesProc();
		}
		
		node.setSaturation(saturation);
		
	}	
	
	public void cropImageInt() {
		
		// Crop before the pattern and fastProc steps, because both read imgReal at the pattern's
		// own (x, y). getSubimage shares pixels with the uncropped image and throws if the
		// rectangle leaves its bounds.
		this.imgReal = this.imgReal.getSubimage(photoProcess.getInt("crop_x"),
								photoProcess.getInt("crop_y"),
								photoProcess.getInt("crop_w"),
								photoProcess.getInt("crop_h"));
	}
	
/**
 * Convert a image
 * 
 * @param 	im		BufferedImage
 * @param	iType	int
 * 
 * @return BufferedImage
 */		
	public BufferedImage convertImg(BufferedImage im, int iType) {

		// Drawing into a new image of iType performs the colour conversion at the same size.
		BufferedImage imgGR = new BufferedImage(	im.getWidth(), 
													im.getHeight(),iType);
		
		Graphics g = imgGR.getGraphics();
        g.drawImage(im, 0, 0, null);
        g.dispose();
		return imgGR;
	}
	
	
/**
 * Convert a image size and type
 * 
 * @param 	im		BufferedImage
 * @param	width	int - width of the image
 * @param	height	int	- height of the image
 * @param	iType	int
 * 
 * @return BufferedImage
 */			
	public BufferedImage convertImg(BufferedImage im, int width, int height, int iType) {

		BufferedImage imgGR = new BufferedImage(	width, 
													height, iType);
		
		Graphics g = imgGR.getGraphics();
        // The source is scaled to width x height while drawing.
        g.drawImage(im, 0, 0, width, height, null);
        g.dispose();
		return imgGR;
	}
	
	/**
	 * Paint the imgReal with the imgPattern
	 * 
	 */
	public void applyBlackPatternToImage() {
		
		// The loop runs over the pattern's size, so imgReal must be at least that large. Writes go
		// straight into imgReal, and through a cropped subimage also into the uncropped image.
		for(int x=0; x < this.imgPattern.getWidth(); x++){			
			for(int y=0; y < this.imgPattern.getHeight(); y++){
				if(imgPattern.getRGB(x, y) == black) { // if pixel is black
					imgReal.setRGB(x, y, black);	
				}
			}
		}
	}
		
/**
 * Apply the simplified sobel formula
 * counts the number of pixels that have color
 * 
 * @param 	imgori - BufferedImage
 * 
 * @return 	int
 */		
	public int sobelCount(BufferedImage imgori){

		int res = 0;
		double[][] sobel_x = new double[][] { { -1, 0, 1 }, { -2, 0, 2 }, { -1, 0, 1 } };
		double[][] sobel_y = new double[][] { { -1, -2, -1 }, { 0, 0, 0 }, { 1, 2, 1 } };
		BufferedImage img = convertImg(imgori, BufferedImage.TYPE_BYTE_BINARY);
		
		// Output image
		BufferedImage imgs =  new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_BINARY);

		// The loop skips a one-pixel border, which stays black in the output. Images narrower or
		// shorter than 3 pixels give a count of 0.
		for (int x = 1; x <= img.getWidth() - 2; x++)
			for (int y = 1; y <= img.getHeight() - 2; y++) {
				double pixel_x = ((sobel_x[0][0] * img.getRGB(x - 1, y - 1))
						+ (sobel_x[0][1] * img.getRGB(x, y - 1))
						+ (sobel_x[0][2] * img.getRGB(x + 1, y - 1))
						+ (sobel_x[1][0] * img.getRGB(x - 1, y))
						+ (sobel_x[1][1] * img.getRGB(x, y))
						+ (sobel_x[1][2] * img.getRGB(x + 1, y))
						+ (sobel_x[2][0] * img.getRGB(x - 1, y + 1))
						+ (sobel_x[2][1] * img.getRGB(x, y + 1))
						+ (sobel_x[2][2] * img.getRGB(x + 1, y + 1)));

				double pixel_y = ((sobel_y[0][0] * img.getRGB(x - 1, y - 1))
						+ (sobel_y[0][1] * img.getRGB(x, y - 1))
						+ (sobel_y[0][2] * img.getRGB(x + 1, y - 1))
						+ (sobel_y[1][0] * img.getRGB(x - 1, y))
						+ (sobel_y[1][1] * img.getRGB(x, y))
						+ (sobel_y[1][2] * img.getRGB(x + 1, y))
						+ (sobel_y[2][0] * img.getRGB(x - 1, y + 1))
						+ (sobel_y[2][1] * img.getRGB(x, y + 1))
						+ (sobel_y[2][2] * img.getRGB(x + 1, y + 1)));

				int val = (int) (Math.sqrt((pixel_x * pixel_x) + (pixel_y * pixel_y)));
				
				imgs.setRGB(x, y, val);
				
				// On a binary image getRGB returns only black or white (-1), so > black means the
				// pixel was set white.
				if(imgs.getRGB(x, y) > black) { // if pixel is not black
					res++;
				}
			}
		return res;
	}

/**
 * Apply the sobel formula
 * 
 * @param 	imgori - BufferedImage
 * 
 * @return 	BufferedImage
 */		
	public BufferedImage sobel(BufferedImage imgori){

		double[][] sobel_x = new double[][] { { -1, 0, 1 }, { -2, 0, 2 }, { -1, 0, 1 } };
		double[][] sobel_y = new double[][] { { -1, -2, -1 }, { 0, 0, 0 }, { 1, 2, 1 } };
		BufferedImage img = convertImg(imgori, BufferedImage.TYPE_BYTE_BINARY);
		
		// Output image
		BufferedImage imgs =  new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_BINARY);

		// The one-pixel border is never written and stays black. The kernels are applied to packed
		// ARGB ints, and setRGB on a binary image keeps only black or white.
		for (int x = 1; x <= img.getWidth() - 2; x++)
			for (int y = 1; y <= img.getHeight() - 2; y++) {
				double pixel_x = ((sobel_x[0][0] * img.getRGB(x - 1, y - 1))
						+ (sobel_x[0][1] * img.getRGB(x, y - 1))
						+ (sobel_x[0][2] * img.getRGB(x + 1, y - 1))
						+ (sobel_x[1][0] * img.getRGB(x - 1, y))
						+ (sobel_x[1][1] * img.getRGB(x, y))
						+ (sobel_x[1][2] * img.getRGB(x + 1, y))
						+ (sobel_x[2][0] * img.getRGB(x - 1, y + 1))
						+ (sobel_x[2][1] * img.getRGB(x, y + 1))
						+ (sobel_x[2][2] * img.getRGB(x + 1, y + 1)));

				double pixel_y = ((sobel_y[0][0] * img.getRGB(x - 1, y - 1))
						+ (sobel_y[0][1] * img.getRGB(x, y - 1))
						+ (sobel_y[0][2] * img.getRGB(x + 1, y - 1))
						+ (sobel_y[1][0] * img.getRGB(x - 1, y))
						+ (sobel_y[1][1] * img.getRGB(x, y))
						+ (sobel_y[1][2] * img.getRGB(x + 1, y))
						+ (sobel_y[2][0] * img.getRGB(x - 1, y + 1))
						+ (sobel_y[2][1] * img.getRGB(x, y + 1))
						+ (sobel_y[2][2] * img.getRGB(x + 1, y + 1)));

				int val = (int) (Math.sqrt((pixel_x * pixel_x) + (pixel_y * pixel_y)));
				imgs.setRGB(x, y, val);
			}
		return imgs;
	}
	
/**
 * fastProc - comparison between an image and a pattern, getting the saturing value
 * 
 *	@return	double
 */		
	public double fastProc() {
		
		double res = 0.0;
		int tp = 0;
		int dif = 0;
		int tolerance = params.getInt("tolerance");
		
		// calculate total pixel sets
	   	for(int i=0; i < imgPattern.getWidth(); i++){			
			for(int j=0; j < imgPattern.getHeight(); j++){
				
				// Black pattern pixels are masked out and do not count. tp counts every other
				// pattern pixel, and dif counts those the photo reproduces.
				if(imgPattern.getRGB(i, j) != black) { // if pixel is not black
					tp++;
					
					// if the imgReal pixel matches the imgPattern pixel within the tolerance
					if((imgReal.getRGB(i, j) <= (imgPattern.getRGB(i, j)+tolerance)) && 
							(imgReal.getRGB(i, j) >= (imgPattern.getRGB(i, j)-tolerance))){
						dif++;}	
				}
			}
		}
		
		// The ratio is 0 when the pattern is all black or nothing matches. For example, tp=200,
		// dif=50 and multiplier=100 give 25.0.
		if(tp > 0 && dif > 0) {
			res = (double)dif / (double)tp;
		}
		return (res * params.getDouble("multiplier"));
	}
	
/**
 * particlesProc - get the particles in an image and assign a saturing value
 * 
 *	@return	double
 */		
	public double particlesProc() {
		
		double res = IJParticleAnalyze(	imgReal, 
				params.getDouble("minSize"), 
				params.getDouble("maxSize"), 
				params.getDouble("minCirc"), 
				params.getDouble("maxCirc"));
		
		res = res - params.getDouble("subtract_particles");
		// This can go below zero when fewer particles than subtract_particles are found. For
		// example, 30 found, subtract_particles=5 and maximun_number_particles=50 give 0.5.
		return res / params.getDouble("maximun_number_particles");
	}
	
/**
 * IJParticleAnalyze - get the particles in an image
 * 
 * @param 	im BufferedImage
 * @param	minSize - min particle size
 * @param	maxSize - max particle size
 * @param	minCirc - min circular value
 * @param	maxCirc - max circular value
 * 
 *	@return	int
 */		
	public int IJParticleAnalyze(
			BufferedImage im, 
			double minSize, 
			double maxSize,
			double minCirc,
			double maxCirc
			) {
		
		ResultsTable rt = new ResultsTable();
		ParticleAnalyzer pa = new ParticleAnalyzer(	ParticleAnalyzer.SHOW_NONE,	0, rt, 
				minSize, 					// size min
				maxSize, 					// size max
				minCirc, 					// circularity min
				maxCirc);					// circularity max
		ImagePlus imgp = new ImagePlus("ii",im);
		// The particle analyzer needs a thresholded image, and autoThreshold binarises the
		// processor in place before analysis.
		imgp.getProcessor().autoThreshold();
		pa.analyze(imgp, imgp.getProcessor());
		
		// With SHOW_NONE and no measurements, the table's row counter is the number of particles
		// accepted by the size and circularity limits.
		return rt.getCounter();

	}
}
