/*
 * A serializable pair of a numeric result code and its description. RouteRoot builds one from its
 * msg_id and msg fields.
 */
package it.seat.model.route;

import java.io.Serializable;

public class ResultMessage implements Serializable {

    private static final long serialVersionUID = -2319694637608730131L;

    private int mId;
    private String mDescription;

    public int getCode() {
        return mId;
    }

    public void setCode(int value) {
        mId = value;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
