/*
 * Fills the rows of a list with ReadModel entries and sends row actions back to StarFragment.
 * getView reuses or inflates a row, then sets every listener, visibility and margin again so a
 * recycled row carries nothing over. It reads the title and background link from the model's JSON
 * media field, lays out the tags and the note button, and turns a long press into a popup whose
 * delete item passes the row's position to the fragment. Background images load through one static
 * Volley queue shared by all adapters, and each image view's tag holds the link it waits for, so
 * replies that arrive after the row was reused are dropped.
 */
package com.torvavel.canread.Star;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.torvavel.canread.Main.FragmentListener;
import com.torvavel.canread.Main.Model.MediaModel;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StarListAdapter extends BaseAdapter {

    private StarFragment starFragment;
    private Context context = null;
    /**
     * Replaced by the caller's list in the constructor and held by reference, so getCount and
     * getItem see later changes to it once the adapter is told to refresh.
     */
    private List<ReadModel> list = new ArrayList<ReadModel>();
    FragmentListener listener;
    private ImageView image;
    // One queue serves every row's image request, so scrolling starts no new worker threads.
    private static RequestQueue mQueue;

    public class ViewHolder {
        private TextView Index;
    }

    public StarListAdapter(StarFragment starFragment, Context context, List<ReadModel> list) {
        super();
        this.starFragment = starFragment;
        this.context = context;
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
        // The position doubles as the id, so ids shift when an earlier row is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup group) {

        View listView = view;
        // A new row is inflated only when the list passes no view to reuse; a reused row still
        // holds the previous entry's listeners, visibility and margin, which is why each of them
        // is set again below.
        if(listView==null) {
            ViewHolder h = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            listView = inflater.inflate(R.layout.star_list,null,true);
            listView.setTag(h);
        } else {
            ViewHolder h = (ViewHolder) listView.getTag();
        }
        final LinearLayout listViewGroup = listView.findViewById(R.id.listView);
        //增加长点击事件监听
        listViewGroup.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                myPopupMenu(v, position);
                // Returning true consumes the long press.
                return true;
            }
        });
        // With an empty list nothing is bound and the row is returned as inflated or reused.
        if (list.size() > 0) {
            final ReadModel model = list.get(position);

            final ImageView bgImage = listView.findViewById(R.id.image);
            final TextView title = listView.findViewById(R.id.title);
            final TextView time = listView.findViewById(R.id.time);
            final LinearLayout noteView = listView.findViewById(R.id.noteView);

            listViewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    starFragment.goToDetail(model);
                }
            });

            String mediaStr = model.getMedia_ext();
            // The image view keeps the link it waits for, so a late reply for a row that scrolled
            // away leaves a recycled row alone.
            bgImage.setTag(null);
            // Clearing the drawable keeps a reused row from showing the previous entry's picture
            // while its own loads or when it has none.
            bgImage.setImageDrawable(null);
            if (mediaStr != null && !mediaStr.isEmpty()) {
                // Each bind parses the media JSON again; the title comes from it, and an entry
                // without media gets an empty title.
                final MediaModel media = JSON.parseObject(mediaStr, MediaModel.class);
                title.setText(media.getTitle());
                if (!media.getBackground().isEmpty()) {
                    bgImage.setTag(media.getBackground());
                    // Created on first use with the application context, since a static queue
                    // outlives the screen and must not hold an activity.
                    if (mQueue == null) {
                        mQueue = Volley.newRequestQueue(context.getApplicationContext());
                    }
                    // A max width and height of 0 make Volley decode the image at full size;
                    // RGB_565 stores 2 bytes per pixel instead of 4, with no alpha.
                    ImageRequest request = new ImageRequest(
                            media.getBackground(),
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    // Shows the bitmap only if the view still waits for this link;
                                    // a row reused for another entry has a different tag or null.
                                    if (bitmap != null && media.getBackground().equals(bgImage.getTag())) {
                                        bgImage.setVisibility(View.VISIBLE);
                                        bgImage.setImageBitmap(bitmap);
                                    }
                                }
                            },
                            0,
                            0,
                            Bitmap.Config.RGB_565,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (media.getBackground().equals(bgImage.getTag())) {
                                        bgImage.setVisibility(View.GONE);
                                    }
                                }
                            }
                    );
                mQueue.add(request);
                } else {
                    bgImage.setVisibility(View.GONE);
                }
            } else {
                title.setText("");
                bgImage.setVisibility(View.GONE);
            }

            // Tags are joined with a leading # and a trailing space each, e.g. tags a and b give
            // "#a #b ", and shown in the view named time.
            if (model.tags.size() > 0) {
                String tagStr = "";
                for (String item:model.tags) {
                    tagStr += "#" + item + " ";
                }
                time.setText(tagStr);
                time.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the space in the row for the note button; the branch below
                // switches it to GONE when there is no note either.
                time.setVisibility(View.INVISIBLE);
            }

            if (model.getNote().isEmpty()) {
                noteView.setVisibility(View.GONE);
            } else {
                noteView.setVisibility(View.VISIBLE);
                noteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        starFragment.showNoteBottomView(model);
                    }
                });
            }

            // With neither tags nor note the bottom bar gets a 10 dp margin; at density 2.0,
            // dip2px gives 10 * 2.0 + 0.5 = 20.5, cut to 20 px.
            if (model.tags.size() < 1 && model.getNote().isEmpty()) {
                LinearLayout bottom = listView.findViewById(R.id.listBottom);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottom.getLayoutParams();
                layoutParams.bottomMargin = dip2px(context, 10);
                bottom.setLayoutParams(layoutParams);
                time.setVisibility(View.GONE);
            } else {
                // A recycled row gets back the layout's own margin of 0.
                LinearLayout bottom = listView.findViewById(R.id.listBottom);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottom.getLayoutParams();
                layoutParams.bottomMargin = 0;
                bottom.setLayoutParams(layoutParams);
            }

            // The pattern expects a timestamp with a literal T and a zone offset such as +08:00
            // and rewrites it as year/month/day; on a parse failure the trace is printed and str
            // keeps the raw text.
            if (!model.getCreated_at().isEmpty()) {
                String str = model.getCreated_at();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                SimpleDateFormat writeFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date date = null;
                try {//此处需try catch起来,不然要报错
                    date = format.parse(str);
                    str =writeFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }


        return listView;
    }

    /**
     * Converts density-independent pixels to pixels; adding 0.5 before the cast rounds positive
     * values to the nearest whole pixel, e.g. 10 dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    //加载图片  （子线程）
    private void requestImg(final URL imgUrl){
        // The stream is opened on a new thread because Android rejects network I/O on the main
        // thread; an I/O error is printed and no image is shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream is =imgUrl.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    showImg(bitmap);
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

     //回到主线程，给imgView设置图片
    private void showImg(final Bitmap bitmap){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread through the activity, so the context must be an
                // Activity; decodeStream yields null for data it cannot decode, and then the view
                // is left as it was.
                if(bitmap !=null) {
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                }
            }
        });
    }
     //弹出菜单
    private void myPopupMenu(View v, final int position){
        // The popup is anchored to the long-pressed row and filled from the menu resource.
        PopupMenu popup = new PopupMenu(context,v);     //参数：第一个是上下文，第二个是依附的view
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu,popup.getMenu());

        SpannableStringBuilder builder = new SpannableStringBuilder();
        String names="删除";
        builder.append(names);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#EE4343"));
        // The span covers the whole title text, so the entire delete item is colored.
        builder.setSpan(redSpan, 0, names.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        popup.getMenu().findItem(R.id.delete_menu).setTitle(builder);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item is matched by its text, which is the same string set as its title
                // above, so changing one means changing the other; returning true marks the click
                // as handled.
                switch (item.toString()){
                    case "删除":
                        // 点击删除
                        starFragment.deleteRead(position);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

}
