/*
 * Holds one point of a route: its names, coordinates, camera access settings, image-processing
 * settings kept as strings, and a saturation value with its limit. Each node belongs to one route
 * and is chained to its neighbours through previous and next links. A separate relation list links
 * it to nodes of other routes, and together these links form the graph that UtilRQM searches.
 * Equality and the text form are both built from the node name and its route's name, so lookups
 * and the search's visited set identify a node by that pair.
 */
package norrenex.qualimove.data;

import java.util.ArrayList;

public class NodeQM {

	private static final long serialVersionUID = -6861351235742009779L;
	private String name;
	private String displayName;
	private String namePattern;
	private String preName;
	private String urlCameraIP;
	private String userCameraIP;
	private String pwdCameraIP;
	private String photoProcess;
	private String parameterPhotoProcess;
	private double latitude;
	private double longitude;
	/**
	 * RouteQM.loadRouteQM sets these links in document order. The first node's previous link and
	 * the last node's next link stay null.
	 */
	private NodeQM previusNode;
	private NodeQM nextNode; 
	/**
	 * Cross-route links, which ManageRQM adds in both directions.
	 */
	private ArrayList<NodeQM> nodesR;
	private double saturation;
	private double limitSaturation;
	private RouteQM route;
	private long timeUpdate = 0;
	
	public NodeQM(RouteQM route){
		super();
		this.route = route;
		name = "initial";
		latitude = 0;
		longitude = 0;
		previusNode = null;
		nextNode = null;
		nodesR = new ArrayList<NodeQM>();
		limitSaturation = 0;
		saturation = 0;
	}
	public NodeQM(RouteQM route, String name){
		super();
		this.route = route;
		this.name = name;
		latitude = 0;
		longitude = 0;
		previusNode = null;
		nextNode = null;
		nodesR = new ArrayList<NodeQM>();
		limitSaturation = 0;
		saturation = 0;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public ArrayList<NodeQM> getRelationNodes() {
		return nodesR;
	}
	public void addRelationNode(NodeQM node) {
		// Uses equals, so a different object with the same node name and route name counts as
		// already present.
		if (!nodesR.contains(node)) {
			this.nodesR.add(node);
		}
	}
	public void setRelationNodes(ArrayList<NodeQM> nodesR) {
		this.nodesR = nodesR;
	}
	/**
	 * Reads and writes of saturation lock on this node, so a value set from one thread is seen
	 * whole by another.
	 */
	public synchronized double getSaturation() {
		return saturation;
	}
	public synchronized void setSaturation(double saturation) {
		this.saturation = saturation;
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
	public String getUrlCameraIP() {
		return urlCameraIP;
	}
	public void setUrlCameraIP(String urlCameraIP) {
		this.urlCameraIP = urlCameraIP;
	}
	public String getUserCameraIP() {
		return userCameraIP;
	}
	public void setUserCameraIP(String userCameraIP) {
		this.userCameraIP = userCameraIP;
	}
	public String getPwdCameraIP() {
		return pwdCameraIP;
	}
	public void setPwdCameraIP(String pwdCameraIP) {
		this.pwdCameraIP = pwdCameraIP;
	}
	public NodeQM getPreviusNode() {
		return previusNode;
	}
	public void setPreviusNode(NodeQM previusNode) {
		this.previusNode = previusNode;
	}
	public NodeQM getNextNode() {
		return nextNode;
	}
	public void setNextNode(NodeQM nextNode) {
		this.nextNode = nextNode;
	}
	public RouteQM getRoute() {
		return route;
	}
	public void setRoute(RouteQM route) {
		this.route = route;
	}
	public double getLimitSaturation() {
		return limitSaturation;
	}
	public void setLimitSaturation(double limitSaturation) {
		this.limitSaturation = limitSaturation;
	}
	public String getNamePattern() {
		return namePattern;
	}
	public void setNamePattern(String namePattern) {
		this.namePattern = namePattern;
	}
	public String getPreName() {
		return preName;
	}
	public void setPreName(String preName) {
		this.preName = preName;
	}
	public long getTimeUpdate() {
		return timeUpdate;
	}
	public void setTimeUpdate(long timeUpdate) {
		this.timeUpdate = timeUpdate;
	}
	public String getPhotoProcess() {
		return photoProcess;
	}
	public void setPhotoProcess(String photoProcess) {
		this.photoProcess = photoProcess;
	}
	public String getParameterPhotoProcess() {
		return parameterPhotoProcess;
	}
	public void setParameterPhotoProcess(String parameterPhotoProcess) {
		this.parameterPhotoProcess = parameterPhotoProcess;
	}
	/**
	 * Copies only the route, names and coordinates. The copy has no previous, next or relation
	 * links, and its saturation and limit are 0.
	 */
	public NodeQM cloneBasic(){
		NodeQM nd = new NodeQM(route, name);
		nd.setDisplayName(displayName);
		nd.setLatitude(latitude);
		nd.setLongitude(longitude);
		return nd;
	}
	/**
	 * Two nodes from different route objects are equal when both names match. UtilRQM relies on
	 * this when it looks nodes up with a freshly built probe node.
	 */
	@Override
	public boolean equals(Object nqm){
		if (nqm instanceof NodeQM){
			if ((this.getName().equals(((NodeQM)nqm).getName()) &&
				this.route.getName().equals(((NodeQM)nqm).getRoute().getName() ))){
				return true;
			}
		}
		return false;
	}
	/**
	 * UtilRQM uses this string as the visited key in its path search, so changing the format
	 * changes which nodes count as already visited.
	 */
	@Override
	public String toString(){
		return "Node: "+this.getName()+"  Name: "+ this.getDisplayName()+
				"  in Route: "+ this.getRoute().getName() +
				" Name:"+this.getRoute().getDisplayName();
	}
}
