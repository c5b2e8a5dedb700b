/*
 * A mutable pair of an id and a display text. setId and setText change shared instances in place,
 * and toString returns the text, which ArrayAdapter-based lists and spinners show as each entry's
 * label.
 */
package it.seat.model.adapter.wrapper;

import java.io.Serializable;

/**
 * An id with its display text (spinner entries, TrovaQui categories).
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mId;
	private String mText;

	public Item(String id, String text) {
		mId = id;
		mText = text;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	@Override
	public String toString() {
		return getText();
	}
}
