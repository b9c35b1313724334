/*
 * A full-screen dialog for writing a note on a reading record, with #tags highlighted and a tag
 * picker. Its constructor takes the known tags, the record as JSON, text left over from the last
 * session, and a push type. onCreateView sets the starting text: first the passed text, then the
 * record's own note, then the "lastNote" draft in the "user" preferences. A text watcher colours
 * each #word, and closes the tag popup when text gets shorter. Leaving by cancel or by tapping
 * above the note area stores a non-empty draft; saving sends the text to the target fragment
 * through onActivityResult.
 */
package com.torvavel.canread.Main.View;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSON;
import com.torvavel.canread.Main.Model.ReadModel;
import com.torvavel.canread.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteDialog extends DialogFragment {
    private View mLayout;
    /**
     * Set in onAttach only when the host context implements NoticeDialogListener; otherwise it
     * stays null.
     */
    NoticeDialogListener listener;
    private EditText editTextNote;
    /**
     * Raw tag names; showPopupWindow adds the "# " prefix for display only.
     */
    private ArrayList<String> tagList;
    /**
     * Created by showPopupWindow and read by the text watcher, so it stays null until a tag list
     * has been shown once.
     */
    private PopupWindow popupWindow;
    private TextView save;
    private String modelString;
    private int pushType = 0;
    private String lastNoteString;
    /**
     * mBackSpace and mPreviousLength carry the text length from beforeTextChanged to
     * afterTextChanged so a shorter text can be detected.
     */
    private boolean mBackSpace;
    private int mPreviousLength;
    private SpannableStringBuilder mSpannableStringBuilder;
    private Context mContext;


    // The framework recreates a shown dialog through this constructor, e.g. after a rotation.
    public NoteDialog() {
    }

    public NoteDialog(ArrayList tagList, String modelString, String lastNoteString, int pushType) {
        this.tagList = tagList;
        this.modelString = modelString;
        this.lastNoteString = lastNoteString;
        this.pushType = pushType;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_DialogWhenLarge_NoActionBar);
    }

    /**
     * toggleSoftInput flips the keyboard state, so together with the visible soft-input mode set
     * just before, it is meant to bring the keyboard up as the dialog opens.
     */
    private void autoFocus() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with the container as parent also attaches the view, so the returned root is
        // the one the dialog shows.
        mLayout = inflater.inflate(R.layout.layout_writenote, container);
        editTextNote = mLayout.findViewById(R.id.editTextNote);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
        // 设置可获得焦点
        editTextNote.requestFocus();
        // 设置软软键盘自动弹出
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        autoFocus();

        // A non-empty passed-in text wins over anything stored; the cursor goes to its end so
        // typing continues the text.
        if (lastNoteString != null && !lastNoteString.isEmpty()) {
            editTextNote.setText(lastNoteString);
            editTextNote.setSelection(lastNoteString.length());
        } else {
            ReadModel model = JSON.parseObject(modelString, ReadModel.class);
            if (model != null) {
                // When the record has no note, an unsaved draft from an earlier cancel or outside
                // tap is offered instead.
                if (model.getNote().isEmpty()) {
                    //如果已有笔记为空 就请客lastNote
                    SharedPreferences preferences = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
                    String lastNote = preferences.getString("lastNote", "");
                    if (!lastNote.isEmpty()) {
                        editTextNote.setText(lastNote);
                        editTextNote.setSelection(lastNote.length());
                    }
                } else {
                    editTextNote.setText(model.getNote());
                    editTextNote.setSelection(editTextNote.getText().length());
                }
            }
        }

        editTextNote.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                mPreviousLength = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole text is rescanned on each change, so the colours always match the
                // current text rather than only the edited part.
                String content = editTextNote.getText().toString();
                // 正则表达式 -- 关键在于这个
                String regex = "#\\w+";
                Matcher match = Pattern.compile(regex).matcher(content);

                mSpannableStringBuilder = new SpannableStringBuilder(content);
                int selection = editTextNote.getSelectionStart();
                // 查找字符串中是否有匹配正则表达式的字符/字符串
                while (match.find()) {

                    match.regionStart();
                    match.regionEnd();
                    // setText would fire this watcher again and loop, so it is removed while the
                    // text is replaced and added back after.
                    editTextNote.removeTextChangedListener(this);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#1485EE"));
                    // Spans pile up on the same builder, so each pass's setText carries all tags
                    // found so far, not just the current one.
                    mSpannableStringBuilder.setSpan(colorSpan, match.start(), match.end(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    editTextNote.setText(mSpannableStringBuilder);
                    // setText resets the cursor, so it is moved back to the edit point after each
                    // rebuild.
                    editTextNote.setSelection(selection);
                    editTextNote.addTextChangedListener(this);
                }

                // Compares with the length captured before the change: going from 10 to 9
                // characters counts as a deletion and closes any open tag list.
                mBackSpace = mPreviousLength > s.length();

                if (mBackSpace && popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });

        // 监听手势
        mLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The top of the note area, in this layout's coordinates, is the line above which
                // a released touch closes the dialog.
                int scrY = mLayout.findViewById(R.id.noteLayout).getTop();
                int curY = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //当用户抬起手指时，如果触控点在笔记区域上方，就关闭
                    if (curY < scrY) {

                        String note = editTextNote.getText().toString();
                        if (!note.isEmpty()) {
                            saveLastNote(note);
                        }
                        dismiss();
                    }
                }
                //返回true表示自己消费了事件
                return true;
            }
        });

        // 取消
        TextView cancel = mLayout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String note = editTextNote.getText().toString();
                if (!note.isEmpty()) {
                    saveLastNote(note);
                }
                dismiss();
            }
        });
        // 完成
        save = mLayout.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty note is refused with a hint; the dialog stays open and nothing is sent.
                if (editTextNote.getText().toString().isEmpty()) {
                    showToast("您还没有输入想法哦~");
                    return;
                }
                Intent data = new Intent();
                data.putExtra("note", editTextNote.getText().toString());
                // Delivers the text under the "note" extra to the fragment set as target; the
                // dialog is not dismissed here.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
        });

        LinearLayout linearLayout = (LinearLayout) mLayout.findViewById(R.id.insert_tag);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cursorPos = editTextNote.getSelectionStart();
                Editable editable = editTextNote.getEditableText();//获取EditText的文字
                // A cursor at the very end (equal to the length) or a missing one (-1) falls to
                // append, which gives the same place as inserting at the end.
                if (cursorPos >= 0 && cursorPos < editable.length()) {//如果光标的位置有效，把标签添加到指定的位置
                    editable.insert(cursorPos, "#");
                } else {//如果不可以，就在尾部追加标签
                    editable.append("#");
                }
                // The typed "#" lets a picked tag name follow it directly, and the watcher colours
                // the finished tag.
                showPopupWindow();
            }
        });
        LinearLayout linearLayoutSumary = (LinearLayout) mLayout.findViewById(R.id.insert_sumary);
        linearLayoutSumary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Missing record data, a record that does not parse, or an empty summary leaves
                // the note unchanged.
                if (modelString == null || modelString.isEmpty()) {
                    return;
                }
                ReadModel model = JSON.parseObject(modelString, ReadModel.class);
                if (model == null) {
                    return;
                }
                String sumary = model.getSumary();
                // A summary that is missing or empty shows a hint instead of changing the note.
                if (sumary == null || sumary.isEmpty()) {
                    showToast("暂无摘要");
                    return;
                }

                String originNote = editTextNote.getText().toString();

                // An existing note gets the summary on a new line: "idea" becomes "idea\nsummary
                // text", with the cursor at the very end.
                if (originNote.isEmpty()) {
                    editTextNote.setText(sumary);
                    editTextNote.setSelection(sumary.length());
                } else {
                    originNote += "\n";
                    originNote += sumary;

                    editTextNote.setText(originNote);
                    editTextNote.setSelection(originNote.length());

                }
            }
        });


        return mLayout;
    }


    /**
     * Does nothing without at least one non-empty tag. Otherwise it builds a new popup list below
     * the save button; picking an entry puts the tag name, without the shown "# ", at the cursor
     * or at the end, and closes the popup. Each call replaces the popupWindow field, so the
     * watcher only ever closes the latest popup.
     */
    public void showPopupWindow() {
        if (tagList == null || tagList.size() < 1) {
            return;
        }

        ArrayList<String> tagListShow = new ArrayList<>();
        for (String str : tagList) {
            if (!str.isEmpty()) {
                tagListShow.add("# " + str);
            }
        }

        if (tagListShow.size() < 1) {
            return;
        }

        popupWindow = new PopupWindow(mContext);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_clear_bg)); //要为popWindow设置一个背景才有效
        //设置popupWindow显示的大小，单位为像素
        popupWindow.setWidth(dip2px(mContext, 150));
        popupWindow.setHeight(dip2px(mContext, 220));

        //设置显示的菜单
        View popupWindow_view = LayoutInflater.from(mContext).inflate(R.layout.tagpopupwindow, null);
        ListView listView = popupWindow_view.findViewById(R.id.lv_1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the shown list, which can be shorter than
                // tagList once empty tags are dropped.
                if (tagListShow.size() <= position) {
                    return;
                }

                // The position is in the shown list, whose entries carry a "# " prefix.
                String tag = tagListShow.get(position).substring(2);
                if (tag == null || tag.isEmpty()) {
                    return;
                }

                //隐藏弹出窗口
                popupWindow.dismiss();
                int cursorPos = editTextNote.getSelectionStart();
                Editable editable = editTextNote.getEditableText();//获取EditText的文字
                if (cursorPos >= 0 && cursorPos < editable.length()) {//如果光标的位置有效，把标签添加到指定的位置
                    editable.insert(cursorPos, tag);
                } else {//如果不可以，就在尾部追加标签
                    editable.append(tag);
                }
            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.layout_tag, tagListShow);
        //在列表里面显示所有的标签
        listView.setAdapter(adapter);


        popupWindow.setContentView(popupWindow_view);
        // Focus lets the list get touches and lets a tap outside close the popup.
        popupWindow.setFocusable(true);
        //在任一View(可以是parent或自己)下弹出窗口。窗口将尽可能的与锚点View对齐(这由视图当前位置和父视图的大小决定)。
        popupWindow.showAsDropDown(save);
    }

    /**
     * Converts dp to whole pixels, rounding to nearest: 150 dp at density 2.75 gives 412.5 + 0.5 =
     * 413 px.
     */
    public static int dip2px(Context context, float dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Stores the draft under "lastNote" in the "user" preferences, the same key onCreateView reads
     * when the record has no note; commit writes it before returning.
     */
    private void saveLastNote(String note) {
        if (note.isEmpty()) {
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences(
                "user", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("lastNote", note);

        editor.commit();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NoticeDialogListener) {
            listener = (NoticeDialogListener) context;
        }
        // mContext is used for preferences, the popup, dp conversion and toasts, so those steps
        // need the dialog to be attached.
        mContext = context;
    }

    public interface NoticeDialogListener {
        public void onDialogPositiveClick();
    }

    /**
     * Shows a long toast in the screen centre, used for the empty-note and no-summary hints.
     */
    public void showToast(String message) {
        Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
        //toast显示的位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


}
