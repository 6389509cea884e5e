/*
 * Base activity that many screens build on, adding a search box, a collapsible header, barcode
 * input from USB or hardware-keyboard scanners, a slide-out panel of shortcut buttons, dynamic
 * form fields, a sales-history dialog and a banner ad. onCreate reads the task from the intent and
 * finds the shared views, and onStart wires the panel strip and search visibility from
 * preferences. Subclasses call setObject, setClient and setClassToBundle to tell the panel what
 * the current screen shows; buttonAction and onActivityResult use that state to open related
 * screens and to attach camera photos. Empty hook methods such as updateNomenList, onClickSearch
 * and onHistorySelected are for subclasses to override. Receivers are registered in onResume and
 * unregistered in onPause, so they are live only while the screen is in the foreground.
 */
package com.minedor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.ad.AdUtils;
import com.minedor.mobilesales.ad.MinedorAd;
import com.minedor.mobilesales.calc.CalculatorView;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.DialerDialog;
import com.minedor.mobilesales.messages.MessagesService;
import com.minedor.mobilesales.messages.MessagesView;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.mobilesales.preference.PreferenceGroupView;
import com.minedor.mobilesales.saleshistory.SalesHistoryDialog;
import com.minedor.mobilesales.view.AllDebtsView;
import com.minedor.mobilesales.view.BalanceView;
import com.minedor.mobilesales.view.DynamicView;
import com.minedor.mobilesales.view.ExternalView;
import com.minedor.mobilesales.view.PhotosView;
import com.minedor.mobilesales.view.PriceView;
import com.minedor.mobilesales.view.SalesView;
import com.minedor.photos.controller.PhotosController;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.File;
import java.util.ArrayList;

public class ActivityPanel extends ActivityListenerProvider {
    /**
     * Dialer helper built in onCreate and kept here for subclasses to use.
     */
    protected DialerDialog dialerDialog;
    //UI elements
    protected LinearLayout mDynamicHolder;
    /**
     * Holder of the attachment button inside the inflated sliding panel; null until the panel is
     * first shown, which is why setClient checks it.
     */
    private ViewGroup attachmentHolder;
    private SlidingPanel slidingPanel;
    /**
     * Arrow button whose rotation mirrors the header state: 0 degrees when the header is shown,
     * 180 when it is hidden.
     */
    protected ImageButton headerButton;
    protected LinearLayout headerView;
    protected ViewGroup searchHolder;
    protected HalfSlidingDrawer slidingDrawer;

    protected ImageButton mClearSearch;
    protected EditText mSearchText;
    /**
     * Watcher that copies the search text into mFilter and reloads the list; it is created once in
     * setupSearch and attached or detached through addSearchListener and removeSearchListener.
     */
    protected SimpleTextWatcher<EditText> textWatcher;
    protected String mFilter;
    /**
     * Flags
     */
    protected boolean isModified, isOnlyView;
    /**
     * Marker meaning no object has been set; objectType starts at this value, and photo actions
     * are skipped while it is still in place.
     */
    private final byte EMPTY_OBJECT = -1;
    /**
     * True while the sliding panel view is attached; it guards against opening a second panel, and
     * showBalloons reads it.
     */
    private boolean slidingPanelShow;
    /**
     * Set when a scanner-like input device is assumed present; while true, dispatchKeyEvent treats
     * key presses as barcode characters.
     */
    protected boolean mIrScannerConnect;
    /**
     * Working data
     */
    private final NewMessageBroadCast newMessageBroadcast = new NewMessageBroadCast();
    /**
     * Press feedback that shrinks a button to 80% around its centre; onClickSlidingButton makes it
     * run once forward and once in reverse.
     */
    private final ScaleAnimation animationScale = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
    /**
     * Blocks new panel button clicks until the current press animation ends.
     */
    private boolean animationFlag = false;
    private String objectUUID;
    /**
     * Type code of the current object, set through setObject; it picks the attachment type for
     * photos and is passed along in taskExecute.
     */
    private int objectType = EMPTY_OBJECT;
    /**
     * Target file for the camera capture; it is kept until the result arrives in onActivityResult
     * and cleared after a successful save.
     */
    private File imageFile;
    /**
     * Object passed to the sales, dynamic and debts screens as a bundle; null means no extra is
     * sent.
     */
    private Object classToBundle;
    /**
     * Client shown on the panel's attachment button; setClient stores it only when the database
     * reports external data for it.
     */
    private Tables.T_CLIENT client;
    /**
     * Task read from the launching intent; taskExecute marks it done when it is present.
     */
    private Tables.O_TASK task;
    protected ArrayList<Tables.T_DYNAMIC_FIELD> mDynamicFieldsArray;
    /**
     * Document id the dynamic fields belong to; saveDynamicFields writes nothing while it is null.
     */
    private String mDocumentId;
    private SalesHistoryDialog mSalesHistoryDialog;
    private ImageButton mSalesHistory;
    /*
    AD Block
     */
    private final AdRefreshListener mAdListener = new AdRefreshListener();
    /**
     * Main-thread handler used only for ad retries, so onDestroy can cancel all of them in one
     * call.
     */
    private final Handler mAdRetryHandler = new Handler(Looper.getMainLooper());
    private MinedorAd mMinedorAd;
    private AdView mAdView;
    private FrameLayout mAdViewHolder;

