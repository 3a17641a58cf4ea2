/*
 * Fills row_topup_shop rows from a list of TopupShop objects with the title, address and distance
 * followed by " m". Rows are inflated only when none can be recycled, and all three fields are set
 * again on every call so recycled rows show no old values.
 */
package es.calnono.tus.Utils.ListAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.calnono.tus.Model.TopupShop;
import es.calnono.tus.R;

import java.util.ArrayList;

/**
 * Fila de punto de recarga: nombre, dirección y distancia en metros.
 */
public class TopupShopArrayAdapter extends ArrayAdapter<TopupShop> {

    public TopupShopArrayAdapter(Context context, ArrayList<TopupShop> shops) {
        super(context, 0, shops);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_topup_shop, parent, false);
        }
        TopupShop shop = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(shop.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_address)).setText(shop.getAddress());
        ((TextView) convertView.findViewById(R.id.tv_distance)).setText(shop.getDistance() + " m");
        return convertView;
    }
}
