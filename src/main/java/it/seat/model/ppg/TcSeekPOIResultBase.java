/*
 * Holds one event or point-of-interest result whose getters return the object's own value or, when
 * that value is unset, ask the parent result, so a chain of results can share common data. Null
 * marks a string or date as unset; a price is unset when it equals INVALID_PRICE, and a coordinate
 * when it is not positive. The object is copied through Android Parcel, and the Parcel constructor
 * must read fields in exactly the order writeToParcel writes them. compareTo orders results by UTM
 * position, then by title2, then by event date and time. The magnitude of its result tells which
 * level decided.
 */
package it.seat.model.ppg;

import android.os.Parcel;
import android.os.Parcelable;

import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.utils.ProjectionConversion;
import it.seat.map.interfaces.enums.PointType;
import it.seat.utils.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The result type is both Parcelable and Comparable to TcSeekPOIResult. Coordinates also feed the
 * UTM position used in ordering.
 */
public class TcSeekPOIResultBase implements Parcelable, IEvent, POIResult, Comparable<TcSeekPOIResult>{

    /**
     * Sentinel for "no price". Both price fields start at it, and getMaxPrice and getMinPrice
     * treat it as unset and fall back to the parent.
     */
    public static final int INVALID_PRICE = -1;
    /**
     * Android rebuilds instances through this creator, which delegates to the Parcel constructor.
     */
    public static final Creator<TcSeekPOIResultBase> CREATOR = new Creator<TcSeekPOIResultBase>() {
        @Override
        public TcSeekPOIResultBase createFromParcel(Parcel in) {
            return new TcSeekPOIResultBase(in);
        }

        @Override
        public TcSeekPOIResultBase[] newArray(int size) {
            return new TcSeekPOIResultBase[size];
        }
    };
    /**
     * The three CMP2 values are the magnitudes compareTo returns. A result of ±1 means same
     * position and same title2 but different event time. ±2 means same position but different
     * title2. ±3 means different position, or a title2 missing on either side.
     */
    protected static final int CMP2_EQ_POS_EQ_ROOM_DIFF_DATE = 1;
    protected static final int CMP2_EQ_POS_DIFF_ROOM = 2;
    protected static final int CMP2_DIFF_POSITION = 3;

    /**
     * Every inheriting getter falls back to this result. It is not written to the Parcel, so a
     * copy rebuilt from a Parcel has no parent and returns only its own values.
     */
    protected TcSeekPOIResultBase parent;

    private String add;
    private String cap;
    private String cat;
    private String catCode;
    private String cod;
    private String description;
    private Date dtEvent;
    private Date dtFinish;
    private Date dtOverFinish;
    private Date dtOverStart;
    private Date dtStart;
    private String ee;
    private String ep;
    private String ff;
    private String index;
    private float lat;
    private String lbs_cod;
    private String link;
    private String loc;
    private float lon;
    private String macroCat;
    private float maxPrice = INVALID_PRICE;
    private float minPrice = INVALID_PRICE;
    private int hasLang;
    private Date orario;
    private String pctLarge;
    private String pctMedium;
    private String pctSmall;
    private String place_cod;
    private String pro;
    private String ranking;
    private String source;
    private int groupGrid = 1;
    private String subCat1;
    private String subCat2;
    private String title;
    private String title1;
    private String title2;

    public TcSeekPOIResultBase() {
    }
    public POIResult getParent(){ return parent; }

