/*
 * Shows one floor of an indoor map in a TileView inside this fragment, with a marker for each shop
 * and an optional marker for the user's own position. The host must call setIndoorLayer, and may
 * call setMyPositionX and setMarkerClickListener, before onActivityCreated, because that callback
 * builds the map from the stored layer; with no layer nothing is built. initFloor swaps a new
 * TileView into the container, picks tile images by floor number, adds shop markers and then
 * centres the view. The inner listener shows or hides shop titles when the scale crosses 1 and
 * resizes the position marker, while marker taps turn the view tag back into a shop for the
 * listener.
 */
package com.talnevex.yocard.ui.activity.map.indoor;

import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.indoor.IndoorLayer;
import com.talnevex.yocard.entries.indoor.IndoorMapMarker;
import com.talnevex.yocard.entries.indoor.IndoorShop;
import com.talnevex.yocard.ui.tools.Utils;
import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerEventListener;

import java.util.ArrayList;
import java.util.List;

public class IndoorMapFragment extends Fragment implements MarkerEventListener {
    /**
     * Title states let onScaleChanged change title visibility only when the scale crosses 1, not
     * on every scale event.
     */
    private static final int TYPE_MARKER_TITLE_VISIBLE = 1;
    private static final int TYPE_MARKER_TITLE_GONE = 0;

    protected TileView tileView;
    private View mRoot;
    /**
     * Shop marker views are kept so titles can be toggled later; the list is cleared on each
     * initFloor.
     */
    private List<IndoorMapMarker> mShopMarkers = new ArrayList<>();

    private OnMapClickListener onMapClickListener;
    /**
     * The own position is in the same coordinate space as shop positions and the floor size; it is
     * drawn only when myLayerId matches the shown layer.
     */
    private int myPositionX;
    private int myPositionY;
    private int myLayerId;
    private ImageView mMyPlaceMarkerView;
    /**
     * Diameter of the own-position marker at scale 1, in dp; at scale s the marker is this size
     * times s.
     */
    private static final int SIZE_MY_PLACE_MARKER_IND_DP = 225;
    /**
     * Starts as GONE to match the titles hidden when each marker is inflated.
     */
    private int currentMarkerType = TYPE_MARKER_TITLE_GONE;

    private IndoorLayer indoorLayer;

