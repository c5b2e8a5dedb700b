package it.seat;

import it.seat.map.interfaces.enums.PointType;
import it.seat.model.adapter.wrapper.Item;
import it.seat.model.adapter.wrapper.TabItem;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.TrovaQuiBookmarksFragment;
import it.seat.tuttocitta.ui.fragments.TrovaQuiEventFragment;
import it.seat.tuttocitta.ui.fragments.TrovaQuiOpeningFragment;
import it.seat.tuttocitta.ui.fragments.TrovaQuiServiceFragment;
import it.seat.utils.Statistics.TqStatInfo;
import it.seat.utils.Statistics.TqStatTab;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Application-wide constants: TrovaQui categories and tabs, route modes, map limits.
 */
public class Constants {

	/**
	 * Sort orders of the search services. The names are sent as they are in "sortby=".
	 */
	public enum SortByValues {
		distance, alpha, scad
	}

	public static final SortByValues DEFAULT_SORTBY_VALUE = SortByValues.distance;

	/**
	 * A lone start date this close to now (ms) is shown as "today".
	 */
	public static final long PERIOD_IS_NOW = 5 * 60 * 1000;

	/**
	 * Default map centre, {lon, lat}: the middle of Italy.
	 */
	public static final double[] MAP_CENTER = { 12.56738, 41.87194 };

	/**
	 * Boxes the map covers, each {minLon, minLat, maxLon, maxLat}: Italy.
	 */
	public static final double[][] MAP_LIMIT_BOUNDS = { { 6.6, 35.4, 18.6, 47.1 } };

	/* -------------------------------------------------------------------------
	 * TrovaQui
	 * ---------------------------------------------------------------------- */

	private static final TrovaQuiItem ITEM_PHARMACIES = new TrovaQuiItem("003405100", "Farmacie di turno",
			R.drawable.own_tq_farmacie_on, R.drawable.own_tq_farmacie_off,
			new TqStatInfo(TqStatTab.APERTURE, "FARMACIE"));

	/**
	 * Sections of the TrovaQui browser, in tab order. The items are shared: callers change their
	 * text, id and dates in place.
	 */
	public static final Map<String, TrovaQuiItem[]> TQSECTION = new LinkedHashMap<String, TrovaQuiItem[]>();

	static {
		TQSECTION.put("Aziende e Servizi", new TrovaQuiItem[] {
				new TrovaQuiItem("007585100@007590600@009152600", "Dove mangiare",
						R.drawable.own_tq_mangiare_on, R.drawable.own_tq_mangiare_off,
						new TqStatInfo(TqStatTab.AZIENDE, "RISTORANTI")),
				new TrovaQuiItem("008635600", "Supermercati e centri commerciali",
						R.drawable.own_tq_supermercati_on, R.drawable.own_tq_supermercati_off,
						new TqStatInfo(TqStatTab.AZIENDE, "SUPERMERCATI")),
				new TrovaQuiItem("001931200", "Uffici postali",
						R.drawable.own_tq_poste_on, R.drawable.own_tq_poste_off,
						new TqStatInfo(TqStatTab.SERVIZI, "UFFICI_POSTALI"))
		});

		TQSECTION.put("Turni e Aperture", new TrovaQuiItem[] {
				ITEM_PHARMACIES,
				new TrovaQuiItem("008635600", "Supermercati aperti nei festivi",
						R.drawable.own_tq_supermercati_on, R.drawable.own_tq_supermercati_off,
						new TqStatInfo(TqStatTab.APERTURE, "SUPERMERCATI_APERTI"))
		});

		// Ids are the event macro categories, children the categories, as the event search names
		// them.
		TrovaQuiItem concerti = new TrovaQuiItem("concerti", "Concerti",
				R.drawable.own_tq_concerti, R.drawable.own_tq_concerti, R.color.own_tq_concerti,
				PointType.POI_CONCERTI, new TqStatInfo(TqStatTab.EVENTI, "CONCERTI"));
		concerti.addChild("classica", "Classica", "CLASSICA");
		concerti.addChild("jazz", "Jazz", "JAZZ");
		concerti.addChild("rock", "Rock e pop", "ROCK");

		TrovaQuiItem teatro = new TrovaQuiItem("spettacoli e teatro", "Spettacoli e teatro",
				R.drawable.own_tq_teatro, R.drawable.own_tq_teatro, R.color.own_tq_teatro,
				PointType.POI_TEATRI, new TqStatInfo(TqStatTab.EVENTI, "TEATRO"));
		teatro.addChild("prosa", "Prosa", "PROSA");
		teatro.addChild("danza", "Danza", "DANZA");
		teatro.addChild("cabaret", "Cabaret", "CABARET");

		TrovaQuiItem arte = new TrovaQuiItem("arte e cultura", "Arte e cultura",
				R.drawable.own_tq_arte, R.drawable.own_tq_arte, R.color.own_tq_arte,
				PointType.POI_ARTECULTURA, new TqStatInfo(TqStatTab.EVENTI, "ARTE_CULTURA"));
		arte.addChild("mostre", "Mostre", "MOSTRE");
		arte.addChild("incontri", "Incontri e conferenze", "INCONTRI");

		TrovaQuiItem locali = new TrovaQuiItem("eventi locali", "Eventi locali",
				R.drawable.own_tq_locali, R.drawable.own_tq_locali, R.color.own_tq_locali,
				PointType.POI_EVENTILOCALI, new TqStatInfo(TqStatTab.EVENTI, "EVENTI_LOCALI"));
		locali.addChild("sagre", "Sagre", "SAGRE");
		locali.addChild("mercatini", "Mercatini", "MERCATINI");

		TrovaQuiItem sport = new TrovaQuiItem("sport", "Sport",
				R.drawable.own_tq_sport, R.drawable.own_tq_sport, R.color.own_tq_sport,
				PointType.POI_SPORT, new TqStatInfo(TqStatTab.EVENTI, "SPORT"));

		TrovaQuiItem altro = new TrovaQuiItem("altro", "Altro",
				R.drawable.own_tq_altro, R.drawable.own_tq_altro, R.color.tq_altro,
				PointType.POI_ALTRO, new TqStatInfo(TqStatTab.EVENTI, "ALTRO"));

		TQSECTION.put("Eventi", new TrovaQuiItem[] { concerti, teatro, arte, locali, sport, altro });

		// The free-text search: id and text are replaced with the searched text.
		TrovaQuiItem freeSearch = new TrovaQuiItem("(what)", "Ricerca libera",
				R.drawable.own_tq_ricerca, R.drawable.own_tq_ricerca,
				new TqStatInfo(TqStatTab.AZIENDE, "RICERCA"));
		freeSearch.setOptionalColor(R.color.tq_altro);
		TQSECTION.put("Ricerche Salvate", new TrovaQuiItem[] { freeSearch });
	}