    /**
     * Reads in the same order writeToParcel writes. Adding, removing or moving a field on only one
     * side shifts every later read. Each date arrives as epoch milliseconds, and -1 stands for
     * null.
     */
    protected TcSeekPOIResultBase(Parcel in) {
        add = in.readString();
        cap = in.readString();
        cat = in.readString();
        catCode = in.readString();
        cod = in.readString();
        description = in.readString();
        long tmpDtStart = in.readLong();
        dtStart = tmpDtStart == -1 ? null : new Date(tmpDtStart);
        long tmpDtFinish = in.readLong();
        dtFinish = tmpDtFinish == -1 ? null : new Date(tmpDtFinish);
        long tmpDtEvent = in.readLong();
        dtEvent = tmpDtEvent == -1 ? null : new Date(tmpDtEvent);
        long tmpDtOverFinish = in.readLong();
        dtOverFinish = tmpDtOverFinish == -1 ? null : new Date(tmpDtOverFinish);
        long tmpDtOverStart = in.readLong();
        dtOverStart = tmpDtOverStart == -1 ? null : new Date(tmpDtOverStart);
        ee = in.readString();
        ep = in.readString();
        ff = in.readString();
        index = in.readString();
        lat = in.readFloat();
        lbs_cod = in.readString();
        link = in.readString();
        loc = in.readString();
        lon = in.readFloat();
        macroCat = in.readString();
        maxPrice = in.readFloat();
        minPrice = in.readFloat();
        hasLang = in.readInt();
        long tmpOrario = in.readLong();
        orario = tmpOrario == -1 ? null : new Date(tmpOrario);
        pctLarge = in.readString();
        pctMedium = in.readString();
        pctSmall = in.readString();
        place_cod = in.readString();
        pro = in.readString();
        ranking = in.readString();
        source = in.readString();
        groupGrid = in.readInt();
        subCat1 = in.readString();
        subCat2 = in.readString();
        title = in.readString();
        title1 = in.readString();
        title2 = in.readString();
    }

    /**
     * Toponimo del punto.
     */
    @Override
    public String getToponym() {
        return add != null ? add : parent != null ? parent.getToponym() : null;
    }

    /**
     * Indirizzo esteso del punto; coincide con il toponimo.
     */
    public String getLongAddress() {
        return getToponym();
    }

    /**
     * Codice di avviamento postale.
     */
    public String getCap() {
        return cap != null ? cap : parent != null ? parent.getCap() : null;
    }

    /**
     * Categoria del punto.
     */
    @Override
    public String getCategory() {
        return cat != null ? cat : parent != null ? parent.getCategory() : null;
    }

    /**
     * Codice della categoria.
     */
    public String getCatCode() {
        return catCode != null ? catCode : parent != null ? parent.getCatCode() : null;
    }

    /**
     * Codice del punto evento.
     */
    @Override
    public String getCod() {
        return cod != null ? cod : parent != null ? parent.getCod() : null;
    }

    @Override
    public String getDescription() {
        return description != null ? description : parent != null ? parent.getDescription() : null;
    }

    /**
     * Vero se il punto ha un titolo, una data di inizio o un codice.
     *
     * @return True se Caso evento
     */
    @Override
    public boolean isEvent() {
        // Goes through the inheriting getters, so a title, start date or code set only on the
        // parent also counts as an event.
        return getName()!= null || getDtStart()!=null || getCod()!= null;
    }

    /**
     * Tipo di engine.
     *
     * @return sempre TNET
     */
    @Override
    public String getEngineType() {
        return "TNET";
    }

    /**
     * Latitudine del punto; se non positiva si usa quella del parent.
     */
    @Override
    public float getLat() {
        // Only a strictly positive value counts as set. For example, lat -33.9 with a parent at
        // 45.4 returns 45.4. With no parent it returns 0.
        return lat > 0 ? lat : parent != null ? parent.getLat() : 0;
    }

    /**
     * Longitudine del punto; se non positiva si usa quella del parent.
     */
    @Override
    public float getLon() {
        // Follows the same rule as getLat: zero or negative values fall back to the parent, or to
        // 0 when there is no parent.
        return lon > 0 ? lon : parent != null ? parent.getLon() : 0;
    }


