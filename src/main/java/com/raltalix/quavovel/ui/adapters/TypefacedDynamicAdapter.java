/*
 * Adapts a list of string-keyed maps into list rows whose widgets are built anew on every bind
 * from each map's keys and companion keys: "key@@titolo" sends a value to the title line,
 * "key@@type" picks image or date rendering, and "key@@invisible" hides a value unless
 * "key@@preview" is also present. Rows holding "gruppo" are drawn as centered group headers
 * instead. getItem and getCount read filteredData, which DynamicFilter replaces after each
 * filtering pass; deleteItem removes a row from both the filtered and the full list. The
 * constructor decides once whether an image column is shown for every row.
 */
package com.raltalix.quavovel.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.R;
import com.raltalix.quavovel.ThemeSettings.Cell;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.domain.models.TipoOggetto;
import com.raltalix.quavovel.synchro.PositionPreserveMap;
import com.raltalix.quavovel.ui.components.fontawesome.DrawableAwesome;
import com.raltalix.quavovel.ui.components.fontawesome.TextAwesome;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TypefacedDynamicAdapter extends ArrayAdapter<Map<String,Object>> {

	/**
	 * Child views looked up once per inflated row and kept in the row's tag, so recycled rows skip
	 * findViewById.
	 */
	class ViewHolder {
		TextAwesome ivFrecciaLista;
		ImageView ivDinamicRow;
		LinearLayout llDynamicRow;
		RelativeLayout rlDynamicRow;	
		LinearLayout llDynamicRowTitle;
		LinearLayout llDynamicRowSubtitle;
	}
	
	/**
	 * Image resource put back on a recycled row's image view before it is rebound.
	 */
	private static final int NOSY = R.drawable.wait;

    private Quavovel quavovel;
	/**
	 * Full row list; filtering always starts from it.
	 */
	private List<Map<String,Object>> data;
	/**
	 * Rows currently shown; at first the very same list object as data, and only a separate list
	 * after a filter publishes results.
	 */
	private List<Map<String,Object>> filteredData;
	/**
	 * Shared across getView calls rather than per row: set true when a row is recycled and false
	 * once an image cell is bound, and it decides whether the picture placeholder is drawn.
	 */
	private boolean hasImageDefault;
	/**
	 * True when any row has a value exactly equal to "IMMAGINE", which is case-sensitive here,
	 * unlike the check in getView.
	 */
	private boolean imageVisible;
	
	public TypefacedDynamicAdapter(Context context, List<Map<String,Object>> data, Handler handler) {
		super(context, R.layout.com_raltalix_dynamic_row_layout, data);
		this.quavovel = (Quavovel) context.getApplicationContext();
		this.data = data;
		this.filteredData = data;
		this.imageVisible = false;
		
		for(Map<String,Object> row: data) {
			if(row.values().contains("IMMAGINE")) {
				imageVisible=true;
				break;
			}
		}
	}

	/**
	 * Compares the given id, ignoring case, with the string form of each row's "Id" or "fabipdf"
	 * value (a missing value becomes "null"), and removes only the first match.
	 */
	public void deleteItem(String Id) {
		Map<String,Object> item = null;
		for(Map<String,Object> row: filteredData) {
			if(!Id.equalsIgnoreCase(""+row.get("Id")) && !Id.equalsIgnoreCase(""+row.get("fabipdf"))) continue;
			item = row;
			break;
		}
		
		if(item != null) {
			filteredData.remove(item);
			data.remove(item);
		}
	}
	
	/**** crea la vista corrispondente alla riga della tabella ****/
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
	
		ViewHolder holder;
		
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.com_raltalix_dynamic_row_layout, parent, false);
			holder = new ViewHolder();
			rowView.setTag(holder);
			holder.ivFrecciaLista = (TextAwesome) rowView.findViewById(R.id.ivFrecciaLista);
			holder.ivDinamicRow = (ImageView) rowView.findViewById(R.id.ivDinamicRow);
			holder.llDynamicRow = (LinearLayout) rowView.findViewById(R.id.llDynamicRow);
			holder.llDynamicRowSubtitle = (LinearLayout) rowView.findViewById(R.id.llDynamicRowSubtitle);
			holder.llDynamicRowTitle = (LinearLayout) rowView.findViewById(R.id.llDynamicRowTitle);
			holder.rlDynamicRow = (RelativeLayout) rowView.findViewById(R.id.rlivDinamicRow);
		} else {
			holder = (ViewHolder) rowView.getTag();
			
			// Clearing llDynamicRow also detaches the title and subtitle containers and any group
			// header text, so both containers are added back in order before rebinding.
			holder.llDynamicRow.removeAllViews();
			holder.llDynamicRowTitle.removeAllViews();
			holder.llDynamicRowSubtitle.removeAllViews();
			holder.llDynamicRow.addView(holder.llDynamicRowTitle);
			holder.llDynamicRow.addView(holder.llDynamicRowSubtitle);
			holder.llDynamicRow.setGravity(Gravity.CENTER_VERTICAL);
			holder.ivFrecciaLista.setVisibility(View.VISIBLE);
			
			holder.ivDinamicRow.setImageResource(NOSY);
			this.hasImageDefault=true;
		}

		holder.ivDinamicRow.setVisibility(View.GONE);
		holder.rlDynamicRow.setVisibility(View.GONE);

		Map<String,Object> values = getItem(position);
		// Title-marked keys are inserted first, then every remaining key, so titolo ends up with
		// all the row's entries.
		Map<String,Object> titolo = new PositionPreserveMap<String,Object>();
		for(String key: values.keySet()) {
			if(!values.containsKey(key+"@@titolo")) continue;
			titolo.put(key, values.get(key));
		}
		
		for(String key: values.keySet()) {
			if(titolo.containsKey(key)) continue;
			titolo.put(key,values.get(key));
		}
		
		// A one-key row shows a single label: the group name, or else the label (falling back to
		// the description) of the type of the object found by the row's Long "Id". Any exception
		// leaves the text empty.
		if(titolo.keySet().size()==1) {
			TextView valueView = new TextView(rowView.getContext());
			if(titolo.get("gruppo")==null) {
				
				try {
					Long Id = (Long) titolo.get("Id");
					Map<String,Object> o = quavovel.getApplicationData().findOggetto(Id);
					if(o!=null) {
						TipoOggetto to = quavovel.getApplicationData().findTipoOggetto((Long) o.get("IdTipoOggetto"));
						String label = to.getLabel();
						if(label==null) label = to.getDescrizione();
							valueView.setText(label);
					}
				} catch(Exception e) {}
				
			} else {
				valueView.setText(""+titolo.get("gruppo"));
			}
			
			LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pars.gravity=Gravity.LEFT;
			// Margin is 5 times the value from Utility.getDensity; a value of 2.0 gives 10 pixels.
			pars.rightMargin=(int)(5.*Utility.getDensity(null));
			valueView.setLayoutParams(pars);
			valueView.setTextAppearance(rowView.getContext(), R.style.FontTextLista);
			valueView.setTextColor(Cell.textColor(quavovel));

			if(quavovel.getApplicationData().ID_EVENTO()==222) try {
				valueView.setTextColor(Color.WHITE);
				holder.ivFrecciaLista.setTextColor(Color.WHITE);
			} catch(Exception e) {}
			
			holder.llDynamicRowTitle.addView(valueView);
		} else {
			
			// Only data keys are shown: the id, object type and every "@@" companion key are
			// skipped.
			for(String key : titolo.keySet()) {
				if(key.equals("Id")) continue;
				if(key.equals("objType")) continue;
				if(key.contains("@@")) continue;
				if(titolo.keySet().contains(key+"@@invisible") && !titolo.keySet().contains(key+"@@preview")) continue;
			
				String gruppo= (String) titolo.get("gruppo");
				// A group row is rendered on the first visible key and returns at once, so it gets
				// a transparent background and never reaches the cell background set at the end.
				if(gruppo!=null) {
					TextView valueView = new TextView(rowView.getContext());
					valueView.setTextAppearance(rowView.getContext(), R.style.FontTextTitolo);
					LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					pars.topMargin=(int)(5.*Utility.getDensity(null));
					valueView.setGravity(Gravity.CENTER);
					pars.gravity=Gravity.CENTER;
					valueView.setLayoutParams(pars);
					valueView.setText(gruppo);
					holder.llDynamicRow.addView(valueView);
					holder.llDynamicRow.setGravity(Gravity.CENTER);					
					holder.llDynamicRow.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
					rowView.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
					rowView.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);
					rowView.setBackgroundColor(rowView.getResources().getColor(android.R.color.transparent));
					rowView.getLayoutParams().height=LayoutParams.WRAP_CONTENT;
					
					Utility.setViewGroupTextColor((ViewGroup)rowView,Cell.textColor(quavovel));
					return rowView;
				}
				
				TextView valueView;
				// The cast assumes llDynamicRow sits in a RelativeLayout; layout params are
				// created, vertically centered, only when none exist yet.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.llDynamicRow.getLayoutParams();
				if(params==null) {
					params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					holder.llDynamicRow.setGravity(Gravity.CENTER_VERTICAL);
					params.addRule(RelativeLayout.CENTER_VERTICAL );
					holder.llDynamicRow.setLayoutParams(params);
				}
	
				String valueTag = (String) titolo.get(key+"@@type");
				// The image column is shown on every row while any row carries an image, which
				// keeps the text columns lined up.
				if(imageVisible) {
					rowView.findViewById(R.id.rlivDinamicRow).setVisibility(View.VISIBLE);
					holder.ivDinamicRow.setVisibility(View.VISIBLE);
				} else {
					rowView.findViewById(R.id.rlivDinamicRow).setVisibility(View.GONE);
				}
				// Image cells load the URL built by Utility.drawableUrl through the Universal
				// Image Loader; if building or starting the load throws, a picture glyph sized at
				// 40 times the density value is shown instead.
				if("IMMAGINE".equalsIgnoreCase(valueTag)) {
					try {
						String urlString = Utility.drawableUrl(titolo.get(key).toString(),1);
		                ImageLoader.getInstance().displayImage(urlString, holder.ivDinamicRow);
		                
					} catch(Exception e) {

						DrawableAwesome placeholder = new DrawableAwesome.Builder(getContext(), R.string.fa_picture_o)
						.setSize(Math.round(Utility.getDensity(null)*40))
						.setColor(Cell.textColorAlpha(quavovel))
						.build();
						holder.ivDinamicRow.setImageDrawable(placeholder);
					}
					// Stops the default placeholder below from replacing the loaded image.
					hasImageDefault=false;
				}
				else { // non è un'icona
					valueView = new TextView(rowView.getContext());
					LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					pars.gravity=Gravity.CENTER_VERTICAL;
					pars.rightMargin=(int)(5.*Utility.getDensity(null));
					valueView.setLayoutParams(pars);
					String value = titolo.get(key).toString();
					// Date cells must hold a java.util.Date; it is formatted with the device's
					// locale date format.
					if("DATA".equalsIgnoreCase(valueTag)) {
						
						value = DateFormat.getDateFormat(rowView.getContext()).format((Date)titolo.get(key));
						
					}
					
					valueView.setText(value+" ");
					
		
					// The first title or subtitle value creates the TextView; later ones are
					// appended to its text, so "A " then "B " gives "A  B " because each value
					// already ends in a space.
					if(titolo.containsKey(key+"@@titolo")) {
						if(holder.llDynamicRowTitle.getChildCount()>0) {
							TextView tv = (TextView) holder.llDynamicRowTitle.getChildAt(0);
							tv.setText(tv.getText()+" "+valueView.getText());
						} else {
							// When ID_EVENTO() returns 304, the title text keeps its default
							// appearance.
							if(quavovel.getApplicationData().ID_EVENTO()!=304) valueView.setTextAppearance(rowView.getContext(), R.style.FontTextLista);
							holder.llDynamicRowTitle.addView(valueView);
						}
					} else {
						if(holder.llDynamicRowSubtitle.getChildCount()>0) {
							TextView tv = (TextView) holder.llDynamicRowSubtitle.getChildAt(0);
							tv.setText(tv.getText()+" "+valueView.getText());
						} else {
							valueView.setTextAppearance(rowView.getContext(), R.style.FontText);
							holder.llDynamicRowSubtitle.addView(valueView);
						}
					}
					valueView.setTextColor(Cell.textColor(quavovel));

					if(quavovel.getApplicationData().ID_EVENTO()==222) try {
						valueView.setTextColor(Color.WHITE);
						holder.ivFrecciaLista.setTextColor(Color.WHITE);
					} catch(Exception e) {}
					
				}

				// Runs on each visible key until an image cell clears hasImageDefault, so rows
				// without an image still show a placeholder in the shared image column.
				if(imageVisible && hasImageDefault) {
					holder.ivDinamicRow.setVisibility(View.VISIBLE);

					DrawableAwesome placeholder = new DrawableAwesome.Builder(getContext(), R.string.fa_picture_o)
					.setSize(Math.round(Utility.getDensity(null)*40))
					.setColor(Cell.textColorAlpha(quavovel))
					.build();
					holder.ivDinamicRow.setImageDrawable(placeholder);
				}
			}
		}
		
		Drawable background = Cell.getBackgroundDrawable(quavovel);
		// API 23 and newer use setBackground; older ones use the deprecated setBackgroundDrawable.
		if(Build.VERSION.SDK_INT>=23)rowView.setBackground(background);
		else rowView.setBackgroundDrawable(background);
		
		Utility.setViewGroupTextColor((ViewGroup)rowView,Cell.textColor(quavovel));
		
		return rowView;
	}

	@Override
	public Map<String,Object> getItem(int index) {
		// Positions index into filteredData, not the list handed to the ArrayAdapter constructor,
		// so they follow the last published filter.
		return filteredData.get(index);
	}
	
	@Override
	public int getCount() {
		return filteredData.size();
	}

	@Override
	public Filter getFilter() {
		// A new filter is made for each call, so it holds no state between calls.
		return new DynamicFilter();
	}
	
	class DynamicFilter extends Filter  {
		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			
			FilterResults filterResults = new FilterResults();
            List<Map<String,Object>> tempList=new ArrayList<Map<String,Object>>();
            // group rows always pass, other rows pass if any value contains the text
            for (Map<String,Object> o: data) {
            	for(Object v: o.values()) {
            		if(!o.containsKey("gruppo")) {
            			// Both sides are lower-cased for a case-insensitive match; an empty query
            			// matches every row that has at least one value, and a row with no values
            			// is never added, even a group row.
            			if(!v.toString().toLowerCase().contains(charSequence.toString().toLowerCase())) continue;
            		}
            	
            		tempList.add(o);
            		// The break stops the row from being added once for every value that matches.
            		break;
            	}
            }

            filterResults.count=tempList.size();
            filterResults.values=tempList;
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
			// From here on filteredData is a separate list from data, which is why deleteItem
			// removes the row from both.
			filteredData = (List<Map<String,Object>>) filterResults.values;
	        notifyDataSetChanged();
		}
	}
}
