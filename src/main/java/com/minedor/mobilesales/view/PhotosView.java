/*
 * Shows stored photos grouped by the record they are attached to, with each group drawn as a
 * header text over rows of up to three thumbnails. onResume rebuilds the list of PhotosArray
 * groups from DataBaseHelper. Without intent extras it loads every attach type and id; with extras
 * it loads only the one attach id they name. The adapter hands each row to its group's getView,
 * which reads the activity's selectMode and selectedItems to choose each thumbnail's mark. A tap
 * either toggles the photo in the selection or opens ImagePreviewView, and the upload and delete
 * buttons act on the selection after a confirmation, then reset select mode and reload through
 * onResume.
 */
package com.minedor.mobilesales.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.photos.controller.ImagePreviewView;
import com.minedor.utils.ActivityBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PhotosView extends ActivityBack {

    private LwAdapter lwAdapter;
    private ArrayList<PhotosArray> photosArray;
    /**
     * Intent extras from the last onResume; null means the full list is shown, and
     * handleNullException also branches on it.
     */
    private Bundle attachBundle;
    private boolean selectMode = false;
    /**
     * N_ID values of the photos ticked in select mode; unsetSelectMode empties it.
     */
    private ArrayList<String> selectedItems;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, because a window feature has to be
        // requested before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.photos_view);
        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_photos));
        photosArray = new ArrayList<>();
        selectedItems = new ArrayList<>();
        ListView lw = findViewById(R.id.photos_list);
        lw.setEmptyView(findViewById(R.id.text_view_empty));
        // The adapter is built on the same list object as photosArray, so onResume can clear and
        // refill that list and then only needs notifyDataSetChanged.
        lw.setAdapter(lwAdapter = new LwAdapter(this, photosArray));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Extras are read again on every resume, so a reload after upload or delete keeps the same
        // single-attachment or full-list scope.
        attachBundle = getIntent().getExtras();
        photosArray.clear();
        if (attachBundle == null) {
            // Full mode: for each stored attach type, each attach id of that type becomes one
            // group, in the order the database returns them.
            ArrayList<Integer> typeList = DataBaseHelper.getInstance().get_PHOTOS_FILE_TYPES();
            for (Integer type : typeList) {
                ArrayList<String> attachIdList = DataBaseHelper.getInstance().get_PHOTOS_FILE_ATTACH_ID(type);
                for (String attachId : attachIdList) {
                    addPhotosArrayItem(type, attachId);
                }
            }
        } else {
            // Single mode: the caller passes the type as int "N_ATTACH_TYPE" and the id as String
            // "N_ATTACH_ID".
            int type = attachBundle.getInt("N_ATTACH_TYPE");
            String attachId = attachBundle.getString("N_ATTACH_ID");
            addPhotosArrayItem(type, attachId);
        }
        lwAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a group only when it holds at least one photo, so attachments without photos never get
     * a header row.
     */
    private void addPhotosArrayItem(int type, String attachId) {
        PhotosArray pa = new PhotosArray(type, attachId);
        if (pa.getArray().size() > 0) {
            photosArray.add(new PhotosArray(type, attachId));
        }
    }

    private void unsetSelectMode() {
        selectMode = false;
        ((TextView) findViewById(R.id.select_view)).setText(Global.getResourceString(R.string.text_select));
        findViewById(R.id.select_buttons_holder).setVisibility(View.GONE);
        selectedItems.clear();
    }

    private void setSelectMode() {
        selectMode = true;
        ((TextView) findViewById(R.id.select_view)).setText(Global.getResourceString(R.string.cancel));
        findViewById(R.id.select_buttons_holder).setVisibility(View.VISIBLE);
    }

    /**
     * The tag is the T_PHOTO_FILE that getView set on the thumbnail. In select mode the tap
     * toggles that photo's id in selectedItems and updates its mark in place, with no adapter
     * refresh. Otherwise it opens the preview with the tapped path and id plus the paths of every
     * photo in every group, in display order.
     */
    public void onItemImageClick(View v) {
        if (selectMode) {
            Tables.T_PHOTO_FILE item = (Tables.T_PHOTO_FILE) v.getTag();
            // the selection mark is the second child of the image's holder
            RelativeLayout rl = (RelativeLayout) v.getParent();
            ImageView image = (ImageView) rl.getChildAt(1);
            if (selectedItems.contains(item.N_ID)) {
                selectedItems.remove(item.N_ID);
                image.setImageResource(R.drawable.ic_unchecked);
            } else {
                selectedItems.add(item.N_ID);
                image.setImageResource(R.drawable.ic_checked);
            }
        } else {
            Tables.T_PHOTO_FILE item = (Tables.T_PHOTO_FILE) v.getTag();
            Intent intent = new Intent(this, ImagePreviewView.class);
            intent.putExtra("N_PATH", item.N_PATH);
            intent.putExtra("N_ID", item.N_ID);
            ArrayList<String> NPaths = new ArrayList<>();
            for (PhotosArray pa : photosArray) {
                for(Tables.T_PHOTO_FILE pf: pa.getArray()){
                    NPaths.add(pf.N_PATH);
                }
            }
            intent.putStringArrayListExtra("N_PATHS", NPaths);

            startActivity(intent);
        }
    }

    /**
     * Switches select mode on or off, then refreshes the adapter so every visible thumbnail
     * redraws its mark for the new mode.
     */
    public void onClickSelect(View v) {
        if (selectMode) {
            unsetSelectMode();
        } else {
            setSelectMode();
        }
        lwAdapter.notifyDataSetChanged();
    }

    public void onClickMakeUploadSelected(View v) {
        if (selectedItems.size() > 0) {
            // which == -1 is DialogInterface.BUTTON_POSITIVE, so only the confirming button flags
            // the photos for upload.
            new QuestionDialog(this, R.string.alert_dialog_make_upload, (dialog, which) -> {
                if (which == -1) {
                    for (String photoFileId : selectedItems) {
                        DataBaseHelper.getInstance().set_FLAG_UPLOAD_PHOTOS(photoFileId);
                    }
                    selectMode = false;
                    unsetSelectMode();
                    // Calling onResume directly reloads the groups from the database, so the new
                    // upload flags show without restarting the activity.
                    PhotosView.this.onResume();
                }
            }).show();
        }
    }

    public void onClickDeleteSelected(View v) {
        if (selectedItems.size() > 0) {
            // Same confirmation check as the upload path; any other button leaves the selection
            // and the data unchanged.
            new QuestionDialog(this, R.string.alert_dialog_delete_selected, (dialog, which) -> {
                if (which == -1) {
                    for (String photoFileId : selectedItems) {
                        DataBaseHelper.getInstance().delete_PHOTO_FILE(photoFileId);
                    }
                    // Must run after the loop, because unsetSelectMode clears selectedItems, and
                    // clearing it first would delete nothing.
                    unsetSelectMode();
                    PhotosView.this.onResume();
                }
            }).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the reverse of the slide animation used when it opened, the
        // same as onClickBackButton.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onHeaderEvent(View v) {
        Global.onHeaderEvent(this, v);
    }

    public void onClickBackButton(View v) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * The layout id 0 passed to super is never inflated, because getView is overridden and every
     * row is built by its PhotosArray.
     */
    private class LwAdapter extends ArrayAdapter<PhotosArray> {

        private final Context context;

        public LwAdapter(final Context context, final ArrayList<PhotosArray> list) {
            super(context, 0, list);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Passes the recycled row view on so the group can reuse it instead of inflating a new
            // one.
            return photosArray.get(position).getView(context, view);
        }
    }

    /**
     * One group: the attach id, a header text built from the attached record, the photo rows
     * loaded from the database, and a placeholder bitmap.
     */
    private class PhotosArray {

        private final ArrayList<Tables.T_PHOTO_FILE> array;
        private final String N_ATTACH_ID;
        private String decription;
        final Bitmap b;

        public PhotosArray(int type, String attachId) {
            array = new ArrayList<>();
            N_ATTACH_ID = attachId;
            // Decoded once per group and shown for any thumbnail whose draft file cannot be
            // decoded.
            b = BitmapFactory.decodeResource(PhotosView.this.getResources(), R.drawable.ic_camera_no_image);
            // Builds the header from the type. 0 has no attachment, 1 is a client, 2 an order, 3 a
            // return, 4 a storecheck and 6 an inventory. Any other type leaves decription null. If
            // a lookup returns null, reading its fields throws NullPointerException, and the catch
            // hands that case to handleNullException.
            switch (type) {
                case 0:
                    decription = Global.getResourceString(R.string.photos_attach_none);
                    break;
                case 1:
                    try {
                        Tables.T_CLIENT clientObject;
                        clientObject = DataBaseHelper.getInstance().get_CLIENT_FOR_PARENT_ID(attachId);
                        decription = clientObject.N_NAME;
                    } catch (NullPointerException ex) {
                        handleNullException();
                    }
                    break;
                case 2:
                    try {
                        Tables.T_ORDER_TITLE orderTitle;
                        Tables.T_CLIENT clientObject;
                        orderTitle = DataBaseHelper.getInstance().get_ORDER_TITLE(attachId);
                        clientObject = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(orderTitle.N_CLIENTID);
                        // An empty N_BB_NUMBER prints as "?", so the header reads like "<order
                        // label> №? <dd.MM.yyyy> <client name>", with the date in the device's
                        // default locale.
                        decription = Global.getResourceString(R.string.name_order) + " \u2116" + (Global.isEmpty(orderTitle.N_BB_NUMBER) ? "?" : orderTitle.N_BB_NUMBER) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(orderTitle.N_DATE) + " " + clientObject.N_NAME;
                    } catch (NullPointerException ex) {
                        handleNullException();
                    }
                    break;
                case 3:
                    try {
                        Tables.T_RETURN_TITLE returnTitle;
                        Tables.T_CLIENT clientObject;
                        returnTitle = DataBaseHelper.getInstance().get_RETURN_TITLE(attachId);
                        clientObject = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(returnTitle.N_CLIENTID);
                        decription = Global.getResourceString(R.string.return_name) + " \u2116" + (Global.isEmpty(returnTitle.N_BB_NUMBER) ? "?" : returnTitle.N_BB_NUMBER) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(returnTitle.N_DATE) + " " + clientObject.N_NAME;
                    } catch (NullPointerException ex) {
                        handleNullException();
                    }
                    break;
                case 4:
                    try {
                        Tables.T_STORECHECK_TITLE storecheckTitle;
                        Tables.T_CLIENT clientObject;
                        storecheckTitle = DataBaseHelper.getInstance().get_STORECHECK_TITLE(attachId);
                        clientObject = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(storecheckTitle.N_CLIENTID);
                        decription = Global.getResourceString(R.string.name_storecheck) + " \u2116" + (Global.isEmpty(storecheckTitle.N_BB_NUMBER) ? "?" : storecheckTitle.N_BB_NUMBER) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(storecheckTitle.N_DATE) + " " + clientObject.N_NAME;
                    } catch (NullPointerException ex) {
                        handleNullException();
                    }
                    break;
                case 6:
                    try {
                        Tables.T_INVENTORY_TITLE inventoryTitle;
                        Tables.T_WAREHOUSE warehouseObject;
                        inventoryTitle = DataBaseHelper.getInstance().get_INVENTORY_TITLE(attachId);
                        // Inventory headers end with the warehouse name instead of a client name.
                        warehouseObject = DataBaseHelper.getInstance().get_WAREHOUSE_FOR_ID(inventoryTitle.N_WAREHOUSE_ID);
                        decription = Global.getResourceString(R.string.inventory_name_long) + " \u2116" + (Global.isEmpty(inventoryTitle.N_BB_NUMBER) ? "?" : inventoryTitle.N_BB_NUMBER) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(inventoryTitle.N_DATE) + " " + warehouseObject.N_NAME;
                    } catch (NullPointerException ex) {
                        handleNullException();
                    }
                    break;
            }
            // Photos are loaded after the header is set, whatever the type, so a group can hold
            // photos even when its header lookup failed.
            DataBaseHelper.getInstance().get_PHOTOS_FILE(type, attachId, array);
        }

        // the attached document is gone: drop its photos in the full list, mark it as new otherwise
        private void handleNullException() {
            if (attachBundle == null) {
                DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(N_ATTACH_ID);
            } else {
                decription = Global.getResourceString(R.string.text_new);
            }
        }

        /**
         * A recycled view still holds the rows of another group, so the header is set and
         * row_holder is emptied on every call before rebuilding.
         */
        public View getView(Context context, View v) {
            if (v == null) {
                v = View.inflate(context, R.layout.photos_view_list_item, null);
            }

            TextView header = v.findViewById(R.id.header);
            header.setText(decription);

            LinearLayout rowHolder = v.findViewById(R.id.row_holder);
            rowHolder.removeAllViews();

            int len = array.size();

            // three images per row
            for (int r = 0; r < (len / 3) + (len % 3 > 0 ? 1 : 0); r++) {
                LinearLayout imageHolder = (LinearLayout) View.inflate(context, R.layout.photos_view_image_holder, null);

                ArrayList<ImageView> images = new ArrayList<>();
                images.add((ImageView) imageHolder.findViewById(R.id.image1));
                images.add((ImageView) imageHolder.findViewById(R.id.image2));
                images.add((ImageView) imageHolder.findViewById(R.id.image3));

                ArrayList<ImageView> selects = new ArrayList<>();
                selects.add((ImageView) imageHolder.findViewById(R.id.selected1));
                selects.add((ImageView) imageHolder.findViewById(R.id.selected2));
                selects.add((ImageView) imageHolder.findViewById(R.id.selected3));

                // h walks the photo indices r*3 to r*3+2 and i is the slot 0..2 within the row.
                // For example, with 7 photos row 2 fills slot 0 from h=6 and stops at h=7, so its
                // other two slots keep the layout's defaults.
                int i = 0, h = r * 3;
                for (; h < (r * 3) + 3; h++) {

                    if (h >= len) {
                        break;
                    }

                    ImageView image = images.get(i);
                    ImageView selectedImage = selects.get(i);

                    Tables.T_PHOTO_FILE item = array.get(h);

                    // Reads N_DRAFT_PATH, not N_PATH, using the options from Global; decodeFile
                    // returns null on a missing or unreadable file, which selects the placeholder.
                    Bitmap bitmap = BitmapFactory.decodeFile(item.N_DRAFT_PATH, Global.getJPEGBitmapOption());
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                    } else {
                        image.setImageBitmap(b);
                    }
                    // onItemImageClick reads this tag to find the photo that was tapped.
                    image.setTag(item);
                    // In select mode the mark slot shows checked or unchecked from selectedItems.
                    // Outside it, photos whose N_UPLOAD is false get the ic_exchanged mark, and
                    // those with true have the mark cleared and hidden.
                    if (selectMode) {
                        selectedImage.setVisibility(View.VISIBLE);
                        if (selectedItems.contains(item.N_ID)) {
                            selectedImage.setImageResource(R.drawable.ic_checked);
                        } else {
                            selectedImage.setImageResource(R.drawable.ic_unchecked);
                        }
                    } else {
                        if (item.N_UPLOAD) {
                            selectedImage.setImageDrawable(null);
                            selectedImage.setVisibility(View.GONE);
                        } else {
                            selectedImage.setVisibility(View.VISIBLE);
                            selectedImage.setImageResource(R.drawable.ic_exchanged);
                        }
                    }
                    i++;
                }
                rowHolder.addView(imageHolder);
            }
            return v;
        }

        /**
         * Returns the group's own list. addPhotosArrayItem checks its size, and onItemImageClick
         * collects its paths.
         */
        public ArrayList<Tables.T_PHOTO_FILE> getArray() {
            return array;
        }

    }
}
