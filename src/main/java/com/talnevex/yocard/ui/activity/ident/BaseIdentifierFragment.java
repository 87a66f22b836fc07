/*
 * Shared base for identifier screens: it holds the country list, the selected country and the
 * identifier field that a subclass's view provides. initCountries loads the countries, selects RU,
 * and then tries to detect the user's country. A network fix under a day old is reverse-geocoded
 * at once; otherwise a passive location listener waits for one fix, geocodes it and unregisters
 * itself. The listener is also removed in onDestroy if it is still stored. identifierIsValid and
 * onClick are neutral defaults for subclasses.
 */
package com.talnevex.yocard.ui.activity.ident;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talnevex.yocard.Config;
import com.talnevex.yocard.R;
import com.talnevex.yocard.entries.Country;
import com.talnevex.yocard.remote.RemoteException;
import com.talnevex.yocard.ui.activity.auth.CountryListAdapter;
import com.talnevex.yocard.ui.tools.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class BaseIdentifierFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "BaseIdentifierFragment";
    private static final String DEFAULT_COUNTRY_ISO_CODE = "RU";

    protected EditText identifierField;
    protected String identifier;

    protected List<Country> countries;
    protected CountryListAdapter countryListAdapter;

    protected Country selectedCountry;

    private LocationManager activeLocationManager;
    private LocationListener activeLocationListener;

    protected void onCountryChanged(String ISOCode) {
        // Ignores empty or null codes and the code already selected; a code with no match leaves
        // the selection unchanged. Only the selection and the adapter index change here, not any
        // view.
        if (TextUtils.isEmpty(ISOCode) || (selectedCountry != null && selectedCountry.ISOCode.equals(ISOCode)))
            return;

        for (int i = 0; i < countries.size(); i++) {
            Country countryItem = countries.get(i);
            if (countryItem.ISOCode.equals(ISOCode)) {
                selectedCountry = countryItem;
                countryListAdapter.setSelectedItem(i);
                break;
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The base fragment has no view of its own; a subclass's view holds the field.
        if (v != null)
            identifierField = (EditText) v.findViewById(R.id.identifier);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        // The fields are set only after a successful registration, so this removes the passive
        // listener only if one was actually registered.
        if (activeLocationManager != null && activeLocationListener != null)
            activeLocationManager.removeUpdates(activeLocationListener);
        super.onDestroy();
    }

    public void initCountries() {
        // Needs an attached activity for Config and the adapter. RU is selected first, and a
        // location result may replace it afterwards.
        Config config = Config.get(getActivity());

        countries = config.getCountries();
        if (countries == null || countries.size() == 0)
            countries = config.initDefaultCountries();

        countryListAdapter = new CountryListAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, countries);

        onCountryChanged(DEFAULT_COUNTRY_ISO_CODE);

        obtainUserLocation();
    }

    public void choseCountry() {


        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.register_pick_country)
                .setSingleChoiceItems(countryListAdapter, countryListAdapter.getSelectedItem(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        countryListAdapter.setSelectedItem(item);
                        onCountryChanged(countryListAdapter.getItem(item).ISOCode);
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressWarnings({"MissingPermission"})
    private void obtainUserLocation() {
        final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // A recent last-known fix ends the search here; otherwise a passive listener waits for one
        // fix.
        if (!obtainLastKnownLocation(locationManager)) {

            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    try {
                        onCountryChanged(getISOCode(location));
                    } catch (RemoteException e) {
                        Utils.logError(TAG, "obtainUserLocation", e);
                    }

                    // The listener removes itself after the first fix even when geocoding fails,
                    // so it produces at most one country lookup.
                    locationManager.removeUpdates(this);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            try {
                // The passive provider only delivers fixes produced by other requests, and 0 ms
                // and 0 m accept every such fix. If registration throws, for example without
                // location permission, the error is logged and the fields stay unset.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
                activeLocationManager = locationManager;
                activeLocationListener = locationListener;
            } catch (Exception e) {
                Utils.logError(TAG, "obtainUserLocation: " + e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private boolean obtainLastKnownLocation(LocationManager locationManager) {
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // For example, a network fix taken 2 hours ago is 7,200,000 ms old, under the 86,400,000
        // ms limit, so it is used.
        if (location != null && System.currentTimeMillis() - location.getTime() < 1000 * 60 * 60 * 24) {
            //we have location, that is not older then one day
            try {
                onCountryChanged(getISOCode(location));
            } catch (RemoteException e) {
                Utils.logError(TAG, "obtainLastKnownLocation", e);
                // A geocoding failure returns false, so the caller falls back to listening for
                // updates.
                return false;
            }
            return true;
        }
        return false;
    }

    private String getISOCode(Location location) throws RemoteException {
        // A null location, or an address without a country code, yields null, which
        // onCountryChanged ignores as empty.
        String code = null;
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(getActivity(), Locale.getDefault());
            Address address;

            try {
                // Only one address is requested. An empty result makes get(0) throw, and both that
                // and an I/O failure are rethrown as RemoteException carrying the coordinates.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                address = addresses.get(0);
                code = address.getCountryCode();
            } catch (IOException e) {
                throw new RemoteException("Unable to find address for point " + latitude + " and " + longitude, e);
            } catch (IndexOutOfBoundsException ie) {
                throw new RemoteException("Unable to find address for point " + latitude + " and " + longitude, ie);
            }
        }
        return code;
    }

    protected boolean identifierIsValid() {
        // Always true here; subclasses can override it with real checks.
        return true;
    }

    @Override
    public void onClick(View view) {

    }
}
