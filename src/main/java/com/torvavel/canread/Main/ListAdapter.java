/*
 * Binds a list of ReadModel items to rows built from R.layout.list_item and sends row gestures
 * back to MainFragment. getView fills a row from the item at that position: title, source and a
 * remote background image come from JSON in media_ext, the date comes from created_at, and a
 * summary button appears only when a summary exists. Images load through one shared Volley queue,
 * and each reply is checked against the tag on its image view. A long press opens a popup menu
 * whose choice calls MainFragment to summarize or delete that position.
 */
package com.torvavel.canread.Main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.torvavel.canread.Main.Model.MediaModel;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this with its argument, so the adapter reads the caller's list
     * directly and shows its changes once notifyDataSetChanged is called.
     */
    private List<ReadModel> list = new ArrayList<>();
    private int selectPosition = 0;
    /**
     * Receives the row actions: open detail, show summary, generate summary and delete.
     */
    private MainFragment mainFragment;
    FragmentListener listener;
    // One queue serves every row's image request, so scrolling starts no new worker threads.
    private static RequestQueue requestQueue;

    public ListAdapter(MainFragment mainFragment, Context context, List<ReadModel> list) {
        super();
        this.mainFragment = mainFragment;
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ReadModel getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when items are added or removed above a
        // row.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        selectPosition = position;

        // A recycled row already has its views, so inflation happens only the first time a row is
        // built, and the fields below are rebound for the new position.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item, null, true);
            convertView.setTag(viewHolder);
        } else {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        }

        LinearLayout mainView = convertView.findViewById(R.id.listView);

        // Listeners are set again on each bind so they capture this call's position, not the one
        // the recycled row showed before.
        mainView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                myPopupMenu(v, position);
                // Returning true consumes the long press, so the release is not a click.
                return true;
            }
        });

        if (list.size() > 0) {

            ReadModel readmodel = list.get(position);

            ImageView image = convertView.findViewById(R.id.image);
            TextView title = convertView.findViewById(R.id.title);
            TextView source = convertView.findViewById(R.id.source);
            TextView time = convertView.findViewById(R.id.time);
            final LinearLayout sumView = convertView.findViewById(R.id.sumView);

            mainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainFragment.goToDetail(readmodel, position);
                }
            });
            String media_ext = readmodel.getMedia_ext();
            // The image view keeps the link it waits for, so a late reply for an item that scrolled
            // away leaves a recycled row alone.
            image.setTag(null);
            image.setImageDrawable(null);
            // Title, source and image are only set when media_ext holds JSON, and cleared otherwise.
            if (media_ext != null && !media_ext.isEmpty()) {
                MediaModel mediaModel = JSON.parseObject(media_ext, MediaModel.class);

                title.setText(mediaModel.getTitle());
                source.setText(mediaModel.getSource());
                String imagePath = mediaModel.getBackground();
                // An empty background link hides the image without sending a request.
                if (!imagePath.isEmpty()) {
                    image.setTag(imagePath);
                    // A width and height limit of 0 decodes the bitmap at full size, and RGB_565
                    // stores 2 bytes per pixel instead of 4, with no alpha.
                    ImageRequest request = new ImageRequest(imagePath, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            if (bitmap != null && imagePath.equals(image.getTag())) {
                                // Visibility is restored here because an earlier bind of this
                                // recycled row may have hidden the view; until a bitmap arrives
                                // the view keeps whatever visibility it had.
                                image.setVisibility(View.VISIBLE);
                                image.setImageBitmap(bitmap);
                            }
                        }
                    }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failure hides the view only if it still waits for this link, so a
                            // stale error cannot hide a newer image.
                            if (imagePath.equals(image.getTag())) {
                                image.setVisibility(View.GONE);
                            }
                        }
                    });
                    // Created lazily from the application context, so the static queue holds no
                    // reference to an activity.
                    if (requestQueue == null) {
                        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
                    }
                    requestQueue.add(request);
                } else {
                    image.setVisibility(View.GONE);
                }
            } else {
                title.setText("");
                source.setText("");
                image.setVisibility(View.GONE);
            }

            // INVISIBLE, unlike GONE, keeps the button's space, so rows with and without a summary
            // lay out the same way.
            if (readmodel.getSumary().isEmpty()) {
                sumView.setVisibility(View.INVISIBLE);
            } else {
                sumView.setVisibility(View.VISIBLE);

                sumView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainFragment.showSumaryBottomView(readmodel, position);
                    }
                });
            }

            // With an empty created_at the time text is left unchanged, which on a recycled row is
            // the previous item's date.
            if (!readmodel.getCreated_at().isEmpty()) {
                String created_at = readmodel.getCreated_at();

                // Parses an ISO-8601 stamp with an offset, such as one ending in +08:00 or Z, and
                // reformats it as year/month/day in the device's default time zone, so the day
                // shown can differ from the one written in the string.
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy/MM/dd");

                try {
                    String create_data = simpleDateFormat2.format(simpleDateFormat1.parse(created_at));
                    time.setText(create_data);
                } catch (ParseException e) {
                    e.printStackTrace();
                    time.setText("");
                }
            }

            // Checked last, so whenever this flag is true the placeholder 解析中... replaces the date
            // set above and the source is blanked.
            if (readmodel.getShould_looping()) {
                time.setText("解析中...");
                source.setText("");
            }
        }

        return convertView;
    }

    /**
     * Builds the long-press menu for row i; the chosen action runs with the position captured when
     * the row was bound.
     */
    private void myPopupMenu(View v, final int i) {
        PopupMenu menu = new PopupMenu(context, v);
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.menu, menu.getMenu());

        //删除文字改变颜色
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("删除");
        // The span covers indices 0 to 2, exactly the two characters of 删除, so a changed title
        // needs new bounds.
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#EE4343")),
                0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        menu.getMenu().findItem(R.id.delete_menu).setTitle(builder);

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Choices are told apart by title: the item titled 生成摘要 requests a summary and any
                // other item deletes, so a new menu entry would delete unless it is handled here.
                if (item.toString().equals("生成摘要")) {
                    mainFragment.getSumary(i);
                } else {
                    mainFragment.deleteRead(i);
                }
                return true;
            }
        });
        menu.show();
    }

    public class ViewHolder {
        private TextView Index;
    }
}
