package es.calnono.tus.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * El mapview en menus no tiene bien el scroll, hay que parar el scroll a la vista padre con esto
 */
public class ScrollableMapView extends MapView {

        public ScrollableMapView(Context context, AttributeSet attrs) {
           super(context, attrs);
        }

        @Override
       public boolean dispatchTouchEvent(MotionEvent ev) {
       switch (ev.getAction()) {
           case MotionEvent.ACTION_DOWN:
               System.out.println("locked");
               // Disallow ScrollView to intercept touch events.
               this.getParent().requestDisallowInterceptTouchEvent(true);
               break;

           case MotionEvent.ACTION_UP:
               System.out.println("unlocked");
               // Allow ScrollView to intercept touch events.
               this.getParent().requestDisallowInterceptTouchEvent(false);
              break;
        }

        // Handle MapView's touch events.
           return super.dispatchTouchEvent(ev);
       }
}
