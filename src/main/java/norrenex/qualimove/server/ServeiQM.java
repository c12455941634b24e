/*
 * Servlet that picks a handler from the "service" request parameter: node photo processing, route
 * calculation returned as JSON, or an HTML dump of routes and node links. init builds the shared
 * route manager mng, hands it the three data directory paths, loads the routes and gives every
 * node a random saturation. Each handler then reads that same manager for the rest of the
 * servlet's life.
 */
package norrenex.qualimove.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import norrenex.qualimove.data.ManageRQM;
import norrenex.qualimove.data.NodeQM;
import norrenex.qualimove.data.RouteQM;
import norrenex.qualimove.data.UtilRQM;
import norrenex.qualimove.image.CrtImagesQM;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server side main service, control requests from client and create responses
 * 
 */
@WebServlet(
description = "Serveis server QualiMove", urlPatterns = { "/ServeiQM" }, 
initParams = { @WebInitParam(name = "controlQM", value = "res")})
public class ServeiQM extends HttpServlet {
	private static final long serialVersionUID = -6861350955742009779L;

	// init uses it to echo each resolved data directory path to standard output.
	public void p(String s)
	//Used only for debugging
	{
		System.out.println(s);
	}

    // Main objects and default data
	/** server side routes manager */
    private ManageRQM mng;

    @Override
	public void init(ServletConfig config) throws ServletException {
		//Definir tot el que hem de fer inicialització
		super.init(config);

		// The three directory paths are handed to the manager before initRoutesServer is called.
		this.mng = new ManageRQM();
    	//Cal definir camí fitxers
		String stemp = getServletContext().getRealPath("/data/images/") + "/"; 
		p(stemp);
    	this.mng.setPathPhotos(stemp);
    	
		stemp = getServletContext().getRealPath("/data/relations/") + "/";
		p(stemp);
		this.mng.setPathRelations(stemp);

		stemp = getServletContext().getRealPath("/data/routes/") + "/";
		p(stemp);
		this.mng.setPathRoutes(stemp);

		//Carreguem les rutes
		try {
			this.mng.initRoutesServer();
			log("Rutes carregades");
			//Saturació aleatòria per a cada node
			for(RouteQM rqm:mng.getRoutes()) {
				for(NodeQM nd:rqm.getNodesQM()) {
					// Math.random gives a value in [0,1), so saturations change on every restart;
					// route reports them per node.
					nd.setSaturation(Math.random());
				}
			}
		} catch(Exception e) {
			System.err.println("Error load routes");
			// Wrapping the failure in ServletException makes init fail, so the container does not
			// put the servlet into service.
			throw new ServletException(e);
		}

	}
	
    /**
     * Redirect main request services (service parameter)
     */
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException
	{
		String option = "res"; //Per defecte "res"
		try {
			option = request.getParameter("service");
			// A missing or empty parameter falls back to "res", which matches no branch below and
			// gets a 403.
			if (option == null || option.length() == 0 ) option= "res";
		} catch (Exception e) { 
		}

		try {
			// Matching ignores case, so "Photo" or "ROUTE" also select a handler.
			if (option.equalsIgnoreCase("photo"))
				photo(request, response);
			else if (option.equalsIgnoreCase("route"))
				route(request, response);
			else if (option.equalsIgnoreCase("test"))
				rtest(request, response);
			else {
				response.sendError(HttpServletResponse.SC_FORBIDDEN); 
				response.flushBuffer();
			}
		} catch (IOException ioe) {
			log("error io:" + ioe);
			// Only IOExceptions thrown by a handler become a 500 here.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.flushBuffer();
		}
	}

	/**
	 * DEBUG (internal) mostrar rutes i connexions al més pur estil OUTPUT .NET ;)
	 */
	private void rtest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();

		out.write("<head></head><body>");
		out.write("<h2>Rutes i nodes</h2>");
		for(RouteQM rqm:mng.getRoutes()) {
			out.write("<p><b>Ruta: " + rqm.getDisplayName() + "</b></p><p>Nodes:");
			for(NodeQM nqm:rqm.getNodesQM()) {
				out.write(nqm.getDisplayName() + ", ");
			}
			out.write("</p><p></p>");
		}
		
		out.write("<h2>enllaços de nodes</h2>");
		for(RouteQM rqm:mng.getRoutes()) {
			out.write("<p><b>Ruta: " + rqm.getDisplayName() + "</b></p><p>");
			for(NodeQM nqm:rqm.getNodesQM()) {
				out.write(", " + nqm.getDisplayName());
				// Related nodes can belong to other routes, so each one is printed with its own
				// route's name.
				for(NodeQM nqme:nqm.getRelationNodes())
					out.write(" ->(" + nqme.getRoute().getDisplayName() + "::" + nqme.getDisplayName() + ")");
			}
			out.write("</p>");
		}
		
