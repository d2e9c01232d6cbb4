/*
 * Builds a tree of map markers: leaves wrap one marker's options and data, and inner nodes stand
 * for a group at a coarser zoom index. An inner node's icon is chosen by how many leaves below it
 * pass the current filter. A node counts as a leaf when its children list is null, and most
 * traversals detect this through the HasNoChildException thrown by getChildren. Splitting a node
 * makes getAllClustersOfZoomIndex descend into its children instead of returning it; splits
 * cascade down to small children and, when undone, back up through weak parent links.
 */
package se.teldetia;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Cluster<T extends ClusterInterface<T>> {

    private final static String TAG = "cluster";

    /**
     * Set only by the leaf constructor; inner nodes keep it null.
     */
    private T markerData;
    private int zoomIndex;
    private Location pos;
    private ArrayList<Cluster<T>> children;
    private MarkerOptions markerOption;
    private Marker marker;
    /**
     * When true, getAllClustersOfZoomIndex returns this node's children's results rather than the
     * node itself.
     */
    private boolean split = false;
    /**
     * Set by the parent while the parent is split and cleared when it merges again; held weakly so
     * the child does not keep its parent reachable.
     */
    WeakReference<Cluster<T>> splitParent;
    private ClusterImages clusterImages;
    /**
     * Shared reference set through setFilter; null means every leaf counts.
     */
    private String[] filter;
    

    /**
     * Inner node: starts with an empty children list, so it counts as having children even before
     * any addChild call.
     */
    public Cluster(LatLng p, int zoomI, ClusterImages cluImage) {
        this.pos = new Location("");
        this.children = new ArrayList<Cluster<T>>();
        this.pos.setLatitude(p.latitude);
        this.pos.setLongitude(p.longitude);
        this.zoomIndex = zoomI;
        this.clusterImages = cluImage;
    }

    /**
     * Leaf node: a null children list marks it as a leaf, and it takes the last, finest zoom
     * index.
     */
    public Cluster(MarkerOptions marker, T data) {
        this.markerOption = marker;
        this.markerData = data;
        this.pos = new Location("");
        this.pos.setLatitude(marker.getPosition().latitude);
        this.pos.setLongitude(marker.getPosition().longitude);
        this.children = null;
        this.zoomIndex = ClusterMap.ZOOM_LVL.length - 1;
    }

    public boolean hasChildren() {
        return this.children != null;
    }

    public MarkerOptions getMarkerOption() {
        if (markerOption != null) {
            return markerOption;
        }

        // Inner nodes have no stored options, so a fresh one is built on each call at the cluster
        // position, with an icon for the filtered leaf count.
        return new MarkerOptions()
                .position(this.getPos())
                .icon(BitmapDescriptorFactory.fromBitmap(clusterImages.getIcon(
                        this.sumBottomChildren()))
                );
    }

    public void clusterParent() {
        if (isParentUnclustered()) {
            this.splitParent.get().setSplit(false);
        }
    }

    public void uncluster() {
        this.setSplit(true);
    }

    public boolean isParentUnclustered() {
        return this.splitParent != null;
    }

    /**
     * Setting true marks each child with this node as splitParent and also splits any child with
     * at most MAX_MARKER_RETURN_CHILDREN filtered leaves, or the only child, recursing downward.
     * Setting false clears child links and merges split children. Then, if this node has a split
     * parent and is small or is that parent's only child, the parent merges too, so the chain
     * collapses upward.
     */
    private void setSplit(boolean split) {
        this.split = split;

        if (split) {
            try {
                for (int i = 0; i < this.getChildren().size(); i++) {
                    this.getChildren().get(i).splitParent = new WeakReference<Cluster<T>>(this);
                    if (this.getChildren().get(i).bottomChildrenLessThanMaxReturn()) {
                        this.getChildren().get(i).setSplit(true);
                    }
                }
                if (this.getChildren().size() == 1) {
                    this.getChildren().get(0).setSplit(true);
                }
            } catch (HasNoChildException e) {
                // bottom child, no children to split
            }

        } else {
            try {
                for (int i = 0; i < this.getChildren().size(); i++) {
                    Cluster<T> c = this.getChildren().get(i);
                    // The child's link is cleared first, so its own setSplit(false) never climbs
                    // back to this node.
                    c.splitParent = null;
                    if (c.split) {
                        c.setSplit(false);
                    }
                }
            } catch (HasNoChildException e) {
                // bottom child, no children to cluster
            }
            // Only the node merged directly still holds its splitParent here, since descendants
            // reached through the loop had theirs cleared.
            if (this.isParentUnclustered()) {
                try {
                    if (this.bottomChildrenLessThanMaxReturn()
                            || this.splitParent.get().getChildren().size() == 1) {
                        this.clusterParent();
                    }
                } catch (HasNoChildException e) {
                    // parent has no children
                }
            }
        }
    }

    /**
     * Leaves cannot gain children; inner nodes accept any cluster, with no check for duplicates or
     * position.
     */
    void addChild(Cluster<T> c) throws HasNoChildException {
        if (!hasChildren()) {
            throw new HasNoChildException("Cannot add children to a bottomChild");
        }

        children.add(c);
    }

    /**
     * Depth-first search that returns the first node whose marker equals m, or null when nothing
     * in the subtree matches.
     */
    Cluster<T> getClusterFromMarker(Marker m) {
        if (marker != null && marker.equals(m)) {
            return this;
        }

        Cluster<T> ret = null;
        try {
            for (int i = 0; i < this.getChildren().size(); i++) {
                ret = children.get(i).getClusterFromMarker(m);
                if (ret != null) {
                    break;
                }
            }
        } catch (HasNoChildException e) {
            // bottom child without a matching marker
        }
        return ret;
    }

    boolean isClusterInsideArea(Cluster<T> cluster) {
        // Only clusters at a finer (higher) zoom index qualify, and the radius comes from this
        // node's zoom index.
        if (cluster.zoomIndex > this.zoomIndex) {
            return isPosInsideArea(cluster);
        }
        return false;
    }

    boolean isPosInsideArea(Cluster<T> cluster) {
        return this.distanceTo(cluster) < ClusterMap.RADIE_METER[this.zoomIndex];
    }

    /**
     * Location.distanceTo gives the distance in meters.
     */
    float distanceTo(Cluster<T> cluster) {
        return this.pos.distanceTo(cluster.pos);
    }

    boolean isLatlngInsideArea(LatLng latLng) {
        Location toLoc = new Location("");
        toLoc.setLatitude(latLng.latitude);
        toLoc.setLongitude(latLng.longitude);
        return this.pos.distanceTo(toLoc) < ClusterMap.RADIE_METER[this.zoomIndex];
    }

    /**
     * Nodes coarser than index pass the request down. At or beyond it, a split node yields its
     * children's results. An unsplit node yields itself when index is below
     * MIN_LVL_INDEX_RETURN_CHILDREN or it has more than MAX_MARKER_RETURN_CHILDREN filtered
     * leaves; otherwise it yields its filtered leaves directly.
     */
    ArrayList<Cluster<T>> getAllClustersOfZoomIndex(int index) {
        ArrayList<Cluster<T>> returnList = new ArrayList<Cluster<T>>();
        if (this.zoomIndex >= index) {
            if (this.split) {
                try {
                    for (int i = 0; i < this.getChildren().size(); i++) {
                        returnList.addAll(this.children.get(i).getAllClustersOfZoomIndex(index));
                    }
                } catch (HasNoChildException e) {
                    // A split leaf has no children, so it returns itself through the filter.
                    this.addWithFilter(returnList);
                }
            } else {
                if (index < ClusterMap.MIN_LVL_INDEX_RETURN_CHILDREN) {
                    this.addWithFilter(returnList);
                } else {
                    if (!this.bottomChildrenLessThanMaxReturn()) {
                        this.addWithFilter(returnList);
                    } else {
                        returnList = getBottomChildren(true);
                    }
                }
            }
        } else {
            // Leaves carry the last zoom index, so for any index within the ZOOM_LVL range only
            // inner nodes reach this branch.
            for (int i = 0; i < this.children.size(); i++) {
                returnList.addAll(this.children.get(i).getAllClustersOfZoomIndex(index));
            }
        }

        return returnList;
    }

    /**
     * Collects every leaf under this node in depth-first order; with useFilter, leaves that fail
     * the filter are dropped.
     */
    ArrayList<Cluster<T>> getBottomChildren(boolean useFilter) {
        ArrayList<Cluster<T>> returnList = new ArrayList<Cluster<T>>();
        try {
            for (int i = 0; i < this.getChildren().size(); i++) {
                returnList.addAll(this.children.get(i).getBottomChildren(useFilter));
            }
        } catch (HasNoChildException e) {
            if(useFilter){
            	addWithFilter(returnList);
            }else{
            	returnList.add(this);
            }
        }

        return returnList;
    }

    private boolean bottomChildrenLessThanMaxReturn() {
        return this.sumBottomChildren() <= ClusterMap.MAX_MARKER_RETURN_CHILDREN;
    }

    /**
     * Leaves are added when there is no filter or their data passes it; nodes without data are
     * added only if at least one leaf below passes.
     */
    private void addWithFilter(ArrayList<Cluster<T>> list){
    	if(this.markerData != null){
    		if(filter == null){
    			list.add(this);
    		}else if(markerData.filter(filter)){
    			list.add(this);
    		}
    	}else{
    		if(sumBottomChildren() > 0){
    			list.add(this);
    		}
    	}
    }
    
    /**
     * A leaf counts 1, or 0 when a filter is set and rejects it; an inner node sums its children,
     * so an empty list gives 0.
     */
    private int sumBottomChildren() {
        int sum = 0;
        if (!this.hasChildren()) {
            sum = 1;
            if (filter != null) {
                if (!markerData.filter(filter)) {
                    sum = 0;
                }
            }
        } else {
            for (int i = 0; i < this.children.size(); i++) {
                sum += this.children.get(i).sumBottomChildren();
            }
        }
        return sum;
    }

    /**
     * Inner nodes carry no data, so asking them for it throws.
     */
    public T getMarkerData() throws HasNoDataException {
        if (this.hasChildren()) {
            throw new HasNoDataException("Marker is not a childnode and has no data");
        }

        return this.markerData;
    }

    public LatLng getPos() {
        // Leaves report their marker option's position; inner nodes report the position given at
        // construction.
        return !this.hasChildren() ? markerOption.getPosition() : new LatLng(pos.getLatitude(), pos.getLongitude());
    }

    Location getLocation() {
        return pos;
    }

    int getZoomLevel() {
        return zoomIndex;
    }

    ArrayList<Cluster<T>> getChildren() throws HasNoChildException {
        if (!hasChildren()) {
            throw new HasNoChildException("no child");
        }

        return this.children;
    }

    /**
     * Replaces the list wholesale; passing null would make hasChildren report this node as a leaf.
     */
    void setChildrenList(ArrayList<Cluster<T>> list) {
        this.children = list;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Clears the marker reference on this node and on every descendant.
     */
    void resetmarker() {
        this.marker = null;
        try {
            for (int i = 0; i < this.getChildren().size(); i++) {
                this.getChildren().get(i).resetmarker();
            }
        } catch (HasNoChildException e) {
            // do nothing
        }
    }

    /**
     * Stores the same array reference on every node of the subtree, so later counts and
     * addWithFilter calls all use it.
     */
    void setFilter(String[] filter){
    	this.filter = filter;
    	if(this.hasChildren()){
    		for(int i = 0; i < this.children.size(); i++){
    			this.children.get(i).setFilter(filter);
    		}
    	}
    }
    
    @Override
    public String toString() {
        return "zoom: " + ClusterMap.ZOOM_LVL[this.zoomIndex] +
                " bChild: " + this.sumBottomChildren() +
                " child: " + (this.children != null ? this.children.size() : "0") +
                " lat: " + pos.getLatitude() +
                " lon: " + pos.getLongitude();
    }

    /**
     * Logs the subtree in preorder, each line indented by one space per zoom index step.
     */
    public void printMe() {
        String print = "";
        for (int i = 0; i < this.zoomIndex; i++) {
            print += " ";
        }
        print += this.toString();
        Log.d(TAG, print);
        try {
            for (int i = 0; i < this.getChildren().size(); i++) {
                this.getChildren().get(i).printMe();
            }
        } catch (HasNoChildException e) {
            // bottom child, nothing more to print
        }
    }
}
