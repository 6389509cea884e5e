/*
 * Shows one nomenclature record (T_NOMENCLATURE) for viewing or editing, together with its prices
 * per price list and a picture. onCreate fills the views from the record passed in the intent
 * extras, or builds a new record with a random UUID when there are no extras. Listeners then write
 * each edit straight into the shared mNomenclature, mPriceArray and mImagePath, and set mModify.
 * Group and assortment additions or deletions and price-name removals go to DataBaseHelper at
 * once. The record, its changed prices and its picture are stored only by saveNomenclature after
 * the save confirmation, or marked removed by onClickDelete; mModify decides whether save, cancel
 * and back ask before closing.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.O_BASE_INFO_TYPE;
import com.minedor.mobilesales.database.Tables.T_ASSORTMENT;
import com.minedor.mobilesales.database.Tables.T_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_PRICE;
import com.minedor.mobilesales.database.Tables.T_PRICE_NAME;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.dialog.SelectAddDialog;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.MinedorCheckBox;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.SimpleTextWatcher;
import com.zxing.thunk.EditTextDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NomenclatureEdit extends ActivityBack {
    /**
     * Rows of the price list, filled by fill_NOMEN_PRICE_ADD. A row with an empty N_ID is drawn as
     * the "add" row, and new prices are inserted at size - 1, so that row is expected to stay
     * last. N_FLOAT holds the price, N_CHANGE marks rows to store on save, and N_NEW marks price
     * names that still need their own T_PRICE_NAME record.
     */
    private ArrayList<O_BASE_INFO_TYPE> mPriceArray;
    private LwAdapter mPriceAdapter;

    private TextView mNameView, mCharacterView, mUnitView, mBalanceView, mPackingView,
            mGroupView, mAssortmentView, mCodeView;
    private EditTextDecoder mBarcodeView;
    private MinedorCheckBox mPriorityCheck;
    private Spinner mTypeSpinner;
    private ImageView mImageView;

    /**
     * Picker shared by the group and assortment fields; each click dismisses a visible one before
     * building a new one, so at most one is open.
     */
    private SelectAddDialog mAddDialog;
    /**
     * Question dialog shared by the delete confirmations and the price entry; it is replaced the
     * same way as mAddDialog.
     */
    private QuestionDialog mDialog;

    private T_NOMENCLATURE mNomenclature;
    /**
     * Picture to store on save: the existing file in the pictures directory, a copy in the cache
     * directory after picking, or null, meaning the stored picture and thumbnail are deleted on
     * save.
     */
    private String mImagePath;
    /**
     * Set by every edit path; when false, save and cancel close without asking.
     */
    private boolean mModify;

    /**
     * Request code that links the image picker started in ImageController to onActivityResult.
     */
    private final static int REQ_OPEN_FILE = 257;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Запрос окна без заголовка
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window feature is requested before super.onCreate and setContentView because Android
        // refuses feature requests once content has been added.
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        setContentView(R.layout.nomenclature_edit);
        Global.setThemeColor(getWindow().getDecorView());
        ((TextView) findViewById(R.id.title)).setText(R.string.text_t_nomenclature);

        // Инициализировать все компоненты
        mCodeView = findViewById(R.id.code_view);
        mNameView = findViewById(R.id.name_view);
        // Чтобы показывать "Enter" вместо "NewLine"
        mNameView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // setRawInputType changes only the keyboard type, so the field keeps its layout's line
        // wrapping while the keyboard shows a Done action.
        mNameView.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        mBalanceView = findViewById(R.id.balance_view);
        mBarcodeView = findViewById(R.id.barcode_view);
        mPackingView = findViewById(R.id.packing_view);
        mCharacterView = findViewById(R.id.character_view);
        // Чтобы показывать "Enter" вместо "NewLine"
        mCharacterView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mCharacterView.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Кнопка добавления фото
        mImageView = findViewById(R.id.image_view);
        mImageView.setOnClickListener(new ImageController());

        mUnitView = findViewById(R.id.unit_view);

        // Прайс список
        ListView listView = findViewById(R.id.price_list_view);

        mPriceArray = new ArrayList<>();

        // Слушатели изменения данных
        getWindow().getDecorView().post(() -> {
            // The watchers are attached in a posted runnable, which runs after onCreate has filled
            // the fields from the record, so that initial setText does not reach afterTextChanged
            // and set mModify.
            mCodeView.addTextChangedListener(new EditController(mCodeView));
            mNameView.addTextChangedListener(new EditController(mNameView));
            mBarcodeView.addTextChangedListener(new EditController(mBarcodeView));
            mBalanceView.addTextChangedListener(new EditController(mBalanceView));
            mUnitView.addTextChangedListener(new EditController(mUnitView));
            mPackingView.addTextChangedListener(new EditController(mPackingView));
            mCharacterView.addTextChangedListener(new EditController(mCharacterView));
        });

        // Приоритет
        mPriorityCheck = findViewById(R.id.priority_check);
        // The checkbox writes N_TOP_LIST directly into the record; it has no text watcher.
        mPriorityCheck.setOnClickListener(view -> {
            mModify = true;
            mNomenclature.N_TOP_LIST = mPriorityCheck.isChecked();
        });
        // Группа
        mGroupView = findViewById(R.id.group_view);
        mGroupView.setOnClickListener(new GroupController());
        Global.setDrawableThemeColor(mGroupView);

        // Ассортимент
        mAssortmentView = findViewById(R.id.assortment_view);
        mAssortmentView.setOnClickListener(new AssortmentController());
        Global.setDrawableThemeColor(mAssortmentView);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The extras carry the record's fields; bungleToClass rebuilds a T_NOMENCLATURE from
            // them. Without extras mNomenclature stays null and is created below.
            mNomenclature = (T_NOMENCLATURE) DataBaseHelper.getInstance().bungleToClass(T_NOMENCLATURE.class, bundle);

            mNameView.setText(mNomenclature.N_NAME);

            mBalanceView.setText(Global.sumFormat(mNomenclature.N_BALANCE));
            mPriorityCheck.setChecked(mNomenclature.N_TOP_LIST);

            if (!Global.isEmpty(mNomenclature.N_CHARACTER_NAME))
                mCharacterView.setText(mNomenclature.N_CHARACTER_NAME);

            mUnitView.setText(mNomenclature.N_BASIC_UNIT_NAME);

            if (!Global.isEmpty(mNomenclature.N_BARCODE))
                mBarcodeView.setText(mNomenclature.N_BARCODE);

            // A packing of 0 leaves the field empty rather than showing "0".
            if (mNomenclature.N_PACKING != 0)
                mPackingView.setText("" + mNomenclature.N_PACKING);

            // Проверка на ошибки. Если группа удалена, то не отображать ее.
            T_NOMENCLATURE group = DataBaseHelper.getInstance().getItem(T_NOMENCLATURE.class, mNomenclature.N_PARENTID);
            // getItem is looked up by N_PARENTID; a null result leaves the group field empty while
            // N_PARENTID itself is kept unchanged.
            if (group != null)
                mGroupView.setText(group.N_NAME);
            // Проверка на ошибки. Если ассортимент удален, то не отображать его.
            T_ASSORTMENT assort = DataBaseHelper.getInstance().getItem(T_ASSORTMENT.class, mNomenclature.N_ASSORTMENTID);
            if (assort != null)
                mAssortmentView.setText(assort.N_NAME);

            // Фото
            File file = new File(Global.picturesDirectory + mNomenclature.N_ID + ".pic");
            // The stored picture lives at picturesDirectory + N_ID + ".pic". mImagePath is set
            // only when that file exists and can be read, so save compares against it and a
            // missing file leaves mImagePath null.
            if (file.isFile() && file.canRead()) {
                mImagePath = file.getAbsolutePath();
                Bitmap image = BitmapFactory.decodeFile(mImagePath);
                mImageView.setImageBitmap(image);
            }
        }

        // Номенклатура новая
        if (mNomenclature == null) {
            // New record: a random UUID as N_ID, N_NEW set so saveNomenclature can merge it with a
            // same-named record, and the default unit from R.string.pcs.
            mNomenclature = new T_NOMENCLATURE();
            mNomenclature.N_ID = UUID.randomUUID().toString();
            mNomenclature.N_NEW = true;
            mNomenclature.N_BASIC_UNIT_NAME = getString(R.string.pcs);

            mUnitView.setText(mNomenclature.N_BASIC_UNIT_NAME);
        }

        // The code field shows N_ID, and EditController writes edits of this field back into N_ID,
        // so changing it changes the key that prices and the picture file are stored under.
        mCodeView.setText(mNomenclature.N_ID);

        // Цены
        DataBaseHelper.getInstance().fill_NOMEN_PRICE_ADD(mNomenclature, mPriceArray);
        listView.setAdapter(mPriceAdapter = new LwAdapter(this, mPriceArray));
        listView.setOnItemClickListener(new PriceClickController());

        // Составить вкладки
        TabHost tabs = findViewById(R.id.tabHost);
        tabs.setup();

        // Two tabs: tab1 holds the options fields, tab2 the price list; each indicator hides its
        // image and keeps only the text.
        TabHost.TabSpec spec = tabs.newTabSpec("tab1");
        spec.setContent(R.id.tab1);
        LinearLayout indicator = (LinearLayout) View.inflate(this, R.layout.indicator_tab_view, null);
        ((TextView) indicator.findViewById(R.id.text_view)).setText(R.string.group_option_title_option);
        indicator.findViewById(R.id.image_view).setVisibility(View.GONE);
        spec.setIndicator(indicator);
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tab2");
        spec.setContent(R.id.tab2);
        indicator = (LinearLayout) View.inflate(this, R.layout.indicator_tab_view, null);
        ((TextView) indicator.findViewById(R.id.text_view)).setText(R.string.button_price);
        indicator.findViewById(R.id.image_view).setVisibility(View.GONE);
        spec.setIndicator(indicator);
        tabs.addTab(spec);

        // Colors are applied once here and again on every tab change, so the selected tab is
        // always the one highlighted.
        Global.setTabColor(tabs);
        // Установка цвета текущей вкладки
        tabs.setOnTabChangedListener(tabId -> Global.setTabColor(tabs));

        // Настройка тип номенклатуры
        mTypeSpinner = findViewById(R.id.type_spinner);
        ArrayList<O_BASE_INFO_TYPE> type = new ArrayList<>();
        // The order matters: RETURNABLE is index 1, which the setSelection call below relies on.
        type.add(new O_BASE_INFO_TYPE("GOODS", Global.getResourceString(R.string.goods)));
        type.add(new O_BASE_INFO_TYPE("RETURNABLE", Global.getResourceString(R.string.returnable)));

        ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(this, type);
        adapter.setGravity(Gravity.LEFT);
        mTypeSpinner.setAdapter(adapter);

        // setSelection with animate false sets the returnable type before any selection listener
        // exists; otherwise index 0, GOODS, stays selected.
        if (mNomenclature.isReturnable())
            mTypeSpinner.setSelection(1, false);

        mTypeSpinner.post(new Runnable() {
            @Override
            public void run() {
                //Установим слушатель выбора тип
                mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mModify = true;
                        // N_TYPE receives the N_ID of the chosen entry, "GOODS" or "RETURNABLE".
                        mNomenclature.N_TYPE = ((O_BASE_INFO_TYPE) mTypeSpinner.getSelectedItem()).N_ID;
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        });

        // The preference defaults to true when absent, so unless it is set to false every listed
        // input is disabled and price rows stop reacting to taps. The priority checkbox is not in
        // this list.
        if (Global.preferences.getBoolean("disable_edit_nomenclature", true)) {
            mBalanceView.setEnabled(false);
            mBarcodeView.setEnabled(false);
            mPackingView.setEnabled(false);
            mUnitView.setEnabled(false);
            mNameView.setEnabled(false);
            mGroupView.setEnabled(false);
            mAssortmentView.setEnabled(false);
            mCharacterView.setEnabled(false);
            mImageView.setEnabled(false);
            mTypeSpinner.setEnabled(false);
            mCodeView.setEnabled(false);
            listView.setOnItemClickListener(null);

            Global.showToast(R.string.toast_is_only_view);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the image picker started by ImageController.
        if (requestCode == REQ_OPEN_FILE) {
            if (resultCode == RESULT_OK && data != null) {
                Uri attachment = data.getData();
                // getName drops any directory part of the attachment name, e.g. "a/b/photo.png"
                // becomes "photo.png"; an empty, "." or ".." name falls back to N_ID + ".jpg". The
                // result is a plain file name inside the cache directory.
                String file_name = Global.getAttachmentName(attachment);
                if (file_name != null)
                    file_name = new File(file_name).getName();
                if (file_name == null || file_name.isEmpty() || file_name.equals(".") || file_name.equals(".."))
                    file_name = mNomenclature.N_ID + ".jpg";

                try {
                    // The picture is only copied into the cache here; the pictures directory is
                    // written in saveNomenclature, so cancelling the edit leaves the stored
                    // picture as it was.
                    String file_path = getCacheDir() + "/" + file_name;

                    Global.copyFile(attachment, getCacheDir() + "/" + file_name);
                    mImagePath = file_path;
                    mImageView.setImageBitmap(BitmapFactory.decodeFile(mImagePath));

                    mModify = true;
                } catch (Exception e) {
                    // On a failed copy mImagePath and mModify keep their previous values.
                    Global.log(e.getLocalizedMessage(), true);
                }
            } else {
                // A cancelled pick or a result without data asks whether to delete the photo;
                // confirming sets mImagePath to null, which makes saveNomenclature delete the
                // picture and thumbnail files.
                new QuestionDialog(this, R.string.alert_dialog_delete_photo, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mImagePath = null;

                        mModify = true;
                    }
                }).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Внутренние классы --------------------------------------------------------------------------
    private class ImageController implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // ACTION_OPEN_DOCUMENT limited to openable images; the chosen Uri comes back in
            // onActivityResult under REQ_OPEN_FILE.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQ_OPEN_FILE);
        }
    }

    private class GroupController implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mAddDialog != null && mAddDialog.isShowing()) {
                mAddDialog.dismiss();
                mAddDialog = null;
            }
            // The picker lists the entries from get_NOMEN_GROUPS_ADD and can also return a newly
            // typed entry, flagged N_NEW.
            mAddDialog = new SelectAddDialog(NomenclatureEdit.this, DataBaseHelper.getInstance().get_NOMEN_GROUPS_ADD());
            mAddDialog.setOnItemSelectListener(new SelectAddDialog.OnSelectListener() {
                @Override
                public void onSelect(final O_BASE_INFO_TYPE data) {
                    mModify = true;
                    // A typed name is matched against existing records by name. Without a match a
                    // new group record is built, flagged as new, changed and not approved, with
                    // N_SORTORDER from getMaxSortOrderNomenclature; with a match the existing
                    // group only has its remove marker cleared. Either record is then passed to
                    // insertValues.
                    if (data.N_NEW) {
                        T_NOMENCLATURE group = DataBaseHelper.getInstance().getItemForName(T_NOMENCLATURE.class, data.N_NAME);
                        if (group == null) {
                            group = new T_NOMENCLATURE();
                            group.N_ID = data.N_ID;
                            group.N_NAME = data.N_NAME;
                            group.N_ISGROUP = true;
                            group.N_NEW = true;
                            group.N_CHANGED = true;
                            group.N_APPROVED = false;
                            group.N_SORTORDER = DataBaseHelper.getInstance().getMaxSortOrderNomenclature();
                            // Copied into data.N_INT so the next step can derive the item's sort
                            // order from the group's.
                            data.N_INT = group.N_SORTORDER;
                        } else {
                            group.N_REMOVE_MARKER = false;
                        }
                        DataBaseHelper.getInstance().insertValues(group);
                    }
                    // The item gets the entry's N_INT plus 1, and the entry is incremented too, so
                    // picking the same entry again gives the next number. Example: a new group
                    // with sort order 10 puts this item at 11.
                    mNomenclature.N_SORTORDER = data.N_INT = data.N_INT + 1;
                    mNomenclature.N_PARENTID = data.N_ID;
                    mGroupView.setText(data.N_NAME);
                }

                @Override
                public void onDelete(final O_BASE_INFO_TYPE data) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    mDialog = new QuestionDialog(NomenclatureEdit.this, R.string.alert_dialog_delete_item, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Confirming removes the entry from the picker list and marks the
                            // group removed in the database right away. If it was this record's
                            // current group, N_PARENTID and the field are cleared as well.
                            mAddDialog.deleteItem(data);
                            DataBaseHelper.getInstance().markRemoveNomenclatureGroup(DataBaseHelper.getInstance().getItem(T_NOMENCLATURE.class, data.N_ID), true);
                            // Если удаляется группа, по которой идет редактирование, то очистить
                            if (TextUtils.equals(data.N_ID, mNomenclature.N_PARENTID)) {
                                mNomenclature.N_PARENTID = null;
                                mGroupView.setText(null);
                            }
                        }
                    });
                    mDialog.show();
                }
            });
            mAddDialog.show();
        }
    }

    private class AssortmentController implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mAddDialog != null && mAddDialog.isShowing()) {
                mAddDialog.dismiss();
                mAddDialog = null;
            }
            // Same flow as the group picker, fed from get_ASSORTMENT_ADD; a new assortment gets
            // only N_ID and N_NAME and no sort order.
            mAddDialog = new SelectAddDialog(NomenclatureEdit.this, DataBaseHelper.getInstance().get_ASSORTMENT_ADD());
            mAddDialog.setOnItemSelectListener(new SelectAddDialog.OnSelectListener() {
                @Override
                public void onSelect(O_BASE_INFO_TYPE data) {
                    mModify = true;
                    if (data.N_NEW) {
                        T_ASSORTMENT ass = DataBaseHelper.getInstance().getItemForName(T_ASSORTMENT.class, data.N_NAME);
                        if (ass == null) {
                            ass = new T_ASSORTMENT();

                            ass.N_ID = data.N_ID;
                            ass.N_NAME = data.N_NAME;
                        } else ass.N_REMOVE_MARKER = false;

                        DataBaseHelper.getInstance().insertValues(ass);
                    }
                    // The assortment choice touches only N_ASSORTMENTID; unlike the group choice
                    // it leaves N_SORTORDER alone.
                    mNomenclature.N_ASSORTMENTID = data.N_ID;
                    mAssortmentView.setText(data.N_NAME);
                }

                @Override
                public void onDelete(final O_BASE_INFO_TYPE data) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    mDialog = new QuestionDialog(NomenclatureEdit.this, R.string.alert_dialog_delete_item, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mAddDialog.deleteItem(data);
                            // The assortment is marked removed in the database at once, before the
                            // record is saved.
                            DataBaseHelper.getInstance().markRemoveNomenclatureAssortment(DataBaseHelper.getInstance().getItem(T_ASSORTMENT.class, data.N_ID), true);
                            // Если удаляется ассортимент по которой идет редактирвоание то очидстить
                            if (TextUtils.equals(data.N_ID, mNomenclature.N_ASSORTMENTID)) {
                                mNomenclature.N_ASSORTMENTID = null;
                                mAssortmentView.setText(null);
                            }
                        }
                    });
                    mDialog.show();
                }
            });
            mAddDialog.show();
        }
    }

    /**
     * Layout resource 0 is passed to super because getView inflates nomenclature_edit_price_line
     * itself.
     */
    private static class LwAdapter extends ArrayAdapter<O_BASE_INFO_TYPE> {
        public LwAdapter(Context context, List<O_BASE_INFO_TYPE> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            O_BASE_INFO_TYPE data = getItem(position);
            LwAdapter.ViewHolder holder;
            // A new row view is inflated only when there is none to recycle; its child views are
            // cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.nomenclature_edit_price_line, null);
                holder = new LwAdapter.ViewHolder();

                holder.name = convertView.findViewById(R.id.price_name_view);
                holder.price = convertView.findViewById(R.id.price_view);
                holder.priceHolder = convertView.findViewById(R.id.price_holder);
                holder.addImage = convertView.findViewById(R.id.add_image);
                convertView.setTag(holder);
            } else {
                holder = (LwAdapter.ViewHolder) convertView.getTag();
            }
            if (data != null) {
                // Отобразить иконку добавить если ID пустая
                if (Global.isEmpty(data.N_ID)) {
                    holder.priceHolder.setVisibility(View.GONE);
                    holder.addImage.setVisibility(View.VISIBLE);
                    holder.name.setVisibility(View.GONE);
                } else {
                    holder.name.setVisibility(View.VISIBLE);
                    holder.priceHolder.setVisibility(View.VISIBLE);
                    holder.addImage.setVisibility(View.GONE);

                    holder.name.setText(data.N_NAME);
                    holder.price.setText(Global.sumFormat(data.N_FLOAT));
                }

                // Bold for changed prices and blue for new names are set on every row, so a
                // recycled view never keeps the previous row's style.
                holder.price.setTypeface(null, data.N_CHANGE ? Typeface.BOLD : Typeface.NORMAL);
                holder.name.setTextColor(data.N_NEW ? Color.BLUE : Color.BLACK);
            }

            return convertView;
        }

        private static class ViewHolder {
            TextView name, price;
            LinearLayout priceHolder;
            ImageView addImage;
        }
    }

    /**
     * A single watcher class serves all seven text fields and finds which record field to update
     * by comparing the watched view's identity.
     */
    private class EditController extends SimpleTextWatcher<View> {
        public EditController(View editText) {
            super(editText);
        }

        @Override
        public void afterTextChanged(Editable s) {
            mModify = true;
            // Balance and packing go through Global.parseFloat; the other fields store the raw
            // text, so an empty name or unit is caught by the save check.
            if (getEditText() == mNameView)
                mNomenclature.N_NAME = s.toString();
            else if (getEditText() == mBarcodeView)
                mNomenclature.N_BARCODE = s.toString();
            else if (getEditText() == mUnitView)
                mNomenclature.N_BASIC_UNIT_NAME = s.toString();
            else if (getEditText() == mBalanceView)
                mNomenclature.N_BALANCE = Global.parseFloat(s.toString());
            else if (getEditText() == mPackingView)
                mNomenclature.N_PACKING = Global.parseFloat(s.toString());
            else if (getEditText() == mCharacterView)
                mNomenclature.N_CHARACTER_NAME = s.toString();
            else if (getEditText() == mCodeView)
                mNomenclature.N_ID = s.toString();
        }
    }

    private class PriceClickController implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The click position is used directly as an index into mPriceArray, so the list view
            // must show exactly these rows in this order.
            final O_BASE_INFO_TYPE data = mPriceArray.get(i);

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
                mDialog = null;
            }

            // A tap on the add row asks for a name. Confirming adds a row with a random UUID,
            // flagged new and changed, at size - 1, just before the add row: [Retail, Wholesale,
            // add] becomes [Retail, Wholesale, New, add].
            if (Global.isEmpty(data.N_ID)) {
                mDialog = new QuestionDialog(NomenclatureEdit.this, R.string.hint_name, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mModify = true;
                        O_BASE_INFO_TYPE new_data = new O_BASE_INFO_TYPE();
                        new_data.N_ID = UUID.randomUUID().toString();
                        new_data.N_NAME = dialog.getInputText();
                        new_data.N_NEW = true;
                        new_data.N_CHANGE = true;
                        mPriceArray.add(mPriceArray.size() - 1, new_data);
                        mPriceAdapter.notifyDataSetChanged();
                    }
                });
                mDialog.setInputMode(true);
            } else {
                // On an existing row the positive button parses the typed value into N_FLOAT and
                // marks the row changed. The neutral button asks a second question and then
                // removes the row from the list and calls removePriceName immediately, not on
                // save.
                mDialog = new QuestionDialog(NomenclatureEdit.this, R.string.enter_value, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mModify = true;
                        data.N_FLOAT = Global.parseFloat(dialog.getInputText());
                        data.N_CHANGE = true;
                        mPriceAdapter.notifyDataSetChanged();
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // Удаление
                        new QuestionDialog(NomenclatureEdit.this, R.string.alert_delete_price,
                                (dialog_back, which_back) -> {
                                    if (which_back == DialogInterface.BUTTON_POSITIVE) {
                                        mModify = true;
                                        mPriceArray.remove(data);
                                        mPriceAdapter.notifyDataSetChanged();

                                        DataBaseHelper.getInstance().removePriceName(data.N_ID);
                                    }
                                }).show();
                    }

                });
                mDialog.setInputMode(true);
                mDialog.setNeutralButtonTextId(R.string.delete);
                // Input mode with a neutral Delete button and a positive Enter button; the current
                // value is prefilled only when it is above 0, otherwise the field starts empty.
                mDialog.setPositiveTextId(R.string.enter);

                // Отображать значение только если цена больше 0
                if (data.N_FLOAT > 0) mDialog.setNumericInput(Global.sumFormat(data.N_FLOAT));
                else mDialog.setNumericInput(null);
            }
            mDialog.show();
        }
    }
    // --------------------------------------------------------------------------------------------

    // Кнопка сохранить
    public void onClickButtonSave(View view) {
        // An unmodified record closes without asking. Name and unit are required; a missing
        // positive price only shows a warning, and the save confirmation still follows.
        if (mModify) {
            if (Global.isEmpty(mNomenclature.N_NAME) || Global.isEmpty(mNomenclature.N_BASIC_UNIT_NAME)) {
                Global.showToast(R.string.alert_dialog_info_not_filled);
            } else {
                // Проверить заполнен ли прайс
                boolean price = false;
                for (O_BASE_INFO_TYPE name : mPriceArray) {
                    if (name.N_FLOAT > 0) {
                        price = true;
                        break;
                    }
                }

                if (!price)
                    Global.showToast(R.string.alert_dialog_info_not_filled_price);

                new QuestionDialog(NomenclatureEdit.this, R.string.alert_dialog_save_item, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // After storing, RESULT_OK tells the calling screen that data changed.
                        saveNomenclature();

                        setResult(RESULT_OK);
                        finishAnimate();
                    }
                }).show();
            }
        } else {
            finishAnimate();
        }
    }

    public void onClickDelete(View view) {
        // Deletion is blocked under the same preference and default as in onCreate.
        if (Global.preferences.getBoolean("disable_edit_nomenclature", true)) {
            Global.showToast(R.string.toast_is_only_view);
            return;
        }
        new QuestionDialog(this, R.string.alert_dialog_delete_item, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // A soft delete: the record is written with the remove marker and the changed flag
                // set, while the picture and thumbnail files are deleted right away.
                mNomenclature.N_REMOVE_MARKER = true;
                mNomenclature.N_CHANGED = true;
                DataBaseHelper.getInstance().insertValues(mNomenclature);

                new File(Global.thumbnailDirectory + mNomenclature.N_ID + ".pic").delete();
                new File(Global.picturesDirectory + mNomenclature.N_ID + ".pic").delete();

                setResult(RESULT_OK);
                finishAnimate();
            }
        }).show();
    }

    public void onClickButtonCancel(View view) {
        // With unsaved edits closing needs a confirmation; otherwise the screen closes at once.
        // The header and the back key both end up here.
        if (mModify) {
            new QuestionDialog(this, R.string.alert_dialog_cancel_edit, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finishAnimate();
                }
            }).show();
        } else {
            finishAnimate();
        }
    }

    // Вызов метода для сохранения элемента окна T_NOMENCLATURE
    private void saveNomenclature() {
        // When the record is new and another record with the same name exists, it takes that
        // record's N_ID and N_SORTORDER and markRemoveNomenclatureGroup(..., false) is applied
        // before writing. The prices and the picture below use the N_ID that results from this
        // step.
        T_NOMENCLATURE mLast = DataBaseHelper.getInstance().getItemForName(T_NOMENCLATURE.class, mNomenclature.N_NAME);
        if (mLast != null && mNomenclature.N_NEW) {
            mNomenclature.N_ID = mLast.N_ID;
            mNomenclature.N_SORTORDER = mLast.N_SORTORDER;
            DataBaseHelper.getInstance().markRemoveNomenclatureGroup(mNomenclature, false);
        }
        mNomenclature.N_CHANGED = true;
        DataBaseHelper.getInstance().insertValues(mNomenclature);

        // Сохранить цены
        for (O_BASE_INFO_TYPE price : mPriceArray) {
            // Only rows changed in this session are stored; a new price name is written as
            // T_PRICE_NAME before any price refers to it.
            if (price.N_CHANGE) {
                if (price.N_NEW) {
                    T_PRICE_NAME name = new T_PRICE_NAME();

                    name.N_ID = price.N_ID;
                    name.N_NAME = price.N_NAME;
                    DataBaseHelper.getInstance().insertValues(name);
                }
                // Стоимость
                DataBaseHelper.getInstance().clearPriceForNomenclarute(mNomenclature.N_ID, price.N_ID);

                T_PRICE type = new T_PRICE();
                type.N_NOMENID = mNomenclature.N_ID;
                type.N_PRICEID = price.N_ID;
                type.N_PRICE = price.N_FLOAT;

                DataBaseHelper.getInstance().insertValues(type);

            }
        }

        // The same N_ID + ".pic" name is used in the pictures and thumbnail directories.
        String mFilePic = Global.picturesDirectory + mNomenclature.N_ID + ".pic";
        // Переместить картинку
        if (mImagePath != null) {
            // No copy is made when mImagePath already names the stored file, as it does for a
            // picture loaded in onCreate and left unchanged.
            if (!TextUtils.equals(mImagePath, mFilePic)) {
                try {
                    Global.copyFile(mImagePath, mFilePic); // Сохранить картинку в N_ID.pic

                    Bitmap mImage = BitmapFactory.decodeFile(mFilePic);
                    // A copied file that BitmapFactory cannot decode is deleted, and a failed
                    // deletion is only logged.
                    if (mImage == null) {
                        // Если ошибка то удалить картинку
                        if (!new File(mFilePic).delete())
                            Global.log("Warning: " + mFilePic + " not deleted ", false);
                    } else {
                        try {

                            // The thumbnail is the image scaled to 64 by 64 without filtering,
                            // saved as JPEG at quality 50; errors here are logged and the full
                            // picture stays in place.
                            Bitmap thumbnail = Bitmap.createScaledBitmap(mImage, 64, 64, false);
                            FileOutputStream fos = new FileOutputStream(new File(Global.thumbnailDirectory + mNomenclature.N_ID + ".pic"));

                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 50, fos);

                            fos.close();

                            mImageView.setImageBitmap(mImage); // Изменить картинку
                        } catch (Exception e) {
                            Global.log(e);
                        }
                    }
                } catch (Exception e) {
                    Global.log(e);
                }
            }
        } else {
            // A null mImagePath means the picture was removed, so both the picture and the
            // thumbnail are deleted.
            new File(Global.thumbnailDirectory + mNomenclature.N_ID + ".pic").delete();
            new File(Global.picturesDirectory + mNomenclature.N_ID + ".pic").delete();
        }
    }

    private void finishAnimate() {
        // The exit animation reverses the slide used when the screen was opened.
        finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    public void onHeaderEvent(View view) {
        // With unsaved edits the header action goes through the cancel confirmation.
        if (mModify)
            onClickButtonCancel(null);
        else
            super.onHeaderEvent(view);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key always goes through the cancel logic; returning true consumes it so the
            // default handling does not close the screen.
            onClickButtonCancel(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
