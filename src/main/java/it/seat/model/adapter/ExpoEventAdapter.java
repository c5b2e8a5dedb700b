/*
 * Lists event search results from a TCSeekRoot, which can grow page by page through addData. Each
 * row is coloured by the subcategory item that matches the event's category, falling back to the
 * parent item. A row shows an image, an uppercase title with an optional subtitle, a date period
 * within the parent item's from/to range, and a description with its HTML markup removed. setData
 * swaps the data and locale and rebuilds the localized strings that the period text needs.
 */
package it.seat.model.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.seat.model.adapter.wrapper.PopupWindowEvent;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.ppg.IEvent;
import it.seat.model.ppg.TCSeekRoot;
import it.seat.tuttocitta.R;
import it.seat.utils.Strings;
import it.seat.widget.NetImageView;

import java.text.DateFormat;
import java.util.Locale;

public class ExpoEventAdapter extends BaseAdapter {
	
	private final LayoutInflater mInflater;
    private TCSeekRoot mData;
    private final TrovaQuiItem mTqItem;
    /**
     * Localized templates for a date interval, a single day and today, resolved for mLocale by
     * setData and passed on to getPeriodString.
     */
    private SparseArray<String> mLocaleStrings;
    private Locale mLocale;
	
	public ExpoEventAdapter(Context ctx, TCSeekRoot data, TrovaQuiItem tqItem, Locale locale) {
		mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTqItem = tqItem;
        setData(data, locale);
	}

	@Override
	public int getCount() {
		return mData != null && mData.getResults() != null ? mData.getResults().size() : 0;
	}

	@Override
	public IEvent getItem(int position) {
		return mData != null && mData.getResults() != null ? mData.getResults().get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		convertView = inflateView(convertView);

        ViewHolder holder = (ViewHolder) convertView.getTag();
        
        IEvent event = getItem(position);
        // The row colour, category label and accent all come from this item, so a category missing
        // from the children map shows the parent's colour and text.
        TrovaQuiItem trovaQuiSubCategory = getTrovaQuiItem(event);
        int color = convertView.getContext().getResources().getColor(trovaQuiSubCategory.getOptionalColorRes());
        holder.category.setText(Html.fromHtml(trovaQuiSubCategory.getText()));
        
        // With a non-empty title1 the template takes the uppercased name and the subtitle;
        // otherwise it takes only the name.
        if (!TextUtils.isEmpty(event.getTitle1()))
            holder.title.setText(mInflater.getContext().getString(R.string.tq_expo_listi_item_title_subtitle, event.getName().toUpperCase(), event.getTitle1()));
        else
        	holder.title.setText(mInflater.getContext().getString(R.string.tq_expo_listi_item_title, event.getName().toUpperCase()));
        
        // The period string gets the parent item's whenFrom and whenTo times and a long date
        // format in the adapter's locale, not the device's.
        holder.date.setText(PopupWindowEvent.getPeriodString(mInflater.getContext(), event, mTqItem.getWhenFrom().getTime(), mTqItem.getWhenTo().getTime(), DateFormat.getDateInstance(DateFormat.LONG, mLocale), mLocaleStrings));

		holder.category.setTextColor(color);
		holder.date.setTextColor(color);
		holder.accent.setBackgroundColor(color);
		holder.image.setImageUrl(event.getPctMedium());
		
		if (event.getDescription() != null) {
			// Html.fromHtml followed by toString drops the markup and keeps plain text.
			holder.desc.setText(Html.fromHtml(event.getDescription()).toString());
			holder.desc.setVisibility(View.VISIBLE);
		} else 
			holder.desc.setVisibility(View.GONE);

        return convertView;
	}

    public TrovaQuiItem getTrovaQuiItem(IEvent event) {
        TrovaQuiItem res=null;

        // Children are looked up by the event's category key; when there are no children or no
        // match, the parent item itself is returned.
        if(mTqItem.hasChildren())
            res= mTqItem.getChildren().get(event.getCategory());

        if(res==null)
            res =  mTqItem;
        return  res;
    }
	
	// /  HELPER
	private View inflateView(View convertView) {

		// A new row is inflated only when none is recycled, and its holder caches the six views
		// used by getView.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_expo_event_list_item, null);
			holder.accent = convertView.findViewById(R.id.fragment_details_event_item_accent);
			holder.image = (NetImageView) convertView.findViewById(R.id.fragment_details_event_item_thumb);
			holder.title = (TextView) convertView.findViewById(R.id.fragment_details_event_item_title);
			holder.category = (TextView) convertView.findViewById(R.id.fragment_details_event_item_category);
			holder.date = (TextView) convertView.findViewById(R.id.fragment_details_event_item_date);
			holder.desc = (TextView) convertView.findViewById(R.id.fragment_details_event_item_descr);
			
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}
	
	// /  VIEWHOLDER
	static class ViewHolder {
		View accent;
		NetImageView image;
		TextView title;
		TextView category, date, desc;
	}

	public TCSeekRoot getData() {
		return mData;
	}

	/**
	 * The first response, and any response while the data still has no result list, is taken as
	 * is. Later non-empty responses append their results and replace lang, sortby and maxResult,
	 * while empty or null results leave the data unchanged.
	 */
	public void addData(TCSeekRoot response) {
		if (mData == null || mData.getResults() == null)
			mData = response;
		else if (response.getResults() != null && response.getResults().size() > 0){
			mData.getResults().addAll(response.getResults());
            mData.setLang(response.getLang());
            mData.setSortby(response.getSortby());
            mData.setMaxResult(response.getMaxResult());
		}

		notifyDataSetChanged();
	}

    public void setData(TCSeekRoot data, Locale locale) {
        this.mData = data;
        this.mLocale=locale;
        // The three strings are resolved for the given locale, which may differ from the device's,
        // so a locale change needs another setData call.
        mLocaleStrings = Strings.getLocalizedStringMap(mInflater.getContext(), new int []{R.string.trovaqui_bar_date_interval, R.string.trovaqui_bar_date_day, R.string.trovaqui_bar_date_today}, locale);
        notifyDataSetChanged();
    }
}
