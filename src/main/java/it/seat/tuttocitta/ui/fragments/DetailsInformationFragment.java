/*
 * Shows the detail card for one of three kinds of place passed in the fragment arguments: a POI
 * search result, an event or a street location. onCreateView looks up every view into fields. Then
 * onActivityCreated picks the argument by key and calls the matching init overload, which fills
 * name and address and wires the routing, call, share, contact and site buttons, sending a
 * statistic on most taps. For POI results that report openings, init also starts a network request
 * whose listener fills or hides the openings block when it answers. The init methods use the view
 * fields, so they must not run before onCreateView.
 */
package it.seat.tuttocitta.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.geo.GeoUtils;
import it.seat.model.js.Location;
import it.seat.model.ppg.IEvent;
import it.seat.model.ppg.PGDetail;
import it.seat.model.ppg.PGHolidays;
import it.seat.model.ppg.POIType;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.HTTPListener;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.general.BaseFacebookFragment;
import it.seat.utils.Statistics;
import it.seat.utils.Strings;
import it.seat.utils.Utility;
import it.seat.utils.ViewCreator;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * finish() and sharePoi(...) are not defined here and come from the supertype chain; every routing
 * tap calls finish() before starting the routing screen.
 */
public class DetailsInformationFragment extends BaseFacebookFragment {

    /**
     * Shared by every instance and used only inside the openings listener; this pattern renders
     * the full weekday, two-digit day, full month name and four-digit year in Italian, while the
     * time pattern below renders 24-hour hours and minutes such as 09:05.
     */
    private static final SimpleDateFormat openingDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.ITALIAN);
    private static final SimpleDateFormat openingTimeFormat = new SimpleDateFormat("HH:mm", Locale.ITALIAN);
    private TextView txtName;
    private TextView txtAddress;
    private TextView txtPhone;
    private TextView txtShare;
    private TextView txtFromHere;
    private TextView txtToHere;
    private TextView txtContact;
    private TextView txtDetailSite;

	/**
	 * Dividers between buttons; each follows the button beside it (webapp, site, phone) so no
	 * stray divider is left when that button is hidden.
	 */
	private View shareSeparator;
	private View contactSeparator;
	private View mobileSeparator;

