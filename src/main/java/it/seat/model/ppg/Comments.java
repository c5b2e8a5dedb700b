/*
 * Holds a rating summary read from XML, made of a total count and an average, and derives a
 * display star value from the average once parsing finishes. The three numbers go into a Parcel in
 * the order total, average, star, and the Parcel constructor reads them back in that same order.
 */
package it.seat.model.ppg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.core.Validate;

public class Comments implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    @Element
    private int total;

    public int getTotal() {
        return total;
    }

    public float getAverage() {
        return average;
    }

    public float getStar() {
        return star;
    }

    @Element
    private float average;

    private float star;

    /**
     * Runs after parsing. It rounds the average to half-star steps: values from i+0.2 up to i+0.8
     * become i+0.5, and values from i+0.8 up to i+1.2 round to the nearest whole number. For
     * example, 3.4 gives 3.5 and 3.9 gives 4. An average of 0.1 or less gives 0, and one above 0.1
     * but below 0.2 matches no range and keeps the default 0.
     */
    @Validate
    public void settingStar() {
        float quotient = this.getAverage();
        if (quotient > 0.1f) {
            if (quotient > 4.8f) {
                this.star = 5.0f;
            }
            for (int i = 0; i < 5; i++) {
                if (quotient >= (float) (i + 0.2) && quotient < (float) (i + 0.8)) {
                    this.star = (float) (i + 0.5);
                }
                else if (quotient >= (float) (i + 0.8) && quotient < (float) (i + 1.2)) {
                    this.star = Math.round(quotient);
                }
            }
        } else
            this.star = 0.0f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.total);
        dest.writeFloat(this.average);
        dest.writeFloat(this.star);
    }

    public Comments() {
    }

    protected Comments(Parcel in) {
        this.total = in.readInt();
        this.average = in.readFloat();
        this.star = in.readFloat();
    }

    public static final Parcelable.Creator<Comments> CREATOR = new Parcelable.Creator<Comments>() {
        public Comments createFromParcel(Parcel source) {
            return new Comments(source);
        }

        public Comments[] newArray(int size) {
            return new Comments[size];
        }
    };
}
