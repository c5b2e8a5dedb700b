package it.seat.model.tq;

import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.lbs.LBSRoot;
import it.seat.network.task.listener.HTTPListener;

/**
 * Detailed wrapper for {@link TrovaQuiItem - searchedItem}.
 */
public class TrovaQuiSearch{
    
    /**
     * The searched item info.
     */
    private final TrovaQuiItem mSearchedItem;
    /**
     * The address formatted as a string.
     */
    private final String mAddress;
    /**
     * The Location Based Service data that identify item location.
     */
    private LBSRoot mLbs;
    /**
     * The listener that wrap the http connection.
     */
    private HTTPListener<LBSRoot> mHttpListener;
    /**
     * true if this search is a detailed version.
     */
    private final boolean mIsDetailSearch;
    
    /**
     * The address may be null. The search is always created as non-detailed.
     */
    public TrovaQuiSearch(final TrovaQuiItem searchedItem, final String address){
        this(searchedItem, address, false);
    }
    
    /**
     * Leaves the address null and the detail flag false.
     */
    public TrovaQuiSearch(final TrovaQuiItem searchedItem){
        this(searchedItem, null);
    }
    
    /**
     * Instantiate other properties related to searched item.
     *
     * @param searchedItem The item information to wrap.
     */
    public TrovaQuiSearch(final TrovaQuiItem searchedItem, final String address, final boolean isDetailSearch){
        mSearchedItem = searchedItem;
        mAddress = address;
        mIsDetailSearch = isDetailSearch;
    }
    
    public TrovaQuiItem getSearchedItem(){
        return mSearchedItem;
    }
    
    public String getAddress(){
        return mAddress;
    }
    
    /**
     * Returns null until setLbs has been called.
     */
    public LBSRoot getCoords(){
        return mLbs;
    }
    
    /**
     * The parameter shares the field's name, so "this." is required or the assignment would change
     * nothing.
     */
    public void setLbs(final LBSRoot mLbs){
        this.mLbs = mLbs;
    }
    
    /**
     * Null until setHttpListener is called. The field is not final, so the listener can be
     * replaced later.
     */
    public HTTPListener<LBSRoot> getHttpListener(){
        return mHttpListener;
    }
    
    public void setHttpListener(final HTTPListener<LBSRoot> httpListener){
        mHttpListener = httpListener;
    }
    
    public boolean isDetailSearch(){
        return mIsDetailSearch;
    }
}
