/*
 * Shows the summary and title of one reading record and lets the user pass that record on to a
 * sharing screen. onCreateView reads a JSON string from the "modelString" argument, parses it as a
 * ReadModel, and fills the summary view; it then parses the model's nested media_ext JSON to fill
 * the title. The share button sends the raw string, not the parsed model, to ShareActivity, using
 * the Context kept by onAttach. The class also holds a private routine that paints a fixed card
 * onto a 375x600 bitmap, and a static helper that writes a bitmap as a JPEG under external
 * storage.
 */
package com.torvavel.canread.Main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.torvavel.canread.Main.Model.MediaModel;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.R;
import com.torvavel.canread.Views.CustomButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SumaryFragment extends Fragment {
    private View mainView;
    /**
     * The three paints, the bitmap and the canvas are used only by drawBitmap; the picture paint
     * keeps its default settings.
     */
    private Paint mPicturePaint = new Paint();
    private Paint mTextPaint = new Paint();
    private Paint mDataPaint = new Paint();
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Context mContext;

    /**
     * Starts as "" so that without arguments the share button sends an empty string; if the
     * argument bundle lacks the key, getString leaves it null instead.
     */
    private String modelString = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.frame_sumary, container, false);
        mainView = view;
        Bundle args = this.getArguments();
        if (args != null) {
            modelString = args.getString("modelString");
            if (modelString != null && !modelString.isEmpty()) {
                ReadModel model = JSON.parseObject(modelString, ReadModel.class);
                if (model != null) {
                    final String sumary = model.getSumary();
                    TextView sumaryView = view.findViewById(R.id.sumary);
                    sumaryView.setText(sumary);

                    // media_ext is a JSON string inside the model, so the title takes a second
                    // parse into MediaModel; with no media_ext the title view keeps its layout
                    // text.
                    String mediaExt = model.getMedia_ext();
                    if (mediaExt != null && !mediaExt.isEmpty()) {
                        MediaModel mediaModel = JSON.parseObject(mediaExt, MediaModel.class);
                        String title = mediaModel.getTitle();
                        TextView titleView = view.findViewById(R.id.title);
                        titleView.setText(title);
                    }

                }
            }
        }
        CustomButton shareSumary = view.findViewById(R.id.shareSumary);
        shareSumary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mContext comes from onAttach, which runs before the view exists, so it is set
                // whenever this button can be clicked.
                Intent intent = new Intent(mContext, ShareActivity.class);
                intent.putExtra("readModelString", modelString);
                intent.putExtra("pushType", "0");
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Paints the avatar resource at the top left of a fresh 375x600 ARGB bitmap, then the same
     * resource again centred, then five fixed text lines. The painted result stays in mBitmap. The
     * method returns whatever it decodes from the share.png file under the qrcode folder, or null
     * when that file cannot be opened.
     */
    private Bitmap drawBitmap() {
        Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_avatar);
        mBitmap = Bitmap.createBitmap(375, 600, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawBitmap(srcBmp, 0, 0, mPicturePaint);
        Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_avatar);

        int iconWidth = iconBmp.getWidth();
        int iconHeight = iconBmp.getHeight();
        // Centres horizontally with integer division: a 75-pixel-wide icon gives x = (375 - 75) /
        // 2 = 150.
        mCanvas.drawBitmap(iconBmp, (375 - iconWidth) / 2, 0, mPicturePaint);


        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(18);

        mDataPaint.setColor(Color.RED);
        mDataPaint.setTextSize(18);

        String text1 = "1.蓝牙名称：我只是一个孩子";
        float textLength = mTextPaint.measureText(text1, 0, text1.length());

        String text2 = "2.可用次数:888";
        float textLength2 = mDataPaint.measureText(text2, 0, text2.length());

        String text3 = "3.已用次数:888";
        float textLength3 = mTextPaint.measureText(text3, 0, text3.length());


        // Lines are laid out from the icon size: for a 120x120 icon the x offset is 20, the first
        // baseline is at y = 24 and the rest sit at 30 + 50, 100, 150 and 200.
        mCanvas.drawText("1.蓝牙名称：我只是一个孩子", iconWidth / 6, iconHeight / 5, mTextPaint);
        mCanvas.drawText("2.可用次数:888", iconWidth / 6, iconHeight / 4 + 50, mDataPaint);
        mCanvas.drawText("3.已用次数:888", iconWidth / 6, iconHeight / 4 + 100, mTextPaint);
        mCanvas.drawText("4.开始时间:2020-09-21 :16:16:16", iconWidth / 6, iconHeight / 4 + 150, mTextPaint);
        mCanvas.drawText("5.结束时间:2020-09-21 :16:16:16", iconWidth / 6, iconHeight / 4 + 200, mTextPaint);

        mCanvas.save();
        mCanvas.restore();
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeStream(new FileInputStream("/storage/emulated/0/qrcode/share.png"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return b;

    }


    /**
     * Writes bmp as a JPEG at quality 80 into a "qrcode" folder at the external storage root,
     * under the given file name. It then asks the media scanner to index the file so gallery apps
     * can list it. It returns compress's result, or false when opening, flushing or closing the
     * stream throws.
     */
    public static boolean saveImageToGallery(Context context, Bitmap bmp, String name) {
        // 首先保存图片
        String localPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "qrcode";
        File appDir = new File(localPath);
        if (!appDir.exists()) {
            // mkdir creates only the last folder level and its result is not checked; a failure
            // shows up as an IOException from the stream below.
            appDir.mkdir();
        }

        File file = new File(appDir, name);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            boolean isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
            Uri uri = Uri.fromFile(file);
            // The scan request is sent only when writing finished without an exception, whether or
            // not compress reported success.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return isSuccess;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onAttach(Context context ) {
        super.onAttach(context );
        // Keeps the host context for the share click.
        this.mContext = context;
    }
}