    /**
     * Tipo di punto, ricavato dalla macro categoria.
     *
     * @return tipo corrispondente alla macro categoria, POI se non riconosciuta
     */
    @Override
    public PointType getPointType() {
        // Exact, case-sensitive match against the CAT_ constants. Any other
        // category, such as antiquariato, generico or the expo values, maps to POI, and so does an
        // unset one. The macro category may be inherited from parent.
        return CAT_CONCERTI.equals(getMacroCat()) ? PointType.POI_CONCERTI :
                CAT_EVENTILOCALI.equals(getMacroCat()) ? PointType.POI_EVENTILOCALI :
                        CAT_TEATRI.equals(getMacroCat()) ? PointType.POI_TEATRI :
                                CAT_ARTECULTURA.equals(getMacroCat()) ? PointType.POI_ARTECULTURA :
                                        CAT_SPORT.equals(getMacroCat()) ? PointType.POI_SPORT :
                                                CAT_ALTRO.equals(getMacroCat()) ? PointType.POI_ALTRO :
                                                        PointType.POI;
    }

    /**
     * Macro categoria dell'evento, usata per ricavare il tipo di punto.
     */
    public String getMacroCat() {
        return macroCat != null ? macroCat : parent != null ? parent.getMacroCat() : null;
    }

    /**
     * Prezzo massimo dell'evento, INVALID_PRICE se assente.
     */
    @Override
    public float getMaxPrice() {
        // With maxPrice still at INVALID_PRICE and no parent, the result is INVALID_PRICE. Any
        // other value, including 0, is returned as it is.
        return maxPrice != INVALID_PRICE ? maxPrice : parent != null ? parent.getMaxPrice() : INVALID_PRICE;
    }

    /**
     * Prezzo minimo dell'evento, INVALID_PRICE se assente.
     */
    @Override
    public float getMinPrice() {
        return minPrice != INVALID_PRICE ? minPrice : parent != null ? parent.getMinPrice() : INVALID_PRICE;
    }

    /**
     * Orario dell'evento.
     */
    @Override
    public Date getOrario() {
        return orario != null ? orario : parent != null ? parent.getOrario() : null;
    }

    @Override
    public String getPctLarge() {
        return pctLarge != null ? pctLarge : parent != null ? parent.getPctLarge() : null;
    }

    /**
     * Macro categoria e citta' unite da "/".
     */
    @Override
    public String getDirectory() {
        // Puts the macro category first and the city second. Both come through inheriting getters,
        // so either may come from the parent or be null.
        ArrayList<String> strings = new ArrayList<>();
        strings.add(getMacroCat());
        strings.add(getCity());
        return Strings.join("/", strings);
    }

    @Override
    public String getPctMedium() {
        return pctMedium != null ? pctMedium : parent != null ? parent.getPctMedium() : null;
    }


    public String getPctSmall() {
        return pctSmall != null ? pctSmall : parent != null ? parent.getPctSmall() : null;
    }

    public String getPlace_cod() {
        return place_cod != null ? place_cod : parent != null ? parent.getPlace_cod() : null;
    }


    /**
     * Provincia del punto.
     */
    @Override
    public String getProvince() {
        return pro != null ? pro : parent != null ? parent.getProvince() : null;
    }

    public String getRanking() {
        return ranking != null ? ranking : parent != null ? parent.getRanking() : null;
    }

    public String getSource() {
        return source != null ? source : parent != null ? parent.getSource() : null;
    }

    public String getSubCat1() {
        return subCat1 != null ? subCat1 : parent != null ? parent.getSubCat1() : null;
    }

    public String getSubCat2() {
        return subCat2 != null ? subCat2 : parent != null ? parent.getSubCat2() : null;
    }

    /**
     * Titolo dell'evento.
     */
    @Override
    public String getName() {
        return title != null ? title : parent != null ? parent.getName() : null;
    }

    @Override
    public String getTitle1() {
        return title1 != null ? title1 : parent != null ? parent.getTitle1() : null;
    }

    @Override
    public String getTitle2() {
        return title2 != null ? title2 : parent != null ? parent.getTitle2() : null;
    }

    @Override
    public String getCity() {
        return loc != null ? loc : parent != null ? parent.getCity() : null;
    }

    @Override
    public final String getStreetN() {
        return null;
    }

    @Override
    public final String getHamlet() {
        return null;
    }

