/*
 * Keeps a forest of Cluster trees, one root per entry in clusterList, whose depths follow the
 * indexes of ClusterMap.ZOOM_LVL, and answers ClusterMap's queries about them. Adding a cluster
 * starts at the nearest root and walks down to the deepest cluster whose area contains it. It then
 * inserts intermediate clusters until the new one sits one index below its parent, or builds a
 * full chain up to a new root when the nearest root does not contain it. Reading collects the
 * clusters at one zoom index across all roots. reStructureClusters runs on its own thread and
 * rebuilds each root's levels from its bottom clusters with worker threads; while
 * reStructureThreadRunning is set, adds and removes are refused and the map is told so.
 */
package se.teldetia;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ClusterHandler<T extends ClusterInterface<T>> {

	private static final String TAG = "clusterHandler";
	/**
	 * Held weakly so the handler does not keep the map object alive; it is used only to send
	 * handler messages.
	 */
	private WeakReference<ClusterMap<T>> clusterMap;
	private ArrayList<Cluster<T>> clusterList;
	/**
	 * Positions given to addDedicatedCluster, kept so each restructure seeds parent clusters at
	 * them again.
	 */
	private ArrayList<LatLng> dedicatedPos;
	private boolean checkIfClusterExists = false;
	private ClusterImages clusterImages;
	/**
	 * Set by ClusterMap.restructureTree before the rebuild thread starts, and cleared when
	 * reStructureClusters ends.
	 */
	boolean reStructureThreadRunning = false;
	/**
	 * Zoom index stored by the last getClustersFromZoom call, compared by checkZoomLvlChange.
	 */
	int lastZoomIndex = 0;

	public ClusterHandler(ClusterMap<T> clusterMap, Context context,
			boolean checkIfClusterExistsBeforeAdding) {
		this.clusterMap = new WeakReference<ClusterMap<T>>(clusterMap);
		this.clusterList = new ArrayList<Cluster<T>>();
		this.dedicatedPos = new ArrayList<LatLng>();
		clusterImages = new ClusterImages(context);
		this.checkIfClusterExists = checkIfClusterExistsBeforeAdding;
	}

	void clear() {
		this.clusterList.clear();
	}

	/**
	 * Returns false while a rebuild runs, or when checking is on and a matching child exists;
	 * otherwise returns true once the cluster is inserted.
	 */
	boolean addMarker(MarkerOptions marker, T markerData) {
		if (isRestructureThreadRunning() == false) {
			Cluster<T> child = new Cluster<T>(marker, markerData);
			if (clusterExists(child) == false) {
				addClusterToStructure(child);
				return true;
			}
		}
		return false;
	}

	boolean addDedicatedCluster(LatLng pos) {
		boolean added = false;
		if (isRestructureThreadRunning() == false) {
			dedicatedPos.add(pos);
			// The index is ZOOM_LVL.length - 2, which is 10 with the current 12 levels, one above
			// the bottom index; no duplicate check is made here.
			Cluster<T> spot = new Cluster<T>(pos,
					ClusterMap.ZOOM_LVL.length - 2, clusterImages);
			addClusterToStructure(spot);
			added = true;
		}
		return added;
	}

	private void addClusterToStructure(Cluster<T> child) {
		Cluster<T> closestParent = findParentToCluster(child);
		// The nearest root does not contain the child, so a complete chain up to a new index-0
		// root is built and appended.
		if (closestParent == null) {
			Cluster<T> topNode = addChildToFullStructure(child);
			clusterList.add(topNode);
		} else {
			addLayersBetweenParentAndChild(closestParent, child);
		}
	}

	boolean removeCluster(Cluster<T> child) {
		if (isRestructureThreadRunning() == false) {
			try {
				// The child is removed only from the direct children of the deepest cluster
				// containing it, matched with equals; if it is not found there, false is returned.
				Cluster<T> closestParent = findParentToCluster(child);
				if (closestParent != null) {
					for (int i = 0; i < closestParent.getChildren().size(); i++) {
						if (closestParent.getChildren().get(i).equals(child)) {
							closestParent.getChildren().remove(i);
							return true;
						}
					}
				}
			} catch (HasNoChildException e) {
			}
		}
		return false;
	}

	private boolean isRestructureThreadRunning() {
		boolean running = true;
		// While a rebuild runs, the call is refused and the map's handler receives
		// RESTRUCTURE_THREAD_RUNNING.
		if (reStructureThreadRunning == true) {
			clusterMap.get().sendHandlerMsg(ClusterMap.RESTRUCTURE_THREAD_RUNNING);
		} else {
			running = false;
		}
		return running;
	}

	private boolean clusterExists(Cluster<T> cluster) {
		// With checking off, every marker counts as new, so duplicates are stored.
		if (checkIfClusterExists == false) {
			return false;
		}

		Cluster<T> parent = findParentToCluster(cluster);
		try {
			if (parent != null) {
				// Only the direct children of the deepest containing cluster are compared, through
				// the data's compareTo.
				for (int i = 0; i < parent.getChildren().size(); i++) {
					if (parent.getChildren().get(i).getMarkerData()
							.compareTo(cluster.getMarkerData()) == 0) {
						return true;
					}
				}
			}
		} catch (HasNoChildException | HasNoDataException e) {
		}
		return false;
	}

	void setFilter(String[] filter) {
		for (int i = 0; i < clusterList.size(); i++) {
			clusterList.get(i).setFilter(filter);
		}
	}

	boolean checkZoomLvlChange(float zoom) {
		// True only when the zoom falls in a different ZOOM_LVL bracket; 10.2 and 10.9 both give
		// index 8, so moving between them returns false.
		return (convertZoomToIndex(zoom) != lastZoomIndex);
	}

	Cluster<T> getClusterFromMarker(Marker marker)
			throws MissingMarkerException {
		Cluster<T> found = null;
		// Roots are searched in order, and the first root that yields a cluster wins.
		for (int i = 0; i < clusterList.size(); i++) {
			found = clusterList.get(i).getClusterFromMarker(marker);
			if (found != null) {
				break;
			}
		}
		if (found == null) {
			throw new MissingMarkerException(
					"marker does not exist, clusterHandler.getClusterFromMarker");
		}
		return found;
	}

	ArrayList<Cluster<T>> getClustersFromZoom(float zoom) {
		// Storing the index here is what lets checkZoomLvlChange skip later redraws at the same
		// level.
		lastZoomIndex = convertZoomToIndex(zoom);
		return collectClusterWithZoom(lastZoomIndex);
	}

	/*
	 * Convert from the zoom used by GoogleMap to an index of the zoom levels,
	 * picking the highest level that the zoom still reaches
	 */
	int convertZoomToIndex(float zoom) {
		int index = 0;
		// Scanning down from the top, zoom 6.7 first meets ZOOM_LVL[3] = 6.5 and gives 3; zoom 3
		// matches nothing and stays 0; any zoom of 14 or more gives 11.
		for (int i = ClusterMap.ZOOM_LVL.length - 1; i >= 0; i--) {
			if (zoom >= ClusterMap.ZOOM_LVL[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	private ArrayList<Cluster<T>> collectClusterWithZoom(int zoomIndex) {
		ArrayList<Cluster<T>> clusterZoomList = new ArrayList<Cluster<T>>();
		for (int i = 0; i < clusterList.size(); i++) {
			clusterZoomList
					.addAll(clusterList.get(i).getAllClustersOfZoomIndex(
							zoomIndex));
		}
		return clusterZoomList;
	}

	private void addLayersBetweenParentAndChild(Cluster<T> closestParent,
			Cluster<T> child) {
		// the child is added directly if its zoom level is exactly one more
		// than the parent's. otherwise add a new cluster/layer in between that
		// has the correct zoom
		if (closestParent.getZoomLevel() == child.getZoomLevel() - 1) {
			try {
				closestParent.addChild(child);
			} catch (HasNoChildException e) {
			}
		} else if (closestParent.getZoomLevel() <= child.getZoomLevel() - 1) {
			// Reached when the parent is at least two indexes above the child; a parent at or
			// below the child's index matches neither branch, and the child is left unattached.
			float distance = closestParent.getLocation().distanceTo(
					child.getLocation());
			LatLng pos = new LatLng(child.getPos().latitude, child.getPos().longitude);
			// Example: a level-0 parent allows 350000 - 180000 * 0.6 = 242000 m.
			float maxDistance = ClusterMap.RADIE_METER[closestParent.getZoomLevel()]
					- (ClusterMap.RADIE_METER[closestParent.getZoomLevel() + 1] * 0.6f);
			// A farther child gets its intermediate cluster placed maxDistance from the parent
			// along the bearing towards it, instead of at the child's own position.
			if (distance > maxDistance) {
				pos = destinationPoint(
						closestParent.getPos(),
						closestParent.getLocation().bearingTo(
								child.getLocation()), maxDistance / 1000f);
			}
			Cluster<T> between = new Cluster<T>(pos, closestParent
					.getZoomLevel() + 1, this.clusterImages);
			try {
				closestParent.addChild(between);
			} catch (HasNoChildException e) {
			}
			// Each call adds one level until the new cluster sits exactly one index above the
			// child; a parent at 2 and a child at 5 create clusters at 3 and 4.
			addLayersBetweenParentAndChild(between, child);
		}
	}

	/**
	 * Computes the great-circle destination from a start point, a bearing in degrees and a
	 * distance in kilometres, since R is in kilometres and the caller divides metres by 1000.
	 */
	private LatLng destinationPoint(LatLng pos, float bearing, float distance) {
		float R = 6378.1f; // Earth Radius
		float brng = (float) Math.toRadians(bearing);
		double lat = Math.toRadians(pos.latitude);
		double lon = Math.toRadians(pos.longitude);

		double lat2 = Math.asin(Math.sin(lat) * Math.cos(distance / R)
				+ Math.cos(lat) * Math.sin(distance / R) * Math.cos(brng));
		double lon2 = lon
				+ Math.atan2(
						Math.sin(brng) * Math.sin(distance / R) * Math.cos(lat),
						Math.cos(distance / R) - Math.sin(lat) * Math.sin(lat2));

		lat2 = Math.toDegrees(lat2);
		lon2 = Math.toDegrees(lon2);

		if (lat2 != Double.NaN && lon2 != Double.NaN) {
			return new LatLng(lat2, lon2);
		}
		return null;
	}

	/**
	 * Wraps the child in new clusters at its own position, from the index just above the child's
	 * up to 0, and returns the index-0 root. With 12 levels a bottom child gets 11 clusters.
	 */
	private Cluster<T> addChildToFullStructure(Cluster<T> child) {
		Cluster<T> parent = null;
		for (int i = child.getZoomLevel() - 1; i >= 0; i--) {
			parent = new Cluster<T>(child.getPos(), i, this.clusterImages);
			try {
				parent.addChild(child);
			} catch (HasNoChildException e) {
			}
			// The new cluster becomes the child for the next, lower index, so the loop ends
			// holding the index-0 cluster.
			child = parent;
		}
		return parent;
	}

	private Cluster<T> findParentToCluster(Cluster<T> child) {
		int index;
		Cluster<T> parent = null;
		if (clusterList.size() == 0) {// no clusters available
			return parent;
		}

		index = findClosestTopParent(child);

		// Only the nearest root is tested; if it does not contain the child, null is returned even
		// when another root would contain it.
		if (clusterList.get(index).isClusterInsideArea(child)) {
			parent = clusterList.get(index);

			try {
				// Each step descends into the first child whose area contains the cluster;
				// findNextParent throws when none does, which ends the loop with parent at the
				// deepest match.
				while (true) {
					parent = findNextParent(parent, child);
				}
			} catch (HasNoChildException e) {
			}
		}
		return parent;
	}

	private int findClosestTopParent(Cluster<T> child) {
		// Linear scan for the root with the smallest distanceTo, where ties keep the earlier root;
		// it needs a non-empty list.
		float distance = clusterList.get(0).distanceTo(child);
		int index = 0;
		for (int i = 1; i < clusterList.size(); i++) {
			float tempD = clusterList.get(i).distanceTo(child);
			if (tempD < distance) {
				distance = tempD;
				index = i;
			}
		}
		return index;
	}

	// returns the parent or throws an exception if no childParent exists
	private Cluster<T> findNextParent(Cluster<T> parent, Cluster<T> child)
			throws HasNoChildException {
		for (int i = 0; i < parent.getChildren().size(); i++) {
			if (parent.getChildren().get(i).isClusterInsideArea(child)) {
				return parent.getChildren().get(i);
			}
		}
		throw new HasNoChildException("last parent found");
	}

	/**
	 * Each array is read as red, green and blue at indexes 0 to 2, and each setter also drops the
	 * cached icons.
	 */
	void setClusterImageColors(int[] bg, int[] border, int[] text) {
		clusterImages.setBgColor(bg[0], bg[1], bg[2]);
		clusterImages.setBorderColor(border[0], border[1], border[2]);
		clusterImages.setTextColor(text[0], text[1], text[2]);
	}

	void resetMarkers() {
		for (int i = 0; i < clusterList.size(); i++) {
			clusterList.get(i).resetmarker();
		}
	}

	void reStructureClusters() {

		ArrayList<Cluster<T>> children;
		for (int i = 0; i < clusterList.size(); i++) {
			// Each root's bottom clusters are regrouped level by level, and the dedicated
			// positions inside that root are gathered for the rounds.
			children = clusterList.get(i).getBottomChildren(false);
			ArrayList<LatLng> dedicated = new ArrayList<LatLng>();
			for (int j = 0; j < dedicatedPos.size(); j++) {
				if (clusterList.get(i).isLatlngInsideArea(dedicatedPos.get(j)) == true) {
					dedicated.add(dedicatedPos.get(j));
				}
			}
			// With 12 levels this runs ten rounds, for indexes 10 down to 1; each round's parents
			// become the next round's children, and the index-1 list replaces the root's children.
			for (int j = ClusterMap.ZOOM_LVL.length - 2; j >= 1; j--) {
				children = generateParentList(dedicated, children, j);
			}
			clusterList.get(i).setChildrenList(children);
		}
		// The flag is cleared before the completion message, so code reacting to that message can
		// add markers again.
		reStructureThreadRunning = false;
		clusterMap.get().sendHandlerMsg(ClusterMap.RESTRUCTURE_COMPLETE);
	}

	private ArrayList<Cluster<T>> generateParentList(
			ArrayList<LatLng> dedicated, ArrayList<Cluster<T>> children,
			int zoomIndex) {
		Cluster<T> parent;
		/*
		 * keep track when all threads are completed. since threads will
		 * complete at different time
		 */
		SharedParentList parents = new SharedParentList();
		// Parents at the dedicated positions are created first, so children whose positions lie
		// inside them can join them before any new parent is made.
		for (int i = 0; i < dedicated.size(); i++) {
			parent = new Cluster<T>(dedicated.get(i), zoomIndex,
					this.clusterImages);
			parents.addCluster(parent);
		}
		int divide = 300; // number of markers per thread
		// Example: 750 children give 2 threads, covering 0..299 and 300..749; fewer than 600 use
		// one thread, and an empty list still starts one with the empty range 0..-1 so the counter
		// reaches 1.
		int threads = Math.max(children.size() / divide, 1);
		for (int i = 0; i < threads; i++) {
			int start = i * divide;
			int end = (((i + 1) * divide) - 1);
			// last thread have to run a little bit more since the division rest
			// is cut
			if (i == (threads - 1)) {
				end = children.size() - 1;
			}
			SortThread thread = new SortThread(parents, children, start, end,
					zoomIndex);
			thread.start();
		}

		// Waits until every SortThread has counted itself; the notify after each increment wakes
		// this wait. The counter is checked under the lock, so no notify falls between the check
		// and the wait.
		synchronized (parents) {
			while (parents.getCounter() < threads) {
				try {
					parents.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// The shared list itself is returned as the next round's children.
		return parents;
	}

	private class SortThread extends Thread {
		private ArrayList<Cluster<T>> myChildren;
		private int start, end, zoomIndex;
		private ClusterHandler<T>.SharedParentList parents;

		private SortThread(ClusterHandler<T>.SharedParentList parents,
				ArrayList<Cluster<T>> myChildren, int start, int end,
				int zoomIndex) {
			this.myChildren = myChildren;
			this.parents = parents;
			this.zoomIndex = zoomIndex;
			this.start = start;
			this.end = end;
		}

		public void run() {
			for (int i = start; i <= end; i++) {
				// The search and the add hold the lock together, so two threads cannot both miss a
				// parent and make one each.
				synchronized (parents) {
					boolean found = false;
					// The first parent whose area takes the child's position gets it, so the
					// grouping depends on the order in which threads created parents.
					for (int j = 0; j < parents.size(); j++) {
						if (parents.get(j).isPosInsideArea(myChildren.get(i)) == true) {
							found = true;
							try {
								parents.addChild(j, myChildren.get(i));
								break;
							} catch (HasNoChildException e) {
							}
						}
					}

					if (found == false) {
						try {
							// No parent covers this child, so a new one is centred on the child's
							// position at this round's index.
							int index = parents.addCluster(new Cluster<T>(
									myChildren.get(i).getPos(), this.zoomIndex,
									clusterImages));
							parents.addChild(index, myChildren.get(i));
						} catch (HasNoChildException e) {
						}
					}
				}
			}
			// The thread counts itself after its whole range is done, then calls notify under the
			// lock to wake the wait in generateParentList.
			parents.plusCounter();
			synchronized (parents) {
				parents.notify();
			}
		}
	}

	/**
	 * Shared by one round's SortThreads; its synchronized methods lock the list itself, the same
	 * monitor the synchronized (parents) blocks hold, so the nested calls re-enter it.
	 */
	private class SharedParentList extends ArrayList<Cluster<T>> {

		private static final long serialVersionUID = 5136072389530060290L;
		private int threadCounter = 0;

		synchronized int addCluster(Cluster<T> object) {
			add(object);
			// Returns the index of the new cluster, which stays correct because the add and the
			// size read happen under the same lock.
			return size() - 1;
		}

		synchronized void addChild(int index, Cluster<T> child)
				throws HasNoChildException {
			get(index).addChild(child);
		}

		synchronized void plusCounter() {
			this.threadCounter++;
		}

		synchronized int getCounter() {
			return this.threadCounter;
		}
	}
}
