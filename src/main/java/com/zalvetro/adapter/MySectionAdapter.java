/*
 * Feeds a RecyclerView list of call records held as string maps, grouped under sticky day headers.
 * onBindViewHolder hands each row map to a MyItemHolder. The sticky-headers library asks
 * getHeaderId which rows share a day, then creates and binds one HeaderHolder per group showing
 * the weekday and date. layoutType picks the row mode the holders render. The bulk methods act on
 * rows whose CHECK value is true, update the trash and store through an ItemDAO, and then refresh
 * the list, while row clicks, selection changes and update requests all reach the caller through
 * its Handler.
 */
package com.zalvetro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvetro.catrecoder.pro.R;
import com.zalvetro.db.Item;
import com.zalvetro.db.ItemDAO;
import com.zalvetro.untils.StorePathUntil;
import com.zalvetro.untils.StringUntil;
import com.zalvetro.untils.ThemeUntil;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MySectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
	private static final String TAG = "MySectionAdapter";

	private String TITLE = "TITLE";
	private String SUB = "SUB";
	private String TIME = "TIME";
	private String MARK = "MARK";
	private String ID = "ID", TYPE = "TYPE", PHONE = "PHONE", CONTACTID = "CONTACTID";
	private String STORE = "STORE";
	private String CLOUD = "CLOUD";
	private String FILEPATH = "FILEPATH", FILENAME = "FILENAME";
	private String DATETIME = "DATETIME";
	private String CHECK = "CHECK";

	/**
	 * These are the Message what codes sent to handler: SELECT_ROW comes from the contact image,
	 * CLICK_ROW from a row tap with the position in arg1, and UPDATE from update().
	 */
	public static final int ACTION_SELECT_ROW = 101, ACTION_CLICK_ROW = 102, ACTION_UPDATE = 103;
	/**
	 * Holds one of MyItemHolder's NON_TYPE, CHECK_TYPE or BOX_TYPE, which each holder reads on
	 * every bind.
	 */
	public int layoutType = 0;
	private List<Map<String,String>> mergeList;
	public Handler handler;
	private LayoutInflater inflater;
	private Context context;
	protected SharedPreferences preferences;


	public MySectionAdapter(Context ctx, Handler handler, int layoutType)
	{
		super();
		this.handler = handler;
		this.context = ctx;
		this.layoutType = layoutType;

		mergeList = new ArrayList<Map<String,String>>();
		inflater = LayoutInflater.from(ctx);
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * @param mergeList The mergeList to set
	 */
	public void setDataSource(List<Map<String, String>> mergeList) {
		// Keeps the caller's list itself, so later row edits and removals change that list; no
		// notify is sent, so the caller must refresh the view.
		this.mergeList = mergeList;
	}

	/**
	 * @return the mergeList
	 */
	public List<Map<String, String>> getDataSource() {
		return mergeList;
	}

	public void setDataRow(int position,  Map<String,String> row)
	{
		mergeList.set(position,row);
	}

	public void deleteRow(int position)
	{
		mergeList.remove(position);

	}

	public void clearDataSource()
	{
		mergeList.clear();
	}

	public void update()
	{
		// Does not redraw anything itself; it only posts ACTION_UPDATE so the handler's owner
		// decides how to reload.
		Message msg =new Message();
		msg.what = ACTION_UPDATE;
		handler.sendMessage(msg);
	}
	/*-------------------------------------------------------------------*/
	public void deleteAllCheckAndFiles(ItemDAO ds)
	{
		// The full pass repeats once per row counted at the start; a row whose delete throws stays
		// in the list and is tried again on later passes.
		int times = getItemCount();
		int i = 0;
		while (i < times) {
			Iterator<Map<String,String>> itr = mergeList.iterator();
			while (itr.hasNext()) {
				Map<String,String> map = itr.next();
				if (map.get(CHECK).equals("true")) {
					try {
						ds.delete(ItemDAO.TRASHCAN_TABLE_NAME, Long.valueOf(map.get(ID)));
						// The file on disk is removed only when no stored item with the same file
						// name is found, so a recording kept in the store keeps its file.
						Item item = ds.getStoreItemByFilename(1L, map.get(FILENAME));
						if (item == null)
							StorePathUntil.deleteFileAndDirectory( map.get(FILEPATH));
						itr.remove();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			i++;
		}
		notifyDataSetChanged();
	}
    /*-------------------------------------------------------------------*/
	public void restoreAllCheck(ItemDAO ds)
	{
		int times = getItemCount();
		int i = 0;
		while (i < times) {
			Iterator<Map<String,String>> itr = mergeList.iterator();
			while (itr.hasNext()) {
				Map<String,String> map = itr.next();
				if (map.get(CHECK).equals("true")) {
					try {
						long id = Long.valueOf(map.get(ID));
						Item item=ds.getTrashItem(ItemDAO.TRASHCAN_TABLE_NAME, id);
						// The item is copied back only when the store has no item with that file
						// name; the trash entry and the list row are removed either way once the
						// lookups succeed.
						Item lockItem = ds.getStoreItemByFilename(1L, item.getFileName());
						if (lockItem == null)
							ds.insert(context,item);
						ds.delete(ItemDAO.TRASHCAN_TABLE_NAME, id);
						itr.remove();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			i++;
		}
		notifyDataSetChanged();
	}
	/*-------------------------------------------------------------------*/
	public void selectAllRows()
	{
		int size=getItemCount();
		for(int i=0;i<size;i++)
		{
			Map<String,String> row= mergeList.get(i);
			// The row map is edited in place and the set call puts the same map back;
			// notifyDataSetChanged rebinds every holder so the selected icons appear.
			row.put(CHECK,"true");
			mergeList.set(i, row);
		}
		notifyDataSetChanged();
	}
	/*-------------------------------------------------------------------*/
	public void cancelSelectAllRows()
	{
		int size=getItemCount();
		for(int i=0;i<size;i++)
		{
			Map<String,String> row= mergeList.get(i);
			row.put(CHECK,"false");
			mergeList.set(i, row);
		}
		notifyDataSetChanged();
	}
	/*-------------------------------------------------------------------*/
	public int getCheckedCount()
	{
		int count=0;
		int size=getItemCount();
		for(int i=0;i<size;i++)
		{
			Map<String,String> row= mergeList.get(i);
			// Every row must carry a CHECK value, and only the exact string true is counted.
			if(row.get(CHECK).equals("true"))
				count++;
		}

		return count;
	}

	public Map<String,String> getItem(int position) {
		return mergeList.get(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup itemLayout, int viewType) {
		RecyclerView.ViewHolder viewHolder=null;

		try {
			// Every row uses the list_complex layout, and getItemViewType returns 0 for all
			// positions, so there is a single view type.
			View itemLayoutView = inflater.inflate(R.layout.list_complex, itemLayout, false);
			viewHolder = new MyItemHolder(itemLayoutView,MySectionAdapter.this);
		}catch (Exception e)
		{

		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		try {
			((MyItemHolder) holder).refresh(position,getDataSource().get(position));
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

    /*
	 * (non-Javadoc)
     *
     * @see com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
     * #getHeaderId(int)
     */

	@Override
	public long getHeaderId(int position) {
		// DATETIME milliseconds are cut to local midnight so all rows of one calendar day share a
		// header id; a row at 14:35 and one at 09:10 on the same day both give that day's
		// 00:00:00.000.
		long datetime = Long.valueOf(mergeList.get(position).get(DATETIME));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(datetime);

		// 将时，分，秒，毫秒域清0
		calendar.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	  /*
	   * (non-Javadoc)
	   *
	   * @see com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
	   * #onCreateHeaderViewHolder(android.view.ViewGroup)
	   */
	  @Override
	  public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
		  HeaderHolder viewHolder=null;
		  try {
			  View view = inflater.inflate(R.layout.list_header, viewGroup, false);
			  viewHolder = new HeaderHolder(view,preferences);
		  }catch (Exception e)
		  {
			  e.printStackTrace();
		  }

		  return viewHolder;
	  }

	  /*
	   * (non-Javadoc)
	   *
	   * @see com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
	   * #onBindHeaderViewHolder(android.support.v7.widget.RecyclerView.ViewHolder
	   * , int)
	   */
	  @Override
	  public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder,
	                                     int position) {
		  try {
			  // The header text is the weekday name, three spaces, then the date string from
			  // StringUntil.long2date, both taken from the DATETIME of the row at the given
			  // position.
			  long datetime = Long.valueOf(mergeList.get(position).get(DATETIME));
			  String sec_title=StringUntil.getDayOfWeek(context,datetime);
			  String sec_sub=StringUntil.long2date(datetime);
			  ((HeaderHolder)viewholder).refresh(sec_title+"   "+sec_sub);
		  }catch (Exception e)
		  {
			  e.printStackTrace();
		  }
	  }

	@Override
	public int getItemCount() {
		return mergeList.size();
	}




    static public class HeaderHolder extends RecyclerView.ViewHolder
	  implements View.OnClickListener {

	  private SharedPreferences preferences;
	  @BindView(R.id.header_title)  public TextView txtViewTitle;

	  @BindView(R.id.layout) public View view;

	  /**
	   * The preferences are kept so each refresh reapplies the current theme's text and background
	   * colours.
	   */
	  public HeaderHolder(View itemLayoutView,SharedPreferences preferences) {
		  super(itemLayoutView);
		  itemLayoutView.setOnClickListener(this);
		  this.preferences=preferences;

		  ButterKnife.bind(this,itemLayoutView);
	  }

	  public void refresh(String text)
	  {
		  txtViewTitle.setText(text);
		  txtViewTitle.setTextColor(ThemeUntil.getTextColor(preferences));
		  view.setBackgroundColor(ThemeUntil.getBGColor(preferences));
	  }


	  @Override
	  public void onClick(View view) {


	  }

  }
}
