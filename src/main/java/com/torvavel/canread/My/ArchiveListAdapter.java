/*
 * Binds archive rows for ArchiveActivity. Each row shows a title and source parsed from the
 * model's media_ext JSON, plus the created_at date reformatted as yyyy/MM/dd. A tap hands the
 * row's ReadModel back to ArchiveActivity.goToDetail, and a long press opens a popup menu whose
 * delete item is coloured red. The list is the activity's own object, so rows the activity appends
 * appear after notifyDataSetChanged.
 */
package com.torvavel.canread.My;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torvavel.canread.Main.FragmentListener;
import com.torvavel.canread.Main.Model.MediaModel;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArchiveListAdapter extends BaseAdapter {
	private Context context = null;
	private List<ReadModel> list = new ArrayList<>();
	/**
	 * The owning activity, used to open the detail screen. context is used for inflating rows and
	 * building the popup menu.
	 */
	private ArchiveActivity mContext;

	public ArchiveListAdapter(ArchiveActivity mContext, Context ctx, List<ReadModel> list) {
		this.mContext = mContext;
		this.context = ctx;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ReadModel getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids; rows carry no id of their own.
		return position;
	}

	FragmentListener listener;
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			// A row is inflated only when no recycled view is offered. Recycled rows have every
			// listener and text set again below, so no value from a previous position remains.
			convertView = LayoutInflater.from(context).inflate(R.layout.archive_list, null, true);
			convertView.setTag(holder);

		}else{
			holder = (ViewHolder)convertView.getTag();
		}


		LinearLayout listView = (LinearLayout)convertView.findViewById(R.id.listView);
		// Set on every bind, so a recycled row's long press anchors the menu on its current view.
		listView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				myPopupMenu(view);

				// Returning true consumes the long press.
				return true;
			}
		});

		if(list.size() > 0){
			final ReadModel model = list.get(position);
			//显示
			ImageView image = (ImageView)convertView.findViewById(R.id.image);
			TextView title = (TextView)convertView.findViewById(R.id.title);
			TextView time = (TextView)convertView.findViewById(R.id.time);
			LinearLayout sumView = (LinearLayout)convertView.findViewById(R.id.sumView);
			TextView source = (TextView)convertView.findViewById(R.id.source);

			// Replaced on each bind, so a recycled row opens the model of the position it now
			// shows.
			listView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					mContext.goToDetail(model);

				}
			});

			String mediaJson = model.getMedia_ext();
			// media_ext holds a JSON string. Title and source are only set when it is non-empty,
			// and cleared otherwise.
			if(mediaJson != null && !mediaJson.isEmpty()){
				MediaModel mediaModel = JSON.parseObject(mediaJson, MediaModel.class);
				title.setText(mediaModel.getTitle());
				source.setText(mediaModel.getSource());
			}else{
				title.setText("");
				source.setText("");
			}

			// getCreated_at must not be null here. An offset timestamp ending like T10:20:30+08:00
			// is shown as yyyy/MM/dd. On a parse error the time text is cleared.
			if(!model.getCreated_at().isEmpty()){
				String timeStr = model.getCreated_at();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
				SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy/MM/dd");

				try {
					Date date = format.parse(timeStr);
					time.setText(outputFormat.format(date));
				} catch (ParseException e) {
					e.printStackTrace();
					time.setText("");
				}
			}

		}


		return convertView;
	}

	public class ViewHolder{
		private TextView Index;
	}

	// 长按功能
	private void myPopupMenu(View view) {
		PopupMenu menu = new PopupMenu(context, view);
		//获取泛解析器，将自定义Menu文件解析到布局
		MenuInflater menuInFlater = menu.getMenuInflater();
		menuInFlater.inflate(R.menu.menu, menu.getMenu());
		//制造带颜色的字符串
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append("删除");
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#EE4343"));
		//0,2 代表 你的字符串开始位置(即0)到你字符串结束位置(即2 )
		builder.setSpan(colorSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		MenuItem deleteItem = menu.getMenu().findItem(R.id.delete_menu);
		deleteItem.setTitle(builder);
		//menu监听器，注意返回值是boolean型
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Returning true marks each menu click as handled.
				return true;
			}
		});
		//展示menu
		menu.show();
	}

}
