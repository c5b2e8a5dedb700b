package it.seat.model.adapter;

/**
 * Common calls the TrovaQui pages make on their list adapters.
 */
public interface ITrovaQuiAdapter {

    /**
     * Marks the row whose item id equals id; an empty string clears the mark.
     */
    void selectId(String id);

    /**
     * Switches the adapter to the sections stored under key in Constants.TQSECTION.
     */
    void setKey(String key);
}
