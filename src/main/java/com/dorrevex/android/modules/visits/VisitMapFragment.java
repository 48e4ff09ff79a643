/*
 * Shows a visit's tracks on a MapView, either as an overview of all runs or as one selected run
 * with speed-coloured lines, numbered event markers and a list of trails. The map is requested
 * only after the view's first global layout; when it is ready, setupMap installs the info-window
 * and click handlers and builds the start and finish icons, and updateViews then draws. setVisit
 * fills runEventHolderMap, which numbers jumps and turns and is required before run markers can be
 * drawn. The public fields visit, trackSegments and selectedRunIndex decide what updateViews
 * draws. Every lifecycle callback is forwarded to the MapView.
 */
package com.dorrevex.android.modules.visits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.RunData;
import com.dorrevex.android.common.models.RunEventData;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.core.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.TrackPoint;
import com.sytevel.trace.lib.TrackSegment;
import com.sytevel.trace.lib.VisitSegment;
import com.sytevel.trace.lib.VisitTrail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VisitMapFragment extends Fragment
{

    /**
     * When true, updateMapForRun splits the run's line into pieces coloured by interpolateColor.
     * When false, the run is drawn as one line in map_line_color. The field is static and not
     * final, so it is shared by every instance.
     */
    private static boolean USE_HEAT_LINES = true;
    /**
     * Line width in dp; it is turned into pixels with convertDpToPixel each time a line is built.
     */
    private static final int MAP_LINE_WIDTH = 2;

    /**
     * Read once in onCreate. Passed to TraceUnitConverter for every stat, and makes
     * interpolateColor scale each point's speed before comparing it.
     */
    private boolean isImperial;

    /**
     * Guards setupMapAsync so the layout listener requests the map only once per created view.
     * updateViews also refuses to draw while it is false.
     */
    public Boolean mapIsSetup = false;
    /**
     * A negative value draws the visit overview. 0 up to the run count minus one draws that run. A
     * larger value draws nothing. The default of 0 shows the first run.
     */
    public Integer selectedRunIndex = Integer.valueOf(0);
    public VisitData visit;
    /**
     * Segments are matched to runs by comparing segment IDs with run track IDs, ignoring case.
     */
    public List<TrackSegment> trackSegments = new ArrayList();

    /**
     * Kept from onCreate because the MapView is created later, in onCreateView, and needs the
     * saved state there.
     */
    Bundle createBundle;
    MapView mapView;

    /**
     * Keyed by the event objects themselves, so lookups depend on RunEventData's equals and
     * hashCode. Each holder also remembers the Marker last added for its event. This is how the
     * info window and showRunEvent find an event from a marker, and a marker from an event.
     */
    private Map<RunEventData, RunEventHolder> runEventHolderMap = new HashMap();
    /**
     * Colour channels for the three heat colours. Index 0 holds trace_green, 1 holds trace_yellow
     * and 2 holds trace_red. They are filled in onCreate and blended by interpolateColor.
     */
    private int[] red = new int[3];
    private int[] green = new int[3];
    private int[] blue = new int[3];
    /**
     * Refreshed in setVisit. It decides whether jump markers are blue and whether the overview may
     * use the terrain map type.
     */
    private boolean isSnow = false;
    /**
     * Null until onMapReady. onCreateView resets it so a recreated view never draws on a map from
     * an earlier view.
     */
    private GoogleMap gMap;
    
    /**
     * Built in setupMap, so both icons are null until the map is ready. updateViews only runs
     * after that point.
     */
    BitmapDescriptor startMarkerIcon;
    BitmapDescriptor finishMarkerIcon;

    /**
     * Everything after saving the bundle sits in one try block, so a failure is printed and the
     * fragment keeps going with whatever colour channels were already filled.
     */
    public void onCreate(Bundle savedInstanceState) {
        try {
            createBundle = savedInstanceState;
            super.onCreate(savedInstanceState);
 
            isImperial = AppConfig.getApiInstance().isImperial();

            // Each resource colour is an ARGB int. The low byte is blue, the next is green and the
            // third is red, and alpha is dropped. For example, 0xFF33AA55 gives red 0x33, green
            // 0xAA and blue 0x55.
            int color = getResources().getColor(R.color.trace_green);
            blue[0] = (color & 0xFF);
            green[0] = (color >> 8 & 0xFF);
            red[0] = (color >> 16 & 0xFF);
            color = getResources().getColor(R.color.trace_yellow);
            blue[1] = (color & 0xFF);
            green[1] = (color >> 8 & 0xFF);
            red[1] = (color >> 16 & 0xFF);
            color = getResources().getColor(R.color.trace_red);
            blue[2] = (color & 0xFF);
            green[2] = (color >> 8 & 0xFF);
            red[2] = (color >> 16 & 0xFF);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Inflates the layout and defers map setup until layout. Setup errors are printed, and the
     * view is still returned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_visit_map, container, false);

        try {
            mapView = (MapView) v.findViewById(R.id.map_view);
            // MapView requires its own onCreate before any other lifecycle call, and here it gets
            // the bundle saved in onCreate.
            mapView.onCreate(createBundle);
            // Resetting both fields lets a recreated view start its own map setup instead of
            // seeing the previous view's state.
            mapIsSetup = false;
            gMap = null;
            // The listener stays registered and runs on every layout pass; the flag makes only the
            // first pass start setup. Waiting for layout gives the MapView a size before the
            // camera is moved with newLatLngBounds, which needs a laid-out map.
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mapIsSetup == false) {
                        mapIsSetup = true;
                        setupMapAsync();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return v;
    }

    private void setupMapAsync(){
        // Inside the callback gMap is stored first, because updateViews reads it through getMap.
        // setupMap runs before updateViews so the icons and listeners exist before any marker is
        // added.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                gMap = googleMap;
                setupMap(googleMap);
                updateViews();
            }
        });
    }

    /**
     * Installs the custom info window and click handling on the ready map, then builds the start
     * and finish icons. It must run before the first draw.
     */
    private void setupMap(GoogleMap map){
        // getInfoContents returns null and getInfoWindow builds the whole window. When
        // getInfoWindow also returns null, as it does for markers without a matching event, the
        // map falls back to its default window.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                RunEventHolder runHolder = null;
                // Matches the tapped marker to an event by comparing snippets. createMarker sets
                // the snippet to the event's stats data. If two events share a snippet, whichever
                // holder the HashMap yields first is used.
                for (RunEventHolder entry : runEventHolderMap.values()){
                    if(entry.marker != null && entry.marker.getSnippet().equals(marker.getSnippet())){
                        runHolder = entry;
                        break;
                    }
                }

                View v = null;

                if(runHolder == null){
                    v = null;
                }else{
                    RunEventData runEvent = runHolder.event;
                    // A new view is built for every window, so visibility changes made by the
                    // update methods do not carry over to the next event.
                    VisitMapEventView eventView = new VisitMapEventView(getContext());
                    v = eventView;
                    if(runEvent != null) {
                        eventView.setRank(runHolder);
                        String sport = visit.getVisit().getSport();
                        // Turns and cutbacks share the turn layouts. Wind, kite and wake use the
                        // wind layout; sup_surf, sup_race, kayak and any other sport use the surf
                        // layout. Event types other than turn, cutback and jump get a view with
                        // only the rank set.
                        if (runEvent.getType().equalsIgnoreCase("turn") || runEvent.getType().equalsIgnoreCase("cutback")) {
                            if(sport.equalsIgnoreCase("wind")){
                                updateWindTurnRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("kite")){
                                updateKiteTurnRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("sup_surf")){
                                updateSupSurfTurnRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("sup_race")){
                                updateSupRaceTurnRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("wake")){
                                updateWakeTurnRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("kayak")){
                                updateKayakTurnRunEvent(eventView, runEvent);
                            }else{
                                updateSurfTurnRunEvent(eventView, runEvent);
                            }
                        } else if (runEvent.getType().equalsIgnoreCase("jump")) {
                            if(sport.equalsIgnoreCase("wind")){
                                updateWindJumpRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("kite")){
                                updateKiteJumpRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("sup_surf")){
                                updateSupSurfJumpRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("sup_race")){
                                updateSupRaceJumpRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("kayak")){
                                updateKayakJumpRunEvent(eventView, runEvent);
                            }else if(sport.equalsIgnoreCase("wake")) {
                                updateWakeJumpRunEvent(eventView, runEvent);
                            }else if(AppConfig.isSnowApp()){
                                updateSnowJumpRunEvent(eventView, runEvent);
                            }else{
                                updateSurfJumpRunEvent(eventView, runEvent);
                            }
                        }
                    }
                }

                return v;
            }
        });

        // Returning true consumes the tap, so the map's default behaviour of centring the marker
        // and opening its window does not run. Markers with a null or empty snippet, such as the
        // start and finish markers, do nothing when tapped.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                if (!TextUtils.isEmpty(marker.getSnippet())) {
                    showMarkerOnMap(marker);
                }
                return true;
            }
        });
        
        // Built here rather than in onCreate because these icons are drawn at the marker dimension
        // taken from the activity's resources.
        startMarkerIcon = createMapMarker(R.drawable.map_marker_green);
        finishMarkerIcon = createMapMarker(R.drawable.map_marker_red);
    }

    /**
     * Records the visit and rebuilds the event holders, numbering jumps and all other events in
     * two separate series starting at 1, in run order. For example, events jump, turn, jump become
     * jump 1, turn 1, jump 2. Jumps are blue only in a snow app, while non-jump events are always
     * blue. It does not redraw; updateViews does that.
     */
    public void setVisit(VisitData visit) {
        this.visit = visit;
        int jumpNum = 1;
        int turnNum = 1;

        // Clearing first makes numbering restart and drops holders for events of the previous
        // visit.
        runEventHolderMap.clear();
        isSnow = AppConfig.isSnowApp();

        for (RunData run : visit.getRunDatas()) {
            for (RunEventData event : visit.getRunEvents(run.getRunId())){
                if(event.getType().equalsIgnoreCase("jump")){
                    runEventHolderMap.put(event, new RunEventHolder(event, jumpNum, true, isSnow));
                    jumpNum += 1;
                }else {
                    runEventHolderMap.put(event, new RunEventHolder(event, turnNum, false, true));
                    turnNum += 1;
                }
            }
        }

        // Both logged numbers are one more than the count of events in their series.
        Log.info("GMAP set Visit="+visit.getVisitId()+", "+jumpNum +"/"+turnNum);
    }

    /**
     * Has an effect only after a draw has stored a marker in the event's holder. Before that, or
     * for an unknown event, it does nothing.
     */
    public void showRunEvent(RunEventData event) {
        RunEventHolder holder = runEventHolderMap.get(event);
        if (holder != null && holder.marker != null) {
            showMarkerOnMap(holder.marker);
        }
    }

    /**
     * Centres the camera on a point offset from the marker by the map_info_window_dx and dy
     * dimensions, then opens the info window. The offset is applied in screen pixels through the
     * current projection. With dx 0 and dy -100, the camera centres 100 px above the marker, so
     * the marker ends up 100 px below the centre, leaving room for the window.
     */
    private void showMarkerOnMap(Marker marker) {
        GoogleMap map = getMap();
        Resources resources = getResources();
        int dx = resources.getDimensionPixelSize(R.dimen.map_info_window_dx);
        int dy = resources.getDimensionPixelSize(R.dimen.map_info_window_dy);

        Projection projection = map.getProjection();
        Point markerPoint = projection.toScreenLocation(marker.getPosition());
        markerPoint.offset(dx, dy);
        LatLng newLatLng = projection.fromScreenLocation(markerPoint);

        map.animateCamera(CameraUpdateFactory.newLatLng(newLatLng));
        marker.showInfoWindow();
    }


    /**
     * Fills two columns: bottom-turn stats read from keys with the bottom_turn prefix, and
     * top-turn stats read from the plain keys. Every stat is read with 0.0 as its default
     * argument. Each value is formatted by TraceUnitConverter using the kind named in the call:
     * angle, speed and so on.
     */
    public void updateSurfTurnRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        double bottomAngle = runEvent.getEventStats().getDValue("bottom_turn.angle", Double.valueOf(0.0D));
        double bottomRail = runEvent.getEventStats().getDValue("bottom_turn.roll_angle", Double.valueOf(0.0D));
        double bottomAccel = runEvent.getEventStats().getDValue("bottom_turn.speed_gain", Double.valueOf(0.0D));

        double angle = runEvent.getEventStats().getDValue("angle", Double.valueOf(0.0D));
        double rail = runEvent.getEventStats().getDValue("roll_angle", Double.valueOf(0.0D));
        double speed = runEvent.getEventStats().getDValue("speed", Double.valueOf(0.0D));

        eventView.getTitleTextView1().setText("BOTTOM TURN");
        VisitMapStatView stat1 = eventView.getStat1();
        stat1.getNameTextView().setText("Angle");
        TraceUnitConverter.setTextValue(stat1.getValueTextView(), stat1.getUnitTextView(), bottomAngle, "angle", this.isImperial);

        VisitMapStatView stat2 = eventView.getStat2();
        stat2.getNameTextView().setText("Rail");
        TraceUnitConverter.setTextValue(stat2.getValueTextView(), stat2.getUnitTextView(), bottomRail, "angle", this.isImperial);

        VisitMapStatView stat3 = eventView.getStat3();
        stat3.getNameTextView().setText("Accel");
        TraceUnitConverter.setTextValue(stat3.getValueTextView(), stat3.getUnitTextView(), bottomAccel, "speed", this.isImperial);

        eventView.getTitleTextView2().setText("TOP TURN");
        VisitMapStatView stat4 = eventView.getStat4();
        stat4.getNameTextView().setText("Angle");
        TraceUnitConverter.setTextValue(stat4.getValueTextView(), stat4.getUnitTextView(), angle, "angle", this.isImperial);

        VisitMapStatView stat5 = eventView.getStat5();
        stat5.getNameTextView().setText("Rail");
        TraceUnitConverter.setTextValue(stat5.getValueTextView(), stat5.getUnitTextView(), rail, "angle", this.isImperial);

        VisitMapStatView stat6 = eventView.getStat6();
        stat6.getNameTextView().setText("Speed");
        TraceUnitConverter.setTextValue(stat6.getValueTextView(), stat6.getUnitTextView(), speed, "speed", this.isImperial);
    }

    /**
     * Shows only speed and duration. The third stat and the whole second column are hidden,
     * leaving a single short column.
     */
    public void updateWindTurnRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        double speed = runEvent.getEventStats().getDValue("speed", Double.valueOf(0.0D));
        double duration = runEvent.getEventStats().getDValue("duration", Double.valueOf(0.0D));

        eventView.getTitleTextView1().setText("TURN");
        VisitMapStatView stat1 = eventView.getStat1();
        stat1.getNameTextView().setText("Speed");
        TraceUnitConverter.setTextValue(stat1.getValueTextView(), stat1.getUnitTextView(), speed, "speed", this.isImperial);

        VisitMapStatView stat2 = eventView.getStat2();
        stat2.getNameTextView().setText("Duration");
        TraceUnitConverter.setTextValue(stat2.getValueTextView(), stat2.getUnitTextView(), duration, "time", this.isImperial);

        VisitMapStatView stat3 = eventView.getStat3();
        stat3.setVisibility(View.GONE);

        View column2 = eventView.getColumn2();
        column2.setVisibility(View.GONE);
    }

    /**
     * Kite turns use the same two-stat layout as wind turns.
     */
    public void updateKiteTurnRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateWindTurnRunEvent(eventView, runEvent);
    }

    /**
     * SUP surf turns use the surf layout with bottom-turn and top-turn columns.
     */
    public void updateSupSurfTurnRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateSurfTurnRunEvent(eventView, runEvent);
    }

    public void updateSupRaceTurnRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateSurfTurnRunEvent(eventView, runEvent);
    }

    public void updateWakeTurnRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateWindTurnRunEvent(eventView, runEvent);
    }

    public void updateKayakTurnRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateSurfTurnRunEvent(eventView, runEvent);
    }

    /**
     * Lays out air time and height in the first column, and distance and speed in the second,
     * using string resources for the labels. The third and sixth stats are hidden. The first two
     * values are visible only for a device type of trace (any case) or a debug build. Otherwise
     * their value and unit views are hidden and the locked view is shown instead. Visibility is
     * set both ways so each branch fully decides the state.
     */
    public void updateSnowJumpRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        double speed = runEvent.getEventStats().getDValue("speed", Double.valueOf(0.0D));
        double airTime = runEvent.getEventStats().getDValue("duration", Double.valueOf(0.0D));
        double height = runEvent.getEventStats().getDValue("height", Double.valueOf(0.0D));
        double distance = runEvent.getEventStats().getDValue("distance", Double.valueOf(0.0D));

        eventView.getTitleTextView1().setText(R.string.visit_snow_jump_title);
        VisitMapStatView stat1 = eventView.getStat1();
        stat1.getNameTextView().setText(R.string.visit_snow_jump_stat1_label);
        TraceUnitConverter.setTextValue(stat1.getValueTextView(), stat1.getUnitTextView(), airTime, "time", this.isImperial);

        VisitMapStatView stat2 = eventView.getStat2();
        stat2.getNameTextView().setText(R.string.visit_snow_jump_stat2);
        TraceUnitConverter.setTextValue(stat2.getValueTextView(), stat2.getUnitTextView(), height, "vertical", this.isImperial);

        VisitMapStatView stat3 = eventView.getStat3();
        stat3.setVisibility(View.GONE);

        eventView.getTitleTextView2().setText("");
        VisitMapStatView stat4 = eventView.getStat4();
        stat4.getNameTextView().setText(R.string.visit_snow_jump_stat4);
        TraceUnitConverter.setTextValue(stat4.getValueTextView(), stat4.getUnitTextView(), distance, "distance", this.isImperial);

        VisitMapStatView stat5 = eventView.getStat5();
        stat5.getNameTextView().setText(R.string.visit_snow_jump_stat5);
        TraceUnitConverter.setTextValue(stat5.getValueTextView(), stat5.getUnitTextView(), speed, "speed", this.isImperial);

        VisitMapStatView stat6 = eventView.getStat6();
        stat6.setVisibility(View.GONE);

        String devType = visit.getVisit().getDeviceType();
        if (devType.equalsIgnoreCase("trace") || AppConfig.isDebug()) {
            stat1.getValueTextView().setVisibility(View.VISIBLE);
            stat1.getUnitTextView().setVisibility(View.VISIBLE);
            stat1.getLockedView().setVisibility(View.GONE);
            stat2.getValueTextView().setVisibility(View.VISIBLE);
            stat2.getUnitTextView().setVisibility(View.VISIBLE);
            stat2.getLockedView().setVisibility(View.GONE);
        }else {
            stat1.getValueTextView().setVisibility(View.GONE);
            stat1.getUnitTextView().setVisibility(View.GONE);
            stat1.getLockedView().setVisibility(View.VISIBLE);
            stat2.getValueTextView().setVisibility(View.GONE);
            stat2.getUnitTextView().setVisibility(View.GONE);
            stat2.getLockedView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows bottom-turn stats in the first column and air time, height and speed in the second.
     * Missing stats appear as 0 because of the 0.0 defaults.
     */
    public void updateSurfJumpRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        double speed = runEvent.getEventStats().getDValue("speed", Double.valueOf(0.0D));
        double airTime = runEvent.getEventStats().getDValue("duration", Double.valueOf(0.0D));
        double height = runEvent.getEventStats().getDValue("height", Double.valueOf(0.0D));
        double bottomAngle = runEvent.getEventStats().getDValue("bottom_turn.angle", Double.valueOf(0.0D));
        double bottomRail = runEvent.getEventStats().getDValue("bottom_turn.roll_angle", Double.valueOf(0.0D));
        double bottomAccel = runEvent.getEventStats().getDValue("bottom_turn.speed_gain", Double.valueOf(0.0D));

        eventView.getTitleTextView1().setText("BOTTOM TURN");
        VisitMapStatView stat1 = eventView.getStat1();
        stat1.getNameTextView().setText("Angle");
        TraceUnitConverter.setTextValue(stat1.getValueTextView(), stat1.getUnitTextView(), bottomAngle, "angle", this.isImperial);

        VisitMapStatView stat2 = eventView.getStat2();
        stat2.getNameTextView().setText("Rail");
        TraceUnitConverter.setTextValue(stat2.getValueTextView(), stat2.getUnitTextView(), bottomRail, "angle", this.isImperial);

        VisitMapStatView stat3 = eventView.getStat3();
        stat3.getNameTextView().setText("Accel");
        TraceUnitConverter.setTextValue(stat3.getValueTextView(), stat3.getUnitTextView(), bottomAccel, "speed", this.isImperial);

        eventView.getTitleTextView2().setText("AIR");
        VisitMapStatView stat4 = eventView.getStat4();
        stat4.getNameTextView().setText("Air Time");
        TraceUnitConverter.setTextValue(stat4.getValueTextView(), stat4.getUnitTextView(), airTime, "time", this.isImperial);

        VisitMapStatView stat5 = eventView.getStat5();
        stat5.getNameTextView().setText("Height");
        TraceUnitConverter.setTextValue(stat5.getValueTextView(), stat5.getUnitTextView(), height, "vertical", this.isImperial);

        VisitMapStatView stat6 = eventView.getStat6();
        stat6.getNameTextView().setText("Speed");
        TraceUnitConverter.setTextValue(stat6.getValueTextView(), stat6.getUnitTextView(), speed, "speed", this.isImperial);
    }

    /**
     * Shows air time and speed, and height only when it is above 0. In the second column it shows
     * landing g-force and distance. The stat3 visibility is set in both branches so the row
     * follows the current height.
     */
    public void updateWindJumpRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        double speed = runEvent.getEventStats().getDValue("speed", Double.valueOf(0.0D));
        double airTime = runEvent.getEventStats().getDValue("duration", Double.valueOf(0.0D));
        double height = runEvent.getEventStats().getDValue("height", Double.valueOf(0.0D));
        double gforce = runEvent.getEventStats().getDValue("gforce", Double.valueOf(0.0D));
        double dist = runEvent.getEventStats().getDValue("distance", Double.valueOf(0.0D));

        eventView.getTitleTextView1().setText("AIR");
        VisitMapStatView stat1 = eventView.getStat1();
        stat1.getNameTextView().setText("Air Time");
        TraceUnitConverter.setTextValue(stat1.getValueTextView(), stat1.getUnitTextView(), airTime, "time", this.isImperial);

        VisitMapStatView stat2 = eventView.getStat2();
        stat2.getNameTextView().setText("Speed");
        TraceUnitConverter.setTextValue(stat2.getValueTextView(), stat2.getUnitTextView(), speed, "speed", this.isImperial);

        if(height > 0){
            VisitMapStatView stat3 = eventView.getStat3();
            stat3.setVisibility(View.VISIBLE);
            stat3.getNameTextView().setText("Height");
            TraceUnitConverter.setTextValue(stat3.getValueTextView(), stat3.getUnitTextView(), height, "vertical", this.isImperial);
        }else{
            VisitMapStatView stat3 = eventView.getStat3();
            stat3.setVisibility(View.GONE);
        }

        eventView.getTitleTextView2().setText("LANDING");
        VisitMapStatView stat4 = eventView.getStat4();
        stat4.getNameTextView().setText("G-Force");
        TraceUnitConverter.setTextValue(stat4.getValueTextView(), stat4.getUnitTextView(), gforce, "gforce", this.isImperial);

        VisitMapStatView stat5 = eventView.getStat5();
        stat5.getNameTextView().setText("Distance");
        TraceUnitConverter.setTextValue(stat5.getValueTextView(), stat5.getUnitTextView(), dist, "distance", this.isImperial);

        VisitMapStatView stat6 = eventView.getStat6();
        // INVISIBLE rather than GONE keeps the sixth slot's space, so the second column keeps the
        // same height as a full column.
        stat6.getNameTextView().setVisibility(View.INVISIBLE);
        stat6.getValueTextView().setVisibility(View.INVISIBLE);
        stat6.getUnitTextView().setVisibility(View.INVISIBLE);
    }

    /**
     * Kite jumps reuse the wind jump layout, including the height row that appears only when
     * height is above 0.
     */
    public void updateKiteJumpRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateWindJumpRunEvent(eventView, runEvent);
    }

    public void updateSupSurfJumpRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateSurfJumpRunEvent(eventView, runEvent);
    }

    public void updateSupRaceJumpRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateSurfJumpRunEvent(eventView, runEvent);
    }

    public void updateWakeJumpRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateWindJumpRunEvent(eventView, runEvent);
    }

    /**
     * Kayak jumps reuse the surf jump layout.
     */
    public void updateKayakJumpRunEvent(VisitMapEventView eventView, RunEventData runEvent)
    {
        updateSurfJumpRunEvent(eventView, runEvent);
    }

    /**
     * Looks the MapView up again from the current view. When there is no view yet, the call is
     * skipped.
     */
    public void onStart() {
        super.onStart();
        try {
            View v = getView();
            if (v != null) {
                mapView = (MapView) v.findViewById(R.id.map_view);
                mapView.onStart();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Records a page view on every resume, then resumes the MapView if the view exists.
     */
    public void onResume(){
        super.onResume();
        ARAnalytics.track(getActivity(), "PAGE_VISIT_MAP");

        try {
            View v = getView();
            if (v != null) {
                mapView = (MapView) v.findViewById(R.id.map_view);
                mapView.onResume();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * These forwards assume onCreateView set mapView. If it did not, the NullPointerException is
     * caught and printed.
     */
    public void onPause() {
        try {
            super.onPause();
            mapView.onPause();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onStop() {
        super.onStop();

        try {
            mapView.onStop();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        try{
            super.onDestroy();
            mapView.onDestroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The MapView writes its state into the same bundle. That bundle comes back through onCreate
     * as createBundle.
     */
    public void onSaveInstanceState(Bundle bundle) {
        try {
            super.onSaveInstanceState(bundle);
            mapView.onSaveInstanceState(bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onLowMemory(){
        try{
            super.onLowMemory();
            mapView.onLowMemory();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null until onMapReady has run for the current view.
     */
    private GoogleMap getMap()
    {
        return gMap;
    }

    /**
     * Can be called at any time. Until the visit, the map (with mapIsSetup true) and the view all
     * exist, it only logs and returns. Any exception while drawing is printed and logged instead
     * of being thrown.
     */
    public void updateViews(){
        if(visit == null) {
            Log.info("GMAP - visit is null, exiting");
            return;
        }

        try {
            GoogleMap map = getMap();
            if (map == null || ! mapIsSetup) {
                Log.info("GMAP, map state "+mapIsSetup+"/"+map);
                return;
            }

            View v = getView();
            if (v == null) {
                Log.info("GMAP - view is null, exiting");
                return;
            }

            if (selectedRunIndex < 0) {
                Log.info("GMAP - show overview");
                updateMapForVisit(map, v);
                return;
            }

            // The index is checked against visit.getRuns() but used on getRunDatas(), so the two
            // lists must have the same length and order.
            if (selectedRunIndex >= visit.getRuns().size()) {
                Log.info("GMAP - run index is too high, exiting");
                return;
            }

            Log.info("GMAP - show run "+selectedRunIndex);
            RunData run = visit.getRunDatas().get(selectedRunIndex.intValue());
            updateMapForRun(map, v, run);
        } catch (Exception e) {
            e.printStackTrace();
            Log.info("GMAP - exception: " + e);
        }
    }

    /**
     * Draws every run at once. The lift label is hidden and the trail list cleared. Each segment
     * belonging to the visit becomes one plain line with start and finish markers, and each run's
     * lift becomes a straight line. The camera is then fitted to all of them. No event markers are
     * drawn in this view.
     */
    private void updateMapForVisit(GoogleMap map, View v) {
        TextView txtliftName = (TextView) v.findViewById(R.id.txt_lift_name);
        LinearLayout trailsContainer = (LinearLayout) v.findViewById(R.id.visit_map_trails_container);
        trailsContainer.removeAllViews();
        txtliftName.setVisibility(View.GONE);

        // Sentinels chosen so any real coordinate replaces them. If they survive, nothing was
        // found and the camera is left alone.
        Double maxLat = -180.0;
        Double maxLon = -180.0;
        Double minLat = 180.0;
        Double minLon = 180.0;

        ArrayList<PolylineOptions> lines = new ArrayList<>();
        ArrayList<MarkerOpHolder> markers = new ArrayList<>();
        Set<String> runHashes = new HashSet<>();

        // Collects the track IDs of this visit's runs. Segments whose ID is not among them are
        // skipped.
        for (RunData run : visit.getRunDatas()) {
            // lower case hashes, so the match below is case insensitive
            runHashes.add(run.getRun().getTrackId().toLowerCase());
        }
        
        for (TrackSegment segment : trackSegments) {
            if(!runHashes.contains(segment.getSegmentId().toLowerCase())){
                continue;
            }

            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.width(convertDpToPixel(MAP_LINE_WIDTH, getActivity()));
            lineOptions.color(getActivity().getResources().getColor(R.color.map_line_color));

            ArrayList<TrackPoint> points = segment.getPoints();
            // Start and finish markers need at least two points. A one-point segment is still
            // drawn and still widens the bounds.
            if (points.size() >= 2) {
                TrackPoint startPoint = points.get(0);
                TrackPoint endPoint = points.get(points.size()-1);
                TrackPoint point = points.get(points.size() - 2);

                MarkerOptions markerOption;
                // set start and end markers
                markerOption = new MarkerOptions();
                markerOption.icon(startMarkerIcon);
                markerOption.position(new LatLng(startPoint.getLatitude(), startPoint.getLongitude()));
                markerOption.anchor(0.5f, 0.5f);
                markers.add(new MarkerOpHolder(null, markerOption));

                markerOption = new MarkerOptions();
                markerOption.icon(finishMarkerIcon);
                markerOption.position(new LatLng(endPoint.getLatitude(), endPoint.getLongitude()));
                markerOption.anchor(0.5f, 0.5f);
                markers.add(new MarkerOpHolder(null, markerOption));
            }

            for (TrackPoint point : segment.getPoints()){
                lineOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));

                if (point.getLatitude() > maxLat) {
                    maxLat = point.getLatitude();
                }
                if (point.getLatitude() < minLat) {
                    minLat = point.getLatitude();
                }
                if (point.getLongitude() > maxLon) {
                    maxLon = point.getLongitude();
                }
                if (point.getLongitude() < minLon) {
                    minLon = point.getLongitude();
                }
            }
            lines.add(lineOptions);
        }

        int runIdx = 0;
        for (VisitSegment run : visit.getRuns()) {
            Log.debug("Run " + (runIdx++) + " time: " + run.getStartTime());
            // A lift line is drawn and counted in the bounds only when both lift latitudes are
            // non-zero. Longitudes are not checked.
            if (run.getLiftStartLatitude() != 0 && run.getLiftEndLatitude() != 0) {
                if (run.getLiftStartLatitude() > maxLat) {
                    maxLat = run.getLiftStartLatitude();
                }
                if (run.getLiftStartLatitude() < minLat) {
                    minLat = run.getLiftStartLatitude();
                }
                if (run.getLiftStartLongitude() > maxLon) {
                    maxLon = run.getLiftStartLongitude();
                }
                if (run.getLiftStartLongitude() < minLon) {
                    minLon = run.getLiftStartLongitude();
                }

                if (run.getLiftEndLatitude() > maxLat) {
                    maxLat = run.getLiftEndLatitude();
                }
                if (run.getLiftEndLatitude() < minLat) {
                    minLat = run.getLiftEndLatitude();
                }
                if (run.getLiftEndLongitude() > maxLon) {
                    maxLon = run.getLiftEndLongitude();
                }
                if (run.getLiftEndLongitude() < minLon) {
                    minLon = run.getLiftEndLongitude();
                }
                PolylineOptions lineOptions = new PolylineOptions();
                lineOptions.width(convertDpToPixel(2.0f, getActivity()));
                lineOptions.color(getActivity().getResources().getColor(R.color.map_lift_color));
                lineOptions.add(new LatLng(run.getLiftStartLatitude(), run.getLiftStartLongitude()));
                lineOptions.add(new LatLng(run.getLiftEndLatitude(), run.getLiftEndLongitude()));
                lines.add(lineOptions);
            }
        }
        
        // Clearing here, after all options are built, removes every earlier polyline and marker
        // just before the new ones are added.
        map.clear();
        
        // Terrain map only on snow apps with the terrain setting, satellite otherwise
        if(isSnow && "terrain".equals(AppConfig.getApiInstance().getSettingStringForKey("gmap_view_type"))){
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }else {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
        
        for (PolylineOptions line : lines) {
            map.addPolyline(line);
        }
        // Every marker in the overview has a null event, so only the plain branch runs here.
        for (MarkerOpHolder option : markers){
            if(option.event != null){
                RunEventHolder holder = runEventHolderMap.get(option.event);
                holder.marker = map.addMarker(option.options);
            }else {
                map.addMarker(option.options);
            }

        }
        // Comparing against the sentinels unboxes the Doubles. A single point gives zero-size
        // bounds, which newLatLngBounds still accepts.
        if (maxLat != -180 && minLat != 180) {
            LatLngBounds bounds = LatLngBounds.builder().include(new LatLng(maxLat, maxLon)).include(new LatLng(minLat, minLon)).build();
            // The padding is 10 dp in pixels; at 480 dpi that is 10 × 3 = 30 px.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, (int) convertDpToPixel(10, getActivity()));
            map.moveCamera(update);
            Log.info("GMAP - moved camera to " + minLat + "," + minLon + " - " + maxLat + "," + maxLon);
        } else {
            Log.info("GMAP - can not zoom, no bounds detected");
        }
    }

    /**
     * Returns an angle in degrees from point1 to point2, with the latitude difference as dx and
     * the longitude difference as dy. It adds 180 when point2 is not north of point1. For example,
     * (0,0) to (1,1) gives atan(1) = 45, and (0,0) to (-1,-1) gives 180 + 45 = 225. With equal
     * latitudes dx is 0, so it returns 0 when point1's longitude is greater and 180 otherwise,
     * including for identical points.
     */
    private double getAngle(TrackPoint point1, TrackPoint point2) {
        double angle = 0;
        double dx, dy;

        if (point2.getLatitude() > point1.getLatitude()) {
            dx = point2.getLatitude() - point1.getLatitude();
            dy = point2.getLongitude() - point1.getLongitude();

        } else {
            angle = 180;
            dx = point1.getLatitude() - point2.getLatitude();
            dy = point1.getLongitude() - point2.getLongitude();
        }
        if (dx == 0) {
            if (dy > 0) {
                return 0;
            } else {
                return 180;
            }
        }
        angle += Math.toDegrees(Math.atan(dy / dx));

        return angle;
    }

    /**
     * Draws one run. It sets the lift label and fills the trail list, then builds speed-coloured
     * pieces of the run's segment, with numbered event markers placed on it and start, finish and
     * lift markings. Finally it clears the map and adds everything. The map type is not changed
     * here, so it stays as set by the last overview draw.
     */
    @SuppressLint({"SetTextI18n", "InflateParams"})
    private void updateMapForRun(GoogleMap map, View v, RunData runData) {
        VisitSegment run = runData.getRun();
        TextView txtliftName = (TextView) v.findViewById(R.id.txt_lift_name);
        LinearLayout trailsContainer = (LinearLayout) v.findViewById(R.id.visit_map_trails_container);

        // An empty lift name hides the label. Otherwise the label reads visit_map_lift_label
        // followed by the name.
        if (!run.getLiftName().equals("")) {
            txtliftName.setVisibility(View.VISIBLE);
            txtliftName.setText(getActivity().getResources().getString(R.string.visit_map_lift_label) + run.getLiftName());
        } else {
            txtliftName.setVisibility(View.GONE);
        }

        Double maxLat = -180.0;
        Double maxLon = -180.0;
        Double minLat = 180.0;
        Double minLon = 180.0;

        // The camera bounds are taken over every segment in trackSegments, not only the one
        // matched to this run below.
        for (TrackSegment segment : trackSegments) {
            for (TrackPoint point : segment.getPoints()){
                if (point.getLatitude() > maxLat) {
                    maxLat = point.getLatitude();
                }
                if (point.getLatitude() < minLat) {
                    minLat = point.getLatitude();
                }
                if (point.getLongitude() > maxLon) {
                    maxLon = point.getLongitude();
                }
                if (point.getLongitude() < minLon) {
                    minLon = point.getLongitude();
                }
            }
        }

        trailsContainer.removeAllViews();
        for (VisitTrail trail : visit.getRunTrails(run.getSegmentId())){
            // Inflated with no parent, which is why InflateParams is suppressed; the row's root
            // layout attributes are not applied before addView.
            View trailView = getActivity().getLayoutInflater().inflate(R.layout.list_item_visit_map_trail, null);

            TextView txtTrailName = (TextView) trailView.findViewById(R.id.txt_trail_name);
            txtTrailName.setText("  " + trail.getName());

            Drawable img;
            // Trail type black or blue picks that icon, and any other type gets the green icon.
            // The 25 × 25 bounds are raw pixels, not dp.
            if (trail.getTrailType().equalsIgnoreCase("black")) {
                img = getActivity().getResources().getDrawable(R.drawable.visit_trail_black);
                img.setBounds(0, 0, 25, 25);
            }
            else if (trail.getTrailType().equalsIgnoreCase("blue")) {
                img = getActivity().getResources().getDrawable(R.drawable.visit_trail_blue);
                img.setBounds(0, 0, 25, 25);
            }
            else {
                img = getActivity().getResources().getDrawable(R.drawable.visit_trail_green);
                img.setBounds(0, 0, 25, 25);
            }
            txtTrailName.setCompoundDrawables(img, null, null, null);
            trailsContainer.addView(trailView);
        }

        ArrayList<PolylineOptions> lines = new ArrayList<>();
        ArrayList<CircleOptions> circles = new ArrayList<>();
        ArrayList<MarkerOpHolder> markers = new ArrayList<>();

        // A working copy of this run's events. Each event is removed once it gets a marker, so it
        // is placed once.
        ArrayList<RunEventData> tmpRunEvents = new ArrayList<>();
        for (RunEventData runEvent : visit.getRunEvents(run.getSegmentId())){
            tmpRunEvents.add(runEvent);
        }

        for (TrackSegment segment : trackSegments) {
            if(!segment.getSegmentId().equalsIgnoreCase(run.getTrackId())){
                continue;
            }
            // The first piece uses the plain line colour. A new piece starts only when the heat
            // colour differs from the current piece's colour.
            int lastColor = getResources().getColor(R.color.map_line_color);
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.width(convertDpToPixel(2.0f, getActivity()));
            lineOptions.color(lastColor);

            // Event offsets are compared with this first time, so offsets and point times must
            // share one time base. An empty segment leaves it at 0.
            double startTime = 0;
            ArrayList<TrackPoint> points = segment.getPoints();
            if(points.size() > 0){
                startTime = points.get(0).getTime();
            }

            if (points.size() >= 2) {
                TrackPoint startPoint = points.get(0);
                TrackPoint endPoint = points.get(points.size()-1);
                TrackPoint point = points.get(points.size() - 2);

                MarkerOptions markerOption;
                // set start and end markers
                markerOption = new MarkerOptions();
                markerOption.icon(startMarkerIcon);
                markerOption.position(new LatLng(startPoint.getLatitude(), startPoint.getLongitude()));
                markerOption.anchor(0.5f, 0.5f);
                markers.add(new MarkerOpHolder(null, markerOption));

                markerOption = new MarkerOptions();
                markerOption.icon(finishMarkerIcon);
                markerOption.position(new LatLng(endPoint.getLatitude(), endPoint.getLongitude()));
                markerOption.anchor(0.5f, 0.5f);
                markers.add(new MarkerOpHolder(null, markerOption));
            }

            for (TrackPoint point : points){
                LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                lineOptions.add(latLng);
                
                // A colour change splits the line only once the current piece has two points. The
                // new piece starts at the same point, so pieces join. Example: points A, B, C with
                // colours g, g, y. At B, [A,B] is kept in the plain colour and [B] starts in g. At
                // C, [B,C] is kept in g and [C] starts in y.
                if(USE_HEAT_LINES) {
                    int color = interpolateColor(runData, point.getSpeed());
                    if (color != lastColor && lineOptions.getPoints().size() > 1) {
                        lines.add(lineOptions);
                        lineOptions = new PolylineOptions();
                        lineOptions.width(convertDpToPixel(2.0f, getActivity()));
                        lineOptions.color(color);
                        lineOptions.add(latLng);

                        lastColor = color;
                    }
                }

                // At most one event is placed per point: the first remaining event of this segment
                // whose offset is not after this point's time. Offsets earlier than the first
                // point also match. For example, with points at times 100, 101 and 102 and offsets
                // 101.5 and 101.7, the first event lands on 102 and the second waits for the next
                // point.
                RunEventData matchedEvent = null;
                for(RunEventData runEvent : tmpRunEvents){
                    if(runEvent.getVisitEvent().getSegmentId() != run.getSegmentId()){
                        continue;
                    }
                    RunEventHolder holder = runEventHolderMap.get(runEvent);
                    // getOffset caches the offset after the first read, so repeated checks in this
                    // inner loop do not fetch it again.
                    double offset = holder.getOffset();
                    if(((offset >= startTime) && offset <= point.getTime()) || offset < startTime){
                        markers.add(createMarker(runEvent, new LatLng(point.getLatitude(), point.getLongitude())));
                        matchedEvent = runEvent;
                        break;
                    }
                }
                // The matched event is removed after the loop ends, since removing during the
                // for-each would throw ConcurrentModificationException.
                if(matchedEvent != null){
                    tmpRunEvents.remove(matchedEvent);
                }
            }

            // The last piece is kept only if it has at least two points. A single trailing point
            // after a colour change is already the end of the previous piece.
            if(lineOptions.getPoints().size() > 1) {
                lines.add(lineOptions);
            }

            // Events whose offsets fall after the last point are all pinned to the segment's final
            // point.
            if(points.size() > 0) {
                TrackPoint endPoint = points.get(points.size() - 1);
                for (RunEventData runEvent : tmpRunEvents) {
                    if (runEvent.getVisitEvent().getSegmentId() == run.getSegmentId()) {
                        markers.add(createMarker(runEvent, new LatLng(endPoint.getLatitude(), endPoint.getLongitude())));
                    }
                }
            }

            // As in the overview, the lift line needs both lift latitudes to be non-zero.
            if (run.getLiftEndLatitude() != 0 && run.getLiftStartLatitude() != 0) {
                PolylineOptions leftLineOptions = new PolylineOptions();
                leftLineOptions.width(convertDpToPixel(MAP_LINE_WIDTH, getActivity()));
                leftLineOptions.color(getActivity().getResources().getColor(R.color.map_lift_color));
                leftLineOptions.add(new LatLng(run.getLiftStartLatitude(), run.getLiftStartLongitude()));
                leftLineOptions.add(new LatLng(run.getLiftEndLatitude(), run.getLiftEndLongitude()));
                lines.add(leftLineOptions);
            }
        }

        map.clear();
        for (PolylineOptions line : lines) {
            map.addPolyline(line);
        }
        for (CircleOptions circle : circles){
            map.addCircle(circle);
        }
        // Storing the returned Marker in the holder is what lets the info window and showRunEvent
        // find this event later.
        for (MarkerOpHolder option : markers){
            if(option.event != null){
                RunEventHolder holder = runEventHolderMap.get(option.event);
                holder.marker = map.addMarker(option.options);
            }else {
                map.addMarker(option.options);
            }

        }
        if (maxLat != -180 && minLat != 180) {
            LatLngBounds bounds = LatLngBounds.builder().include(new LatLng(maxLat, maxLon)).include(new LatLng(minLat, minLon)).build();
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, (int) convertDpToPixel(10, getActivity()));
            map.moveCamera(update);
            Log.info("GMAP run - moved camera to " + minLat + "," + minLon + " - " + maxLat + "," + maxLon);
        } else {
            Log.info("GMAP run - can not zoom, no bounds detected");
        }
    }

    /**
     * Builds the numbered icon only on an event's first use and caches it in the holder. The
     * snippet holds the event's stats data, which is the key the info window uses to match the
     * marker back to its holder. The event must have been registered by setVisit, since the holder
     * is used without a null check.
     */
    private MarkerOpHolder createMarker(RunEventData runEvent, LatLng latLng) {
        MarkerOptions markerOption = new MarkerOptions();
        RunEventHolder holder = runEventHolderMap.get(runEvent);
        if(holder.bitmapDescriptor == null){
            holder.bitmapDescriptor = getMarkerBitmapForEvent(holder);
        }
        
        markerOption.icon(holder.bitmapDescriptor);
        markerOption.title("Turn");
        markerOption.snippet(runEvent.getVisitEvent().getStatsData());
        markerOption.position(latLng);
        markerOption.anchor(0.5f, 0.5f);
        return new MarkerOpHolder(runEvent, markerOption);
    }

    /**
     * Pairs marker options with the event they belong to. The event is null for start and finish
     * markers.
     */
    private static class MarkerOpHolder
    {
        RunEventData event;
        MarkerOptions options;

        MarkerOpHolder(RunEventData event, MarkerOptions options) {
            this.event = event;
            this.options = options;
        }
    }

    /**
     * Per-event display state: the number drawn on the marker, whether it is a jump, whether it
     * uses the blue icon, the cached icon and the marker from the latest draw.
     */
    static class RunEventHolder {
        int seqNum;
        /**
         * -1 means the offset is not loaded yet. getOffset reads it from the visit event and
         * caches any value of 0 or more. A negative offset is read again on every call.
         */
        double offset = -1;
        RunEventData event;
        boolean isBlue;
        boolean isJump;
        BitmapDescriptor bitmapDescriptor;
        Marker marker;

        RunEventHolder(RunEventData event, int seqNum, boolean isJump, boolean isBlue){
            this.seqNum = seqNum;
            this.event = event;
            this.isBlue = isBlue;
            this.isJump = isJump;
        }

        double getOffset(){
            if(offset >= 0) {
                return offset;
            }

            offset = event.getVisitEvent().getOffset();
            return offset;
        }
    }

    /**
     * Divides by densityDpi / 160. At 480 dpi, 90 px becomes 90 / 3 = 30 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent Pixels equivalent to dp according to device
     */
    public static float convertDpToPixel(float dp, Context context){
        // The 160f makes the division floating point. At 320 dpi, 2 dp becomes 2 × 2 = 4 px.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Draws the holder's sequence number onto a copy of the blue or yellow marker image. The text
     * is white on blue and black on yellow. The text is shrunk until it fits 65% of the image
     * width, then centred.
     */
    private BitmapDescriptor getMarkerBitmapForEvent(RunEventHolder runEventHolder){
        int resId;
        if(runEventHolder.isBlue){
            resId = R.drawable.run_event_blue_marker;
        }else{
            resId = R.drawable.run_event_yellow_marker;
        }

        Resources resources = getContext().getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are immutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(resources.getColor(runEventHolder.isBlue ? R.color.trace_white : R.color.trace_black));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.LEFT);

        // draw text to the Canvas center
        String gText = String.valueOf(runEventHolder.seqNum);

        Rect bounds = new Rect();

        // On a new canvas the clip bounds are the whole bitmap, giving its width and height. The
        // same Rect is then reused to hold the text bounds.
        canvas.getClipBounds(bounds);
        int cHeight = bounds.height();
        int cWidth = bounds.width();
        // For a 100 px wide image, w is 65. The text size starts at 10 scaled by display density,
        // truncated to int, and drops by 1 until the measured width is at most 65. At size 0 the
        // text is empty, so the loop always ends.
        int w = cWidth * 65/ 100;
        int fontSize = 10;
        //to find the max text size
        do {
            paint.setTextSize((int) (fontSize * scale));
            paint.getTextBounds(gText, 0, gText.length(), bounds);
            if(bounds.width()>w)
                fontSize--;
        } while(bounds.width()>w);

        // drawText's y is the baseline, so subtracting bounds.bottom centres the text box rather
        // than the baseline. For a 60 × 60 image and text bounds with left 1, width 20, top -14
        // and bottom 0: x = 20 - 1 = 19 and y = 37. The glyphs then span 23 to 37 vertically,
        // centred on 30.
        float x = (cWidth - bounds.width())/2f - bounds.left;
        float y = (bounds.height() + cHeight)/2f - bounds.bottom;
        
        canvas.drawText(gText, x, y, paint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Maps a point speed onto three bands built from the run's avg_speed and max_speed stats.
     * Green is used up to val1, green to yellow is blended up to val2, and yellow to red is
     * blended up to val3. For avg 5 and max 10: val1 = 15, val3 ≈ 34.29 and val2 ≈ 26.37. A speed
     * of 20 gives 43% from green towards yellow, and 30 gives 45% from yellow towards red.
     */
    private int interpolateColor(RunData run, double value) {
        int color;
        double val1 = run.getRunStats().getDValue("avg_speed", Double.valueOf(0.0D)) * 3.6D / 1.2D;
        // In imperial mode the point speed is multiplied by 1.60934 before it is compared with the
        // thresholds.
        if (isImperial) {
            value *= 1.60934D;
        }

        if (value <= val1) {
            color = Color.rgb(red[0], green[0], blue[0]);
        } else {
            double val3 = run.getRunStats().getDValue("max_speed", Double.valueOf(0.0D)) * 3.6D / 1.05D;
            double val2 = val3 / 1.3D;
            if (value <= val2) {
                int percent = (int)((value - val1) / (val2 - val1) * 100.0D);
                int r = calcColorPart(red[0], red[1], percent);
                int g = calcColorPart(green[0], green[1], percent);
                int b = calcColorPart(blue[0], blue[1], percent);
                color = Color.rgb(r, g, b);
            } else {
                // Above val3 the percent is capped at 100, giving pure red. If both stats are 0,
                // the division gives Infinity, the cast yields Integer.MAX_VALUE, and the cap
                // again gives 100.
                int percent = (int)((value - val2) / (val3 - val2) * 100.0D);
                // Only this top band is rounded down to steps of 5, so nearby high speeds share a
                // colour and start fewer new line pieces.
                percent -= percent % 5;
                if (percent > 100) {
                    percent = 100;
                }
                int r = calcColorPart(red[1], red[2], percent);
                int g = calcColorPart(green[1], green[2], percent);
                int b = calcColorPart(blue[1], blue[2], percent);
                color = Color.rgb(r, g, b);
            }
        }
        return color;
    }

    /**
     * Integer linear blend, clamped to 0–255. For example, 0 to 200 at 43% gives 0 + 200 × 43 /
     * 100 = 86. The clamp matters only for percents outside 0–100.
     */
    private int calcColorPart(int color1, int color2, int percent) {
        int ret = color1 + (color2 - color1) * percent / 100;
        if (ret > 255) {
            ret = 255;
        } else if (ret < 0) {
            ret = 0;
        }
        return ret;
    }
    
    /**
     * Draws the drawable into a square ARGB bitmap whose side is map_marker_size in pixels. Used
     * for the start and finish icons, which are anchored at their centre.
     */
    private BitmapDescriptor createMapMarker(int resourceId) {
        int px = getActivity().getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable shape = getResources().getDrawable(resourceId);
        shape.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        shape.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
