/*
 * Shows a photo from a file path passed in the launching Intent as a zoomable full-screen image,
 * pages through a list of paths by swipe or button, and can share the photo, stamp a typed comment
 * into it, or delete it along with its database record. When a nomenclature id is passed and the
 * static tempArray holds an item with that id, a swipe row under the image shows that item's order
 * figures. Swipes on the row step the quantity, and a tap opens a DialerDialog to edit quantity,
 * unit, price and discount; each change redraws the row through setNomenclature.
 * currentImageInArray is shared state: the touch listener, the browse buttons and the comment
 * action all read it, and browse uses it to pick both the path and the matching item in
 * nomenArray.
 */
package com.minedor.photos.controller;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.DialerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.AnimationAdapter;
import com.minedor.utils.SwipeLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImagePreviewView extends ActivityBack {

    /**
     * N_ID is the photo record id and may be null, which hides delete and comment. N_PATH is the
     * file currently shown and is replaced by browse; N_PATHS is the optional list that browsing
     * moves through.
     */
    private String N_ID, N_PATH;
    private ArrayList<String> N_PATHS;
    private Tables.O_NOMENCLATURE nomenclature;
    private ViewHolder holder;
    private SwipeLayout mSwipeLayout;
    private float fromPosition;
    private ImageViewTouch mImage;
    /**
     * Index of N_PATH within N_PATHS; -1 means there is no list or the path is not in it, and
     * every browse path then does nothing.
     */
    private int currentImageInArray = -1;
    private String defaultUtinId, clientID;
    /**
     * These display settings are read from preferences in onCreate before the first
     * setNomenclature call, which depends on them.
     */
    float minimumBalance;
    boolean control_of_packaging, storecheckInOrder;
    int allocateSales;
    /**
     * Static hand-off list that the caller fills before starting this screen; onCreate copies the
     * reference to nomenArray and, unless the item lookup finds no match, sets this back to null.
     */
    public static ArrayList<Tables.O_NOMENCLATURE> tempArray;
    public ArrayList<Tables.O_NOMENCLATURE> nomenArray;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.image_preview_view);

        final TextView title = findViewById(R.id.title);
        title.setText(Global.getResourceString(R.string.header_photo));

        // getExtras() is dereferenced directly, so the launching Intent must carry extras or this
        // throws.
        N_ID = getIntent().getExtras().getString("N_ID");
        N_PATH = getIntent().getExtras().getString("N_PATH");
        N_PATHS = getIntent().getExtras().getStringArrayList("N_PATHS");

        final String nomenclatureId = getIntent().getStringExtra("nomenclatureId");

        mSwipeLayout = findViewById(R.id.swipe_layout);
        mSwipeLayout.setAutoCloseLeft(true);
        mSwipeLayout.setAutoCloseRight(true);

        mImage = findViewById(R.id.image);

        // Without a record id there is no row to delete and nothing to attach a comment to in the
        // database.
        if (N_ID == null) {
            findViewById(R.id.delete_button).setVisibility(View.GONE);
            findViewById(R.id.comment_button).setVisibility(View.GONE);
        }

        mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);

        if (Global.isEmpty(N_PATH)) {
            finish();
            return;
        }

        // Replaces the FIT_IF_BIGGER type set a few lines above, before the bitmap is loaded.
        mImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        final Bitmap bImage = BitmapFactory.decodeFile(N_PATH, Global.getJPEGBitmapOption());

        // indexOf returns -1 when N_PATH is not in the list, which leaves browsing disabled.
        if(N_PATHS != null)
            currentImageInArray = N_PATHS.indexOf(N_PATH);

        if (bImage != null)
            mImage.setImageBitmap(bImage);
        else {
            Global.log(R.string.log_error_file_not_found, true);
            finish();
            return;
        }

        // A horizontal swipe longer than 300 px switches to the neighbouring image
        mImage.setOnTouchListener((v, event) -> {
            // Returning false lets ImageViewTouch handle the event itself, so pinch-zoom and
            // panning still work; only a long horizontal release is consumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    fromPosition = event.getX();
                    return false;
                case MotionEvent.ACTION_UP:
                    float toPositionX = event.getX();

                    // Example: down at x=100 and up at x=450 gives 100+300 < 450, a rightward
                    // swipe. It moves to the previous image, wrapping from index 0 to the last
                    // one, and browse(1) slides the old image out to the right.
                    if (fromPosition + 300 < toPositionX) {

                        if (currentImageInArray != -1) {
                            currentImageInArray--;
                            if (currentImageInArray < 0)
                                currentImageInArray = N_PATHS.size() - 1;

                            browse(1);
                        }
                        // The release is consumed even when browsing is disabled, so the zoom view
                        // never sees the end of a long swipe.
                        return true;
                    } else if (fromPosition - 300 > toPositionX) {

                        if (currentImageInArray != -1) {
                            currentImageInArray++;
                            if (currentImageInArray >= N_PATHS.size())
                                currentImageInArray = 0;

                            browse(-1);
                        }
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        });

        // The order row needs both an id and a hand-off list; otherwise it stays hidden and the
        // handlers below are never attached.
        if (nomenclatureId == null || tempArray == null) {
            mSwipeLayout.setVisibility(View.GONE);
        } else {
            nomenArray = tempArray;
            // Linear search by N_ID; the first match wins. nomenclature holds a reference to the
            // list entry, so later edits also change the entry in nomenArray.
            for (final Tables.O_NOMENCLATURE itemNomen : tempArray) {
                if (TextUtils.equals(itemNomen.N_ID, nomenclatureId)) {
                    nomenclature = itemNomen;
                    break;
                }
            }
            if (nomenclature == null) {
                mSwipeLayout.setVisibility(View.GONE);
                return;
            }

            holder = new ViewHolder();
            storecheckInOrder = Global.preferences.getBoolean("storecheck_in_order", false);
            minimumBalance = Global.parseFloat(Global.preferences.getString("minimum_balance", "0"));
            // Computed once from the first matched item's packing; setNomenclature reuses this
            // flag for items reached later by browsing.
            control_of_packaging = Global.preferences.getBoolean("control_of_packaging", false) && nomenclature.N_PACKING != 0;
            allocateSales = Global.parseInt(Global.preferences.getString("allocate_sales_new", "1"));

            setNomenclature(nomenclature);

            defaultUtinId = getIntent().getStringExtra("N_DEFAULT_UNITID");
            clientID = getIntent().getStringExtra("N_CLIENTID");

            // A tap opens the dialer on the current item, passed as a Bundle with editType 0 and
            // the default unit id.
            mSwipeLayout.setOnClickListener(v -> {
                final Bundle bundle = new Bundle();
                bundle.putInt("editType", 0);
                bundle.putString("N_DEFAULT_UNITID", defaultUtinId);
                bundle.putBundle("O_NOMENCLATURE",
                        DataBaseHelper.getInstance().classToBungle(nomenclature));

                // Both preferences default to true, so the edit flags are added only when the user
                // has turned those controls off.
                if (!Global.preferences.getBoolean("control_price_change", true)) {
                    bundle.putBoolean("needPriceEdit", true);
                }
                if (!Global.preferences.getBoolean("control_discount", true)) {
                    bundle.putBoolean("needDiscountEdit", true);
                }

                final DialerDialog dialog = new DialerDialog(this);
                dialog.setBundle(bundle);
                // On OK, the dialog's values are written back into the shared nomenclature object,
                // and the row is then redrawn from it.
                dialog.setOnOklistener(intent -> {
                    final Bundle extras = intent.getExtras();

                    final float number = extras.getFloat("numberFloat");
                    final float storecheck = extras.getFloat("storecheckFloat");
                    final String unitId = extras.getString("N_UNIT_ID");
                    final String unitName = extras.getString("N_UNIT_NAME");
                    final float unitFactor = extras.getFloat("N_FACTOR");
                    final float unitPrice = extras.getFloat("N_PRICE");
                    final long unitMade = extras.getLong("N_MADE");
                    final float discount = extras.getFloat("N_DISCOUNT_PERCENT");
                    final String priceId = extras.getString("N_PRICE_ID");
                    final String priceName = extras.getString("N_PRICE_NAME");
                    final String comment = extras.getString("N_COMMENT");
                    final boolean manualPrice = extras.getBoolean("manualPrice");

                    nomenclature.N_DISCOUNT_PERCENT = discount;
                    nomenclature.N_FACTOR = unitFactor;
                    nomenclature.N_MANUAL_PRICE = manualPrice;
                    nomenclature.N_MADE = unitMade;
                    nomenclature.N_NUMBER = number;
                    // The line total is quantity times unit price minus the discount share. For
                    // example, 4 × 25 = 100 with 10% off gives 100 − 10 = 90.
                    nomenclature.N_SUM = number * unitPrice - number * unitPrice * nomenclature.N_DISCOUNT_PERCENT / 100;
                    nomenclature.N_STORECHECK = storecheck;
                    nomenclature.N_UNIT_ID = unitId;
                    nomenclature.N_UNIT_NAME = unitName;
                    nomenclature.N_PRICE = unitPrice;
                    nomenclature.N_PRICE_ID = priceId;
                    nomenclature.N_PRICE_NAME = priceName;
                    nomenclature.N_COMMENT = comment;

                    setNomenclature(nomenclature);
                });

                if (Global.preferences.getBoolean("different_types_of_prices_for_rows", false)) {
                    dialog.setAddressId(clientID);
                    dialog.setDefaultPriceId(defaultUtinId);
                }

                // prepare finishes with a callback, so the dialog is shown only once its data is
                // ready.
                dialog.prepare(this, () -> dialog.show());
            });
        }
        // The static list is cleared here, after the row setup.
        tempArray = null;

        // Copies the current photo into the external cache with ".jpg" appended to its name, then
        // offers it to other apps through ACTION_SEND with a temporary read grant. Any exception,
        // including a null cache directory, is logged and signalled with the error sound.
        findViewById(R.id.send_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    File src = new File(N_PATH);
                    File dst = new File(getExternalCacheDir().getAbsolutePath() + "/" + src.getName() + ".jpg");

                    Global.copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
                    Global.copyFile(src.getAbsolutePath(), dst.getAbsolutePath());

                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("image/jpeg");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, dst.getName());
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // FileProvider only resolves files under paths configured for that authority,
                    // so the cache location and this authority string have to agree with the
                    // provider setup.
                    sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImagePreviewView.this, "com.minedor.mobilesales.fileprovider", new File(dst.getAbsolutePath()))
                    );
                    startActivity(Intent.createChooser(sendIntent, Global.getResourceString(R.string.menu_exchange)));
                } catch (Exception e) {
                    Global.log(e);
                    Global.playError();
                }
            }
        });
    }

    /**
     * direction is measured in view widths: the current image slides from 0 to direction, and when
     * that ends, the new bitmap slides in from −direction back to 0, 350 ms each. For example, −1
     * moves the old image out to the left and brings the new one in from the right.
     */
    private void browse(final float direction) {
        // N_PATH is updated so that sharing and commenting act on the image now shown.
        N_PATH = N_PATHS.get(currentImageInArray);
        final Bitmap bitmap = BitmapFactory.decodeFile(N_PATHS.get(currentImageInArray));
        if (bitmap != null) {
            Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, direction, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            anim.setDuration(350);
            final Animation ohter = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -direction, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            ohter.setDuration(350);
            mImage.startAnimation(anim);
            anim.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    mImage.setImageBitmap(bitmap);
                    mImage.startAnimation(ohter);
                }
            });
            // nomenArray is indexed with the same position as N_PATHS, so the two lists must line
            // up entry for entry and be the same length.
            if (nomenArray != null) {
                nomenclature = nomenArray.get(currentImageInArray);
                setNomenclature(nomenclature);
            }
        }
    }

    /**
     * Button counterpart of a rightward swipe: steps back with wrap-around to the last image.
     */
    public void onBrowseLeft(View v) {
        if (currentImageInArray != -1) {
            currentImageInArray--;
            if (currentImageInArray < 0)
                currentImageInArray = N_PATHS.size() - 1;
            browse(1);
        }
    }

    /**
     * Button counterpart of a leftward swipe: steps forward, wrapping past the end to index 0.
     */
    public void onBrowseRight(View v) {
        if (currentImageInArray != -1) {
            currentImageInArray++;
            if (currentImageInArray >= N_PATHS.size())
                currentImageInArray = 0;
            browse(-1);
        }
    }

    /**
     * After confirmation, deletes the record by id, then removes the id-named files from the
     * photo, draft, picture and thumbnail directories. File.delete simply returns false for a file
     * that does not exist, so absent copies are not an error. The screen then closes with the
     * reverse slide.
     */
    public void onDeleteImage(View v) {
        if (N_ID != null) {
            new QuestionDialog(this, R.string.alert_dialog_delete_photo, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Tables.T_PHOTO_FILE empty = new Tables.T_PHOTO_FILE();
                    empty.N_ID = N_ID;
                    final DataBaseHelper mDataBase = DataBaseHelper.getInstance();
                    mDataBase.delete_PHOTO_FILE(empty);

                    new File(Global.photosDirectory + N_ID + ".jpg").delete();
                    new File(Global.draftDirectory + N_ID + ".jpg").delete();
                    new File(Global.picturesDirectory + N_ID + ".pic").delete();
                    new File(Global.thumbnailDirectory + N_ID + ".pic").delete();

                    finish();
                    ImagePreviewView.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }).show();
        }
    }

    /**
     * Asks for a single-line comment and, on yes, draws it into the image, shows the result,
     * overwrites the file as JPEG at quality 100, and stores the comment in the database keyed by
     * that path.
     */
    public void onAddComment(View v) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(Global.getResourceString(R.string.text_comment));

        final EditText text = new EditText(this);
        text.setSingleLine();
        alert.setView(text);

        alert.setPositiveButton(Global.getResourceString(R.string.yes), (dialog, which) -> {
            final String comment = text.getText().toString();

            // With a list, the entry at the current index is used; after any browse this is the
            // same path as N_PATH.
            String path = N_PATH;
            if(N_PATHS != null)
                path = N_PATHS.get(currentImageInArray);
            Bitmap bitmap = BitmapFactory.decodeFile(path, Global.getJPEGBitmapOption());
            bitmap = Global.drawCommentToBitmap(bitmap, comment);

            mImage.setImageBitmap(bitmap);
            try {
                final FileOutputStream writer = new FileOutputStream(path);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, writer);
                writer.close();
            } catch (Exception e) {
                Global.log(e);
            }

            DataBaseHelper.getInstance().addPhotoComment(path, comment);
        });

        alert.setNegativeButton(Global.getResourceString(R.string.no), null);

        alert.show();
    }

    @SuppressLint("SetTextI18n")
    private void setNomenclature(final Tables.O_NOMENCLATURE item) {
        holder.nomenLayout = mSwipeLayout.findViewById(R.id.order_selection_list_item_layout);
        holder.nomenNumberLayout = mSwipeLayout.findViewById(R.id.order_selection_list_item_number_layout);
        holder.nomenName = mSwipeLayout.findViewById(R.id.order_selection_list_item_name);
        holder.nomenNumber = mSwipeLayout.findViewById(R.id.order_selection_list_item_number);
        holder.nomenStorecheck = mSwipeLayout.findViewById(R.id.order_selection_list_item_storecheck);
        holder.nomenBalance = mSwipeLayout.findViewById(R.id.order_selection_list_item_balance);
        holder.nomenPacking = mSwipeLayout.findViewById(R.id.order_selection_list_item_packing);
        holder.nomenPrice = mSwipeLayout.findViewById(R.id.order_selection_list_item_price);
        holder.lastOrder = mSwipeLayout.findViewById(R.id.order_selection_list_item_last_order);
        holder.nomenBottomLayout = mSwipeLayout.findViewById(R.id.order_selection_list_item_bottom_layout);
        holder.unitName = mSwipeLayout.findViewById(R.id.basic_unit);
        holder.discountImage = mSwipeLayout.findViewById(R.id.discount_image);
        holder.discountText = mSwipeLayout.findViewById(R.id.discount_text);
        holder.showcaseLayout = mSwipeLayout.findViewById(R.id.showcase_layout);
        holder.showcase = mSwipeLayout.findViewById(R.id.showcase_textview);
        holder.packingLayout = mSwipeLayout.findViewById(R.id.packing_layout);
        holder.lastOrderLayout = mSwipeLayout.findViewById(R.id.lastorder_layout);
        holder.image = mSwipeLayout.findViewById(R.id.image);
        holder.characteristicView = mSwipeLayout.findViewById(R.id.characteristic);
        holder.substrateLayout = mSwipeLayout.findViewById(R.id.substrate);
        holder.commentView = mSwipeLayout.findViewById(R.id.comment_view);
        holder.lastReturnLayout = mSwipeLayout.findViewById(R.id.lastreturn_layout);
        holder.lastReturn = mSwipeLayout.findViewById(R.id.order_selection_list_item_last_return);

        // Joins characteristic and price-type names with a space and trims. For example, character
        // "Red" with price "Retail" gives "Red Retail", and only "Retail" gives "Retail".
        if (Global.isEmpty(item.N_CHARACTER_NAME)
                && Global.isEmpty(item.N_PRICE_NAME))
            holder.characteristicView.setVisibility(View.GONE);
        else {
            holder.characteristicView.setVisibility(View.VISIBLE);
            String characteristic = "";
            if (!Global.isEmpty(item.N_CHARACTER_NAME))
                characteristic = item.N_CHARACTER_NAME;

            if (!Global.isEmpty(item.N_PRICE_NAME))
                characteristic += " " + item.N_PRICE_NAME;

            holder.characteristicView.setText(characteristic.trim());
        }

        String name = item.N_NAME;
        holder.nomenName.setText(name);

        holder.nomenLayout.setBackgroundColor(Color.WHITE);

        holder.substrateLayout.setVisibility(View.VISIBLE);

        mSwipeLayout.setBackgroundColor(Color.DKGRAY);

        holder.nomenStorecheck.setVisibility(View.GONE);

        // The storecheck column follows the storecheck_in_order preference.
        if (storecheckInOrder)
            holder.nomenStorecheck.setVisibility(View.VISIBLE);
        else
            holder.nomenStorecheck.setVisibility(View.GONE);

        holder.nomenName.setTypeface(null, Typeface.NORMAL);
        holder.nomenNumberLayout.setVisibility(View.VISIBLE);
        holder.nomenBottomLayout.setVisibility(View.VISIBLE);
        holder.nomenName.setSingleLine(false);
        holder.nomenName.setMaxLines(3);
        holder.nomenName.setTextColor(Color.BLACK);

        holder.unitName.setVisibility(View.VISIBLE);
        // A factor of 1 means the basic unit, shown in plain text; any other unit name is shown in
        // bold.
        if (item.N_FACTOR == 1) {
            holder.unitName.setText(item.N_BASIC_UNIT_NAME);
            holder.unitName.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.unitName.setText(item.N_UNIT_NAME);
            holder.unitName.setTypeface(null, Typeface.BOLD);
        }

        if (item.N_DISCOUNT_PERCENT != 0) {
            holder.discountImage.setVisibility(View.VISIBLE);
            holder.discountText.setVisibility(View.VISIBLE);
            holder.discountText.setText(Global.formatDiscount(item.N_DISCOUNT_PERCENT) + '%');
        } else {
            holder.discountImage.setVisibility(View.GONE);
            holder.discountText.setVisibility(View.GONE);
        }

        if (item.N_SHOWCASE > 0) {
            holder.showcaseLayout.setVisibility(View.VISIBLE);
            // Showcase is multiplied by the factor, while the quantities below are divided by it.
            holder.showcase.setText(Global.sumFormat(item.N_SHOWCASE * item.N_FACTOR));
        } else
            holder.showcaseLayout.setVisibility(View.GONE);

        // Stored quantities are divided by the unit factor for display. For example, balance 24
        // with factor 12 shows 2.
        holder.nomenBalance.setText(Global.sumFormat(item.N_BALANCE / item.N_FACTOR));
        // The low-stock check compares the undivided balance with minimumBalance, not the
        // displayed figure.
        if (item.N_BALANCE < minimumBalance)
            holder.nomenBalance.setTextColor(Color.RED);
        else
            holder.nomenBalance.setTextColor(Color.BLACK);

        if (item.N_PACKING > 0) {
            holder.packingLayout.setVisibility(View.VISIBLE);
            holder.nomenPacking.setText(Global.sumFormat(item.N_PACKING / item.N_FACTOR));
        } else
            holder.packingLayout.setVisibility(View.GONE);

        // Packing appears bold only when packaging control is on and the pack size is above 1.
        if (control_of_packaging && item.N_PACKING > 1)
            holder.nomenPacking.setTypeface(null, Typeface.BOLD);
        else
            holder.nomenPacking.setTypeface(null, Typeface.NORMAL);

        // A quantity already entered is emphasised with bold text and a yellow glow; zero clears
        // both.
        if (item.N_NUMBER > 0) {
            holder.nomenNumber.setTypeface(null, Typeface.BOLD);
            holder.nomenNumber.setShadowLayer(3, 0, 0, Color.YELLOW);
        } else {
            holder.nomenNumber.setShadowLayer(0, 0, 0, 0);
            holder.nomenNumber.setTypeface(null, Typeface.NORMAL);
        }

        if (Global.isEmpty(item.N_COMMENT))
            holder.commentView.setVisibility(View.GONE);
        else {
            holder.commentView.setVisibility(View.VISIBLE);
            holder.commentView.setText(item.N_COMMENT);
        }

        holder.nomenNumber.setTextColor(Color.BLACK);
        holder.nomenStorecheck.setTypeface(null, Typeface.NORMAL);

        if (item.N_DISCOUNT_PERCENT != 0) {
            // Price per chosen unit, minus the discount. For example, 2.5 × 12 = 30, and with 10%
            // off, 30 − 3 = 27, shown in blue.
            holder.nomenPrice.setText(Global.sumFormat(item.N_PRICE * item.N_FACTOR - item.N_PRICE * item.N_FACTOR * item.N_DISCOUNT_PERCENT / 100));
            holder.nomenPrice.setTextColor(Color.BLUE);
        } else {
            holder.nomenPrice.setText(Global.sumFormat(item.N_PRICE * item.N_FACTOR));
            holder.nomenPrice.setTextColor(Color.BLACK);
        }

        // A manually set price overrides the blue or black colour with red.
        if (item.N_MANUAL_PRICE)
            holder.nomenPrice.setTextColor(Color.RED);

        holder.nomenNumber.setText(Global.sumFormat(item.N_NUMBER / item.N_FACTOR));
        holder.nomenStorecheck.setText(Global.sumFormat(item.N_STORECHECK / item.N_FACTOR));

        if (item.N_LASTORDER > 0) {
            holder.lastOrderLayout.setVisibility(View.VISIBLE);
            holder.lastOrder.setText(Global.sumFormat(item.N_LASTORDER / item.N_FACTOR));
        } else
            holder.lastOrderLayout.setVisibility(View.GONE);

        if (item.N_LASTRETURN > 0) {
            holder.lastReturnLayout.setVisibility(View.VISIBLE);
            holder.lastReturn.setText(Global.sumFormat(item.N_LASTRETURN / item.N_FACTOR));
        } else
            holder.lastReturnLayout.setVisibility(View.GONE);

        // When sales highlighting is on and the item has any sales, the name is blue; otherwise
        // its stored colour is used, or black when none.
        if (allocateSales == 0 || item.N_ALL_SALES == 0) {
            if (item.N_TEXT_COLOR > 0) {
                // OR-ing 0xFF000000 forces full opacity on a stored RGB value, where 0 or below
                // means no custom colour.
                holder.nomenName.setTextColor(item.N_TEXT_COLOR | 0xFF000000);
            } else
                holder.nomenName.setTextColor(Color.BLACK);
        } else
            holder.nomenName.setTextColor(Color.BLUE);

        if (item.N_BG_COLOR > 0) {
            holder.nomenName.setBackgroundColor(item.N_BG_COLOR | 0xFF000000);
        } else
            holder.nomenName.setBackgroundColor(0);

        // A new controller bound to this item is installed on every call, so swipes always act on
        // the item currently shown.
        mSwipeLayout.setBracingListener(new SwipeController(item));
    }

    /**
     * Cache of row views, refilled on every setNomenclature call.
     */
    private static class ViewHolder {
        TextView nomenName, nomenNumber, nomenStorecheck, nomenBalance, nomenPacking, nomenPrice, unitName, discountText, showcase, lastOrder, lastReturn, commentView, characteristicView;
        LinearLayout nomenNumberLayout, nomenBottomLayout, nomenLayout, lastOrderLayout, showcaseLayout, packingLayout, lastReturnLayout;
        ImageView discountImage, image;
        RelativeLayout substrateLayout;
    }

    /**
     * Handles swipe closes on the order row: a left close lowers the quantity and a right close
     * raises it, by one pack when packaging control applies and otherwise by 1.
     */
    private class SwipeController implements SwipeLayout.OnBracingMove {
        private final Tables.O_NOMENCLATURE item;

        public SwipeController(Tables.O_NOMENCLATURE item) {
            this.item = item;
        }

        @Override
        public void onBracingMove(SwipeLayout v, SwipeLayout.Pos p) {
            // Unlike the control_of_packaging field, this reads the preference on every swipe and
            // uses the pack size of this item.
            final boolean needPacking = Global.preferences.getBoolean("control_of_packaging", false) && item.N_PACKING != 0;
            final float step = item.N_PACKING > 0 && needPacking ? item.N_PACKING : 1.0f;

            if (p == SwipeLayout.Pos.CLOSE_LEFT) {
                // The quantity never goes below zero. For example, pack 6 with quantity 4 gives
                // −2, which is clamped to 0.
                item.N_NUMBER -= step;
                if (item.N_NUMBER < 0)
                    item.N_NUMBER = 0;
            } else if (p == SwipeLayout.Pos.CLOSE_RIGHT) {
                item.N_NUMBER += step;
            }
            // The total is recomputed with the same formula as the dialer result before the row is
            // redrawn.
            item.N_SUM = item.N_NUMBER * item.N_PRICE - item.N_NUMBER * item.N_PRICE * item.N_DISCOUNT_PERCENT / 100;
            setNomenclature(item);
        }

    }
}
