// Stands in for the Google Maps class com.google.android.gms.maps.MapView.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plain placeholder map: draws polylines, markers and the open info window on a flat background
 * with a Web-Mercator projection (256 px tiles * 2^zoom, the camera target at the view centre),
 * and turns taps into marker, info-window and map clicks.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final HashMap<Integer, Bitmap> icons = new HashMap<>();
    private float downX, downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setTextSize(12 * density);
    }

    /**
     * Empty here, unlike the real MapView, whose onCreate, onResume, onPause, onSaveInstanceState
     * and onLowMemory calls must be forwarded for the map to work; this one needs none of them.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Hands the map to the callback on the main thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    // --- proyección ---

    private double worldSize() {
        return 256 * Math.pow(2, map.zoom);
    }

    private static double mercX(double lng) {
        return (lng + 180) / 360;
    }

    private static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    PointF toScreen(LatLng p) {
        double w = worldSize();
        return new PointF((float) (getWidth() / 2.0 + (mercX(p.longitude) - mercX(map.target.longitude)) * w),
                (float) (getHeight() / 2.0 + (mercY(p.latitude) - mercY(map.target.latitude)) * w));
    }

    LatLng fromScreen(float x, float y) {
        double w = worldSize();
        double mx = mercX(map.target.longitude) + (x - getWidth() / 2.0) / w;
        double my = mercY(map.target.latitude) + (y - getHeight() / 2.0) / w;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(lat, mx * 360 - 180);
    }

    private Bitmap icon(Marker m) {
        if (m.getIcon() == null) return null;
        int id = m.getIcon().getResourceId();
        if (!icons.containsKey(id)) icons.put(id, BitmapFactory.decodeResource(getResources(), id));
        return icons.get(id);
    }

    /** Top of the drawn marker: an icon stands on its point, a dot is centred on it. */
    private float markerTop(Marker m, PointF p) {
        Bitmap b = icon(m);
        return b != null ? p.y - b.getHeight() : p.y - 6 * density;
    }

    private List<String> infoLines(Marker m) {
        List<String> lines = new ArrayList<>();
        if (m.getTitle() != null) lines.add(m.getTitle());
        if (m.getSnippet() != null) {
            for (String s : m.getSnippet().split("\n")) lines.add(s);
        }
        return lines;
    }

    /** The info window box: just above its marker. */
    private RectF infoWindowRect(Marker m) {
        PointF p = toScreen(m.getPosition());
        float pad = 6 * density;
        float textWidth = 0;
        List<String> lines = infoLines(m);
        for (String s : lines) textWidth = Math.max(textWidth, paint.measureText(s));
        float bottom = markerTop(m, p) - 2 * density;
        float height = lines.size() * paint.getFontSpacing() + 2 * pad;
        return new RectF(p.x - textWidth / 2 - pad, bottom - height, p.x + textWidth / 2 + pad, bottom);
    }

    /** Markers in drawing order: by z-index, then as added. */
    private List<Marker> markersByZ() {
        List<Marker> list = new ArrayList<>(map.markers);
        list.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return list;
    }

    private Marker openMarker() {
        for (Marker m : map.markers) {
            if (m.isInfoWindowShown()) return m;
        }
        return null;
    }

    // --- toques ---

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only taps are handled: dragging, flinging and pinching do not pan or zoom the map as
        // they do on the real MapView.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                && Math.hypot(ev.getX() - downX, ev.getY() - downY)
                < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            tap(ev.getX(), ev.getY());
        }
        return true;
    }

    private void tap(float x, float y) {
        Marker open = openMarker();
        if (open != null && infoWindowRect(open).contains(x, y)) {
            if (map.infoWindowClickListener != null) map.infoWindowClickListener.onInfoWindowClick(open);
            return;
        }
        Marker hit = null;
        for (Marker m : markersByZ()) {
            PointF p = toScreen(m.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= 24 * density) hit = m;
        }
        if (hit != null) {
            // When the listener is missing or returns false, only the info window opens; the real
            // map's default also moves the camera to the marker.
            if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
            }
            return;
        }
        if (open != null) open.hideInfoWindow();
        if (map.mapClickListener != null) map.mapClickListener.onMapClick(fromScreen(x, y));
    }

    // --- dibujo ---

    @Override
    protected void onDraw(Canvas canvas) {
        // A flat background only: no map tiles, roads or labels are drawn.
        canvas.drawColor(0xffe3eae0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : map.polylines) {
            Path path = new Path();
            for (LatLng point : line.getPoints()) {
                PointF p = toScreen(point);
                if (path.isEmpty()) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : markersByZ()) {
            PointF p = toScreen(m.getPosition());
            Bitmap b = icon(m);
            if (b != null) {
                canvas.drawBitmap(b, p.x - b.getWidth() / 2f, p.y - b.getHeight(), paint);
            } else {
                paint.setColor(0xffd04040);
                canvas.drawCircle(p.x, p.y, 6 * density, paint);
            }
        }
        Marker open = openMarker();
        if (open != null) {
            RectF r = infoWindowRect(open);
            paint.setColor(Color.WHITE);
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(Color.GRAY);
            canvas.drawRect(r, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            float y = r.top + 6 * density - paint.ascent();
            boolean first = open.getTitle() != null;
            for (String s : infoLines(open)) {
                paint.setTypeface(first ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                canvas.drawText(s, r.left + 6 * density, y, paint);
                y += paint.getFontSpacing();
                first = false;
            }
            paint.setTypeface(Typeface.DEFAULT);
        }
    }
}
