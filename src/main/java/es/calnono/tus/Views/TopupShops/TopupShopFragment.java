/*
 * Shows top up shops in two tabs, a list page and a map page, with two radio buttons that filter
 * both pages at once. onCreateView creates both pages, keeps references to them and wires each
 * radio button to checkRadioButtons, which sends the "solo totem" flag to both child fragments.
 * Before returning the view, it checks the location providers and, if either one is off, offers to
 * open the system location settings.
 */
package es.calnono.tus.Views.TopupShops;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import es.calnono.tus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: Fragment that contains 2 tabs that show a list or a map with the Top Up Shops
 **/
public class TopupShopFragment extends Fragment {

    /**
     * Kept so that checkRadioButtons reaches the same page instances the adapter shows; both are
     * replaced each time onCreateView runs.
     */
    TopupShopListFragment listaFragment = null;
    TopupShopMapFragment mapFragment = null;


    /**
     * Only the checked state of rSoloTotems is ever read; clicking rTodos just makes the handler
     * read that state again.
     */
    RadioButton rTodos = null;
    RadioButton rSoloTotems = null;

    public TopupShopFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.drawer_topup_shop);

        View rootView = inflater.inflate(R.layout.fragment_topup_shop, container, false);


        rTodos = rootView.findViewById(R.id.radioTodos);
        rTodos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler ignores which button was clicked and reads the current state
                // instead, so both buttons can share it.
                checkRadioButtons();
            }
        });
        rSoloTotems = rootView.findViewById(R.id.radioSoloTotems);
        rSoloTotems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRadioButtons();
            }
        });



        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The adapter uses the child fragment manager, so the pages are owned by this fragment and
        // go with its view.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // The pages are created before any child view exists, and the order they are added to the
        // adapter sets the tab order: list first, map second.
        listaFragment = new TopupShopListFragment();
        mapFragment = new TopupShopMapFragment();

        adapter.addFragment(listaFragment, getString(R.string.list));
        adapter.addFragment(mapFragment,  getString(R.string.map));
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // The tabs take their labels from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        LocationManager locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);



        // The dialog appears when either GPS or the network provider is disabled, not only when
        // both are; with both enabled nothing is shown.
        if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) || (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.gps_network_not_enabled_shop));
            alertDialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.open_location_settings),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callGPSSettingIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // Opens the system screen where the user can switch location sources
                            // on.
                            getActivity().startActivity(callGPSSettingIntent);
                        }
                    });

            // Cancel only dismisses the dialog and changes nothing.
            alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.Cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialogBuilder.show();
        }
        return rootView;
    }


    /**
     * Backs the pager with two parallel lists indexed by page position; every page is added
     * through addFragment before setAdapter, so getCount, getItem and getPageTitle always agree on
     * the same index.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }


    }

    /**
     * The null check covers a click arriving before both view fields are set. Both children get
     * the same value; for example, checking rSoloTotems sends true to the list and the map, and
     * each child returns early when the value has not changed.
     */
    private void checkRadioButtons() {
        if (rTodos == null || rSoloTotems == null) return;
        boolean checked = rSoloTotems.isChecked();
        if (listaFragment != null) listaFragment.setMostrarSoloTipoTotem(checked);
        if (mapFragment != null) mapFragment.setMostrarSoloTipoTotem(checked);
    }



}