    public IndoorMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map itself is added later in initFloor, which finds its container inside this root.
        mRoot = inflater.inflate(R.layout.fragment_indoor_map, null);
        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initFloor needs mRoot from onCreateView and a live activity, so it runs here, after the
        // view exists.
        initFloor(indoorLayer);
    }

    public void setIndoorLayer(IndoorLayer indoorLayer) {
        this.indoorLayer = indoorLayer;
    }

    public void setMyPositionX(int myPositionX, int myPositionY, int layerId) {
        this.myPositionX = myPositionX;
        this.myPositionY = myPositionY;
        this.myLayerId = layerId;
    }

    public void setMarkerClickListener(OnMapClickListener onMapClickListener) {
        this.onMapClickListener = onMapClickListener;
    }

    private void initFloor(final IndoorLayer floor) {
        if (floor == null) {
            return;
        }
        // A new TileView is built on each call, and removeAllViews drops any previous one from the
        // container.
        tileView = new TileView(getActivity());

        tileView.addTileViewEventListener(new MapEventListener());
        ViewGroup viewGroup = (ViewGroup) mRoot.findViewById(R.id.map_container);
        viewGroup.removeAllViews();
        viewGroup.addView(tileView);
        // Sizing the map to the floor lengths lets shop and own-position coordinates be given
        // directly in those units.
        tileView.setSize(floor.getLengthX(), floor.getLengthY());
        setFloorMapImage(tileView, floor.getFloorNumber(), floor.getLengthY());
        // Anchor 0,0 puts each shop marker's top-left corner on its point; the own-position marker
        // overrides this with -0.5,-0.5 to centre itself.
        tileView.setMarkerAnchorPoints(0, 0);
        // Scale 0 is used for the whole-floor view and 1 for the close view around the own
        // position.
        tileView.setScaleLimits(0, 3);
        tileView.setTransitionsEnabled(true);
        tileView.setCacheEnabled(false);
        final Paint paint = tileView.getPathPaint();
        // Styles the paint TileView uses for drawn paths, with a shadow and rounded corners.
        paint.setShadowLayer(4, 2, 2, 0x66000000);
        paint.setPathEffect(new CornerPathEffect(5));

        // Resetting both before adding markers keeps titles hidden until the first scale change to
        // 1 or more shows them.
        mShopMarkers.clear();
        currentMarkerType = TYPE_MARKER_TITLE_GONE;
        addShopsToMap(floor.getShops());
        tileView.addMarkerEventListener(this);
        addMyPositionToMap(floor.getLengthX(), floor.getLengthY(), floor.getId());
    }

    /**
     * Floors 1 to 3 each get one detail level, whose tile pattern is filled in by column and row,
     * plus a single downsampled image; any other floor number adds no image.
     */
    private void setFloorMapImage(TileView tileView, int floorNumber, int lengthY) {
        switch (floorNumber) {
            case 1:
                tileView.addDetailLevel(0, "skymall/tiles/mall_map1-100-%col%_%row%.jpg", "skymall/mall_map1.jpg");
                break;
            case 2:
                tileView.addDetailLevel(0, "skymall/tiles/mall_map2-100-%col%_%row%.jpg", "skymall/mall_map2.jpg");
                break;
            case 3:
                tileView.addDetailLevel(0, "skymall/tiles/mall_map3-100-%col%_%row%.jpg", "skymall/mall_map3.jpg");
                break;
        }
    }


    /**
     * Each shop gets its own inflated marker: the icon comes from its categories, the title starts
     * hidden, and the view tag holds the shop's server id for onMarkerTap.
     */
    private void addShopsToMap(List<IndoorShop> shops) {
        if (shops == null || shops.isEmpty()) {
            return;
        }
        for (IndoorShop shop : shops) {
            View markerView = LayoutInflater.from(getActivity()).inflate(R.layout.indoor_map_marker, null, false);
            ImageView icon = (ImageView) markerView.findViewById(R.id.marker_icon);
            TextView text = (TextView) markerView.findViewById(R.id.marker_text);
            text.setVisibility(View.GONE);
            int posX = shop.getPositionX();
            int posY = shop.getPositionY();
            markerView.setTag(shop.getServerId());
            List<Integer> categoriesIds = shop.getServerCategoryIdsList();
            int categoryIconId = MapCategoryHelper.getCategoryIconId(categoriesIds);
            icon.setImageResource(categoryIconId);
            text.setText(shop.getName());
            tileView.addMarker(markerView, posX, posY);
            mShopMarkers.add(new IndoorMapMarker(categoriesIds, markerView));
        }
    }

    /**
     * With an own position on this layer, the view centres on it at scale 1 and the marker gets
     * its full size. Otherwise it centres on the floor middle at scale 0; for example, a 2000 by
     * 1000 floor is centred at 1000,500.
     */
    private void addMyPositionToMap(int lengthX, int lengthY, int layerId) {
        if (myPositionX != -1 && myPositionY != -1 && layerId == myLayerId) {
            mMyPlaceMarkerView = new ImageView(getActivity());
            mMyPlaceMarkerView.setImageResource(R.drawable.indoor_map_ellipse_2);
            tileView.addMarker(mMyPlaceMarkerView, myPositionX, myPositionY, -0.5f, -0.5f);
            resizeMyPlaceMarker(1);
            frameTo(myPositionX, myPositionY);
            tileView.setScale(1);
        } else {
            frameTo(lengthX / 2, lengthY / 2);
            tileView.setScale(0);
        }
    }

    /**
     * The marker edge is the 225 dp size in pixels times the scale; at scale 0.5 it is half that,
     * truncated to whole pixels. Nothing changes unless the marker exists and the shown layer
     * matches myLayerId.
     */
    private void resizeMyPlaceMarker(double scale) {
        if ((mMyPlaceMarkerView != null || myPositionX != -1) && myPositionY != -1 && mMyPlaceMarkerView != null && indoorLayer.getId() == myLayerId) {
            final int diameterOfMyPlaceMarker = Utils.fromDipToPx(getActivity(), SIZE_MY_PLACE_MARKER_IND_DP);
            mMyPlaceMarkerView.getLayoutParams().height = (int) (diameterOfMyPlaceMarker * scale);
            mMyPlaceMarkerView.getLayoutParams().width = (int) (diameterOfMyPlaceMarker * scale);
        }
    }

    /**
     * The own-position marker has no tag, so unboxing it throws NullPointerException, which is
     * caught; shopId stays 0 and the method returns. Shops with server id 0 can therefore never be
     * reported.
     */
    @Override
    public void onMarkerTap(View view, int x, int y) {
        int shopId = 0;
        try {
            shopId = (Integer) view.getTag();
        } catch (NullPointerException | NumberFormatException e) {
            e.printStackTrace();
        }

        if (indoorLayer.getShops() == null || onMapClickListener == null || shopId == 0) {
            return;
        }

        // Null shops are skipped, and only the first shop with a matching id is reported.
        for(IndoorShop shop : indoorLayer.getShops()) {
            if (shop == null) {
                continue;
            }
            if (shop.getServerId() == shopId) {
                onMapClickListener.onMarkerClick(shop);
                break;
            }
        }
    }

    /**
     * The move is posted to run later on the UI thread, after the TileView that initFloor has just
     * added has had a chance to be laid out.
     */
    public void frameTo(final double x, final double y) {
        tileView.post(new Runnable() {
            @Override
            public void run() {
                tileView.moveToAndCenter(x, y);
            }
        });
    }

    /**
     * Only finger-down and scale changes act; every other callback is empty.
     */
    private class MapEventListener implements TileView.TileViewEventListener {
        @Override
        public void onFingerDown(int x, int y) {
            if (onMapClickListener != null) {
                onMapClickListener.onFingerDown();
            }
        }

        @Override
        public void onFingerUp(int x, int y) {
        }

        @Override
        public void onDrag(int x, int y) {
        }

        @Override
        public void onDoubleTap(int x, int y) {
        }

        @Override
        public void onTap(int x, int y) {
        }

        @Override
        public void onPinch(int x, int y) {
        }

        @Override
        public void onPinchStart(int x, int y) {
        }

        @Override
        public void onPinchComplete(int x, int y) {
        }

        @Override
        public void onFling(int startX, int startY, int endX, int endY) {
        }

        @Override
        public void onFlingComplete(int x, int y) {
        }

        @Override
        public void onScaleChanged(double scale) {
            // For example, a change from 1.2 to 0.8 hides all titles, and a later change to 1.0
            // shows them again; further changes on the same side of 1 leave the views alone.
            if (scale < 1 && currentMarkerType != TYPE_MARKER_TITLE_GONE) {
                currentMarkerType = TYPE_MARKER_TITLE_GONE;
                for (IndoorMapMarker mapMarker : mShopMarkers) {
                    TextView tvTitle = (TextView) mapMarker.getView().findViewById(R.id.marker_text);
                    tvTitle.setVisibility(View.GONE);
                }
            } else if (scale >= 1 && currentMarkerType == TYPE_MARKER_TITLE_GONE) {
                currentMarkerType = TYPE_MARKER_TITLE_VISIBLE;
                for (IndoorMapMarker mapMarker : mShopMarkers) {
                    View view = mapMarker.getView();
                    TextView tvTitle = (TextView) view.findViewById(R.id.marker_text);
                    tvTitle.setVisibility(View.VISIBLE);
                }
            }
            // The position marker follows every scale change, so it keeps the same size relative
            // to the map.
            resizeMyPlaceMarker(scale);
        }

        @Override
        public void onScrollChanged(int x, int y) {
        }

        @Override
        public void onZoomStart(double scale) {
        }

        @Override
        public void onZoomComplete(double scale) {
        }

        @Override
        public void onDetailLevelChanged() {
        }

        @Override
        public void onRenderStart() {
        }

        @Override
        public void onRenderComplete() {
        }
    }

}
