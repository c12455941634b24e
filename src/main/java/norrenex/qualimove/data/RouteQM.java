/*
 * Represents a route as an ordered list of nodes, together with its own names, paths and photo
 * extension, and fills itself from an XML file. loadRouteQM first reads the route properties. It
 * then builds one node per node element in document order, linking each to the one before it so
 * the nodes form a single forward and backward chain. It returns the number of nodes held.
 * ManageRQM keeps a loaded route only when that count is above zero, and UtilRQM finds routes by
 * name through equals.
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

public class RouteQM{

	private static final long serialVersionUID = -6861350955742759779L;
	private ArrayList<NodeQM> nodesQM;
	private String name;
	private String displayName;
	private String pathPattern;
	private String pathState;
	private String photoExtension;
	
	/**
	 * Starts with an empty node list so addNodeQM can be called at once. The name is "initial"
	 * until it is set.
	 */
	public RouteQM() {
		super();
		this.nodesQM = new ArrayList<NodeQM>();
		name = "initial";
	}

	public RouteQM(String name) {
		super();
		this.nodesQM = new ArrayList<NodeQM>();
		this.name = name;
	}


	public ArrayList<NodeQM> getNodesQM() {
		return nodesQM;
	}

	public void setNodesQM(ArrayList<NodeQM> nodes) {
		this.nodesQM = nodes;
	}
	
	public void addNodeQM(NodeQM node){
		this.nodesQM.add(node);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getPathPattern() {
		return pathPattern;
	}
	public void setPathPattern(String pathPattern) {
		this.pathPattern = pathPattern;
	}
	public String getPathState() {
		return pathState;
	}
	public void setPathState(String pathState) {
		this.pathState = pathState;
	}
	public int loadRouteQM(String fileXml)
	throws Exception{
		return loadRouteQM(new File(fileXml));
	}
	public String getPhotoExtension() {
		return photoExtension;
	}
	public void setPhotoExtension(String photoExtension) {
		this.photoExtension = photoExtension;
	}
	/**
	 * Parsing is configured to reject external entities and XInclude. Every child element read
	 * below must be present: a missing one makes item(0) null and the call on it throws, so one
	 * incomplete node aborts the whole file.
	 */
	public int loadRouteQM(File fileXml) 
	throws Exception{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setXIncludeAware(false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	    Document doc = dBuilder.parse(fileXml);
	    doc.getDocumentElement().normalize();
	    NodeQM previusNode = null;
	    
	        // <properties>
	        NodeList nList = doc.getElementsByTagName("properties");
	        // Only the first properties element is read, and a document without one fails with an
	        // exception.
	        Node nQM = nList.item(0);
	        if (nQM.getNodeType() != Node.ELEMENT_NODE) {
	        	throw new Exception("Error in xml, missing element properties");
	        }        
	        Element eQM = (Element) nQM;
	        setName(eQM.getElementsByTagName("name").item(0).getTextContent());
	        setDisplayName(eQM.getElementsByTagName("displayName").item(0).getTextContent());
	        setPathPattern(eQM.getElementsByTagName("pathPattern").item(0).getTextContent());
	        setPathState(eQM.getElementsByTagName("pathState").item(0).getTextContent());
	        setPhotoExtension
	        	(eQM.getElementsByTagName("photoExtension").item(0).getTextContent());
	    	// </properties>
	    	// <nodes>
	        if (getNodesQM().size() != 0){
	        	setNodesQM(new ArrayList<NodeQM>());
	        }
	        // Matches node elements anywhere in the document, in document order, and that order
	        // sets the chain order.
	        nList = doc.getElementsByTagName("node");
	        // <node>....
	        for (int i=0; nList.getLength() > i; i++){
	        	nQM = nList.item(i);
	            if (nQM.getNodeType() == Node.ELEMENT_NODE) {
	            	eQM = (Element) nQM;
	            	NodeQM node = new NodeQM(this, 
	            			eQM.getElementsByTagName("name").item(0).getTextContent());
	            	node.setDisplayName
	            		(eQM.getElementsByTagName("displayName").item(0).getTextContent());
	            	Element subEQM = 
	            	         (Element) eQM.getElementsByTagName("coordenates").item(0);
	            	// Coordinates and the limit come from attributes. A value that is not a number
	            	// throws NumberFormatException.
	            	node.setLatitude
	            	   (Double.parseDouble(subEQM.getAttribute("latitude")) );
	            	node.setLongitude
	         	       (Double.parseDouble(subEQM.getAttribute("longitude")) );
            	    subEQM = (Element)eQM.getElementsByTagName("limitSaturation").item(0);
            	    node.setLimitSaturation
         	    	   (Double.parseDouble(subEQM.getAttribute("value")) );
	            	node.setNamePattern
	            	   (eQM.getElementsByTagName("namePhotoPattern").item(0).getTextContent());
	            	node.setPreName
		            	(eQM.getElementsByTagName("preNamePhotoState").item(0).getTextContent());
	            	node.setUrlCameraIP
		               (eQM.getElementsByTagName("urlCameraIP").item(0).getTextContent());        		       
	            	node.setUserCameraIP
		        	   (eQM.getElementsByTagName("userCameraIP").item(0).getTextContent());
	            	node.setPwdCameraIP
		        	   (eQM.getElementsByTagName("pwdCameraIP").item(0).getTextContent());
	            	
	            	node.setPhotoProcess
		            	   (eQM.getElementsByTagName("photoProcess").item(0).getTextContent());
	            	
	            	node.setParameterPhotoProcess
		            	   (eQM.getElementsByTagName("parameterPhotoProcess").item(0)
		            			   .getTextContent());
	            	node.setRoute(this);
	            	// previusNode holds the node from the previous iteration. For nodes a, b and c
	            	// this gives a.next=b, b.prev=a, b.next=c and c.prev=b, with a.prev and c.next
	            	// left null.
	            	node.setPreviusNode(previusNode);
	            	if (previusNode != null){
	            		previusNode.setNextNode(node);
	            	}
	            	previusNode = node;
	                addNodeQM(node);
	            }
	        }
	        // </node>
	        // </nodes>
		return getNodesQM().size();
	}
	@Override
	public boolean equals(Object rqm){
		if (rqm instanceof RouteQM){
			return this.getName().equals(((RouteQM)rqm).getName());
		}
		return false;
	}
}