		out.write("</body>");
		out.flush();
		out.close();

	}

	/**
	 * Process the photo of a route node
	 */
	private void photo(HttpServletRequest request, HttpServletResponse response)
	{
		// Nothing is written to the response, so the client gets the same empty reply on success
		// or failure; errors only reach the log.
		String sRoute = null;
		String sNode = null;
		try {
			sRoute=request.getParameter("route");
			if (sRoute == null || sRoute.length() == 0 ) {
				throw new Exception("Missing parameter route");
			}
			sNode=request.getParameter("node");
			if (sNode == null || sNode.length() == 0 ) {
				throw new Exception("Missing parameter node");
			}
			
			// A new image helper is built on each request, all of them sharing the one manager.
			CrtImagesQM cimg = new CrtImagesQM(mng);

			cimg.processPhotoUrl(sRoute, sNode);
			
		} catch (MalformedURLException ex) {
			log("Error url photo:" + sRoute + "-" + sNode + "::" + ex);
		} catch (Exception ex) {
			log("ERROR process photo:" + sRoute + "-" + sNode + "::" + ex);
		}
	}

    /**
     * Process request to calculate route in JSON format
     */
	private void route(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		JSONObject jres = new JSONObject(), jad = null;
		JSONArray jares = new JSONArray();
		try {
		// A missing parameter makes parseDouble throw NullPointerException and bad text throws
		// NumberFormatException; both land in the catch below and give "error": true.
		double lato = Double.parseDouble(request.getParameter("latori"));
		double lngo = Double.parseDouble(request.getParameter("lngori"));
		double latd = Double.parseDouble(request.getParameter("latdest"));
		double lngd = Double.parseDouble(request.getParameter("lngdest"));
		//Distance in metres
		double warningDist = Double.parseDouble(request.getParameter("dist"))/1000D;
		
		log("ruta a fer::" + request.getParameter("latori") + "::" + request.getParameter("lngori") + "::" +
				request.getParameter("latdest") + "::" + request.getParameter("lngdest") + "::" + 
				request.getParameter("dist"));

		UtilRQM urqm = new UtilRQM(mng.getRoutes());

			// Only the first list of the result is used, taken as the ordered node list.
			ArrayList<ArrayList> aRoutes = urqm.getNodesRoute(lato, lngo, latd, lngd);
			ArrayList<NodeQM> aNodes = aRoutes.get(0);
			// A null or empty list gives "find_route": false with no "route" key, yet "error"
			// stays false.
			if (aNodes != null && aNodes.size() > 0 ) {
				// The list is stored destination first, so its last node is the one measured
				// against the origin.
				NodeQM ndo = aNodes.get(aNodes.size()-1), ndd = aNodes.get(0);

				double disto = urqm.distance(lato, lngo, ndo.getLatitude(), ndo.getLongitude());
				// warningDist is dist divided by 1000, so dist=500 compares disto against 0.5; the
				// flag is true only when strictly greater.
				if (disto > warningDist) {
					jres.put("far_origin", true);
				}
				else 
					jres.put("far_origin", false);
				double distd = urqm.distance(latd, lngd, ndd.getLatitude(), ndd.getLongitude());
				if (distd > warningDist) {
					jres.put("far_destination", true);
				}
				else 
					jres.put("far_destination", false);

				// aNodes runs destination to origin, so writing it in reverse puts the node checked
				// against the origin first in the JSON array and the one checked against the
				// destination last.
				int pos = 0;
				for(int i = aNodes.size() - 1; i >= 0 ;i--) {
					NodeQM nt = aNodes.get(i);
					jad = new JSONObject();
					jad.put("name", nt.getDisplayName());
					jad.put("description",nt.getRoute().getDisplayName() + " - " + nt.getDisplayName());
					jad.put("saturation",nt.getSaturation());
					jad.put("lat", nt.getLatitude());
					jad.put("lng", nt.getLongitude());
					jares.put(pos++, jad);
				}
				
				jres.put("find_route", true);
				jres.put("route", jares);
			}
			else {
				jres.put("find_route", false);
			}
			// Reached only when every step above succeeded, including the case where no route was
			// found.
			jres.put("error", false);
		} catch(Exception e) {
			this.log(e.toString(), e);
			jres.put("error", true);
		}

		// A JSON object is always written; if an exception came after some keys were put, those
		// keys stay next to "error": true.
		out.write(jres.toString());
		out.flush();
		out.close();

	}

}