    @Override
    public int getGroupsize() {
        // Returns the raw field with no parent fallback. It defaults to 1 and is otherwise set
        // only from the Parcel.
        return groupGrid;
    }

    @Override
    public boolean isTranslatable() {
        // Only the exact value 1 counts as translatable. A value of 0 or anything else gives
        // false.
        return hasLang == 1;
    }

    @Override
    public Date getDtEvent() {
        return dtEvent != null ? dtEvent : parent != null ? parent.getDtEvent() : null;
    }

    @Override
    public Date getDtFinish() {
        return dtFinish != null ? dtFinish : parent != null ? parent.getDtFinish() : null;
    }

    @Override
    public boolean isTicketOne() {
        // Reads the raw source and link fields, not the inheriting getters. A source or link
        // present only on the parent therefore gives false, and so does an empty link.
        return "1".equals(source) && link != null && !link.isEmpty();
    }

    @Override
    public Date getDtOverFinish() {
        return dtOverFinish != null ? dtOverFinish : parent != null ? parent.getDtOverFinish() : null;
    }

    @Override
    public Date getDtOverStart() {
        return dtOverStart != null ? dtOverStart : parent != null ? parent.getDtOverStart() : null;
    }

    @Override
    public Date getDtStart() {
        return dtStart != null ? dtStart : parent != null ? parent.getDtStart() : null;
    }

    public String getEe() {
        return ee != null ? ee : parent != null ? parent.getEe() : null;
    }

    public String getEp() {
        return ep != null ? ep : parent != null ? parent.getEp() : null;
    }

    public String getFf() {
        return ff != null ? ff : parent != null ? parent.getFf() : null;
    }

    public String getIndex() {
        // Like the other string getters, it walks up the parent chain until a non-null value is
        // found, or returns null at the top.
        return index != null? index: parent != null? parent.getIndex() : null;
    }

    public String getLbs_cod() {
        return lbs_cod != null? lbs_cod: parent != null? parent.getLbs_cod() : null;
    }



    @Override
    public String getLink() {
        return link != null? link: parent != null? parent.getLink(): null;
    }

    @Override
    public ArrayList<Phone> getPhones() {
        return null;
    }

    /**
     * Per item sovrapposti
     */

    @Override
    public void addAggregatedPOI(POIResult result) {

    }

    /**
     * Per item sovrapposti
     */

    @Override
    public List<POIResult> getAggregatedChildren() {
        return null;
    }

    @Override
    public Utm getUtmPosition() {
        // Built from getLon and getLat, so it uses inherited coordinates. A result with no
        // positive coordinate anywhere in its chain converts the point (0, 0).
        return ProjectionConversion.LLtoUTM(new LatLng.Builder()
                .longitude(getLon())
                .latitude(getLat())
                .build(), 32);
    }

    @Override
    public int compareTo(TcSeekPOIResult another) {
        // Position decides first. Any difference there returns ±3.
        int cmp = this.getUtmPosition().compareTo(another.getUtmPosition());
        // this side reads the raw title2 field, while the other side goes through getTitle2, which
        // may inherit. If either is null and positions are equal, cmp is 0 and the method returns
        // 0.
        if (cmp != 0 || this.title2 == null || another.getTitle2() == null)
            return (int) (CMP2_DIFF_POSITION * Math.signum(cmp));
        // stessa posizione: si distingue prima per title2
        cmp = this.title2.compareTo(another.getTitle2());
        // Example: equal positions with title2 "Sala A" against "Sala B". String compareTo is
        // negative, signum gives -1.0, and the result is -2.
        if (cmp != 0) return (int) (CMP2_EQ_POS_DIFF_ROOM * Math.signum(cmp));
        // stesso title2: si distingue per dtEvent e poi per orario
        if (this.dtEvent != null && another.getDtEvent() != null) {
            // Both dtEvent values here are the raw field on this side and the inheriting getter on
            // the other side. The same holds for orario below.
            cmp = this.dtEvent.compareTo(another.getDtEvent());
            // orario decides only when both dtEvent values are equal and both orario values are
            // set. Otherwise the dtEvent comparison is returned as -1, 0 or 1.
            if (cmp == 0 && this.orario != null && another.getOrario() != null)
                return CMP2_EQ_POS_EQ_ROOM_DIFF_DATE * (int) Math.signum(this.orario.compareTo(another.getOrario()));
            return (int) Math.signum(cmp);
        }
        // Reached only with equal title2 and no dtEvent on one side. Here cmp is 0, so the result
        // is 0.
        return (int) (CMP2_DIFF_POSITION*Math.signum(cmp));
    }