//  WEBAPP
    private TextView txtWebApp;
    /**
     * Openings block: the wrapper is hidden whenever the hours cannot be shown, and the switcher
     * moves from index 1 while the request runs to index 0 once the text is set.
     */
    private LinearLayout openingsWrapper;
    private ViewSwitcher openingsSwitcher;
    private TextView txtOpeningsTitle;
    private TextView txtOpeningsContent;

	private LinearLayout linearStar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_details_information, container, false);
        // Every later method reads these fields, so each id must exist in this layout; a missing
        // id leaves its field null.
        txtName = (TextView) root.findViewById(R.id.details_name_textview);
        txtAddress = (TextView) root.findViewById(R.id.details_address_textview);
        txtPhone = (TextView) root.findViewById(R.id.details_phone_textview);
        txtShare = (TextView) root.findViewById(R.id.details_share_textview);
        txtContact = (TextView) root.findViewById(R.id.details_contact_textview);
        txtFromHere = (TextView) root.findViewById(R.id.details_linear_routing_fromhere);
        txtToHere = (TextView) root.findViewById(R.id.details_linear_routing_tohere);
        txtDetailSite = (TextView) root.findViewById(R.id.details_urlmobile_button);
        txtWebApp = (TextView) root.findViewById(R.id.details_webapp_button);
        
        openingsWrapper = (LinearLayout) root.findViewById(R.id.details_openings_wrapper);
        openingsSwitcher = (ViewSwitcher) root.findViewById(R.id.details_openings_switcher);
        txtOpeningsTitle = (TextView) root.findViewById(R.id.details_openings_title);
        txtOpeningsContent = (TextView) root.findViewById(R.id.detail_openings_content);
        
	    linearStar = (LinearLayout) root.findViewById(R.id.details_star_linear);
		
	    shareSeparator = root.findViewById(R.id.details_webapp_button_separator);
		mobileSeparator = root.findViewById(R.id.details_mobile_button_separator);
		contactSeparator = root.findViewById(R.id.details_contact_button_separator);
		return root;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no arguments nothing is bound and the views keep their layout defaults. The keys
        // are tried in order, so if several are present the POI result wins over the event, and
        // the event over the street.
        if (getArguments() != null)
            if (getArguments().containsKey("extra_details_content")) {
                PPGPOIResult poiResult = getArguments().getParcelable("extra_details_content");
                init(poiResult);
            } else if (getArguments().containsKey("extra_details_event_content")) {
            	IEvent event = getArguments().getParcelable("extra_details_event_content");
                init(event);
            } else if (getArguments().containsKey("extra_details_street_content")) {
            	Location loc = getArguments().getParcelable("extra_details_street_content");
                init(loc);
            }
    }

	/**
	 * Binds a street location: only the label, the address built from city and street, routing and
	 * share stay active, while phone, contact and the share separator are hidden. Routing passes
	 * the built address string, and statistics use the "TC" tag.
	 */
	public void init(final Location loc) {
		final String comune = loc.getCity();
		final String toponimo = loc.getAddress();
		
		final String address = GeoUtils.getFullAddress(getActivity(), comune, toponimo);

        txtName.setText(loc.getLabel());

        txtAddress.setText(address);
        
		shareSeparator.setVisibility(View.GONE);
		txtContact.setVisibility(View.GONE);
		// Checked for null only here; the other init methods use this separator without a check.
		if (contactSeparator != null)
		contactSeparator.setVisibility(View.GONE);


        txtFromHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// The statistic is sent before leaving with the "PARTI" action; the to-here
            	// listener below mirrors it with "ARRIVA" and the route-to extra key.
            	Statistics.getInstance().sendStatPoiDetail("TC", "PARTI", null);
                finish();
                Utility.startRoutingActivity(getActivity(), address, "extra_autocomplete_route_from");
            }
        });

        txtToHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Statistics.getInstance().sendStatPoiDetail("TC", "ARRIVA", null);
                finish();
                Utility.startRoutingActivity(getActivity(), address, "extra_autocomplete_route_to");
            }
        });

        txtPhone.setVisibility(View.GONE);

        txtShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePoi(loc);
			}
		});
	}

	/**
	 * Binds an event: statistics use the "PPG" tag, routing passes the built address string, and
	 * the contact button hands the event itself to the add-contact screen.
	 */
	public void init(final IEvent event) {
        TrovaQuiItem tqSearchCategory = (TrovaQuiItem) getArguments().getSerializable("extra_trovaqui_catselected");

		final String address = GeoUtils.getFullAddress(getActivity(), event);

        txtName.setText(event.getName());

        txtAddress.setText(address);
        
		shareSeparator.setVisibility(View.GONE);

        txtFromHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Statistics.getInstance().sendStatPoiDetail("PPG", "PARTI", null);
                finish();
                Utility.startRoutingActivity(getActivity(), address, "extra_autocomplete_route_from");
            }
        });

        txtToHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	Statistics.getInstance().sendStatPoiDetail("PPG", "ARRIVA", null);
                finish();
                Utility.startRoutingActivity(getActivity(), address, "extra_autocomplete_route_to");
            }
        });

        // Only the first phone is shown; when the list is null the phone button and its separator
        // are hidden.
        if (event.getPhones() != null) {
            txtPhone.setText(event.getPhones().get(0).getNumber());
            txtPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The number is read back from the tapped view at click time, so the dialer
                    // gets whatever text the button holds then.
                    TextView txtPhone = (TextView) view;
                    Utility.startCallIntent(getActivity(), txtPhone.getText().toString());
        			Statistics.getInstance().sendStatPoiDetail("PPG", "CHIAMATA", null);
                }
            });
        } else {
            txtPhone.setVisibility(View.GONE);
            contactSeparator.setVisibility(View.GONE);
        }
        txtShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePoi(event);
			}
		});
        
        txtContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.startAddContactActivity(getActivity(), event);
			}
		});
    }


    /**
     * Binds a POI result; a null result leaves every view at its layout defaults. Unlike the other
     * overloads, routing passes the whole result object, and statistics are tagged with the
     * result's engine type.
     */
    public void init(final PPGPOIResult result) {
        if (result != null) {
            TrovaQuiItem tqSearchCategory = (TrovaQuiItem) getArguments().getSerializable("extra_trovaqui_catselected");

            final String address = GeoUtils.getFullAddress(getActivity(), result);

            txtName.setText(result.getName());

            txtAddress.setText(address);
            
            // Stars are drawn from the star value and the review total only when comment data
            // exists.
            if (result.getComments() != null) 
            {
            	ViewCreator.addStarToLinear(getActivity(), result.getComments().getStar(), result.getComments().getTotal(), linearStar);
            }
            
            final POIType type = result.getType();
            
            // The site button appears only for a typed POI with at least one review; otherwise it
            // and its separator keep their layout visibility.
            if (!type.equals(POIType.NONE) && result.getComments() != null && result.getComments().getTotal() > 0) {
                txtDetailSite.setVisibility(View.VISIBLE);
                mobileSeparator.setVisibility(View.VISIBLE);
                final String url;
                // Advertisers open their own detail URL as is; other types open the reviews page
                // under it, so a detail path ending in /poi/123 becomes /poi/123/recensioni.
                if (type.equals(POIType.INSERZIONISTA)) {
                    url = result.getUrlDetail();
                    txtDetailSite.setText(R.string.details_type_inserzionista);
                } else {
                    Uri parsedUri = Uri.parse(result.getUrlDetail());
                    Uri.Builder builder = parsedUri.buildUpon();
                    builder.appendPath("recensioni");
                    url = builder.toString();
                    txtDetailSite.setText(R.string.details_type_inserito);
                }
                txtDetailSite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(Utility.getWebViewIntent(getActivity(), url, true));
                        Statistics.getInstance().sendStatPoiDetail(result.getEngineType(), "INFO", null);
                    }
                });
            }
            
			// The webapp button and its separator share one condition, so in this method the
			// divider is shown only together with the button.
			if (result.getWebapp() != null) {
				txtWebApp.setVisibility(View.VISIBLE);
				txtWebApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(Utility.getWebViewIntent(getActivity(),
								result.getWebapp(), true));
						Statistics.getInstance().sendStatPoiDetail(result.getEngineType(), "MBAPP", null);
					}
				});
	    		shareSeparator.setVisibility(View.VISIBLE);

			} else {
				shareSeparator.setVisibility(View.GONE);
			}

            txtFromHere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	Statistics.getInstance().sendStatPoiDetail(result.getEngineType(), "PARTI", null);
                    finish();
                    Utility.startRoutingActivity(getActivity(), result, "extra_autocomplete_route_from");
                }
            });

            txtToHere.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Statistics.getInstance().sendStatPoiDetail(
							result.getEngineType(), "ARRIVA",
							null);
					finish();
					Utility.startRoutingActivity(
							getActivity(), result,
							"extra_autocomplete_route_to");
				}
			});
            
            txtContact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    Utility.startAddContactActivity(getActivity(), result);
				}
			});
            
            // Same first-phone rule as for events; here the statistic is sent before the dialer
            // starts.
            if (result.getPhones() != null) {
                txtPhone.setText(result.getPhones().get(0).getNumber());
                txtPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView txtPhone = (TextView) view;
                        Statistics.getInstance().sendStatPoiDetail(result.getEngineType(), "CHIAMATA", null);
                        Utility.startCallIntent(getActivity(), txtPhone.getText().toString());
                    }
                });
            } else {
                txtPhone.setVisibility(View.GONE);
                contactSeparator.setVisibility(View.GONE);
            }
			
            txtShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sharePoi(result);
				}
			});

        	// Openings are fetched only when the result reports them. Pharmacies get an hours
        	// title and supermarkets a dates title; other kinds keep the layout's title text.
        	if (result.hasOpenings()) {
        		if (result.isPharmacy()) {
        			txtOpeningsTitle.setText(R.string.tq_opening_hours);
        		} else if (result.isSuperMarket()) {
        			txtOpeningsTitle.setText(R.string.tq_opening_dates);
        		}
        		
        		// The block is made visible at index 1 before the request, and stays in that state
        		// until a callback either fills it or hides it.
        		openingsWrapper.setVisibility(View.VISIBLE);
        		openingsSwitcher.setDisplayedChild(1);
        		
        		HTTPListener<PGDetail> listener = new HTTPListener<PGDetail>() {

        			@Override
        			public void onSuccess(PGDetail response) {
        				// Any missing link among response, detail and date list, or an empty date
        				// list, hides the whole block.
        				if (response == null || response.getDetail() == null || response.getDetail().getDates() == null || response.getDetail().getDates().size() == 0) {
        					openingsWrapper.setVisibility(View.GONE);
        				} else {
        					StringBuilder sbContentString = new StringBuilder();
        					List<String> timesFormatted = new ArrayList<String>();
        					
        					// Only the first date is used. If it is null the content text stays
        					// unset, yet the switcher still moves to index 0.
        					if (response.getDetail() != null 
        							&& response.getDetail().getDates() != null
        							&& response.getDetail().getDates().get(0) != null) {
        						PGHolidays.DateType firstDate = response.getDetail().getDates().get(0);
        						
        						// The text begins with the formatted day followed by a space.
        						sbContentString.append(openingDateFormat.format(firstDate.getDateFormatted().getTimeInMillis())).append(" ");
        						
        						// Each time list becomes one range joined by dashes and followed
        						// by a space; clearing the scratch list after each join keeps
        						// ranges from piling up. Lists 09:00,13:00 and 15:30,19:30 yield
        						// the day followed by "09:00-13:00 15:30-19:30 ".
        						for (PGHolidays.TimeListType date : firstDate.getTimes()) {
        							for (PGHolidays.TimeType time : date.getTimeList()) {
        								timesFormatted.add(openingTimeFormat.format(time.getTimeFormatted().getTimeInMillis()));
        							}
        							
        							sbContentString.append(Strings.join("-", timesFormatted)).append(" ");
        							timesFormatted.clear();
        						}
        						
        						txtOpeningsContent.setText(sbContentString);
        					}
        					
        					openingsSwitcher.setDisplayedChild(0);
        				}
        			}

        			@Override
        			public void onHttpError(int statusCode) {
        				// Any status other than 200 hides the block; a 200 arriving here changes
        				// nothing.
        				if (statusCode != HttpURLConnection.HTTP_OK) {
        					openingsWrapper.setVisibility(View.GONE);
        				}
        			}

        			@Override
        			public void onException(Exception e) {
        				super.onException(e);
        				// The hiding is posted to the UI thread, and is skipped when the fragment
        				// has no activity, such as after it is detached.
        				if (getActivity() != null) {
	        				getActivity().runOnUiThread(new Runnable() {
	        					@Override
	        					public void run() {
	        						openingsWrapper.setVisibility(View.GONE);
	        					}
	        				});
        				}
        			}
        		};
        		
        		// tqSearchCategory comes from the "extra_trovaqui_catselected" argument and is null when
        		// that key is absent. The request is sent only when the result reports openings.
        		NetworkService.getInstance().addPgDetail(tqSearchCategory, result, listener);
            }
        }
    }
}
