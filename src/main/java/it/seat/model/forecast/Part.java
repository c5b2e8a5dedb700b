package it.seat.model.forecast;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * <part id="3" desc="19-1" text="Poco nuvoloso"/>
 *
 * id: Identificativo della fascia temporale della previsione (da 0 a 3. es: 0 sta per notte, 3: serata).
 * desc: Descrizione della fascia temporale della previsione (ad es: notte, 1-7, 7-13, ecc).
 * text: "descrizione testuale della previsione (ad es: poco nuvoloso). Per I formati "geographic" e "json" raw sono previsti i seguenti codici: - 0=Sereno 1=Poco nuvoloso 2=Nuvoloso 3=Coperto 4=Piogge isolate 5=Piovoso 6=Temporali 7=Rovesci 8=Rovesci e temporali  9=Rovesci a carattere nevoso 10=Piogge o anche rovesci a carattere nevoso 11=Piogge o anche rovesci a carattere nevoso, nevicate in quota Il formato 'json', a differenza del formato 'geographic' NON associa un'icona ai singoli valori di cui sopra."
 * prec: Precipitazioni (solo per I formati  raw). valore in mm.
 * temp: Temperatura (solo per I formati  raw ). Valore in gradi centigradi.
 * value: Descrizione testuale che indica lo stato del cielo (solo per I formati  raw ). Le possibili valori sono: - 0=Sereno 1=Poco nuvoloso 2=Nuvoloso 3=Coperto 4=Piogge isolate 5=Piovoso 6=Temporali 7=Rovesci 8=Rovesci e temporali 9=Rovesci a carattere nevoso 10=Piogge o anche rovesci a carattere nevoso 11=Piogge o anche rovesci a carattere nevoso, nevicate in quota
 * wdir: Direzione del vento (solo per I formati  raw ). Valore espresso in uno dei seguenti codici: - N (Nord)  NE (Nord-Est)  E (Est)  SE (Sud-Est) S (Sud)  SO (Sud-Ovest)  O (Ovest)  NO (Nord-Ovest) V (Vento incostante)
 * wvel: Velocità del vento (solo per I formati  raw ). Valore in kmh.
 */
public class Part implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id, desc and text are required, and a part missing any of them fails deserialization. id
     * runs from 0 to 3, as the header describes.
     */
    @Attribute
    private int id;
    @Attribute
    private String desc;
    @Attribute
    private String text;
    /**
     * prec, temp, value, wdir and wvel are present only in the raw formats. When absent, the
     * numbers read as 0 and wdir as null. A real 0 is also valid: 0 mm of rain, or value 0 meaning
     * Sereno.
     */
    @Attribute(required = false)
    private float prec;
    @Attribute(required = false)
    private int temp;
    /**
     * Sky codes run from 0 to 11, as listed in the header.
     */
    @Attribute(required = false)
    private int value;
    @Attribute(required = false)
    private String wdir;
    @Attribute(required = false)
    private float wvel;

    public int getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    public String getText() {
        return text;
    }

    public float getPrec() {
        return prec;
    }

    public int getTemp() {
        return temp;
    }

    public int getValue() {
        return value;
    }

    public String getWdir() {
        return wdir;
    }

    public float getWvel() {
        return wvel;
    }

    /**
     * id is left out of this output.
     */
    @Override
    public String toString() {
        return "Part{" +
                "desc='" + desc + '\'' +
                ", text='" + text + '\'' +
                ", prec=" + prec +
                ", temp=" + temp +
                ", value=" + value +
                ", wdir='" + wdir + '\'' +
                ", wvel=" + wvel +
                '}';
    }
}
