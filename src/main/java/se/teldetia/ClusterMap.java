/*
 * Front end for a GoogleMap that forwards additions, removals, filters and colours to a
 * ClusterHandler and draws the clusters of the current zoom level. A redraw runs as an AsyncTask:
 * it computes the cluster list in the background, then replaces every map marker on the UI thread.
 * Above ADD_ALL_MARKERS_LIMIT clusters, only those between the projected screen corners are drawn.
 * Rebuilding the cluster trees runs on its own thread, and progress is reported through an
 * optional Handler with the three message codes declared here.
 */
package se.teldetia;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class ClusterMap<T extends ClusterInterface<T>> {

	private static final String TAG = "ClusterMap";
	public static final int RESTRUCTURE_THREAD_RUNNING = 1502;
	public static final int RESTRUCTURE_COMPLETE = 1501;
	public static final int POPULATE_COMPLETE = 1500;

	/**
	 * Zoom thresholds indexed by cluster level, lowest first; RADIE_METER gives each level's
	 * radius in metres and must keep the same length.
	 */
	static final float[] ZOOM_LVL = { 4, 5, 6, 6.5f, 7, 7.5f, 8, 9, 10, 11, 12,
			14 };
	static final float[] RADIE_METER = { 350000, 180000, 120000, 75000, 60000,
			50000, 28000, 15000, 8000, 4000, 1500, 1 };
	/**
	 * MIN_LVL_INDEX_RETURN_CHILDREN below is static and changed by setZoomToReturnBottomChild, so
	 * every ClusterMap shares it.
	 */
	static final int ADD_ALL_MARKERS_LIMIT = 250; // limit when to have some
													// decent speed on the gui
	static int MIN_LVL_INDEX_RETURN_CHILDREN = 2;
	static final int MAX_MARKER_RETURN_CHILDREN = 2;

	private GoogleMap map;
	private Handler handler;
	/**
	 * False after a redraw that skipped off-screen clusters, which forces the next camera change
	 * to redraw even at the same level.
	 */
	private boolean allMarkersAdded = false;
	private Point topLeftPoint, bottomRightPoint;
	private LatLng topLeft, bottomRight;
	private ClusterHandler<T> clusterHandler;

	public ClusterMap(Context context, GoogleMap map,
			boolean checkIfClusterExistsBeforeAdding) {
		this.map = map;
		setupScreenSize(context);
		this.clusterHandler = new ClusterHandler<T>(this, context,
				checkIfClusterExistsBeforeAdding);
	}

	private void setupScreenSize(Context context) {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Screen corners in pixels are taken once here; calculateVisibleRegion projects them to
		// coordinates.
		bottomRightPoint = new Point(display.getWidth(), display.getHeight());
		topLeftPoint = new Point(0, 0);
	}

	public void setMap(GoogleMap map) {
		// Clusters drop their old markers and the old map is cleared before the new map is stored.
		clusterHandler.resetMarkers();
		this.map.clear();
		this.map = map;
	}

	public Cluster<T> getClusterFromMarker(Marker marker)
			throws MissingMarkerException {
		return clusterHandler.getClusterFromMarker(marker);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public boolean onCameraChange() {
		return repopulateMap(map.getCameraPosition().zoom, false);
	}

	public void setFilterAndRepopulate(String[] filter) {
		clusterHandler.setFilter(filter);
		repopulateMap(map.getCameraPosition().zoom, true);
	}

	public boolean repopulateMap() {
		return repopulateMap(map.getCameraPosition().zoom, true);
	}

	private boolean repopulateMap(float zoom, boolean forceUpdate) {
		boolean result = false;
		// A redraw starts when it is forced, when the zoom moves to another level, or when the
		// last pass drew only the visible part.
		if (forceUpdate || clusterHandler.checkZoomLvlChange(zoom) ||
				clusterHandler.checkZoomLvlChange(zoom) || allMarkersAdded == false) {
			new MarkerTask().execute(zoom);
			result = true;
		}
		return result;
	}

	private class MarkerTask extends
			AsyncTask<Float, Void, ArrayList<Cluster<T>>> {
		@Override
		protected ArrayList<Cluster<T>> doInBackground(Float... zoom) {
			// This also stores the zoom index in the handler, off the UI thread.
			return clusterHandler.getClustersFromZoom(zoom[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<Cluster<T>> list) {
			// onPostExecute runs on the UI thread, which is where the old markers are cleared and
			// the list is drawn.
			map.clear();
			if (list.size() > ADD_ALL_MARKERS_LIMIT) {
				// Example: 400 clusters exceed the limit of 250, so only those whose position lies
				// between the two projected corners are added.
				allMarkersAdded = false;
				calculateVisibleRegion();
				for (int j = 0; j < list.size(); j++) {
					if (topLeft.latitude >= list.get(j).getPos().latitude
							&& list.get(j).getPos().latitude >= bottomRight.latitude
							&& topLeft.longitude <= list.get(j).getPos().longitude
							&& list.get(j).getPos().longitude <= bottomRight.longitude) {
						addMarker(list.get(j));
					}
				}
			} else {
				allMarkersAdded = true;
				for (int i = 0; i < list.size(); i++) {
					addMarker(list.get(i));
				}
			}
			// Sent after every redraw, whether all clusters or only the visible ones were added.
			sendHandlerMsg(POPULATE_COMPLETE);
		}
	}

	private void calculateVisibleRegion() {
		Projection proj = map.getProjection();
		topLeft = proj.fromScreenLocation(topLeftPoint);
		bottomRight = proj.fromScreenLocation(bottomRightPoint);
	}

	private void addMarker(Cluster<T> marker) {
		Marker m = map.addMarker(marker.getMarkerOption());
		marker.setMarker(m);
	}

	public void clear() {
		this.clusterHandler.clear();
		this.map.clear();
	}

	public boolean addMarker(MarkerOptions marker, T markerData) {
		return clusterHandler.addMarker(marker, markerData);
	}

	public boolean addDedicatedPosition(LatLng pos) {
		return clusterHandler.addDedicatedCluster(pos);
	}

	public boolean removeCluster(Cluster<T> cluster) {
		return clusterHandler.removeCluster(cluster);
	}

	public void setZoomToReturnBottomChild(float zoom) {
		// Example: zoom 9.5 gives index 7, which is logged as threshold 9.0.
		MIN_LVL_INDEX_RETURN_CHILDREN = clusterHandler.convertZoomToIndex(zoom);
		Log.d(TAG,
				"zoom where bottomChildren are returned is now set to "
						+ ZOOM_LVL[MIN_LVL_INDEX_RETURN_CHILDREN]);
	}

	public boolean isClusterOnScreen(Cluster<T> cluster) {
		calculateVisibleRegion();

		// A cluster counts as on screen when its latitude lies between the bottom and top edges
		// and its longitude between the left and right edges, all projected afresh.
		return (topLeft.latitude >= cluster.getPos().latitude
				&& cluster.getPos().latitude >= bottomRight.latitude
				&& topLeft.longitude <= cluster.getPos().longitude && cluster.getPos().longitude <= bottomRight.longitude);
	}

	public void restructureTree() {
		// The flag is set before the thread starts, so adds and removes right after this call are
		// already refused.
		clusterHandler.reStructureThreadRunning = true;
		new ReStructureTree().start();
	}
	
	private class ReStructureTree extends Thread {
		public void run() {
			clusterHandler.reStructureClusters();
		}
	}

	public void setClusterImageColors(int[] bg, int[] border, int[] text) {
		clusterHandler.setClusterImageColors(bg, border, text);
	}
	
	void sendHandlerMsg(int value) {
		if (this.handler != null) {
			// arg1 and arg2 are -1 and no object is attached; without a handler nothing is sent.
			Message msg = this.handler.obtainMessage(value, -1, -1, null);
			this.handler.sendMessage(msg);
		}
	}
}
