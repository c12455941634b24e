/*
 * Loads every route file from one directory into an in-memory list. It then reads relation files
 * from a second directory and links nodes of different routes to each other in both directions.
 * initRoutesServer resets the list and passes the two configured paths to addRoutes. Routes must
 * be fully loaded before relations are read, because each relation is resolved by route and node
 * name against the routes already in the list. Callers share that list by reference through
 * getRoutes and setRoutes.
 */
package norrenex.qualimove.data;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManageRQM {

	private static final long serialVersionUID = -6886350955742009779L;
	private ArrayList<RouteQM> routes;
	private String pathPhotos;
	private String pathRelations;
	
	private String pathRoutes;

	public ManageRQM() {
		super();
	}

	public ArrayList<RouteQM> getRoutes() {
		return routes;
	}

	public void setRoutes(ArrayList<RouteQM> routes) {
		this.routes = routes;
	}

	public String getPathPhotos() {
		return pathPhotos;
	}

	public void setPathPhotos(String pathPhotos) {
		this.pathPhotos = pathPhotos;
	}

	
	public String getPathRelations() {
		return pathRelations;
	}

	public void setPathRelations(String pathRelations) {
		this.pathRelations = pathRelations;
	}
	
	public String getPathRoutes() {
		return pathRoutes;
	}

	public void setPathRoutes(String pathRoutes) {
		this.pathRoutes = pathRoutes;
	}

	/**
	 * Replaces any earlier list, so a second call reloads from scratch instead of adding
	 * duplicates. Both paths must be set first.
	 */
	public void initRoutesServer() throws Exception{
		routes = new ArrayList<RouteQM>();
		addRoutes(getPathRoutes(), getPathRelations());
	}

	/**
	 * Requires routes to be non-null, which initRoutesServer ensures. listFiles returns null when
	 * a path is not a readable directory, and that ends the load with an exception. Subdirectories
	 * are skipped.
	 */
	public void addRoutes(String dirFilesRoutes, String dirFilesRelations) 
	throws Exception{
        File folder = new File(dirFilesRoutes);
        File[] listOfFiles = folder.listFiles(); 
        if (listOfFiles == null ) throw new Exception("Err");
        for (File file : listOfFiles) {
            if (file.isFile()){
            	RouteQM r = new RouteQM(null);
            	int res = r.loadRouteQM(file);
            	// Route files that yield no nodes are dropped. A file that fails to parse throws
            	// and stops the whole load, including the relation pass.
            	if (res > 0) {
            		routes.add(r);
            	}
            }
        }
        folder = new File(dirFilesRelations);
        listOfFiles = folder.listFiles();
        if (listOfFiles == null ) throw new Exception("Err");
        for (File file : listOfFiles) {
            if (file.isFile()){
            	setRelations(file);
            }
        }
	}
	private void setRelations(File fileXml)throws Exception{
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbFactory.setXIncludeAware(false);
	    dbFactory.setExpandEntityReferences(false);
	    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    Document doc = dBuilder.parse(fileXml);
	    doc.getDocumentElement().normalize();
	    NodeList nList = doc.getElementsByTagName("nodeRelation");
	    for (int i=0; nList.getLength() > i; i++){
	    	Node nQM = nList.item(i);
	        if (nQM.getNodeType() == Node.ELEMENT_NODE) {
	        	Element eQM = (Element) nQM;
	        	// Each nodeRelation element names one node by its route and node name, and the
	        	// related node by relRoute and relNode. Names that match no loaded node are
	        	// ignored in fixNodesRelations.
	        	fixNodesRelations(
	        			eQM.getAttribute("route"), 
	                    eQM.getAttribute("node"), 
	                    eQM.getAttribute("relRoute"),
	                    eQM.getAttribute("relNode"));
	        }
	    }	
	}
	private void fixNodesRelations(String route1, String node1, 
			String route2, String node2){
		UtilRQM urqm = new UtilRQM(routes);
		NodeQM n1 = urqm.getNodeRouteByName(route1, node1);
		NodeQM n2 = urqm.getNodeRouteByName(route2, node2);
		if (n1 == null || n2 == null) {
			return;
		}
		// Linking both ways keeps relations symmetric. addRelationNode skips a node already
		// present, so a pair listed twice or in both directions is stored once.
		n1.addRelationNode(n2);
		n2.addRelationNode(n1);
	}
}