	/**
	 * Tabs of the TrovaQui browser; each name is a TQSECTION key.
	 */
	public static final TabItem[] TQTAB = new TabItem[] {
			new TabItem("Aziende e Servizi", R.drawable.own_tab_servizi_off, R.drawable.own_tab_servizi_on,
					R.drawable.own_tab_servizi_off, TrovaQuiServiceFragment.class),
			new TabItem("Turni e Aperture", R.drawable.own_tab_aperture_off, R.drawable.own_tab_aperture_on,
					R.drawable.own_tab_aperture_off, TrovaQuiOpeningFragment.class),
			new TabItem("Eventi", R.drawable.own_tab_eventi_off, R.drawable.own_tab_eventi_on,
					R.drawable.own_tab_eventi_off, TrovaQuiEventFragment.class),
			new TabItem("Ricerche Salvate", R.drawable.own_tab_ricerche_off, R.drawable.own_tab_ricerche_on,
					R.drawable.own_tab_ricerche_off, TrovaQuiBookmarksFragment.class)
	};

	/**
	 * The pharmacies item, TQSECTION "Turni e Aperture" [0].
	 */
	public static TrovaQuiItem getItemPharmacies() {
		return ITEM_PHARMACIES;
	}

	/**
	 * Map marker per event type; other types use the default marker.
	 */
	public static final Map<PointType, Integer> pointType2Hue = new HashMap<PointType, Integer>();

	/**
	 * Info-window theme per event type.
	 */
	public static final Map<PointType, Integer> pointType2Theme = new HashMap<PointType, Integer>();

	static {
		pointType2Hue.put(PointType.POI_CONCERTI, R.drawable.sm_marker_red);
		pointType2Hue.put(PointType.POI_TEATRI, R.drawable.sm_marker_pink);
		pointType2Hue.put(PointType.POI_ARTECULTURA, R.drawable.sm_marker_yellow);
		pointType2Hue.put(PointType.POI_EVENTILOCALI, R.drawable.sm_marker_green);
		pointType2Hue.put(PointType.POI_SPORT, R.drawable.sm_marker_azure);
		pointType2Hue.put(PointType.POI_ALTRO, R.drawable.sm_marker_violet);

		pointType2Theme.put(PointType.POI_CONCERTI, R.style.own_InfoWindow_Concerti);
		pointType2Theme.put(PointType.POI_TEATRI, R.style.own_InfoWindow_Teatro);
		pointType2Theme.put(PointType.POI_ARTECULTURA, R.style.own_InfoWindow_Arte);
		pointType2Theme.put(PointType.POI_EVENTILOCALI, R.style.own_InfoWindow_Locali);
		pointType2Theme.put(PointType.POI_SPORT, R.style.own_InfoWindow_Sport);
		pointType2Theme.put(PointType.POI_ALTRO, R.style.own_InfoWindow_Altro);
	}

	/* -------------------------------------------------------------------------
	 * Routes
	 * ---------------------------------------------------------------------- */

	/**
	 * Route modes. A one-character id is the mode itself; a longer id is sent as an option of the
	 * fastest mode.
	 */
	public static final Item[] ROUTEMODECAR = new Item[] {
			new Item("f", "Percorso più veloce"),
			new Item("s", "Percorso più breve"),
			new Item("noautostrade", "Evita autostrade")
	};

	public static final Item[] ROUTEMODEPT = new Item[] {
			new Item("f", "Percorso più veloce"),
			new Item("c", "Meno cambi"),
			new Item("w", "Meno tratti a piedi")
	};

	public static final Item[] ROUTEMODEPD = new Item[] {
			new Item("f", "Percorso pedonale")
	};

	/**
	 * Route type code to its label.
	 */
	public static final Map<String, String> ROUTETYPE = new HashMap<String, String>();

	static {
		ROUTETYPE.put("c", "In auto");
		ROUTETYPE.put("p", "A piedi");
		ROUTETYPE.put("pt", "Con i mezzi pubblici");
	}
}