    /**
     * Orientation and bar colour are applied before super.onCreate. A USB device, or a hardware
     * keyboard when no USB device is present, sets the scanner flag. View lookups can return null
     * on layouts without those views, and later code checks for that.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Global.ORIENTATION != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
            setRequestedOrientation(Global.ORIENTATION);
        dialerDialog = new DialerDialog(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Bundle taskBundle = bundle.getBundle("task");
            // Rebuilds the task object from the nested "task" bundle; when the intent has extras,
            // task takes whatever the helper returns for that bundle.
            task = (Tables.O_TASK) DataBaseHelper.getInstance().bungleToClass(Tables.O_TASK.class, taskBundle);
        }

        // Preferences are loaded lazily into the shared global, so the first screen created does
        // it and later screens reuse the same instance.
        if (Global.preferences == null)
            Global.preferences = getSharedPreferences("com.minedor.mobilesales_preferences", Context.MODE_PRIVATE);
        Global.setAndroidBarColor(getWindow());
        super.onCreate(savedInstanceState);
        Global.logUsedMemory();

        UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Any attached USB device counts as a scanner; for example, one device gives size 1, so
        // the flag becomes true and the keyboard check is skipped.
        int retour = mUsbManager.getDeviceList().size();
        mIrScannerConnect = retour > 0;
        if (!mIrScannerConnect)
            mIrScannerConnect = getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
        notifyIrScannerConnected();

        mDynamicHolder = findViewById(R.id.document_dynamic_holder);
        mSalesHistory = findViewById(R.id.sales_history_button);

        mSearchText = findViewById(R.id.search);
        mClearSearch = findViewById(R.id.clear_button);
        headerView = findViewById(R.id.order_view_header);
        headerButton = findViewById(R.id.order_view_header_button);
    }

    /**
     * Must run after onCreate has found mSearchText and mClearSearch. Focusing the search box
     * while the header is visible collapses the header once, and the focus listener then removes
     * itself.
     */
    protected void setupSearch() {
        if (mSearchText != null) {
            mSearchText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && headerView.getVisibility() == View.VISIBLE) {
                    mSearchText.setOnFocusChangeListener(null);
                    onClickButtonHeader(headerView);
                }
            });
            // Each edit stores the full text as the filter and asks the subclass to rebuild its
            // list.
            textWatcher = new SimpleTextWatcher<EditText>(mSearchText) {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    mFilter = s.toString();
                    updateNomenList();
                }
            };
            // Attaching goes through addSearchListener, which first detaches and resets, so the
            // same watcher is never added twice.
            this.addSearchListener();
            // The clear button drops the filter, empties the box and reloads the list.
            mClearSearch.setOnClickListener(v -> {
                mFilter = null;
                mSearchText.setText(null);
                updateNomenList();
            });
        }
    }

    protected void updateNomenList() {

    }

    /**
     * Detaches any current watcher before attaching it again; as a side effect it also clears the
     * text, the filter and the soft keyboard.
     */
    protected void addSearchListener() {
        removeSearchListener();
        if (mSearchText != null)
            if (textWatcher != null)
                mSearchText.addTextChangedListener(textWatcher);
    }

    /**
     * The text is cleared only after the watcher is removed, so the reset does not trigger
     * updateNomenList; the soft keyboard is hidden too.
     */
    protected void removeSearchListener() {
        if (mSearchText != null)
            if (textWatcher != null) {
                mSearchText.removeTextChangedListener(textWatcher);
                mSearchText.setText("");
                mFilter = null;
                InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            }
    }

    /**
     * Toggles the header. A non-null view means a user click and uses the cached expand or
     * collapse animation with a 300 ms arrow turn; a null view switches visibility at once with a
     * 200 ms turn.
     */
    public void onClickButtonHeader(View v) {
        if (headerView != null && headerButton != null) {
            if (headerView.getVisibility() == View.GONE) {
                if (v != null)
                    Global.expandWithCache(headerView, new Runnable() {
                        @Override
                        public void run() {
                            headerButton.animate().rotation(0f).setDuration(300).start();
                        }
                    });
                else {
                    headerView.setVisibility(View.VISIBLE);
                    headerButton.animate().rotation(0f).setDuration(200).start();
                }
            } else {
                if (v != null)
                    Global.collapseWithCache(headerView, new Runnable() {
                        @Override
                        public void run() {
                            headerButton.animate().rotation(180f).setDuration(300).start();
                        }
                    });
                else {
                    headerView.setVisibility(View.GONE);
                    headerButton.animate().rotation(180f).setDuration(200).start();
                }
            }
        }
    }

    /**
     * Base handling of a scanned code only plays the scan sound and vibration; subclasses extend
     * it to use the value.
     */
    protected void onQRCodeAccepter(String String) {
        Global.playBarcodeTaken();
        Global.playVibrate();
    }

    protected void onClickSelectorBarCode(View v) {

    }

    protected void onClickSelectorHierachly(View v) {

    }

    protected void onClickSearch(View v) {

    }

    /**
     * Links the optional floating buttons to the overridable hook methods; buttons missing from
     * the layout are skipped.
     */
    protected void setupFloatActionButton() {
        View flButton1 = findViewById(R.id.button_hierachly);
        if (flButton1 != null)
            flButton1.setOnClickListener(v -> onClickSelectorHierachly(v));
        View flButton2 = findViewById(R.id.button_scancode);
        if (flButton2 != null)
            flButton2.setOnClickListener(v -> {
                onClickSelectorBarCode(v);
            });
        View flButton3 = findViewById(R.id.button_search);
        if (flButton3 != null)
            flButton3.setOnClickListener(v -> {
                onClickSearch(v);
            });
    }

    /**
     * Tracks USB attach and detach events so the scanner flag follows the hardware; other actions
     * in the filter leave the flag unchanged.
     */
    protected final BroadcastReceiver mBarcodeReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                mIrScannerConnect = true;
                notifyIrScannerConnected();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                mIrScannerConnect = false;
                notifyIrScannerConnected();
                Global.showToast(R.string.scanner_disconnected);
            }
        }
    };

    /**
     * The toast is posted to the decor view so that it runs after the window is ready; nothing is
     * shown when the flag is false.
     */
    protected void notifyIrScannerConnected() {
        getWindow().getDecorView().post(() -> {
            if (mIrScannerConnect)
                Global.showToast(R.string.scanner_connected);
        });
    }

    /**
     * Buffer for characters typed by the scanner until Enter ends the code.
     */
    protected String mIRBarcode = "";

    /**
     * While a scanner is assumed, every key except Delete and Back is consumed and never reaches
     * views. For example, key downs for 1, 2, 3 and Enter build "123\n"; the newline is removed,
     * "123" is passed to onQRCodeAccepter, and the buffer is reset. Delete, Back, and any key when
     * no scanner is present empty the buffer and go through normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mIrScannerConnect && event.getKeyCode() != KeyEvent.KEYCODE_DEL && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Keys without a printable character, such as Shift, add nothing to the buffer.
                if (event.getUnicodeChar() != 0)
                    mIRBarcode += (char) event.getUnicodeChar();
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    mIRBarcode = mIRBarcode.replace("\n", "");
                    onQRCodeAccepter(mIRBarcode);
                    mIRBarcode = "";
                }
            }
            return true;
        } else {
            mIRBarcode = "";
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Показывает SlidingPanel
     */
    private void showSlidingPanel() {
        // Inflates a new panel each time it opens and lays it over the whole content root.
        slidingPanel = (SlidingPanel) View.inflate(this, R.layout.sliding_panel, null);
        attachmentHolder = slidingPanel.findViewById(R.id.attachment_button_holder);
        // The attachment button is shown only when setClient kept a client.
        if (client == null)
            attachmentHolder.setVisibility(View.GONE);
        Global.setThemeColor(slidingPanel);
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(slidingPanel);
        // The flag is set before showBalloons because that method returns early while the flag is
        // false.
        slidingPanelShow = true;
        showBalloons();
        View panelButton = slidingPanel.findViewById(R.id.sliding_open_button);
        // Touching the panel's own strip closes it at once, without the delay used by removePanel.
        panelButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                removeSlidingPanel();
                v.performClick();
            }
            return true;
        });
    }

    /**
     * Immediate removal, used when the panel is closed from its own strip.
     */
    private void removeSlidingPanel() {
        slidingPanel.removePanel();
        slidingPanelShow = false;
    }

    /**
     * Theme, the strip and the search box are set up on every start, so preference changes made on
     * another screen take effect on return.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onStart() {
        super.onStart();
        Global.setThemeColor((ViewGroup) getWindow().getDecorView());

        showSlidingButtonHolder();
        /*
        Инициализируем кнопку(полосу) управления и регистрируем вызов панели
         */
        LinearLayout panelHolder = findViewById(R.id.sliding_open_button);
        if (panelHolder != null) {
            // A press on the strip opens the panel only when none is shown, so repeated presses do
            // not stack panels.
            panelHolder.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!slidingPanelShow) {
                        showSlidingPanel();
                        v.performClick();
                    }
                }
                return true;
            });
        }
        searchHolder = findViewById(R.id.search_holder);
        if (searchHolder != null) {
            searchHolder.setVisibility(Global.preferences.getBoolean("quick_search", true) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reapplies the preference-driven layout; it is called after the settings screen returns.
     */
    protected void onSettingChange() {
        showSlidingButtonHolder();
        if (searchHolder != null) {
            searchHolder.setVisibility(Global.preferences.getBoolean("quick_search", true) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With the "show_sliding_panel" preference on, which is the default, the strip is shown and
     * the content is padded 3 dp on the left to leave room for it. The floating menu is shown only
     * when a drawer exists and is closed. With the preference off, the strip and menu are hidden
     * and the padding is removed.
     */
    private void showSlidingButtonHolder() {
        View slidingHolder = findViewById(R.id.sliding_button_holder);
        View docHolder = findViewById(R.id.document_holder);
        View contentHolder = findViewById(R.id.sliding_content);
        View floatingMenu = findViewById(R.id.floating_menu);
        if (Global.preferences.getBoolean("show_sliding_panel", true)) {
            if (slidingHolder != null)
                slidingHolder.setVisibility(View.VISIBLE);
            if (docHolder != null)
                docHolder.setPadding((int) Global.dpToPx(3), 0, 0, 0);
            if (contentHolder != null)
                contentHolder.setPadding((int) Global.dpToPx(3), 0, 0, 0);
            if (floatingMenu != null && slidingDrawer != null && !slidingDrawer.isOpened())
                floatingMenu.setVisibility(View.VISIBLE);
        } else {
            if (slidingHolder != null)
                slidingHolder.setVisibility(View.GONE);
            if (docHolder != null)
                docHolder.setPadding(0, 0, 0, 0);
            if (contentHolder != null)
                contentHolder.setPadding(0, 0, 0, 0);
            if (floatingMenu != null)
                floatingMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Методы для работы данной панели
     */
    protected void setObject(int type, String uuid) {
        // The type and uuid are used by the photos button, by camera saving and by taskExecute.
        objectType = type;
        objectUUID = uuid;
    }

    /**
     * Устанавливает клиента
     */
    protected void setClient(Tables.T_CLIENT client) {
        // The client must not be null because its id is read. Clients without external data are
        // stored as null, which hides the attachment button.
        this.client = DataBaseHelper.getInstance().clientHasExternal(client.N_ID) ? client : null;
        if (attachmentHolder != null)
            attachmentHolder.setVisibility(this.client == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Needs a shown panel, because the listener is set on it. The listener is set before
     * removePanel, so the chosen action runs only after the panel is gone. The press animation
     * lasts 100 ms forward plus 100 ms in reverse, and animationFlag ignores other clicks until it
     * ends.
     */
    public void onClickSlidingButton(View view) {
        if (animationFlag)
            return;
        animationFlag = true;
        slidingPanel.setListener(new PanelListener(view.getId()));
        removePanel();
        animationScale.setDuration(100);
        animationScale.setRepeatCount(1);
        animationScale.setRepeatMode(Animation.REVERSE);
        animationScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationFlag = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animationScale);
    }

    /**
     * Main action of buttons
     *
     * @param id id button
     */
    @SuppressLint("NonConstantResourceId")
    private void buttonAction(int id) {
        // Opens the screen that matches the clicked panel button; most use startActivityForResult
        // so onActivityResult can react by request code.
        Intent intent;
        switch (id) {
            case R.id.sales_button:
                intent = new Intent(this, SalesView.class);
                if (classToBundle != null)
                    intent.putExtra("selected_client", DataBaseHelper.getInstance().classToBungle(classToBundle));
                startActivityForResult(intent, 3355700);
                break;
            case R.id.messages_button:
                intent = new Intent(this, MessagesView.class);
                startActivityForResult(intent, 136500);
                break;
            case R.id.photo_take_button:
                // The camera opens only after permission is granted. The photo goes to camera.jpg
                // in the cache dir through a FileProvider URI, and read and write access is
                // granted to the resolved camera app so it can write there. A launch failure is
                // logged, not thrown.
                PermissionHelper.checkCameraPermission(this, result -> {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        imageFile = new File(getCacheDir() + "/camera.jpg");
                        Uri uriForFile = FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", imageFile);
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                        ActivityInfo info = captureIntent.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null)
                            grantUriPermission(info.packageName, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            startActivityForResult(captureIntent, 847525665);
                        } catch (Exception e) {
                            Global.log(e);
                        }
                    }
                });
                break;
            case R.id.dynamic_button:
                intent = new Intent(this, DynamicView.class);
                if (classToBundle != null)
                    intent.putExtra("selected_client", DataBaseHelper.getInstance().classToBungle(classToBundle));
                startActivityForResult(intent, 287523892);
                break;
            case R.id.price_button:
                intent = new Intent(this, PriceView.class);
                startActivityForResult(intent, 74804);
                break;
            case R.id.settings_button:
                intent = new Intent(this, PreferenceGroupView.class);
                startActivityForResult(intent, 775);
                break;
            case R.id.balance_button:
                intent = new Intent(this, BalanceView.class);
                startActivityForResult(intent, 859124788);
                break;
            case R.id.attachment_button:
                if (client != null) {
                    String[] ids = {client.N_ID};
                    intent = new Intent(this, ExternalView.class);
                    intent.putExtra("client_ids", ids);
                    startActivity(intent);
                }
                break;
            case R.id.photos_button:
                // Photos need a set object. The object type is mapped to an attachment type: 0 to
                // 2, 2 to 3, 3 to 4, 4 to 5 and 12 to 6; any other type sends 0.
                if (objectType != EMPTY_OBJECT && objectUUID != null) {
                    intent = new Intent(this, PhotosView.class);
                    int photoType = 0;
                    switch (objectType) {
                        case 0:
                            photoType = 2;
                            break;
                        case 2:
                            photoType = 3;
                            break;
                        case 3:
                            photoType = 4;
                            break;
                        case 4:
                            photoType = 5;
                            break;
                        case 12:
                            photoType = 6;
                            break;
                    }
                    intent.putExtra("N_ATTACH_TYPE", photoType);
                    intent.putExtra("N_ATTACH_ID", objectUUID);
                    startActivityForResult(intent, 771);
                }
                break;
            case R.id.debts_button:
                intent = new Intent(this, AllDebtsView.class);
                if (classToBundle != null)
                    intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(classToBundle));
                startActivityForResult(intent, 2183460);
                break;
            case R.id.calc_button:
                intent = new Intent(this, CalculatorView.class);
                startActivityForResult(intent, 843125812);
                break;
        }
    }

    /**
     * Dispatches by the request codes used in buttonAction. The base class is always called
     * afterwards, whatever the code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 775:
                // After settings, the messages service is stopped when messages are disabled or
                // their settings are not filled in; otherwise it is started if not already
                // running. From Android O it is started as a foreground service, as background
                // starts are restricted there.
                if (Global.preferences.getBoolean("disable_messages", false) || !Global.messageFieldFilled())
                    stopService(new Intent(this, MessagesService.class));
                else if (!MessagesService.serviceRunning)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        startService(new Intent(this, MessagesService.class));
                    else
                        startForegroundService(new Intent(this, MessagesService.class));

                // The tracking service follows the "control_of_location" preference, which is off
                // by default, using the same start and stop rule as the messages service.
                if (!Global.preferences.getBoolean("control_of_location", false))
                    stopService(new Intent(this, TrackService.class));
                else if (!TrackService.serviceRunning)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                        startService(new Intent(this, TrackService.class));
                    else
                        startForegroundService(new Intent(this, TrackService.class));
                onSettingChange();
                break;
            case 847525665:
                // The photo is saved only on success with a set object, using the same type
                // mapping as the photos button; object types outside that mapping are not saved,
                // but the file reference is still cleared.
                if (resultCode == Activity.RESULT_OK && imageFile != null && objectType != EMPTY_OBJECT && objectUUID != null) {
                    switch (objectType) {
                        case 0:
                            PhotosController.saveImageFromCamera(imageFile, 2, objectUUID);
                            break;
                        case 2:
                            PhotosController.saveImageFromCamera(imageFile, 3, objectUUID);
                            break;
                        case 3:
                            PhotosController.saveImageFromCamera(imageFile, 4, objectUUID);
                            break;
                        case 4:
                            PhotosController.saveImageFromCamera(imageFile, 5, objectUUID);
                            break;
                        case 12:
                            PhotosController.saveImageFromCamera(imageFile, 6, objectUUID);
                            break;
                    }
                    imageFile = null;
                }
                break;
            case 136500:
                showBalloons();
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Убираем панель
     */
    protected void removePanel() {
        // Removal is delayed by 305 ms, which is longer than the 200 ms press animation, so the
        // tapped button finishes its feedback before the panel goes away and PanelListener starts
        // the action.
        if (slidingPanel != null && slidingPanelShow) {
            getWindow().getDecorView().postDelayed(() -> {
                slidingPanel.removePanel();
                slidingPanelShow = false;
            }, 305L);
        }
    }

    /**
     * A null header uuid returns before anything is cleared, so the previous fields stay.
     * Otherwise the holder is emptied and rebuilt with one view per field loaded for this class,
     * header and type.
     */
    protected void setupDynamicFields(Class<?> classType, String headerUUID, String typeUUID) {
        if (mDynamicHolder != null) {
            if (headerUUID == null)
                return;
            mDocumentId = headerUUID;
            mDynamicHolder.removeAllViews();
            mDynamicFieldsArray = DataBaseHelper.getInstance().getDynamicFields(classType, headerUUID, typeUUID);
            for (Tables.T_DYNAMIC_FIELD field : mDynamicFieldsArray) {
                mDynamicHolder.addView(Global.createDynamicField(this, field));
            }
        }
    }

    /**
     * Returns false and names the first required field that has no value; it returns true when no
     * fields were loaded.
     */
    protected boolean checkRequiredDynamic() {
        if (mDynamicFieldsArray != null)
            for (Tables.T_DYNAMIC_FIELD field : mDynamicFieldsArray) {
                if (field.N_REQUIRED && Global.isEmpty(field.O_VALUE)) {
                    Global.showToast(R.string.alert_dialog_info_not_filled, field.N_TITLE);
                    return false;
                }
            }
        return true;
    }

    /**
     * Existing values for the document are deleted first, then one value row is saved per
     * non-empty field, so a field cleared by the user loses its old stored value.
     */
    protected void saveDynamicFields() {
        if (mDocumentId != null) {
            DataBaseHelper.getInstance().clearDynamicValues(mDocumentId);
            if (mDynamicFieldsArray != null)
                for (Tables.T_DYNAMIC_FIELD field : mDynamicFieldsArray) {
                    if (!Global.isEmpty(field.O_VALUE)) {
                        Tables.T_DYNAMIC_FIELD_VALUES dynamicFieldValues = new Tables.T_DYNAMIC_FIELD_VALUES();
                        dynamicFieldValues.N_DOCUMENT_ID = mDocumentId;
                        dynamicFieldValues.N_FIELD_ID = field.N_ID;
                        dynamicFieldValues.N_VALUE = field.O_VALUE;
                        dynamicFieldValues.N_NAME = field.O_NAME;
                        dynamicFieldValues.save();
                    }
                }
        }
    }

    protected void setupHistory(Tables.O_ADDRESS client, int type, String uuid) {
        // The address id and name are wrapped into the common type used by the main overload.
        setupHistory(new Tables.O_BASE_INFO_TYPE(client.N_ID, client.N_NAME), type, uuid);
    }

    protected void setupHistory(Tables.T_WAREHOUSE warehouse, int type, String uuid) {
        setupHistory(new Tables.O_BASE_INFO_TYPE(warehouse.N_ID, warehouse.N_NAME), type, uuid);
    }

    /**
     * The history button appears only when the dialog reports history for this selection, and both
     * the header button and the floating button share one controller.
     */
    protected void setupHistory(Tables.O_BASE_INFO_TYPE base, int type, String uuid) {
        if (mSalesHistory != null && SalesHistoryDialog.isHistoryAvailable(base, type, uuid)) {
            mSalesHistory.setVisibility(View.VISIBLE);
            SalesHistoryController salesHistoryController = new SalesHistoryController(base, type, uuid);
            mSalesHistory.setOnClickListener(salesHistoryController);
            FloatingActionButton historyButton = findViewById(R.id.button_history);
            if (historyButton != null) {
                historyButton.setVisibility(View.VISIBLE);
                historyButton.setOnClickListener(salesHistoryController);
            }
        }
    }

    protected void onHistorySelected(ArrayList<Tables.O_NOMENCLATURE> selectedNomens) {

    }

    public void setModified(boolean modified) {
        isModified = modified;
    }

    /**
     * Runs the chosen button action when the panel reports that it was removed. The listener is
     * cleared first, so a later removal does not repeat the action.
     */
    private class PanelListener implements SlidingPanel.PanelListener {
        private final int actionId;

        public PanelListener(int id) {
            this.actionId = id;
        }

        @Override
        public void onPanelRemoved() {
            slidingPanel.clearListener();
            buttonAction(actionId);
        }
    }

    /**
     * Refreshes the unread counter when a message data change is broadcast.
     */
    private class NewMessageBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            showBalloons();
        }
    }

    /**
     * Receivers are registered here and dropped in onPause, so scanner and message updates reach
     * only the foreground screen.
     */
    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter("com.minedor.mobilesales.messenger.DATASET_CHANGED");
        registerReceiver(newMessageBroadcast, filter);
        IntentFilter barcodeFilter = new IntentFilter();
        barcodeFilter.addAction("com.minedor.mobilesales.BARCODE_FOUND");
        barcodeFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        barcodeFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mBarcodeReciever, barcodeFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregistering a receiver that is not registered throws; this is caught and printed so
        // that onPause still completes.
        try {
            unregisterReceiver(newMessageBroadcast);
            unregisterReceiver(mBarcodeReciever);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending ad retry so that loadAd does not run on a destroyed activity.
        mAdRetryHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @SuppressLint("SetTextI18n")
    private void showBalloons() {
        // Works only while the panel is open; a count of 0 hides the balloon, and any other count
        // is shown as text.
        if (slidingPanelShow && slidingPanel != null) {
            TextView balloonText = slidingPanel.findViewById(R.id.messages_balloon);
            if (balloonText == null)
                return;
            int balloon = DataBaseHelper.getInstance().getMessagesBallon();
            if (balloon != 0) {
                balloonText.setVisibility(View.VISIBLE);
                balloonText.setText("" + balloon);
            } else
                balloonText.setVisibility(View.GONE);
        }
    }

    protected final void setClassToBundle(Object object) {
        classToBundle = object;
    }

    /**
     * Marks the intent's task as done for the current object; it does nothing when the screen was
     * not opened with a task.
     */
    protected final void taskExecute() {
        if (task != null)
            DataBaseHelper.getInstance().set_TASK_EXECUTE(task, objectType, objectUUID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 1, a denied result shows a message, closes the screen and ends the
        // process; in the other cases for that code the app is restarted.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            Global.showToast("The program requires permission!");
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            break;
                        }
                    }
                }
                Global.restartApplication();
            }
        }
    }

    /**
     * Покаываем рекламу после загрузки основного конента.
     * Расчитано что все контент активити должен уделываться в самом верху.
     *
     * @param layoutResID id common parent
     */
    @Override
    public void setContentView(int layoutResID) {
        // Ad views are looked up only after the layout is set. The banner is loaded only when ads
        // are enabled in both global flags and the layout has a banner holder.
        super.setContentView(layoutResID);
        mMinedorAd = findViewById(R.id.minedorAd);
        View bannerHolder = findViewById(R.id.admob_banner);
        if (!Global.disableAd && bannerHolder != null && Global.SHOW_AD) {
            bannerHolder.setVisibility(View.VISIBLE);
            loadAd();
        }
    }

    private void loadAd() {
        // Runs after a 33 ms delay. The AdView is created and sized to its holder only on the
        // first call, and later calls, such as retries, reuse it with a new request.
        getWindow().getDecorView().postDelayed(() -> {
            if (mAdViewHolder == null) {
                mAdViewHolder = findViewById(R.id.adview_holder);
                mAdView = new AdView(ActivityPanel.this);
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                mAdViewHolder.addView(mAdView);
                AdSize adSize = AdUtils.getAdSize(ActivityPanel.this, mAdViewHolder);
                mAdView.setAdSize(adSize);
            }
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(mAdListener);
        }, 33);
    }

    private class AdRefreshListener extends AdListener {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            AdUtils.setAdLoadError(false);
            if (mAdView != null)
                mAdView.setVisibility(View.VISIBLE);
            mMinedorAd.setVisibility(View.GONE);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            AdUtils.setAdLoadError(true);
            if (mAdView != null)
                mAdView.setVisibility(View.GONE);
            mMinedorAd.setVisibility(View.VISIBLE);
            mAdRetryHandler.postDelayed(() -> {
                loadAd();
            }, 30000);
        }
    }

    /*
        Sales history controller
     */
    private class SalesHistoryController implements View.OnClickListener {
        private final Tables.O_BASE_INFO_TYPE selection;
        private final int documentType;
        private final String currentDocumentId;

        public SalesHistoryController(Tables.O_BASE_INFO_TYPE selection,
                                      int type,
                                      String uuid) {
            this.selection = selection;
            this.documentType = type;
            currentDocumentId = uuid;
        }

        @Override
        public void onClick(View v) {
            // A dialog that is still showing is dismissed before a new one is built, so at most
            // one is open.
            if (mSalesHistoryDialog != null && mSalesHistoryDialog.isShowing()) {
                mSalesHistoryDialog.dismiss();
                mSalesHistoryDialog = null;
            }
            mSalesHistoryDialog = new SalesHistoryDialog(ActivityPanel.this,
                    selection,
                    documentType);
            mSalesHistoryDialog.setOnSelectListener(new SalesHistoryDialog.OnSelectListener() {
                @Override
                public void onSelect(ArrayList<Tables.O_NOMENCLATURE> noms) {
                    // Choosing items marks the document as modified before handing them to the
                    // subclass.
                    isModified = true;
                    onHistorySelected(noms);
                }
            });
            // In view-only mode the flag is passed on to the dialog.
            mSalesHistoryDialog.setOnlyView(isOnlyView);
            mSalesHistoryDialog.setCurrentDocumentId(currentDocumentId);
            mSalesHistoryDialog.show();
        }
    }
}
