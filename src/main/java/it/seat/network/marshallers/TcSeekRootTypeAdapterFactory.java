/*
 * Gson factory that post-processes search responses by wrapping Gson's own adapter for TCSeekRoot
 * and for TcSeekPOIResultBase and its subclasses, returning null for any other type so Gson falls
 * back to its other factories. Each POI is first read as a JSON tree so "orario" can be parsed by
 * hand and an empty "dtEvent" dropped, then bound by the delegate and normalised: sub-categories,
 * a placeholder large image, a medium image copied from the large one, and plain-text description.
 * The root adapter then drops POIs that came back null, clears each result's parent and calls
 * aggregate(). A static counter shared by all adapters picks rotating placeholder images.
 */
package it.seat.network.marshallers;

import android.text.Html;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.TCSeekRoot;
import it.seat.model.ppg.TcSeekPOIResult;
import it.seat.model.ppg.TcSeekPOIResultBase;
import it.seat.utils.DateUtils;
import it.seat.utils.Strings;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class TcSeekRootTypeAdapterFactory implements TypeAdapterFactory {

	/**
	 * Parses "orario" with a 24-hour hour field. The instance is shared by every parse, and
	 * SimpleDateFormat keeps state while parsing.
	 */
	static final SimpleDateFormat format = new SimpleDateFormat("HH:mm");

	static final String[] SPECIAL_CATS = { "fiera", "mercatino", "festival", "mostra", "teatro", "convegni-conferenze", "sagraefestapopolare" };

	/**
	 * Shared by every adapter and every parse; it is advanced before use and cycles through 0 to
	 * 11, so starting from 1 the first special generic POI gets image 2, and after 11 comes 0.
	 */
	private static int nextImgUndefined = 1;

	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Chooses by raw type: exactly TCSeekRoot gets the root adapter, TcSeekPOIResultBase or
		// any subclass gets the POI adapter, anything else gets null.
		return (TypeAdapter<T>) (type.getRawType() == TCSeekRoot.class ? new TcSeekRootTypeAdapter<TCSeekRoot>(this, gson, (TypeToken<TCSeekRoot>) type) : TcSeekPOIResultBase.class.isAssignableFrom(type.getRawType()) ? new TcSeekPOITypeAdapter<TcSeekPOIResultBase>(this, gson, (TypeToken<TcSeekPOIResultBase>) type) : null);
	}

	private class TcSeekRootTypeAdapter<T extends TCSeekRoot> extends TypeAdapter<T> {
		private final TypeAdapter<T> delegate;

		public TcSeekRootTypeAdapter(TcSeekRootTypeAdapterFactory tcSeekRootTypeAdapterFactory, Gson gson, TypeToken<T> type) {
			// getDelegateAdapter skips this factory, so the delegate is the adapter Gson would use
			// without it and reading does not recurse into this wrapper.
			this.delegate = gson.getDelegateAdapter(tcSeekRootTypeAdapterFactory, type);
		}

		public void write(JsonWriter out, T value) throws IOException {
			try {
				delegate.write(out, value);
			} catch (IOException e) {
				// On an IOException the value is replaced by null and written again; an
				// IOException from that second write propagates to the caller.
				delegate.write(out, null);
			}
		}

		public T read(JsonReader in) {
			T deserialized = null;
			try {
				deserialized = delegate.read(in);
				if (deserialized != null && deserialized.getResults() != null) {
					// Results left null by their adapter (an unparsable "orario") are dropped. Every
					// other result is cast to TcSeekPOIResult. Parents are cleared before
					// aggregate() runs.
					deserialized.getResults().removeAll(Collections.singleton(null));
					for (POIResult child : deserialized.getResults()) {
						((TcSeekPOIResult) child).setParent(null);
					}
					// Runs only for a non-null root with a non-null results list, after the null
					// removal and parent clearing above.
					deserialized.aggregate();
				}
			} catch (IOException e) {
				// TypeAdapter.read here declares no checked exceptions, so stream failures are
				// rethrown unchecked as JsonIOException.
				throw new JsonIOException(e);
			}
			return deserialized;
		}
	}

	/**
	 * Reads the raw POI as a JsonObject so fields can be edited before binding, then fills
	 * defaults on the bound object.
	 */
	private class TcSeekPOITypeAdapter<T extends TcSeekPOIResultBase> extends TypeAdapter<T> {
		final TypeAdapter<T> delegate;
		final TypeAdapter<JsonElement> elementAdapter;

		public TcSeekPOITypeAdapter(TcSeekRootTypeAdapterFactory tcSeekRootTypeAdapterFactory, Gson gson, TypeToken<T> type) {
			this.delegate = gson.getDelegateAdapter(tcSeekRootTypeAdapterFactory, type);
			this.elementAdapter = gson.getAdapter(JsonElement.class);
		}

		public void write(JsonWriter out, T value) throws IOException {
			try {
				delegate.write(out, value);
			} catch (IOException e) {
				delegate.write(out, null);
			}
		}

		public T read(JsonReader in) {
			try {
				JsonElement tree = elementAdapter.read(in);
				// Only JSON objects are expected; an array or JSON null makes getAsJsonObject
				// throw IllegalStateException out of read.
				JsonObject object = tree.getAsJsonObject();
				T obj = checkSetDefaultDates(object);
				// Order matters: the dates step creates the object, sub-categories are normalised
				// before images because the placeholder URLs are built from them, and the
				// description is handled last.
				checkSetDefaultSubCats(obj);
				checkSetDefaultImages(obj, object);
				checkSetDefaultDescription(obj);
				return obj;
			} catch (IOException e) {
				throw new JsonIOException(e);
			} catch (ParseException e) {
				// ParseException can only come from "orario"; its trace is printed and control
				// falls through to the null return.
				e.printStackTrace();
			}
			// An unparsable "orario" makes the whole POI null, and the root adapter drops it.
			return null;
		}

		/**
		 * Replaces "/" with "-", capitalizes, then strips spaces, so "a b/c" becomes "a b-c"
		 * before capitalizing and loses its spaces after; a missing subCat1 becomes empty and a
		 * missing subCat2 becomes "generico".
		 */
		private void checkSetDefaultSubCats(T obj) {
			if (!TextUtils.isEmpty(obj.getSubCat1())) {
				obj.setSubCat1(Strings.capitalize(obj.getSubCat1().replace("/", "-")).replaceAll(" ", ""));
			} else {
				obj.setSubCat1("");
			}
			if (!TextUtils.isEmpty(obj.getSubCat2())) {
				obj.setSubCat2(Strings.capitalize(obj.getSubCat2().replace("/", "-")).replaceAll(" ", ""));
			} else {
				obj.setSubCat2("generico");
			}
			// These case-sensitive checks run on the normalised value: any subCat2 containing
			// "antiquariato" becomes "dellantiquariato" and any containing "varietà" becomes
			// "varieta".
			if (obj.getSubCat2().contains("antiquariato")) {
				obj.setSubCat2("dellantiquariato");
			} else if (obj.getSubCat2().contains("variet\u00e0")) {
				obj.setSubCat2("varieta");
			}
		}

		/**
		 * A large image counts as missing when it is not a valid URL or contains "blank.gif"; the
		 * medium image is then filled from the large one under the same test.
		 */
		private void checkSetDefaultImages(T obj, JsonObject jsonObject) {
			if (jsonObject.has("macroCat")) {
				String macroCat = jsonObject.get("macroCat").getAsString();
				// Only the three expo macro categories get the fixed expo placeholder; a POI with
				// any other macroCat keeps its large image unchanged, even if it is missing.
				if (macroCat != null && (macroCat.equals("expo-in") || macroCat.equals("expo-mi") || macroCat.equals("expo-ita"))) {
					if (!URLUtil.isValidUrl(obj.getPctLarge()) || obj.getPctLarge().contains("blank.gif")) {
						obj.setPctLarge("http://img.cdn.example/eventi/generic/riempitivo_expo.png");
					}
				}
			} else {
				if(!URLUtil.isValidUrl(obj.getPctLarge()) || obj.getPctLarge().contains("blank.gif")){
					// Example: subCat1 "Fiera" and subCat2 "generico" give a path ending in
					// "fiera_generico.jpg".
					obj.setPctLarge("http://img.cdn.example/eventi/generic/" + obj.getSubCat1().toLowerCase() + "_" + obj.getSubCat2().toLowerCase() + ".jpg");
				}
				// Generic events of special categories rotate through numbered placeholder images
				if (obj.getSubCat2().equals("generico") && Arrays.asList(SPECIAL_CATS).contains(obj.getSubCat1().toLowerCase())) {
					nextImgUndefined = (nextImgUndefined + 1) % 12;
					// Only a URL containing "_generico.jpg", such as one built just above, is
					// swapped; with the counter at 4, "fiera_generico.jpg" becomes
					// "fiera_generico_5.jpg". The counter advances even when the URL is kept.
					obj.setPctLarge(obj.getPctLarge().contains("_generico.jpg") ? "http://img.cdn.example/eventi/generic/" + obj.getSubCat1().toLowerCase() + "_" + obj.getSubCat2().toLowerCase() + "_" + nextImgUndefined + ".jpg" : obj.getPctLarge());
				}
			}
			// Runs for every POI after the large image is settled, so a missing medium image
			// inherits whatever the large one ended up as.
			if(!URLUtil.isValidUrl(obj.getPctMedium()) || obj.getPctMedium().contains("blank.gif")){
				obj.setPctMedium(obj.getPctLarge());
			}
		}

		private void checkSetDefaultDescription(T t) {
			if (t.getDescription() != null) {
				// Html.fromHtml turns markup and entities into plain text; a null description is
				// left null.
				t.setDescription(Html.fromHtml(t.getDescription()).toString());
			}
		}

		/**
		 * "orario" is removed after parsing so the delegate never binds it, and an empty "dtEvent"
		 * is removed so that field binds as null. Example: "21:30" parses to 21:30 on 1 January
		 * 1970 in the default time zone.
		 */
		private T checkSetDefaultDates(JsonObject object) throws ParseException {
			Date orario = null;
			if (object.has("orario")) {
				orario = TcSeekRootTypeAdapterFactory.format.parse(object.get("orario").getAsString());
				object.remove("orario");
			}
			if (object.has("dtEvent") && object.get("dtEvent").getAsString().isEmpty()) {
				object.remove("dtEvent");
			}
			T t = delegate.fromJsonTree(object);
			// Called even when the key is absent, which leaves orario null.
			t.setOrario(orario);
			// A missing or empty dtEvent defaults to the current calendar passed through
			// DateUtils.removeTime.
			if (t.getDtEvent() == null) {
				Calendar calendar = Calendar.getInstance();
				t.setDtEvent(DateUtils.removeTime(calendar).getTime());
			}
			return t;
		}
	}
}
