/*
 * Answers lookup and path questions over a shared list of routes. It finds a node by route and
 * node names, finds the nodes nearest a point, and searches for a chain of nodes from near an
 * origin to near a destination. The path search walks each route's next links and jumps across
 * relation links. getNodesRoute ranks the paths it finds first by the gap to the two points and
 * then by total length.
 */
package norrenex.qualimove.data;

import java.util.ArrayList;

public class UtilRQM {

	private static final long serialVersionUID = -6886352455985009779L;
	private ArrayList<RouteQM> routes;
	
	public UtilRQM(ArrayList<RouteQM> arqm) {
		super();
		routes = arqm;
	}

	public ArrayList<RouteQM> getRoutes() {
		return routes;
	}

	public void setRoutes(ArrayList<RouteQM> routes) {
		this.routes = routes;
	}
	
	/**
	 * The probes rely on equals: RouteQM compares names, and NodeQM compares node and route names.
	 * Returns null when either name is not found.
	 */
	public NodeQM getNodeRouteByName(String route, String node){
		NodeQM resNode = null;
		RouteQM ro = new RouteQM(route);
		if (routes.contains(ro)){
			RouteQM rt = routes.get(routes.indexOf(ro));
			NodeQM nq = new NodeQM(rt, node);
			if (rt.getNodesQM().contains(nq)) {
				resNode = rt.getNodesQM().get(rt.getNodesQM().indexOf(nq));
			}
		}
		return resNode;
	}
	
	// great-circle distance in kilometres
	public double distance(double lat1, double lng1, double lat2, double lng2) {
	    double la1 = Math.toRadians(lat1);
	    double la2= Math.toRadians(lat2);
	    // Math.min keeps rounding just above 1 from making acos return NaN. For identical points
	    // the sum is 1, so the result is 0.
	    return 
	    	6372.795477598 * Math.acos( Math.min(1D, Math.sin(la1) * Math.sin(la2) + Math.cos(la1)*Math.cos(la2)*
	    			Math.cos(Math.toRadians(lng1) - Math.toRadians(lng2))) );
	}
	
	public NodeQM getNodeMinDist(double lat, double lng){
		NodeQM res = null;
		// Only nodes within 1.6 of the point are considered. Because the test is <=, a later node
		// at an equal distance wins. Returns null when no node is that close.
		double dist = 1.6;
		double rdist = 0;
	    for (RouteQM rd : routes) {
			for (NodeQM nd : rd.getNodesQM()){
				rdist = distance(lat,lng,nd.getLatitude(),nd.getLongitude());
				if (rdist <= dist) {
					dist = rdist;
					res = nd;
				}
			}
	    }
		return res;
	}

	/**
	 * Fills both caller lists in one scan. A node is added when it is at least as close as the
	 * best so far, replacing any node of the same route. For example, A at 1.0, then B at 1.2,
	 * then B' at 0.5 leaves [A, B'].
	 */
	public void get2NodeMinDist(double lat, double lng, ArrayList<NodeQM> ndqm,
			double latd, double lngd, ArrayList<NodeQM> ndqmd){
		double dist = 1.6;
		double distd = 1.6;
		double rdist = 0;
		double rdistd = 0;
	    for (RouteQM rd : routes) {
			for (NodeQM nd : rd.getNodesQM()){
				rdist = distance(lat,lng,nd.getLatitude(),nd.getLongitude());
				rdistd = distance(latd,lngd,nd.getLatitude(),nd.getLongitude());
				if (rdist <= dist) {
					dist = rdist;
					for (NodeQM ndc : ndqm){
						if (ndc.getRoute().getName().equals(nd.getRoute().getName())){
							ndqm.remove(ndc);
							break;
						}
					}
					ndqm.add(nd);
				}
				if (rdistd <= distd) {
					distd = rdistd;
					for (NodeQM ndc : ndqmd){
						if (ndc.getRoute().getName().equals(nd.getRoute().getName())){
							ndqmd.remove(ndc);
							break;
						}
					}
					ndqmd.add(nd);
				}
			}
	    }
	}

