/*
 * Builds a shareable card image for a reading item that arrives as JSON in the launching Intent,
 * shows it, and lets the user send it with WxShareUtils, open a system share chooser, or save it
 * to the gallery. onCreate parses the item and, when it carries a background URL, starts a Volley
 * download and builds the card 500 ms later through initViews; for the note variant (pushType
 * "1"), initViews also downloads the avatar on a worker thread. getShareingBitmap draws the card
 * from the shared fields readModel, bgBitmap and avatarBitmap into shareBitmap, and each download
 * callback rebuilds and redisplays it. Saving either writes a JPEG file and registers it with the
 * media store, or, from Android Q on, inserts a MediaStore row and streams into it.
 */
package com.torvavel.canread.Main;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.torvavel.canread.Base.BaseActivity;
import com.torvavel.canread.Main.Model.MediaModel;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.Main.View.CustomActionBar;
import com.torvavel.canread.R;
import com.torvavel.canread.Utils.Constants;
import com.torvavel.canread.Utils.LoadDialogUtils;
import com.torvavel.canread.Utils.WxShareUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A pushType of "1" switches the whole card to the note variant: an avatar header, the note text
 * in place of the summary, 60dp of extra height, and the note event name in analytics.
 */
public class ShareActivity extends BaseActivity  {
    private ImageView shareImage;
    /**
     * The card that is currently shown, shared and saved. It stays null until the first build
     * finishes, so every click handler checks for null before using it.
     */
    private Bitmap shareBitmap;
    /**
     * The circle-masked avatar, assigned on the UI thread by showImg. While it is null,
     * getShareingBitmap draws the bundled placeholder icon in the header instead.
     */
    private Bitmap avatarBitmap;
    private Context mContext;
    /** 手机SDK存储Bitmap。 */
    private Bitmap mBitmap;
    /** 画板。 */
    private Canvas mCanvas;
    /** 图标的格式。 */
    private Paint mPicturePaint = new Paint();
    /** 标题栏的格式。 */
    private Paint mTextPaint = new Paint();
    /** 数据文本的格式。 */
    private Paint mDataPaint = new Paint();
    /**
     * The loading dialog, shown only while the avatar download runs. It is closed by showImg, by
     * showDefaultImg, or directly when the avatar URL is malformed.
     */
    private Dialog mDialog;
    /**
     * The request code sent with the storage permission request in checkPermissions.
     */
    private static final int REQUEST_CODE_EXTERNAL_STORAGE = 2;
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * The background thumbnail, already cropped to a square by getBackground's response. When it
     * is set, the card's title is wrapped narrower and the thumbnail is drawn to the right of it.
     */
    private Bitmap bgBitmap;
    /**
     * The canvas of the most recent card. Each call to getShareingBitmap replaces it.
     */
    private Canvas canvas;
    /**
     * Parsed from the "readModelString" extra. While it is null, the card is drawn with empty text
     * and the default source label.
     */
    private ReadModel readModel;
    /**
     * Read from the "pushType" extra in initViews. The value "1" selects the note variant wherever
     * it is tested.
     */
    private String pushType;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        mContext = this;
        CustomActionBar customActionBar = findViewById(R.id.actionbar_1);
        customActionBar.setStyle("卡片分享");
        // Asks for write access to storage as the screen opens. Below Android Q, the save and
        // share paths write files straight into DCIM.
        checkPermissions(0);
        Intent intent = getIntent();
        String readModelString = intent.getStringExtra("readModelString");
        if (readModelString != null && !readModelString.isEmpty()) {
            readModel = JSON.parseObject(readModelString, ReadModel.class);
            String media_ext = readModel.getMedia_ext();
            if (media_ext != null && !media_ext.isEmpty()) {
                MediaModel mediaModel = JSON.parseObject(media_ext, MediaModel.class);
                // Only a non-empty background URL delays the build. Every other branch builds the
                // card at once, without a thumbnail.
                if (!mediaModel.getBackground().isEmpty()) {
                    getBackground();
                    // The card is built 500 ms later whether or not the background request has
                    // finished. If it has not, bgBitmap is still null, and the card is drawn
                    // without the thumbnail; getBackground draws it again when the image comes.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initViews();
                        }
                    }, 500);
                }else {
                    initViews();
                }
            }else {
                initViews();
            }
        }else {
            initViews();
        }
    }

    /**
     * Only requestType 0 does anything, and only from Marshmallow on, because runtime permission
     * checks start at that version.
     */
    private void checkPermissions(int requestType) {
        // type 0请求写入存储
        if (requestType == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            String[] checkPermissions = {writeStorage};
            int hasPermission;
            /**
             * 判断是否申请权限
             */
            for (int i = 0; i < checkPermissions.length; i++) {
                hasPermission = ContextCompat.checkSelfPermission(mContext, checkPermissions[i]);

                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    /**
                     * 没有权限，申请权限。
                     */
                    ActivityCompat.requestPermissions(this, checkPermissions, REQUEST_CODE_EXTERNAL_STORAGE);
                }
            }
        }
    }

    /**
     * Type 0 counts the share under the summary event and type 1 under the note event; any other
     * type sends nothing. share_type records the channel: "wechat", "timeline" or "saveImage".
     */
    private void umshare(int type, String share_type) {
        Map<String, Object> map = new HashMap<>();
        map.put("share_type",share_type);
        if (type == 0){
            MobclickAgent.onEventObject(this, "sumaryShareCount", map);
        }else if (type == 1){
            MobclickAgent.onEventObject(this, "noteShareCount", map);
        }

    }

    /**
     * Runs on the main thread. onCreate either calls it directly or posts it through a Handler
     * created there, and this method touches views.
     */
    private void initViews() {
        Intent intent = getIntent();
        String readModelString = intent.getStringExtra("readModelString");
        // When the extra is absent, readModel keeps the value onCreate left in it, which is also
        // null in that case.
        if (readModelString != null && !readModelString.isEmpty()) {
            readModel = JSON.parseObject(readModelString, ReadModel.class);
        }
        shareImage = findViewById(R.id.shareImage);
        pushType = intent.getStringExtra("pushType");
        // Only the note variant needs the avatar. With no stored avatar, or with a malformed URL,
        // the card is built at once with the placeholder icon.
        if (pushType != null && pushType.equals("1")) {
            SharedPreferences avatarPreferences = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
            String avatar = avatarPreferences.getString("avatar", "");
            if (avatar == null || avatar.isEmpty()) {
                shareBitmap = getShareingBitmap();
            }else {
                // The card is not built yet on this path. shareBitmap stays null until
                // requestImg's callback rebuilds it, so any click before then shows the failure
                // toast.
                mDialog = LoadDialogUtils.createLoadingDialog(mContext, "生成中...");
                try {
                    URL url = new URL(avatar);
                    requestImg(url);
                } catch (MalformedURLException e) {
                    LoadDialogUtils.closeDialog(mDialog);
                    e.printStackTrace();
                    shareBitmap = getShareingBitmap();
                }
            }
        }else {
            shareBitmap = getShareingBitmap();
        }
        // Displays whatever shareBitmap holds at this point, which may be null while the avatar
        // loads, and attaches the save handler.
        shareImage();
        LinearLayout share_friend = findViewById(R.id.share_friend);
        share_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareBitmap != null) {
                    if (pushType != null && pushType.equals("1")) {
                        umshare(1,"wechat");
                    }else {
                        umshare(0,"wechat");
                    }

                    // Sends the current card to a friend chat. The analytics event is logged
                    // first, so a failed send is still counted.
                    WxShareUtils.shareFriend(mContext, Constants.WX_APP_ID, shareBitmap);
                }else {
                    showToast("图片生成失败，请稍后再试");
                }
            }
        });

        LinearLayout share_pyq = findViewById(R.id.share_pyq);
        share_pyq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareBitmap != null) {

                    if (pushType != null && pushType.equals("1")) {
                        umshare(1,"timeline");
                    }else {
                        umshare(0,"timeline");
                    }

                    // Same as the friend share, but it posts the card to the timeline channel.
                    WxShareUtils.sharePyq(mContext, Constants.WX_APP_ID, shareBitmap);
                }else {
                    showToast("图片生成失败，请稍后再试");
                }
            }
        });
        // The "more" button logs no analytics event and hands the card to the system share
        // chooser.
        LinearLayout more = findViewById(R.id.more);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareBitmap != null) {
                    shareSingleImage(shareBitmap);
                }else {
                    showToast("图片生成失败，请稍后再试");
                }
            }
        });
    }

    /**
     * 分享单张图片
     */
    public void shareSingleImage(Bitmap shareBitmap) {
        // The name is "canread_" followed by the current milliseconds, with no extension. From
        // Android Q on, it becomes the media row's DISPLAY_NAME.
        Uri imageUri = saveShareBitmap(shareBitmap,"canread_"+System.currentTimeMillis());
        // A null uri means the image never reached the media store, so the user gets a toast
        // instead of a chooser.
        if (imageUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);//设置分享行为
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);//添加分享内容
            shareIntent.setType("image/*");//设置分享内容的类型
            startActivity(Intent.createChooser(shareIntent, "分享到"));
        }else {
            showToast("分享失败，请稍后再试");
        }
    }

    /**
     * Two named brands get DCIM/Camera and every other brand gets the DCIM root. The first brand
     * test is case-sensitive and the second is not.
     */
    public Uri saveShareBitmap(Bitmap imageFile, String filename) {
        String path;
        String brand = Build.BRAND;
        if (brand.equals("xiaomi")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + filename;
        } else if (brand.equalsIgnoreCase("Huawei")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + filename;
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + filename;
        }
        // From Android Q on, the path built above is not used; the bitmap goes through the
        // MediaStore insert in saveShareSignImage instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveShareSignImage(filename, imageFile);
        }

        Log.v("saveBitmap brand", "" + brand);
        Uri uri = null;
        File file = new File(path);
        // Clears any file of the same name before writing. Names carry milliseconds, so a clash
        // needs two saves in the same millisecond.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (imageFile.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
                // 保存图片后发送广播通知更新数据库
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    // insertImage copies the saved file into the media store, and its returned
                    // content string becomes the uri handed to the share intent.
                    uri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), filename, null));
                }

            }
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "FileNotFoundException:" + e.getMessage().toString());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.e("IOException", "IOException:" + e.getMessage().toString());
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            Log.e("IOException", "IOException:" + e.getMessage().toString());
            e.printStackTrace();
            return null;
        }
        // Asks the media scanner to index the file at its path, so it shows up in gallery apps.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        return uri;
    }

    /**
     * Inserts a media row first, then streams a JPEG at quality 90 into the uri the resolver
     * returns. Any exception makes it return null.
     */
    public Uri saveShareSignImage(String filename,Bitmap bitmap) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists only from Q on. Below Q, the DATA column is set to the
                // public Pictures directory instead.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
            } else {
                values.put(MediaStore.Images.Media.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
            }
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream outputStream = getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                }
            }
            // Returns the inserted uri whether or not compress succeeded. It is null only when the
            // insert itself gave none.
            return uri;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Creates a new Volley queue on each call. Volley delivers the response on the main thread, so
     * the callback can touch the ImageView directly.
     */
    private void getBackground() {
        if (readModel != null) {
            String media_ext = readModel.getMedia_ext();
            if (media_ext != null && !media_ext.isEmpty()) {
                MediaModel mediaModel = JSON.parseObject(media_ext, MediaModel.class);
                if (!mediaModel.getBackground().isEmpty()) {
                    RequestQueue mQueue = Volley.newRequestQueue(mContext);
                    // A maxWidth and maxHeight of 0 keep the decoded image at full size, and
                    // RGB_565 halves memory compared with ARGB_8888 because no alpha is needed.
                    ImageRequest imageRequest = new ImageRequest(
                            mediaModel.getBackground(),
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    if (response != null) {
                                        // This crops the image to the aspect of a 40dp square
                                        // without scaling it; the card scales it into a 40dp
                                        // square when drawing. A card that was already built
                                        // without it is drawn again.
                                        bgBitmap = centerCrop(response,dip2px(mContext,40),dip2px(mContext,40));
                                        // The card is rebuilt only if it has been built already.
                                        // If the image arrives before the 500 ms timer fires,
                                        // initViews picks up bgBitmap on its first build.
                                        if (shareBitmap != null) {
                                            shareBitmap = getShareingBitmap();
                                            shareImage.setImageBitmap(shareBitmap);
                                        }
                                    }
                                }
                            }, 0, 0, Bitmap.Config.RGB_565,
                            new Response.ErrorListener() {
                                // A failed download is ignored, and the card keeps no thumbnail.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });
                    mQueue.add(imageRequest);
                }
            }
        }
    }

    /**
     * Called again after every rebuild. Setting the listener again replaces the previous one, so
     * the save always uses the latest shareBitmap.
     */
    private void shareImage() {
        shareImage.setImageBitmap(shareBitmap);
        LinearLayout share_picture = findViewById(R.id.share_picture);
        share_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareBitmap != null) {

                    if (pushType != null && pushType.equals("1")) {
                        umshare(1,"saveImage");
                    }else {
                        umshare(0,"saveImage");
                    }

                    // Saves under the current milliseconds plus ".jpg", so repeated saves do not
                    // overwrite each other.
                    String fileName = System.currentTimeMillis() + ".jpg";
                    if (saveBitmap(shareBitmap,fileName)) {
                        showToast("图片保存成功.");
                    }else {
                        showToast("图片保存失败.");
                    }
                }else {
                    showToast("图片保存失败.");
                }
            }
        });
    }

    /**
     * Measures the text with StaticLayout to size the card, then draws it from top to bottom on
     * one canvas, shifting the origin with translate. The height is summary + 155dp + 60dp +
     * title. For example, at density 3 with a 400px summary and a 120px title: 400 + 465 + 180 +
     * 120 = 1165px, and the note variant adds 180 more for 1345px.
     */
    private Bitmap getShareingBitmap() {
        Intent intent = getIntent();
        String pushType = intent.getStringExtra("pushType");
        Bitmap avatarBg = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_note_avatar);
        // The card bitmap reuses the pixel format of the decoded placeholder resource.
        Bitmap.Config config = avatarBg.getConfig();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextSize(60F);
        textPaint.setAntiAlias(true);
        StaticLayout layoutText = new StaticLayout("内容摘要", textPaint, getScreenWidth(mContext), Layout.Alignment.ALIGN_NORMAL, 40, 40, true);
        TextPaint textPaint1 = new TextPaint(paint);
        textPaint1.setTypeface(Typeface.SANS_SERIF);
        textPaint1.setTextSize(40F);
        textPaint1.setAntiAlias(true);
        String sumary = "";
        MediaModel mediaModel = null;
        if (readModel != null) {
            // The note variant replaces the summary with the note text, under its own heading.
            sumary = readModel.getSumary();
            if (pushType != null && pushType.equals("1")) {
                sumary = readModel.getNote();
            }
            String media_ext = readModel.getMedia_ext();
            if (media_ext != null && !media_ext.isEmpty()) {
                mediaModel = JSON.parseObject(media_ext, MediaModel.class);
            }
        }
        // The text is wrapped to the screen width minus 40dp, leaving 20dp on each side, with a
        // line spacing multiplier of 1 plus 10px extra per line.
        StaticLayout layoutText1 = new StaticLayout(sumary, textPaint1, getScreenWidth(mContext) - dip2px(mContext,40), Layout.Alignment.ALIGN_NORMAL, 1F, 10F, true);
        StaticLayout layoutText2 = new StaticLayout("哈哈哈", textPaint, getScreenWidth(mContext) - dip2px(mContext,40), Layout.Alignment.ALIGN_NORMAL, 1F, 1F, true);

        int width = getScreenWidth(mContext);
        int height;
        String title = "";
        if (mediaModel != null) {
            title = mediaModel.getTitle();
        }
        TextPaint textPaint_title = new TextPaint();
        textPaint_title.setTypeface(Typeface.SANS_SERIF);
        textPaint_title.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint_title.setColor(Color.parseColor("#000000"));
        textPaint_title.setARGB(255, 0, 0, 0);
        textPaint_title.setTextSize(48F);
        textPaint_title.setAntiAlias(true);
        // With no thumbnail, the title is 60dp narrower than the screen. It starts at 30dp, so it
        // ends 30dp from the right edge.
        StaticLayout layoutText_title = new StaticLayout(title, textPaint_title, getScreenWidth(mContext) - dip2px(mContext,60), Layout.Alignment.ALIGN_NORMAL, 1F, 0, true);

        if (bgBitmap != null) {
            // With a thumbnail at W-70dp to W-30dp, the title is 110dp narrower and ends at
            // W-80dp, leaving a 10dp gap before the image.
            layoutText_title = new StaticLayout(title, textPaint_title, getScreenWidth(mContext) - dip2px(mContext,110), Layout.Alignment.ALIGN_NORMAL, 1F, 0, true);
        }

        height = layoutText1.getHeight() + dip2px(mContext,155) + dip2px(mContext,60)+layoutText_title.getHeight();
        if (pushType != null && pushType.equals("1")) {
            height = layoutText1.getHeight() + dip2px(mContext,155) + dip2px(mContext,60)+layoutText_title.getHeight()+dip2px(mContext,60);
        }
        // One extra 60dp is added for the note variant, matching the canvas.translate for the
        // header further down.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // 产生一张空白位图
        canvas = new Canvas(bitmap);
        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        // paint now fills white. The later TextPaints are copied from it and then set their own
        // colors.
        paint.setColor(Color.WHITE);
        RectF place = new RectF(0, 0, width, height);
        float roundPx = 0;
        // A corner radius of 0 makes this a plain white rectangle over the whole card.
        canvas.drawRoundRect(place, roundPx, roundPx, paint);
        if (pushType != null && pushType.equals("1")) {
            // A downloaded avatar is scaled into the 40dp square from (20dp,20dp) to (60dp,60dp).
            // The placeholder is drawn at its own size from the same corner.
            if (avatarBitmap != null) {
                Rect r1 = new Rect(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight());
                Rect rp = new Rect(dip2px(mContext, 20), dip2px(mContext, 20), dip2px(mContext, 60), dip2px(mContext, 60));
                canvas.drawBitmap(avatarBitmap, r1, rp, paint);
            }else {
                canvas.drawBitmap(avatarBg, dip2px(mContext, 20), dip2px(mContext, 20), paint);
            }
            SharedPreferences avatarPreferences = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
            String phone = avatarPreferences.getString("phone", "");
            String name = avatarPreferences.getString("name", "");
            String nickName = "用户";
            // An 11-character phone number yields its last four characters plus the suffix. A
            // stored name, when non-empty, replaces either choice.
            if (phone != null && phone.length() == 11) {
                nickName = phone.substring(7,11) + "用户";
            }
            if (name != null && !name.isEmpty()) {
                nickName = name;
            }
            TextPaint textPaintName = new TextPaint(paint);
            textPaintName.setTypeface(Typeface.SANS_SERIF);
            textPaintName.setTypeface(Typeface.DEFAULT_BOLD);
            textPaintName.setColor(Color.parseColor("#000000"));
            textPaintName.setTextSize(42F);
            textPaintName.setAntiAlias(true);//使文字更好看
            canvas.drawText(nickName, dip2px(mContext, 70), dip2px(mContext, 35), textPaintName);

            TextPaint textPaintGive = new TextPaint(paint);
            textPaintGive.setTypeface(Typeface.SANS_SERIF);
            textPaintGive.setColor(Color.parseColor("#888888"));
            textPaintGive.setTextSize(30F);
            textPaintGive.setAntiAlias(true);//使文字更好看
            canvas.drawText("分享了一篇文章", dip2px(mContext, 70), dip2px(mContext, 55), textPaintGive);
            // Shifts everything below down by the 60dp header. The canvas is not restored, so
            // later coordinates are all relative to this shift.
            canvas.translate(0, dip2px(mContext,60));
        }

        Paint linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#F5F5F5"));
        linePaint.setStyle(Paint.Style.FILL);
        // A light grey box spans from 20dp to width-20dp across, and from 20dp down to 60dp plus
        // the title height. It holds the title, the source and the thumbnail.
        RectF rectF = new RectF (dip2px(mContext,20),dip2px(mContext,20),getScreenWidth(mContext)-dip2px(mContext,20),dip2px(mContext,60) + layoutText_title.getHeight());//矩形区域
        int corner = 10; //圆角半径
        canvas.drawRoundRect(rectF,corner,corner,linePaint);

        canvas.save();
        // The title sits 10dp inside the box's left and top edges.
        canvas.translate(dip2px(mContext,30),dip2px(mContext,30));
        layoutText_title.draw(canvas);
        // Restoring here undoes the title's offset, while the header shift stays in force.
        canvas.restore();
        if (bgBitmap != null) {
            canvas.save();
            // Places the 40dp thumbnail 33dp from the top. r1 to rp scales the whole cropped image
            // into that square.
            canvas.translate(getScreenWidth(mContext) - dip2px(mContext,70), dip2px(mContext,33));
            int bwidth = bgBitmap.getWidth();
            int bheight = bgBitmap.getHeight();
            Rect r1 = new Rect(0, 0, bwidth, bheight);
            Rect rp = new Rect(dip2px(mContext, 0), dip2px(mContext, 0), dip2px(mContext, 40), dip2px(mContext, 40));
            canvas.drawBitmap(bgBitmap, r1, rp, paint);
            canvas.restore();
        }

        String source = "会读";
        // The default source label is used when the item has none.
        if (mediaModel != null && !mediaModel.getSource().isEmpty()) {
            source = mediaModel.getSource();
        }
        TextPaint textPaintSource = new TextPaint(paint);
        textPaintSource.setTypeface(Typeface.SANS_SERIF);
        textPaintSource.setColor(Color.parseColor("#888888"));
        textPaintSource.setTextSize(30F);
        textPaintSource.setAntiAlias(true);//使文字更好看
        // The source baseline sits 44dp below the title's top edge offset, which puts it 14dp
        // under the title text, inside the box.
        canvas.drawText(source, dip2px(mContext,32), dip2px(mContext,44) + layoutText_title.getHeight(), textPaintSource);

        String textPaint3String = "内容摘要";
        if (pushType != null && pushType.equals("1")) {
            textPaint3String = "阅读笔记";
        }
        TextPaint textPaint3 = new TextPaint(paint);
        textPaint3.setTypeface(Typeface.SANS_SERIF);
        textPaint3.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint3.setColor(Color.parseColor("#000000"));
        textPaint3.setTextSize(60F);
        textPaint3.setAntiAlias(true);//使文字更好看
        // The heading baseline at 100dp plus the title height lies 40dp below the bottom of the
        // grey box.
        canvas.drawText(textPaint3String, dip2px(mContext,20), dip2px(mContext,100) + layoutText_title.getHeight(), textPaint3);

        // Moves the origin to the summary's top-left corner, 20dp in. Every footer coordinate
        // below is measured from the summary, and absolute x equals the given x plus 20dp.
        canvas.translate(dip2px(mContext,20), dip2px(mContext,120) + layoutText_title.getHeight());
        layoutText1.draw(canvas);

        // 灰色线
        Paint linePaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint1.setStyle(Paint.Style.STROKE);
        linePaint1.setColor(Color.parseColor("#EEEEEE"));
        linePaint1.setTextSize(30);
        linePaint1.setStrokeWidth(2);
        // A divider 20dp below the summary, running from the left margin to the right margin.
        canvas.drawLine(0, dip2px(mContext,20) + layoutText1.getHeight(), getScreenWidth(mContext) - dip2px(mContext,40), dip2px(mContext,20) + layoutText1.getHeight(), linePaint1);

        Bitmap canread_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share_canread);
        canvas.drawBitmap(canread_bitmap, dip2px(mContext,0), dip2px(mContext, 42) + layoutText1.getHeight(), paint);

        Bitmap read_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share_read);
        // In absolute terms, this icon starts at W-150dp because of the 20dp shift.
        canvas.drawBitmap(read_bitmap, getScreenWidth(mContext) - dip2px(mContext, 170), dip2px(mContext, 49) + layoutText1.getHeight(), paint);

        // The QR code is drawn only when the item has a non-empty URL. It is encoded at a 50dp
        // square.
        if (mediaModel != null && !mediaModel.getUrl().isEmpty()) {
            Bitmap qrCode = Create2DCode(mediaModel.getUrl());
            if (qrCode != null) {
                // Absolute x is W-70dp, so the 50dp code ends at the 20dp right margin. Its bottom
                // falls at 200dp plus title plus summary, leaving about 15dp of the card's height
                // below it.
                canvas.drawBitmap(qrCode, getScreenWidth(mContext) - dip2px(mContext, 90), dip2px(mContext, 30) + layoutText1.getHeight(), paint);
            }
        }
        return bitmap;
    }



    /**
     * openStream blocks on the network, so the download runs on a new thread. Both outcomes hop
     * back to the UI thread through runOnUiThread.
     */
    private void requestImg(URL url){
        new Thread(new Runnable() {
            @Override
            public void run(){
                try {
                    InputStream inputStream = url.openStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // A stream that fails to decode yields null, which leads to the placeholder
                    // card, the same as an IOException.
                    Bitmap avatarBitmap = bitmap != null ? getBitmap(bitmap) : null;
                    if (avatarBitmap != null) {
                        showImg(avatarBitmap);
                    }else {
                        showDefaultImg();
                    }
                } catch (IOException e) {
                    showDefaultImg();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 头像加载失败时在主线程生成不带头像的分享图
     */
    private void showDefaultImg() {
        // avatarBitmap stays null here, so the rebuilt card draws the placeholder icon in the
        // header.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadDialogUtils.closeDialog(mDialog);
                shareBitmap = getShareingBitmap();
                shareImage();
            }
        });
    }

    /**
     * Paints an opaque white circle, centered, with a radius of half the shorter side. SRC_IN then
     * keeps source pixels only where that circle is. For a 200x100 image, r=50 at (100,50), and
     * everything outside is transparent. The output keeps the input's size and uses ARGB_4444.
     */
    private static Bitmap getBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        final int color = 0xffffffff;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawARGB(0, 0, 0, 0);
        float r = 0;
        r = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getHeight() / 2
                : bitmap.getWidth() / 2;
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, r,
                paint);
        paint.reset();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    private void showImg(Bitmap bitmap) {
        Intent intent = getIntent();
        // The extra is read once here and captured by the Runnable. The avatar is used only for
        // the note variant, but the dialog is always closed.
        String pushType = intent.getStringExtra("pushType");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadDialogUtils.closeDialog(mDialog);
                if (pushType != null && pushType.equals("1")) {
                    avatarBitmap = bitmap;
                    shareBitmap = getShareingBitmap();
                    shareImage();

                }
            }
        });

    }


    /**
     * 生成二维码
     *
     * @param url 二维码的url
     * @return 生成的二维码图形
     */
    private Bitmap Create2DCode(String url) {
        // Unset modules stay 0, which is fully transparent, and set modules become opaque black.
        // Over the white card, the transparent parts show as white.
        com.google.zxing.common.BitMatrix matrix;

        try {
            matrix = new com.google.zxing.MultiFormatWriter().encode(url,
                    com.google.zxing.BarcodeFormat.QR_CODE,
                    dip2px(mContext,50),
                    dip2px(mContext,50));
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (com.google.zxing.WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

     /**
      * Rounds to the nearest pixel for positive values. At density 3, 40dp gives 120.5, which
      * truncates to 120.
      */
     public static int dip2px( Context context,float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue*scale+0.5f);
    }

    /**
     * Reads the default display's width in pixels through this activity's window manager. The
     * context argument does not affect the result.
     */
    public int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    // 根据目标值来确定水平与垂直中间距离
    public static Bitmap scaleBitmap(Bitmap origin, float ratioWidth, float ratioHeight) {
        // Crops a centered region with the given aspect ratio and does not scale it. At a 4:3
        // ratio, a 1000x1000 image becomes 1000x750 at (0,125); at 3:4, 750x1000 at (125,0); at
        // equal ratio, the shorter side squared. It returns null if createBitmap throws.
        float x = 0;
        float y;
        float fWidth = origin.getWidth();
        float fHeight = origin.getHeight();
        float scale;
        float scaleWidth = fWidth;
        float scaleHeight;

        if (ratioWidth > ratioHeight) { // 宽太大，按高缩小到一定尺寸
            scale = ratioWidth / ratioHeight;
            scaleHeight = fWidth / scale;
            if (fHeight > scaleHeight) {
                y = (fHeight - scaleHeight) / 2;
            }else {
                scaleWidth = fHeight * scale;
                x = (fWidth - scaleWidth) / 2;
                scaleHeight = fHeight;
                y = 0;
            }

            Log.e("bitmapscale", "scale:" + scale + " scaleWidth:" + scaleWidth + " scaleHeight:" + scaleHeight);
        } else if (ratioWidth < ratioHeight) {// 长太大，按宽缩小到一定尺寸
            scale = ratioHeight / ratioWidth;
            float cropWidth = fHeight / scale;
            if (fWidth > cropWidth) {
                x = (fWidth - cropWidth) / 2;
                scaleHeight = fHeight;
                y = 0;
                scaleWidth = cropWidth;
            } else {
                scaleHeight = scale * fWidth;
                y = (fHeight - scaleHeight) / 2;
            }
        } else {
            if (fWidth > fHeight) { // 正方形，按最短的边
                x = (fWidth - fHeight) / 2;
                scaleHeight = fHeight;
                scaleWidth = fHeight;
                y = 0;
            }else {
                y = (fHeight - fWidth) / 2;
                scaleHeight = fWidth;
            }
        }
        try {
            return Bitmap.createBitmap(origin, (int) x, (int) y, (int) scaleWidth, (int) scaleHeight, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param src :原图
     * @param dstWidth :目标宽度
     * @param dstHeight :目标高度
     * @return 按目标宽高比居中裁剪后的图片
     */
    private Bitmap centerCrop(Bitmap src, int dstWidth, int dstHeight) {
        // Crops the center to dstWidth:dstHeight without scaling. For 400x300 cropped to 1:1,
        // srcRatio 1.33 > 1, so the crop is 300x300 at x=50. An exactly equal ratio returns src
        // itself.
        int width = src.getWidth();
        int height = src.getHeight();
        float srcRatio = (float)width / height;
        float dstRatio = (float)dstWidth / dstHeight;
        int x = 0;
        int y = 0;
        if(srcRatio == dstRatio) {
            return src;
        } else if(srcRatio > dstRatio) {
            //以高为基准按比例缩放
            dstWidth = (int)(height * dstRatio);
            x = (width - dstWidth)/2;
            width = dstWidth;
        } else {
            //以宽为基准按比例缩放
            dstHeight = (int)(width / dstRatio);
            y = (height - dstHeight)/2;
            height = dstHeight;
        }
        return Bitmap.createBitmap(src, x, y, width, height);
    }

    /**
     * 绘制手机SDK的图片。
     */
    private Bitmap drawBitmap() {
        // 读取手机正面图标文件。
        Bitmap bmpPhoneFront = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_avatar);
        // 获取手机正面图标宽度。
        int phoneWidth = bmpPhoneFront.getWidth();
        // 获取手机正面图标高度。
        int phoneHeight = bmpPhoneFront.getHeight();
        // 获取手机屏幕图标文件。定义一张跟手机正面图片一样大小的Bitmap，用于存放手机SDK。
        mBitmap = Bitmap.createBitmap(phoneWidth, phoneHeight, Bitmap.Config.ARGB_8888);
        // 定义画板
        mCanvas = new Canvas(mBitmap);

        // 将手机正面存放到画板的Bitmap中。Top中的Left和Top坐标为0。
        mCanvas.drawBitmap(bmpPhoneFront, 0, 0, mPicturePaint);

        // 读取手机屏幕图标文件。
        Bitmap bmpPhoneScreen = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_avatar);
        // 获取手机屏幕图标宽度。
        int screenWidth = bmpPhoneScreen.getWidth();
        // 获取手机屏幕图标高度。
        int screenHeight = bmpPhoneScreen.getHeight();

        // 起始横坐标。
        int left = (phoneWidth - screenWidth)/2;

        // 起始纵坐标。
        int top = 0;

        // 将手机屏幕图片放置在屏幕上。
        mCanvas.drawBitmap(bmpPhoneScreen, left, top, mPicturePaint);

        // 定义标题栏的字体为白色。
        mTextPaint.setColor(Color.WHITE);
        // 定义标题栏的字体大小。
        mTextPaint.setTextSize(18);

        // 定义数据栏的字体为红色。
        mDataPaint.setColor(Color.RED);
        // 定义数据栏的字体大小。
        mDataPaint.setTextSize(18);

        // 获取文字宽度。
        float textWidth1 = mTextPaint.measureText("1.蓝牙名称：我只是一个孩子", 0, 14);
        float textWidth2 = mDataPaint.measureText("2.可用次数:888", 0, 10);
        float textWidth3 = mTextPaint.measureText("3.已用次数:888", 0, 10);

        // 在手机屏幕中绘制文字。
        mCanvas.drawText("1.蓝牙名称：我只是一个孩子", screenWidth/6, screenHeight/5, mTextPaint);
        // 绘制数据。
        mCanvas.drawText("2.可用次数:888", screenWidth/6, screenHeight/4 + 50, mDataPaint);
        mCanvas.drawText("3.已用次数:888", screenWidth/6, screenHeight/4 + 100, mTextPaint);
        mCanvas.drawText("4.开始时间:2020-09-21 :16:16:16", screenWidth/6, screenHeight/4 + 150, mTextPaint);
        mCanvas.drawText("5.结束时间:2020-09-21 :16:16:16", screenWidth/6, screenHeight/4 + 200, mTextPaint);
        // 存储画板状态。
        mCanvas.save();
        // 恢复画板。
        mCanvas.restore();

        saveImageToGallery(ShareActivity.this, mBitmap,"share.png");

        Bitmap bitmap = null;
        try {
            FileInputStream inputStream = new FileInputStream("/storage/emulated/0/qrcode/share.png");
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // 返回手机SDK的屏幕。
        return bitmap;
    }

    /**
     * 保存到本地
     * @param context
     * @param bmp
     * @return
     */
    public static boolean saveImageToGallery(Context context, Bitmap bmp,String path) {
        // Writes into a "qrcode" folder under the external storage root, creating one level with
        // mkdir. The image is compressed as JPEG at quality 80 whatever extension the name has.
        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "qrcode";
        File filePic;
        File file = new File(savePath);
        if (!file.exists()) {
            file.mkdir();
        }
        boolean isSuccess;
        try {
            filePic = new File(savePath + File.separator + path);
            FileOutputStream fos = new FileOutputStream(filePic);

            isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(filePic);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Returns compress's result. An IOException from opening or writing the file gives false.
        return isSuccess;
    }


    /**
     * 保存图片
     *
     * @param imageFile
     * @param filename
     */
    public boolean saveBitmap(Bitmap imageFile, String filename) {
        // Follows the same path rules as saveShareBitmap but reports a boolean to the save button.
        // From Android Q on, it defers to saveSignImage.
        String path;
        String brand = Build.BRAND;
        if (brand.equals("xiaomi")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + filename;
        } else if (brand.equalsIgnoreCase("Huawei")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + filename;
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/" + filename;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveSignImage(filename, imageFile);
        }
        Log.v("saveBitmap brand", "" + brand);
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (imageFile.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                out.flush();
                out.close();
                // 保存图片后发送广播通知更新数据库
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    MediaStore.Images.Media.insertImage(mContext.getContentResolver(), file.getAbsolutePath(), filename, null);
                }

            }
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "FileNotFoundException:" + e.getMessage().toString());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("IOException", "IOException:" + e.getMessage().toString());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.e("IOException", "IOException:" + e.getMessage().toString());
            e.printStackTrace();
            return false;
        }
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        return true;
    }

    /**
     * 保存图片
     *
     * @param filename
     * @param bitmap
     */
    public boolean saveSignImage(String filename,Bitmap bitmap) {
        // Returns compress's result. A null uri, a null stream or any exception gives false.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
            } else {
                values.put(MediaStore.Images.Media.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
            }
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");
            Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream outputStream = mContext.getContentResolver().openOutputStream(uri);
                if (outputStream != null) {
                    boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    return saved;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * toast 判断
     */
    public void showToast(String msg){
        // Shows a long-duration toast, centered with no offset.
        Toast toast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        //在setGravity 方法中，第一个参数gravity 为toast显示的位置（center表示居中），第二和第三的数值为偏移量
        toast.setGravity(Gravity.CENTER , 0, 0);
        toast.show();
    }
}