    @Override
    public String toString() {
        // Prints raw fields, not inherited values. The parent is printed through its own toString,
        // so the whole parent chain appears nested.
        return "TcSeekPOIResultBase{" +
                "parent=" + parent +
                ", add='" + add + '\'' +
                ", cap='" + cap + '\'' +
                ", cat='" + cat + '\'' +
                ", catCode='" + catCode + '\'' +
                ", cod='" + cod + '\'' +
                ", description='" + description + '\'' +
                ", dtEvent=" + dtEvent +
                ", dtFinish=" + dtFinish +
                ", dtOverFinish=" + dtOverFinish +
                ", dtOverStart=" + dtOverStart +
                ", dtStart=" + dtStart +
                ", ee='" + ee + '\'' +
                ", ep='" + ep + '\'' +
                ", ff='" + ff + '\'' +
                ", index='" + index + '\'' +
                ", lat=" + lat +
                ", lbs_cod='" + lbs_cod + '\'' +
                ", link='" + link + '\'' +
                ", loc='" + loc + '\'' +
                ", lon=" + lon +
                ", macroCat='" + macroCat + '\'' +
                ", maxPrice=" + maxPrice +
                ", minPrice=" + minPrice +
                ", orario='" + orario + '\'' +
                ", pctLarge='" + pctLarge + '\'' +
                ", pctMedium='" + pctMedium + '\'' +
                ", pctSmall='" + pctSmall + '\'' +
                ", place_cod='" + place_cod + '\'' +
                ", pro='" + pro + '\'' +
                ", ranking='" + ranking + '\'' +
                ", source='" + source + '\'' +
                ", subCat1='" + subCat1 + '\'' +
                ", subCat2='" + subCat2 + '\'' +
                ", title='" + title + '\'' +
                ", title1='" + title1 + '\'' +
                ", title2='" + title2 + '\'' +
                '}';
    }

    /**
     * Sets the time that breaks ties in compareTo when dtEvent values are equal.
     */
    public void setOrario(Date orario) {
        this.orario = orario;
    }