	public ArrayList<ArrayList> getNodesRoute(double lat, double lng, 
			double latd, double lngd){
		ArrayList<NodeQM> ando = new ArrayList<NodeQM>();
		ArrayList<NodeQM> andd = new ArrayList<NodeQM>();
		get2NodeMinDist(lat, lng, ando, latd, lngd, andd);
		ArrayList<NodeQM> rnd = null;
		ArrayList<NodeQM> resrnd1 = new ArrayList<NodeQM>();
		ArrayList<NodeQM> resrnd2 = new ArrayList<NodeQM>();
		ArrayList<ArrayList> res = new ArrayList<ArrayList>();
		ArrayList<String> crtRel = null;
		double dist = 0;
		double distMin = 9999;
		double dist2 = 0;
		double dist22 = 9999;
		for (NodeQM ndi : ando){
			for (NodeQM ndf: andd){
				rnd = new ArrayList<NodeQM>();
				crtRel = new ArrayList<String>();
				if (getNodesRouteInt(ndi, ndf, rnd, crtRel)){
					dist = distanceToInitialNodes(rnd, lat, lng,latd, lngd);
					// A pair is kept when its end gaps are within 0.1 of the best seen, and
					// distMin then takes its value: with distMin 2.0, a pair at 2.05 passes and
					// sets distMin to 2.05. Among kept pairs, a shorter total length makes the
					// pair the best and moves the previous best to second.
					if (dist <= (distMin+0.1)  ) {
						distMin = dist;
						dist2 = distanceRoute(rnd, lat, lng,latd, lngd);
						if (dist2 < dist22){
							dist22 = dist2;
							resrnd2 = resrnd1;
							resrnd1 = rnd;
						}
					}
				}
			}
		}		
		// Either list can be empty when fewer than two connecting pairs were ranked best in turn.
		res.add(resrnd1);
		res.add(resrnd2);
		return res;
	}
	/**
	 * Paths from getNodesRouteInt run destination first, so index 0 is paired with the destination
	 * point and the last node with the origin. The list must be non-empty.
	 */
	public double distanceRoute(ArrayList<NodeQM> rnd,double lat, double lng,
			double latd, double lngd){
		double res = 0;
		for (int i=1; i< rnd.size(); i++){
			res += distance(rnd.get(i-1).getLatitude(), rnd.get(i-1).getLongitude(),
					rnd.get(i).getLatitude(), rnd.get(i).getLongitude());
		}
		res += distance(latd, lngd,
				rnd.get(0).getLatitude(), rnd.get(0).getLongitude());
		res += distance(lat, lng,
				rnd.get(rnd.size()-1).getLatitude(), rnd.get(rnd.size()-1).getLongitude());
		return res;
	}
	public double distanceToInitialNodes(ArrayList<NodeQM> rnd,double lat, double lng,
			double latd, double lngd){
		double res = distance(latd, lngd,
				rnd.get(0).getLatitude(), rnd.get(0).getLongitude());
		double res2 = distance(lat, lng,
				rnd.get(rnd.size()-1).getLatitude(), rnd.get(rnd.size()-1).getLongitude());
		return res + res2;
	}
	public double distanceRouteEx(ArrayList<NodeQM> rnd){
		double res = 0;
		for (int i=1; i< rnd.size(); i++){
			res += distance(rnd.get(i-1).getLatitude(), rnd.get(i-1).getLongitude(),
					rnd.get(i).getLatitude(), rnd.get(i).getLongitude());
		}
		return res;
	}
	
	/**
	 * Depth-first search that follows next links first, then relation links. A node is recorded as
	 * visited only when its relations are tried, which stops relation cycles. On success, nodes
	 * are appended while the calls return, target first. For example, A1→A2 with A2 related to B1,
	 * and B1→B2 as the target, yields [B2, B1, A2, A1].
	 */
	private boolean getNodesRouteInt(NodeQM ndo, NodeQM ndd, ArrayList<NodeQM> andr,
			ArrayList<String> andRel){
		boolean res = false;
		if (ndo != null && !andRel.contains(ndo.toString())){
			res = ndo.equals(ndd);
			if (!res){
				res = getNodesRouteInt(ndo.getNextNode(), ndd, andr, andRel);
				if (!res && ndo.getRelationNodes().size() > 0) {
					andRel.add(ndo.toString());
					for (NodeQM nt : ndo.getRelationNodes()){
						res = getNodesRouteInt(nt, ndd, andr, andRel);
						if (res) break;
					}
				}
			}
		}
		if (res)andr.add(ndo);
		return res;
	}
	
}
