/*
 * Shows one questionnaire (a title record plus its answer rows) for a client address or as a free
 * questionnaire, lets the user fill in the answers, and saves them. onCreate rebuilds the title
 * from the intent, gives it a new answer id if it has none, loads the answer rows into sqlArray
 * and binds them to LwAdapter, which asks constructView for one input widget per row. The widget
 * listeners write straight into the row objects and set isModified, which decides whether cancel
 * or back asks for confirmation. onSave copies the comment into the title and runs SaveAnswer,
 * which adds coordinates, stores the title and rows through DataBaseHelper off the main thread,
 * then closes the screen. An already uploaded title opens read-only.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.NetwokLocationHelper;
import com.minedor.utils.PopupWait;
import com.minedor.utils.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

public class QuestionView extends ActivityPanel {

    /**
     * Kept as a field so the row click listener can refresh the whole list to move the highlight.
     */
    private LwAdapter lwAdapter;
    /**
     * Set true by any answer, comment or client change and never cleared in this class; while
     * true, cancel and back ask before closing.
     */
    private boolean isModified;
    /**
     * True for an uploaded title; constructView then disables every widget it builds, and the save
     * button is hidden.
     */
    private boolean isOnlyView;
    private TextView clientName;
    private TextView clientAddress;
    private EditText commentView;
    /**
     * Position of the row last tapped, drawn highlighted; -1 means no row is highlighted.
     */
    private int selectedItem = -1;
    /**
     * Mutated in place by the screen and written out as a whole by SaveAnswer.
     */
    private Tables.O_QUESTION_TITLE title;
    /**
     * The same list instance is handed to LwAdapter, searched by onSearch and saved by SaveAnswer,
     * so values the widgets write into its rows are what gets stored.
     */
    private ArrayList<Tables.O_QUESTION_TABLE> sqlArray;
    private ListView lw;
    /**
     * Created in onCreate, read for coordinates by SaveAnswer, and has its updates removed both
     * after saving and on destroy.
     */
    private NetwokLocationHelper mNetworkLocationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        setContentView(R.layout.question_view);
        super.onCreate(savedInstanceState);

        // Requires the launching intent to carry a "title" bundle; getExtras() is dereferenced
        // without a check.
        title = (Tables.O_QUESTION_TITLE) DataBaseHelper.getInstance().bungleToClass(Tables.O_QUESTION_TITLE.class, getIntent().getExtras().getBundle("title"));
        setClassToBundle(DataBaseHelper.getInstance().get_ADRESSES(title.N_CLIENTID));
        // A title without an answer id starts a new answer set: it gets a random UUID and a
        // creation time of now. A title that already has one keeps both, and its rows are loaded
        // by that id below.
        if (Global.isEmpty(title.N_ANSWER_TITLE_ID)) {
            title.N_ANSWER_TITLE_ID = UUID.randomUUID().toString();
            title.N_CREATE_DATE = System.currentTimeMillis();
        }
        // Unlike the creation time, the open time is reset on every opening.
        title.openTime = System.currentTimeMillis();
        setObject(4, title.N_ANSWER_TITLE_ID);

        sqlArray = new ArrayList<>();
        lw = (ListView) findViewById(R.id.list_view);
        TextView questionName = (TextView) findViewById(R.id.question_name);
        clientName = (TextView) findViewById(R.id.client_name);
        clientAddress = (TextView) findViewById(R.id.client_address);
        commentView = (EditText) findViewById(R.id.comment);

        commentView.addTextChangedListener(new SimpleTextWatcher<EditText>(commentView) {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                isModified = true;
            }
        });

        // Uploaded titles become read-only: the comment field is disabled, the user is told, and
        // saving is not offered.
        if (title.N_UPLOAD) {
            isOnlyView = true;
            commentView.setEnabled(false);
            Global.showToast(R.string.toast_is_only_view);
            findViewById(R.id.save_button).setVisibility(View.GONE);
        }

        if (!Global.isEmpty(title.N_COMMENT))
            commentView.setText(title.N_COMMENT);

        questionName.setText(title.N_NAME);

        // With no client id the header shows the free-questionnaire text and hides the address
        // row; a client chosen later via onChangeClient shows it again.
        if (Global.isEmpty(title.N_CLIENTID)) {
            clientAddress.setVisibility(View.GONE);
            clientName.setText(Global.getResourceString(R.string.text_free_question));
        } else {
            clientAddress.setText(title.N_ADDRESS);
            clientName.setText(title.N_PARENTNAME);
        }

        // Fills sqlArray before the adapter is created, so the first layout already has every row
        // and no extra notify is needed.
        DataBaseHelper.getInstance().get_O_QUESTION_TABLE_ARRAY(sqlArray, title.N_ID, title.N_ANSWER_TITLE_ID);

        lwAdapter = new LwAdapter(this, sqlArray);
        lw.setAdapter(lwAdapter);

        mNetworkLocationHelper = new NetwokLocationHelper(getApplicationContext());

        super.setObject(4, title.N_ANSWER_TITLE_ID);
    }

    @SuppressLint("RtlHardcoded")
    private View constructView(final Tables.O_QUESTION_TABLE answer) {
        View view = null;
        final LinearLayout.LayoutParams options = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        switch (answer.N_VALUE_TYPE) {

            // Shows N_VALUE if present, else N_DEFAULT, else unchecked; Boolean.parseBoolean
            // treats anything other than "true" (ignoring case) as false.
            case 1:
                ImageView iv;
                iv = new ImageView(this);
                view = iv;
                ImageView imageView = iv;
                imageView.setLayoutParams(new LinearLayoutCompat.LayoutParams((int) Global.dpToPx(50), (int) Global.dpToPx(50)));
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                if (!Global.isEmpty(answer.N_VALUE))
                    imageView.setImageResource(Boolean.parseBoolean(answer.N_VALUE) ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                else if (!Global.isEmpty(answer.N_DEFAULT))
                    imageView.setImageResource(Boolean.parseBoolean(answer.N_DEFAULT) ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                else
                    imageView.setImageResource(R.drawable.ic_unchecked);


                // Each tap inverts the stored N_VALUE: "true" becomes "false" with the unchecked
                // icon, and "false" or empty becomes "true" with the checked icon.
                view.setOnClickListener(view1 -> {
                    ImageView iv1 = (ImageView) view1;
                    Tables.O_QUESTION_TABLE answer1 = (Tables.O_QUESTION_TABLE) view1.getTag();
                    boolean cond = !Boolean.parseBoolean(answer1.N_VALUE);
                    answer1.N_VALUE = String.valueOf(cond);
                    iv1.setImageResource(cond ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                    isModified = true;
                });

                break;

            case 2:
                view = new EditText(this);
                ((EditText) view).setTextColor(Color.WHITE);
                view.setBackgroundResource(R.drawable.shape_purple);
                ((EditText) view).setImeOptions(EditorInfo.IME_ACTION_DONE);
                view.setLayoutParams(options);
                ((EditText) view).setGravity(Gravity.RIGHT);
                view.setLayoutParams(options);
                ((EditText) view).setInputType(8194);
                view.setPadding(5, 3, 3, 5);
                ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.upper_text));

                // The stored or default value is set before the watcher is attached below, so
                // prefilling neither writes N_VALUE nor sets isModified; a default reaches N_VALUE
                // only once the user edits the field.
                if (!Global.isEmpty(answer.N_VALUE)) {
                    ((EditText) view).setText(answer.N_VALUE);
                } else if (!Global.isEmpty(answer.N_DEFAULT)) {
                    ((EditText) view).setText(answer.N_DEFAULT);
                }

                ((EditText) view).addTextChangedListener(new SimpleTextWatcher<EditText>((EditText) view) {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        super.afterTextChanged(editable);
                        // The row comes from the field's tag, set at the end of constructView.
                        Tables.O_QUESTION_TABLE table = (Tables.O_QUESTION_TABLE) getEditText().getTag();
                        table.N_VALUE = editable.toString();
                        isModified = true;
                    }
                });

                break;

            // Plain text answer; filled and tracked exactly like the type 2 field, only with text
            // input, another background and padding.
            case 3:
                view = new EditText(this);
                view.setBackgroundResource(R.drawable.shape_green);
                ((EditText) view).setTextColor(Color.WHITE);
                ((EditText) view).setImeOptions(EditorInfo.IME_ACTION_DONE);
                view.setLayoutParams(options);
                ((EditText) view).setInputType(InputType.TYPE_CLASS_TEXT);
                view.setPadding(10, 5, 5, 10);
                ((EditText) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.upper_text));

                if (!Global.isEmpty(answer.N_VALUE)) {
                    ((EditText) view).setText(answer.N_VALUE);
                } else if (!Global.isEmpty(answer.N_DEFAULT)) {
                    ((EditText) view).setText(answer.N_DEFAULT);
                }

                ((EditText) view).addTextChangedListener(new SimpleTextWatcher<EditText>((EditText) view) {
                    @Override
                    public void afterTextChanged(Editable editable) {
                        super.afterTextChanged(editable);
                        Tables.O_QUESTION_TABLE table = (Tables.O_QUESTION_TABLE) getEditText().getTag();
                        table.N_VALUE = editable.toString();
                        isModified = true;
                    }
                });

                break;

            case 4:
                // Without an N_VALUES list no spinner is built and view stays null.
                if (!Global.isEmpty(answer.N_VALUES)) {
                    Spinner spinner = new Spinner(this, Spinner.MODE_DROPDOWN);
                    // N_VALUES is a semicolon list, e.g. "A;B;C" gives ["not chosen" text, "A",
                    // "B", "C"], so index 0 always means nothing chosen; split drops trailing
                    // empty pieces, so "A;B;" yields only A and B.
                    String[] strings = answer.N_VALUES.split(";");
                    ArrayList<String> values = new ArrayList<>(Arrays.asList(strings));
                    values.add(0, Global.getResourceString(R.string.text_not_chosen));
                    view = spinner;
                    ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(this, values);
                    adapter.setPaddingDip(5);
                    adapter.disableShadowLayer();
                    spinner.setAdapter(adapter);
                    spinner.setLayoutParams(options);
                    spinner.setBackgroundResource(R.drawable.shape_purple);

                    // Matching is exact string equality: with N_VALUE "B" the loop stops at index
                    // 2. With no match the spinner stays on the placeholder at index 0.
                    if (!Global.isEmpty(answer.N_VALUE)) {
                        for (int i = 0; i < values.size(); i++) {
                            if (values.get(i).equals(answer.N_VALUE)) {
                                spinner.setSelection(i);
                                break;
                            }
                        }
                    } else if (!Global.isEmpty(answer.N_DEFAULT)) {
                        for (int i = 0; i < values.size(); i++) {
                            if (values.get(i).equals(answer.N_DEFAULT)) {
                                spinner.setSelection(i);
                                break;
                            }
                        }
                    }

                    // иначе обработчик отслеживает первое событие.
                    lw.post(() -> spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        // The selected item's text is stored as is, so choosing the placeholder
                        // writes the placeholder text itself into N_VALUE.
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                            ((Tables.O_QUESTION_TABLE) adapterView.getTag()).N_VALUE = (String) adapterView.getSelectedItem();
                            isModified = true;
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    }));
                }
                break;
        }

        // Every widget built gets its row as tag; in read-only mode it is also disabled, so no
        // listener can change the row.
        if (view != null) {
            view.setTag(answer);
            if (isOnlyView)
                view.setEnabled(false);
        }

        return view;
    }

    /**
     * After confirmation, opens RouteView in select mode under request code 773, which
     * onActivityResult handles.
     */
    public void onChangeClient(View view) {
        new QuestionDialog(this, R.string.text_change_client, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(this, RouteView.class);
                intent.putExtra("select_mode", true);
                startActivityForResult(intent, 773);
            }
        }).show();
    }

    /**
     * Passes the choices through the static SearchView.array, sorted by name. Each entry uses the
     * row name as both id and label, so the "N_ID" returned under code 769 is a row name that
     * onActivityResult matches back to a position.
     */
    public void onSearch(View view) {
        SearchView.array = new ArrayList<>();
        for (Tables.O_QUESTION_TABLE element : sqlArray) {
            SearchView.array.add(new SearchView.O_SEARCH_ITEM(element.N_NAME, element.N_NAME, ""));
        }

        Collections.sort(SearchView.array, (o1, o2) -> o1.N_NAME.compareTo(o2.N_NAME));

        Intent search = new Intent(this, SearchView.class);
        search.putExtra("image_id", R.drawable.ic_search_nomen);
        startActivityForResult(search, 769);
    }

    /**
     * The comment is copied into the title before the task starts, because SaveAnswer saves the
     * title object as it stands.
     */
    public void onSave(View view) {
        title.N_COMMENT = commentView.getText().toString();
        taskExecute();
        Global.executeAsyncTask(new SaveAnswer(), false);
    }

    /**
     * Asks before discarding only when something changed; otherwise closes at once with the
     * closing animation.
     */
    public void onCancel(View view) {
        if (isModified)
            new QuestionDialog(this, R.string.alert_dialog_cancel_order, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            }).show();
        else {
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it follows the same discard rules as cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isModified)
                onCancel(null);
            else {
                finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates when the screen goes away, whether or not SaveAnswer already did.
        if (mNetworkLocationHelper != null)
            mNetworkLocationHelper.removeUpdates();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 769:
                if (resultCode == Activity.RESULT_OK) {
                    // The first row whose name equals the returned value is scrolled to; with
                    // duplicate names only the first is reachable. TextUtils.equals also accepts
                    // null names.
                    String name = data.getExtras().getString("N_ID");

                    int position = -1;
                    for (Tables.O_QUESTION_TABLE element : sqlArray) {
                        if (TextUtils.equals(element.N_NAME, name)) {
                            position = sqlArray.indexOf(element);
                            break;
                        }
                    }
                    if (position != -1) {
                        lw.requestFocusFromTouch();
                        lw.setSelection(position);
                    }
                }
                break;

            case 773:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();

                    // The picked address and its client come back as bundles that are rebuilt into
                    // table objects.
                    Tables.O_ADDRESS address = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, bundle.getBundle("address"));
                    Tables.O_CLIENT client = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, bundle.getBundle("parent"));

                    // The title is linked to the address id, not the client id, with the client's
                    // name as its parent name; a free questionnaire becomes bound to that address
                    // here.
                    title.N_CLIENTID = address.N_ID;
                    title.N_PARENTNAME = client.N_NAME;
                    title.N_ADDRESS = address.N_ADDRESS;

                    clientName.setText(title.N_PARENTNAME);
                    clientAddress.setText(title.N_ADDRESS);
                    clientAddress.setVisibility(View.VISIBLE);
                    isModified = true;
                }
                break;
        }
    }

    /**
     * Passes resource id 0 to the superclass because getView inflates its own layout; rows are
     * read from sqlArray, the same list given to super.
     */
    private class LwAdapter extends ArrayAdapter<Tables.O_QUESTION_TABLE> {

        private final Context context;

        public LwAdapter(Context context, ArrayList<Tables.O_QUESTION_TABLE> array) {
            super(context, 0, 0, array);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final Tables.O_QUESTION_TABLE element = sqlArray.get(position);
            ViewHolder holder;
            // A new row inflates the item layout and caches its views in a ViewHolder; a recycled
            // row reuses the cached one.
            if (view == null) {
                view = View.inflate(context, R.layout.question_view_list_item, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.holderView = (LinearLayout) view.findViewById(R.id.view_holder);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            holder.nameView.setText(element.N_NAME);

            // The old widget is removed before adding the new one, so a recycled row never keeps
            // the widget of the row it showed before.
            View viewTag = constructView(element);
            holder.holderView.removeAllViews();
            if (viewTag != null) {
                holder.holderView.addView(viewTag);
            }

            // Only the row at selectedItem gets the highlight color; every other row is reset to
            // transparent, which also clears recycled rows.
            if (selectedItem == position)
                view.setBackgroundColor(0xffAAAEFE);
            else
                view.setBackgroundColor(0x00000000);

            view.setClickable(true);
            // A tap stores the position and redraws the list, moving the highlight to this row.
            view.setOnClickListener(v -> {
                selectedItem = position;
                lwAdapter.notifyDataSetChanged();
            });

            return view;
        }
    }

    /**
     * Caches the name view and the container for the answer widget, so findViewById runs only when
     * a row is inflated.
     */
    private static class ViewHolder {
        TextView nameView;
        LinearLayout holderView;
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveAnswer extends AsyncTask<Void, Void, Void> {

        private PopupWait pw;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pw = new PopupWait(QuestionView.this);
            pw.showFrontOf(lw);
        }

        @Override
        protected Void doInBackground(Void... params) {

            Thread.currentThread().setName("SaveAnswer");
            // When the "control_of_location" preference is on and TrackService is running, its
            // last fix is used only if both values are non-zero; otherwise the title keeps
            // whatever coordinates it had. In all other cases the helper supplies them.
            if (Global.preferences.getBoolean("control_of_location", false) && TrackService.serviceRunning) {
                if (TrackService.lastLAT != 0.0 && TrackService.lastLNG != 0.0) {
                    title.N_LAT = TrackService.lastLAT;
                    title.N_LNG = TrackService.lastLNG;
                }
            } else {
                title.N_LAT = mNetworkLocationHelper.getLat();
                title.N_LNG = mNetworkLocationHelper.getLng();
            }
            // Updates are no longer needed once the coordinates are read.
            mNetworkLocationHelper.removeUpdates();

            // Title and all answer rows are written in one call, after the coordinates are set on
            // the title.
            DataBaseHelper.getInstance().save_O_QUESTION(title, sqlArray);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Always closes the screen after saving, returning with the same animation as cancel.
            pw.dismiss();
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
    }

}