    /**
     * Setting this to null makes compareTo return 0 for results with the same position and title2.
     */
    public void setDtEvent(Date dtEvent) {
        this.dtEvent = dtEvent;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Uguaglianza basata su coordinate, ee, ep e ff.
     *
     * @param o Object compared
     */

    @Override
    public boolean equals(Object o) {
        // Compares raw fields, not inherited values, on coordinates, ee, ep and ff. Each of ee, ep
        // and ff may be null on both sides.
        if (this == o) return true;
        // instanceof lets subclass instances compare equal to a base instance with the same
        // fields.
        if (!(o instanceof TcSeekPOIResultBase)) return false;

        TcSeekPOIResultBase that = (TcSeekPOIResultBase) o;

        // Float.compare treats 0.0f and -0.0f as different, and treats NaN as equal to itself.
        if (Float.compare(that.lat, lat) != 0) return false;
        if (Float.compare(that.lon, lon) != 0) return false;
        if (ee != null ? !ee.equals(that.ee) : that.ee != null) return false;
        if (ep != null ? !ep.equals(that.ep) : that.ep != null) return false;
        return ff != null ? ff.equals(that.ff) : that.ff == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, so equal objects get equal hashes.
        int result = ee != null ? ee.hashCode() : 0;
        result = 31 * result + (ep != null ? ep.hashCode() : 0);
        result = 31 * result + (ff != null ? ff.hashCode() : 0);
        // The comparison with +0.0f is also true for -0.0f, so both zeros hash to 0. That still
        // agrees with equals, which only needs equal objects to hash equally.
        result = 31 * result + (lat != +0.0f ? Float.floatToIntBits(lat) : 0);
        result = 31 * result + (lon != +0.0f ? Float.floatToIntBits(lon) : 0);
        return result;
    }

    /**
     * Sets only this object's value. A null here makes getPctMedium fall back to the parent.
     */
    public void setPctMedium(String pctMedium) {
        this.pctMedium = pctMedium;
    }

    public void setPctLarge(String pctLarge) {
        this.pctLarge = pctLarge;
    }

    /**
     * Sets only this object's value. A null here makes getSubCat1 inherit from the parent.
     * setSubCat2 below works the same way.
     */
    public void setSubCat1(String subCat1) {
        this.subCat1 = subCat1;
    }

    public void setSubCat2(String subCat2) {
        this.subCat2 = subCat2;
    }

    /**
     * Macro category values, as getPointType matches them.
     */
    public static final String CAT_ALTRO = "altro";
    /**
     * Only altro, arte e cultura, concerti, eventi locali, sport and spettacoli e teatro have a
     * dedicated point type. Matching is exact, so case or accents must agree.
     */
    public static final String CAT_ANTIQUARIATO = "antiquariato";
    public static final String CAT_ARTECULTURA = "arte e cultura";
    public static final String CAT_CONCERTI = "concerti";
    public static final String CAT_EVENTILOCALI = "eventi locali";
    public static final String CAT_EXPO_INFIERA = "expo-in";
    public static final String CAT_EXPO_INITALIA = "expo-ita";
    public static final String CAT_EXPO_OUTFIERA = "expo-mi";
    public static final String CAT_GENERICO = "generico";
    public static final String CAT_SPORT = "sport";
    public static final String CAT_TEATRI = "spettacoli e teatro";
    public static final String CAT_VARIETA = "varietà";

    /*
    Parcelable
     */
    @Override
    public int describeContents() {
        // 0 means the written data holds no file descriptors.
        return 0;
    }

    /**
     * The write order is the contract with the Parcel constructor. Dates become epoch
     * milliseconds, or -1 when null. Prices are written raw, so INVALID_PRICE survives the round
     * trip. parent is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(add);
        dest.writeString(cap);
        dest.writeString(cat);
        dest.writeString(catCode);
        dest.writeString(cod);
        dest.writeString(description);
        dest.writeLong( dtStart != null ? dtStart.getTime() : -1);
        dest.writeLong( dtFinish != null ? dtFinish.getTime() : -1);
        dest.writeLong( dtEvent != null ? dtEvent.getTime() : -1);
        dest.writeLong( dtOverFinish != null ? dtOverFinish.getTime() : -1);
        dest.writeLong( dtOverStart != null ? dtOverStart.getTime() : -1);
        dest.writeString(ee);
        dest.writeString(ep);
        dest.writeString(ff);
        dest.writeString(index);
        dest.writeFloat(lat);
        dest.writeString(lbs_cod);
        dest.writeString(link);
        dest.writeString(loc);
        dest.writeFloat(lon);
        dest.writeString(macroCat);
        dest.writeFloat(maxPrice);
        dest.writeFloat(minPrice);
        dest.writeInt(hasLang);
        // orario sits between hasLang and pctLarge in this order, not with the other dates. The
        // constructor reads it at the same point.
        dest.writeLong( orario != null ? orario.getTime() : -1);
        dest.writeString(pctLarge);
        dest.writeString(pctMedium);
        dest.writeString(pctSmall);
        dest.writeString(place_cod);
        dest.writeString(pro);
        dest.writeString(ranking);
        dest.writeString(source);
        // groupGrid travels as an int. A rebuilt copy keeps its group size instead of resetting to
        // the default of 1.
        dest.writeInt(groupGrid);
        dest.writeString(subCat1);
        dest.writeString(subCat2);
        dest.writeString(title);
        dest.writeString(title1);
        dest.writeString(title2);
    }
}
