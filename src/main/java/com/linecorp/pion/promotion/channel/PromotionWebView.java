/*
 * Shows one promotion page in a WebView inside a styled frame (header, footer, back and close
 * buttons, a hide checkbox) and acts on what the page asks for. onCreate runs init, setLayout,
 * setTemplateLayout and setWebView in that order: it reads extras and singletons, picks and
 * inflates a layout, binds and styles views, then configures and loads the WebView. The page
 * reaches back through the PIONPRM_ANDROID JavaScript bridge and through custom-scheme URLs caught
 * in PromotionWebViewClient, which open deep links, web links or nested instances of this
 * activity, or close it. A finishing root instance reports its callback key to
 * ActivityRunnableHolder.
 */
package com.linecorp.pion.promotion.channel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.linecorp.pion.promotion.Promotion;
import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.PromotionCallbackError;
import com.linecorp.pion.promotion.data.ActivityRunnableHolder;
import com.linecorp.pion.promotion.database.DBManager;
import com.linecorp.pion.promotion.exception.ConfigurationException;
import com.linecorp.pion.promotion.exception.DBException;
import com.linecorp.pion.promotion.imagecache.ImageCacheManager;
import com.linecorp.pion.promotion.model.Frame;
import com.linecorp.pion.promotion.model.LayoutConfigure;
import com.linecorp.pion.promotion.model.layout.Layout;
import com.linecorp.pion.promotion.network.NetworkManager;
import com.linecorp.pion.promotion.network.model.NeloLog;
import com.linecorp.pion.promotion.network.model.WebViewReq;
import com.linecorp.pion.promotion.ui.CustomConstraintLayout;
import com.linecorp.pion.promotion.ui.WebViewFrameLayout;
import com.linecorp.pion.promotion.util.ImageLoader;
import com.linecorp.pion.promotion.util.LayoutConfigurationManager;
import com.linecorp.pion.promotion.util.LinkActionManager;
import com.linecorp.pion.promotion.util.LocalizationHelper;
import com.linecorp.pion.promotion.util.PionPRWebUIEventHandlerManager;
import com.linecorp.pion.promotion.util.PromotionCache;
import com.linecorp.pion.promotion.util.UITools;
import com.linecorp.pion.promotion.util.Validator;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances started from inside another instance carry isDerived=true, so only the first one in a
 * chain reports completion in onDestroy.
 */
public class PromotionWebView extends Activity {
    private static final String TAG = "PION_WebView";

    /**
     * Set to this in init; used as the context for dialogs, image loading, deep links and the
     * child WebView made in onCreateWindow.
     */
    private Context mContext;

    private WebView mWebView;
    /**
     * Created in init and destroyed in onDestroy, but only when the activity is finishing and
     * mWebView is still non-null.
     */
    private ImageCacheManager imageCache;

    /**
     * Bound by name in initTemplate. For BOARD the footer is then set to null; for POSTER the
     * header, title text, title image and back button are. These nulls are still passed to
     * LayoutConfigurationManager in setTemplateLayout and setHeader.
     */
    WebViewFrameLayout mWebviewLayout;
    CustomConstraintLayout mHeaderLayout;
    CustomConstraintLayout mFooterLayout;
    CustomConstraintLayout mFrameLayout;
    ConstraintLayout mWindowLayout;
    CheckBox mCheckBox;
    ImageView mHeaderTitleImage;
    TextView mHeaderText;
    ProgressBar mProgressBar;
    ImageButton mBackButton;
    ImageButton mCloseButton;

    private PromotionCache mCache;
    private LayoutConfigurationManager layoutConfigurationManager;
    private DBManager mDBManager;

    /**
     * Parsed from mFrameJson in setLayout; stays null if the JSON fails to parse, which
     * setHeaderText checks before reading the title.
     */
    private Frame frame;
    private UITools tool;


    private String mTemplateType;
    /**
     * Resolved in setLayout from mFrameType, or from mTemplateType when no frame type was given;
     * it drives layout choice and which views initTemplate drops.
     */
    private Promotion.FrameType mLayoutType;
    /**
     * Arrives as free text from the intent, and setLayout overwrites it with the enum name so that
     * setTemplateLayout can pass it to FrameType.valueOf.
     */
    private String mFrameType;
    private int mLayoutId;
    private String mTrigger;
    private String mPromotionId;
    private String mFrameJson;

    /**
     * Three states: null means no request, true means finish on the next onResume, false means
     * stay open. The two openDeeplink overloads set it; onResume resets it to null once acted on.
     */
    private Boolean mCloseCurrentWindow;
    /**
     * True only for instances launched by openTemplateLinkOnNewActivity; such instances skip the
     * ActivityRunnableHolder completion call in onDestroy.
     */
    boolean mIsDerived = false;
    /**
     * Mirrors the checkbox; doBeforeFinishActivity writes it to DBManager as the hide flag for
     * this trigger and promotion.
     */
    private boolean mCheckboxIsChecked = false;
    /**
     * Stays -1 when the launching intent has no callback_key, as happens for derived instances.
     */
    int mCallbackKey = -1;

    /**
     * May be null; every dialog path then falls back to this class's own dialogAlert,
     * dialogConfirm or dialogPrompt.
     */
    WebUIEventHandler pionPRWebUIEventHandler;

    /**
     * The last URL routed by shouldOverrideUrlLoading. A second request for the same URL is
     * dropped and logged until this is cleared, which happens 500 ms after a pass-through load and
     * in onResume.
     */
    String urlLoading = "";

    int historyCount = 0;
    /**
     * Holds the request used to build the page URL; openTemplateLinkOnNewActivity sets its
     * templateId before passing it to the child instance.
     */
    WebViewReq mWebViewReq;


    /**
     * Order matters: init fills tool and the intent fields that setLayout needs, setLayout sets
     * the content view that initTemplate searches, and initTemplate assigns mWebView before
     * setWebView uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the promotion manager is not initialized, the activity closes at once, before any
        // view or WebView is created.
        if (!PromotionManager.sharedInstance().isInitialized()) {
            finish();
            return;
        }

        // A ConfigurationException from init also ends the activity, and the layout and WebView
        // steps below are skipped.
        try {
            init(savedInstanceState);
        } catch (ConfigurationException configurationException) {
            Log.e(TAG, "ConfigurationException : " + configurationException.getMessage());
            finish();
            return;
        }

        // Replaces the tinted window background set in init, so only the layout's own backgrounds
        // are visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setLayout();
        setTemplateLayout();
        setWebView();
    }


    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0); // disable transition animation
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null check has to come first, because comparing a null Boolean to true would unbox
        // it and throw NullPointerException.
        if (mCloseCurrentWindow != null && mCloseCurrentWindow == true) {
            // Finishing is posted to the WebView's queue rather than done inline, and the flag
            // goes back to null so the close happens once only.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mCloseCurrentWindow = null;
                    finish();
                }
            });
        }

        // Clears the duplicate-URL guard so a link tapped before leaving, such as a deep link, can
        // be tapped again after coming back.
        urlLoading = "";
    }

    /**
     * Collects singletons and a UITools helper, creates DBManager if none exists yet, locks
     * orientation, sets window features and reads the launch extras.
     */
    private void init(Bundle savedInstanceState) throws ConfigurationException {
        mContext = this;
        pionPRWebUIEventHandler = PionPRWebUIEventHandlerManager.getHandler();
        mCache = PromotionCache.getInstance();
        mDBManager = DBManager.getInstance();

        tool = new UITools(mContext);

        imageCache = ImageCacheManager.createInstance(mContext);

        if (mDBManager == null) {
            mDBManager = DBManager.createInstance(mContext);
        }

        // PORTRAIT maps to sensor portrait and LANDSCAPE to sensor landscape; any other
        // orientation leaves the system default. Per the logged text, the IllegalStateException is
        // tied to non-opaque full-screen activities on some target SDKs.
        if (mCache.getOrientation() == Promotion.Orientation.PORTRAIT) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            } catch (IllegalStateException e) {
                Log.w(TAG, "This targetSDK doesn't support setRequestOrientation. if Acitivty is fullscreen not opaque. : " + e.getMessage());
            }
        } else if (mCache.getOrientation() == Promotion.Orientation.LANDSCAPE) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } catch (IllegalStateException e) {
                Log.w(TAG, "This targetSDK doesn't support setRequestOrientation. if Acitivty is fullscreen not opaque. :" + e.getMessage());
            }
        }

        // requestFeature must run before setContentView, which happens later in setLayout; the
        // platform throws if a feature is requested after content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));

        // Sets the window hardware-acceleration flag on API 18 and up, which
        // hasHardwareAcceleration later reads to choose the WebView layer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Remote WebView debugging is turned on only for debuggable builds, and only on API 19 and
        // up where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // Reads the extras that onSaveInstanceState stored under "bundle". The intent extras below
        // are read afterwards and take precedence for the same fields.
        if (savedInstanceState != null) {
            Bundle savedInstanceStateBundle = savedInstanceState.getBundle("bundle");
            mWebViewReq = savedInstanceStateBundle.getParcelable("webviewRequest");
            mTrigger = savedInstanceStateBundle.getString("trigger");
            mPromotionId = savedInstanceStateBundle.getString("promotionId");
            mFrameJson = savedInstanceStateBundle.getString("frameJson");
            mFrameType = savedInstanceStateBundle.getString("frameType");
            mTemplateType = savedInstanceStateBundle.getString("templateType");
        }

        Intent intent = getIntent();
        // The launching intent must carry webviewRequestBundle; getParcelable is called on it with
        // no null check.
        Bundle webviewRequestBundle = intent.getBundleExtra("webviewRequestBundle");
        mWebViewReq = webviewRequestBundle.getParcelable("webviewRequest");
        mTrigger = intent.getStringExtra("trigger");
        mPromotionId = intent.getStringExtra("promotionId");
        mFrameJson = intent.getStringExtra("frameJson");
        mFrameType = intent.getStringExtra("frameType");
        mTemplateType = intent.getStringExtra("templateType");
        // isDerived defaults to false and callback_key to -1 when absent.
        mIsDerived = intent.getBooleanExtra("isDerived", false);
        mCallbackKey = intent.getIntExtra("callback_key", -1);

        // initConfig must run here, before setTemplateLayout asks the manager for its layout
        // configuration.
        this.layoutConfigurationManager = LayoutConfigurationManager.sharedInstance();
        this.layoutConfigurationManager.initConfig(mContext);

    }

    /**
     * Parses the frame, resolves the layout type and inflates the matching layout resource as the
     * content view.
     */
    private void setLayout() {
        try {
            // On a JSON error the frame stays null and the rest of setup continues; the header
            // then keeps its text from the layout resource.
            this.frame = new Frame(mFrameJson);
        } catch (JSONException jsonException) {
            Log.e(TAG, "Parsing Frame: " + jsonException);
        }

        // With no frame type, a BANNER_LIST template gives BOARD and any other template gives
        // POSTER; mTemplateType must then be non-null. For example, frameType "" and templateType
        // "banner_list" give BOARD. A given frame type must match one of the three names, ignoring
        // case.
        if (TextUtils.isEmpty(mFrameType)) {
            if (mTemplateType.equalsIgnoreCase(Promotion.TemplateType.BANNER_LIST.toString())) {
                mLayoutType = Promotion.FrameType.BOARD;
            } else {
                mLayoutType = Promotion.FrameType.POSTER;
            }
        } else if (mFrameType.equalsIgnoreCase(Promotion.FrameType.BOARD.toString())) {
            mLayoutType = Promotion.FrameType.BOARD;
        } else if (mFrameType.equalsIgnoreCase(Promotion.FrameType.POSTER.toString())) {
            mLayoutType = Promotion.FrameType.POSTER;
        } else if (mFrameType.equalsIgnoreCase(Promotion.FrameType.FULL_BOARD.toString())) {
            mLayoutType = Promotion.FrameType.FULL_BOARD;
        }
        // Normalizes case: "poster" becomes "POSTER", so the later valueOf and equalsIgnoreCase
        // checks see a real enum name.
        mFrameType = mLayoutType.name();

        // The layout resource depends on both the frame type and the cached orientation, so each
        // pair can have its own XML.
        mLayoutId = tool.getLayoutId(mLayoutType, mCache.getOrientation());

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout's root view takes its layout params from
        // setContentView.
        setContentView(inflater.inflate(getResources().getLayout(mLayoutId), null));
    }

    private void setWebView() {
        // The page URL is built from the cached phase and the request parcel taken from the
        // intent.
        String url = NetworkManager.getInstance().getWebViewUrl(mContext, mCache.getPhase(), mWebViewReq);


        // The client is installed before loadUrl so the very first navigation already goes through
        // the custom-scheme routing.
        mWebView.setWebViewClient(new PromotionWebViewClient());

        setWebViewOption(mWebView);
        mWebView.loadUrl(url);
        // Returning true consumes long presses, which suppresses the WebView's default
        // text-selection and context behavior.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        mWebView.setLongClickable(false);
        mWebView.setClickable(true);


        // Appends an SDK token to the default user agent so the server can tell requests come from
        // this screen.
        String userAgent = mWebView.getSettings().getUserAgentString();

        String pionPrmUserAgent = userAgent + " PionPRM/1.4.16";

        mWebView.getSettings().setUserAgentString(pionPrmUserAgent);

        Log.i(TAG, "WebView: " + mWebView.getSettings().getUserAgentString());

    }

    /**
     * Only overrides the layout's title when a frame was parsed and its title text is non-empty.
     */
    private void setHeaderText() {
        if (frame != null && !frame.getTitleText().isEmpty()) {
            this.mHeaderText.setText(frame.getTitleText());
        }
    }

    /**
     * Looks up every view by resource name through tool.getId, then drops references to parts the
     * current layout type does not use.
     */
    private void initTemplate() {

        this.mWebView = findViewById(tool.getId("promotion_webview"));
        this.mWindowLayout = findViewById(tool.getId("promotion_window"));
        this.mFrameLayout = findViewById(tool.getId("promotion_frame"));
        this.mHeaderLayout = findViewById(tool.getId("promotion_header"));
        this.mWebviewLayout = findViewById(tool.getId("promotion_webview_framelayout"));
        this.mFooterLayout = findViewById(tool.getId("promotion_footer"));
        this.mHeaderText = findViewById(tool.getId("promotion_header_text"));
        this.mHeaderTitleImage = findViewById(tool.getId("promotion_header_title_image"));
        this.mCloseButton = findViewById(tool.getId("promotion_btn_close"));
        this.mBackButton = findViewById(tool.getId("promotion_btn_back"));
        this.mCheckBox = findViewById(tool.getId("promotion_checkbox"));
        this.mProgressBar = findViewById(tool.getId("promotion_progressBar"));

        // FULL_BOARD keeps every view; BOARD has no footer; POSTER has no header, title or back
        // button, so later null checks skip them.
        if (mLayoutType == Promotion.FrameType.BOARD) {
            this.mFooterLayout = null;
        } else if (mLayoutType == Promotion.FrameType.POSTER) {
            this.mHeaderLayout = null;
            this.mHeaderText = null;
            this.mHeaderTitleImage = null;
            this.mBackButton = null;
        }
    }


    /**
     * Applies the configured Layout for the resolved frame type to each view, then sets checkbox
     * text and style, wires listeners and styles the header.
     */
    private void setTemplateLayout() {
        initTemplate();

        // valueOf relies on setLayout having normalized mFrameType to an exact enum name; a
        // lower-case value would throw IllegalArgumentException.
        final Layout layout = this.layoutConfigurationManager.getLayoutConfigure().getLayout(Promotion.FrameType.valueOf(this.mFrameType));

        if (this.mFrameType.equalsIgnoreCase(Promotion.FrameType.FULL_BOARD.toString())) {
            // Only FULL_BOARD gets an outer margin on every side of the frame; BOARD and POSTER
            // get padding alone.
            this.layoutConfigurationManager.setMargin(this.mFrameLayout, layout.getRoot(), LayoutConfigurationManager.Direction.ALL);
            this.layoutConfigurationManager.setPadding(this.mFrameLayout, layout.getRoot());

            // A header height of 0 counts as unset and is replaced by
            // LayoutConfigure.HEADER_HEIGHT before setHeader sizes the header.
            if(layout.getHeader().getHeight() == 0) {
                layout.getHeader().setHeight(LayoutConfigure.HEADER_HEIGHT);
            }

        } else if (this.mFrameType.equalsIgnoreCase(Promotion.FrameType.BOARD.toString())) {
            this.layoutConfigurationManager.setPadding(this.mFrameLayout, layout.getRoot());

            if(layout.getHeader().getHeight() == 0) {
                layout.getHeader().setHeight(LayoutConfigure.HEADER_HEIGHT);
            }

        } else if (this.mFrameType.equalsIgnoreCase(Promotion.FrameType.POSTER.toString())) {
            this.layoutConfigurationManager.setPadding(this.mFrameLayout, layout.getRoot());
            // POSTER has no header, so the close button gets a top margin here in addition to the
            // right margin set below.
            this.layoutConfigurationManager.setMargin(this.mCloseButton, layout.getCloseButton(), LayoutConfigurationManager.Direction.TOP);
        }

        this.layoutConfigurationManager.setBackgroundColor(this.mContext, this.mWindowLayout, layout.getWindow());
        this.layoutConfigurationManager.setBackgroundColor(this.mContext, this.mFrameLayout, layout.getRoot());
        this.layoutConfigurationManager.setBackgroundImage(this.mContext, this.mFrameLayout, layout.getRoot());
        this.layoutConfigurationManager.setCornerWithBorder(this.mFrameLayout, layout.getRoot());

        // For BOARD mFooterLayout is null at this point, and these footer calls receive that null
        // as-is.
        this.layoutConfigurationManager.setSize(this.mFooterLayout, layout.getFooter(), LayoutConfigurationManager.SizeType.HEIGHT);
        this.layoutConfigurationManager.setBackgroundColor(this.mContext, this.mFooterLayout, layout.getFooter());
        this.layoutConfigurationManager.setBackgroundImage(this.mContext, this.mFooterLayout, layout.getFooter());
        this.layoutConfigurationManager.setPadding(this.mFooterLayout, layout.getFooter());
        this.layoutConfigurationManager.setMargin(this.mFooterLayout, layout.getFooter(), LayoutConfigurationManager.Direction.ALL);
        this.layoutConfigurationManager.setCornerWithBorder(this.mFooterLayout, layout.getFooter());

        // For POSTER mBackButton is null, yet the back button's image, margin and size calls still
        // run with it.
        this.layoutConfigurationManager.setImage(this.mContext, this.mBackButton, layout.getBackButton().getImage());
        this.layoutConfigurationManager.setImage(this.mContext, this.mCloseButton, layout.getCloseButton().getImage());
        this.layoutConfigurationManager.setMargin(this.mBackButton, layout.getBackButton(), LayoutConfigurationManager.Direction.LEFT);
        this.layoutConfigurationManager.setMargin(this.mCloseButton, layout.getCloseButton(), LayoutConfigurationManager.Direction.RIGHT);

        this.layoutConfigurationManager.setMargin(this.mCheckBox,layout.getShowCheckbox(), LayoutConfigurationManager.Direction.LEFT );

        this.layoutConfigurationManager.setCornerWithBorder(this.mWebviewLayout, layout.getWebView());
        this.layoutConfigurationManager.setPadding(this.mWebviewLayout, layout.getWebView());
        this.layoutConfigurationManager.setMargin(this.mWebviewLayout, layout.getWebView(), LayoutConfigurationManager.Direction.ALL);
        this.layoutConfigurationManager.setBackgroundColor(this.mContext, this.mWebviewLayout, layout.getWebView());
        this.layoutConfigurationManager.setBackgroundImage(this.mContext, this.mWebviewLayout, layout.getWebView());

        layoutConfigurationManager.setSize(mBackButton, layout.getBackButton(), LayoutConfigurationManager.SizeType.BOTH);
        layoutConfigurationManager.setSize(mCloseButton, layout.getCloseButton(), LayoutConfigurationManager.SizeType.BOTH);

        // Header styling runs after the buttons; for POSTER mHeaderLayout is null and the title
        // block in setHeader is skipped.
        setHeader(layout);

        if (mCheckBox != null) {
            String langCode = mCache.getLangCode(mContext);
            // The label comes from LocalizationHelper using the cached language code, not from the
            // layout configuration.
            mCheckBox.setText(LocalizationHelper.CheckBoxTitle(langCode));

            if (layout.getShowCheckbox().getTextSize() != null) {
                mCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, layout.getShowCheckbox().getTextSize());
            }

            // Only "bold", "italic" and "bold_italic" change the typeface; any other value keeps
            // the default.
            if (layout.getShowCheckbox().getTextStyle() != null) {
                if (layout.getShowCheckbox().getTextStyle().equals("bold")) {
                    mCheckBox.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else if (layout.getShowCheckbox().getTextStyle().equals("italic")) {
                    mCheckBox.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                } else if (layout.getShowCheckbox().getTextStyle().equals("bold_italic")) {
                    mCheckBox.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                }
            }

            if (layout.getShowCheckbox().getUncheckedImage() != null) {
                mCheckBox.setButtonDrawable(ImageLoader.loadFromDrawable(mContext, layout.getShowCheckbox().getUncheckedImage()));
            }

            // An empty or missing text color falls back to a fixed light-gray color.
            if (!TextUtils.isEmpty(layout.getShowCheckbox().getTextColor())) {
                mCheckBox.setTextColor(Color.parseColor(layout.getShowCheckbox().getTextColor()));
            } else {
                mCheckBox.setTextColor(Color.parseColor("#b3b3b3"));
            }
            mCheckBox.invalidate();
            // Checking the box hides this promotion and closes the screen at once; unchecking only
            // clears the flag. When the DB write throws, setChecked reverts the box, which calls
            // this listener again with the opposite value.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    mCheckboxIsChecked = isChecked;
                    if (isChecked) {
                        try {
                            mDBManager.updateWebViewHide(mTrigger, mPromotionId, true);
                            if (layout.getShowCheckbox() != null && layout.getShowCheckbox().getCheckedImage() != null) {
                                compoundButton.setButtonDrawable(ImageLoader.loadFromDrawable(mContext, layout.getShowCheckbox().getCheckedImage()));
                            }
                            // mCheckboxIsChecked is already true here, so doBeforeFinishActivity
                            // writes the same hide=true value a second time.
                            doBeforeFinishActivity();
                            finish();
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            // The failed check is undone and the activity still finishes; the
                            // re-entered unchecked branch writes hide=false first.
                            compoundButton.setChecked(false);
                            finish();
                        }
                    } else {
                        try {
                            mDBManager.updateWebViewHide(mTrigger, mPromotionId, false);
                            if (layout.getShowCheckbox() != null && layout.getShowCheckbox().getUncheckedImage() != null) {
                                compoundButton.setButtonDrawable(ImageLoader.loadFromDrawable(mContext, layout.getShowCheckbox().getUncheckedImage()));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            compoundButton.setChecked(true);
                        }
                    }
                }
            });
        }

        // Back navigates inside the WebView's own history; the button is absent for POSTER.
        if (mBackButton != null) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBackAction(mWebView);
                }
            });
        }

        // The close button saves the checkbox state before finishing, just as the in-page close
        // paths do.
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doBeforeFinishActivity();
                    finish();
                }
            });
        }
    }

    /**
     * Sizes and styles the header container, then the title text color, size, style and the title
     * image, but only when a title view exists.
     */
    private void setHeader(final Layout layout) {
        this.layoutConfigurationManager.setCornerWithBorder(this.mHeaderLayout, layout.getHeader());
        this.layoutConfigurationManager.setSize(this.mHeaderLayout, layout.getHeader(), LayoutConfigurationManager.SizeType.HEIGHT);
        this.layoutConfigurationManager.setBackgroundColor(this.mContext, this.mHeaderLayout, layout.getHeader());
        this.layoutConfigurationManager.setMargin(this.mHeaderLayout, layout.getHeader(), LayoutConfigurationManager.Direction.ALL);
        this.layoutConfigurationManager.setPadding(this.mHeaderLayout, layout.getHeader());

        if (mHeaderText != null) {
            setHeaderText();

            if (layout.getTitleLabel().getTextSize() != null) {
                mHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, layout.getTitleLabel().getTextSize());
            }

            if (layout.getTitleLabel().getTextStyle() != null) {
                if (layout.getTitleLabel().getTextStyle().equals("bold")) {
                    mHeaderText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                } else if (layout.getTitleLabel().getTextStyle().equals("italic")) {
                    mHeaderText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                } else if (layout.getTitleLabel().getTextStyle().equals("bold_italic")) {
                    mHeaderText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                }
            }

            // Without a configured color the title is drawn white.
            if (!TextUtils.isEmpty(layout.getTitleLabel().getTextColor())) {
                mHeaderText.setTextColor(Color.parseColor(layout.getTitleLabel().getTextColor()));
            } else {
                mHeaderText.setTextColor(Color.parseColor("#FFFFFFFF"));
            }

            this.layoutConfigurationManager.setImage(this.mContext, this.mHeaderTitleImage, layout.getTitleImage().getImage());
        }
    }

    /**
     * Turns on DOM storage and the WebView application cache in the app's cache directory.
     */
    private void enableWebviewCache() {
        WebSettings settings = mWebView.getSettings();
        settings.setDomStorageEnabled(true);

        // 8 * 1024 * 1024 = 8,388,608 bytes as the application cache limit.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);

        File cacheDir = getCacheDir();

        // The cache directory is created if it is missing, so setAppCachePath always gets an
        // existing folder.
        if(!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        settings.setAppCachePath(cacheDir.getPath());

        settings.setAllowFileAccess(true);

        settings.setAppCacheEnabled(true);

        // LOAD_DEFAULT uses cached resources while they are valid and the network otherwise.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Target of the bridge's "external-link" message; the url goes first and the fallback is tried
     * only if it fails.
     */
    private void executeExternalLink(String url, String fallbackUrl, JSONObject options) throws JSONException {
        openDeeplink(url, fallbackUrl, options);
    }

    /**
     * Posted to the WebView's thread because bridge methods run on a background thread, not the UI
     * thread. When mWebView is already null after onDestroy, nothing happens.
     */
    private void closeWindow() {
        if (mWebView == null) {
            return;
        }

        mWebView.post(new Runnable() {
            @Override
            public void run() {
                doBeforeFinishActivity();
                finish();
            }
        });
    }

    /**
     * Target of the bridge's "open-window" message; the frame type and frame JSON come from the
     * message's "frame" and "options" fields.
     */
    private void openWindow(String url, String frameType, String frameJson) {
        this.openTemplateLinkOnNewActivity(url, frameType, frameJson);
    }

    /**
     * Posted to the UI thread for the same reason as closeWindow. The custom handler's dialog
     * wins; otherwise the built-in alert is used, with no JsResult, so OK just dismisses.
     */
    private void showEventDialog(final String event, final String message) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = null;

                if (pionPRWebUIEventHandler != null) {
                    Dialog eventDialog = pionPRWebUIEventHandler.dialogAlert(mContext, message, event, null);

                    if (eventDialog != null) {
                        dialog = eventDialog;
                    }
                }

                if (dialog == null) {
                    dialog = dialogAlert(message, event, null);
                }

                dialog.show();
            }
        });
    }

    /**
     * Returns true when either the window flags or the activity's manifest entry enable hardware
     * acceleration; a lookup failure for this activity is logged and counts as false.
     */
    public boolean hasHardwareAcceleration(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            if ((window.getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0) {
                return true;
            }
        }

        try {
            if ((activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags
                    & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Chrome", "getActivityInfo(self) should not fail");
        }

        return false;
    }


    /**
     * Fits the page to the screen width, enables JavaScript and multiple windows, turns off zoom
     * and scrollbars, and installs the JS bridge and chrome client.
     */
    private void setWebViewOption(WebView webView) {
        WebSettings settings = webView.getSettings();

        // An initial scale of 1 together with overview mode and a wide viewport makes the page
        // zoom out to fit its full width.
        webView.setInitialScale(1);
        // Multiple-window support is what makes the WebView call onCreateWindow below for
        // window.open or target=_blank.
        settings.setSupportMultipleWindows(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        enableWebviewCache();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        // API 19 exactly gets LAYER_TYPE_NONE; API 18 and up with acceleration gets HARDWARE;
        // everything else SOFTWARE. Since init sets the window flag on API 18 and up, an API 21
        // device normally gets HARDWARE and an API 16 device SOFTWARE.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && hasHardwareAcceleration(PromotionWebView.this)) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // A transparent WebView lets the frame and window backgrounds set by
        // LayoutConfigurationManager show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollbarFadingEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The page calls PIONPRM_ANDROID.postMessage with a JSON string whose "type" selects the
        // action. optString returns "" for missing keys, so a message without a type lands in the
        // default branch. Text that is not valid JSON throws JSONException out of the method.
        webView.addJavascriptInterface(new PionPrmAndroidWebInterface(this) {
            @JavascriptInterface
            @Override
            public void postMessage(String message) throws JSONException {
                JSONObject jsObject = new JSONObject(message);
                String type = jsObject.optString("type");

                switch (type) {
                    case "external-link":
                        executeExternalLink(
                                jsObject.optString("url"),
                                jsObject.optString("fallback"),
                                jsObject.optJSONObject("options"));
                        break;

                    // For example, {"type":"close-window"} saves the checkbox state and finishes
                    // this activity.
                    case "close-window":
                        closeWindow();
                        break;

                    case "open-window":
                        openWindow(
                                jsObject.optString("url"),
                                jsObject.optString("frame"),
                                jsObject.optString("options"));
                        break;

                    case "show-event-dialog":
                        showEventDialog(
                                jsObject.optString("event"),
                                jsObject.optString("message"));
                        break;

                    default:
                        Log.w("PIONPRM_ANDROID", "unknown type : " + type);
                        break;
                }
            }
        }, "PIONPRM_ANDROID");


        // Each JS dialog prefers the custom event handler's Dialog and falls back to this class's
        // own builder; returning true tells the WebView the app shows the dialog.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The new WebView is added inside the current one and handed back through the
                // transport; it gets none of the settings or clients configured here.
                WebView newWebView = new WebView(mContext);

                view.addView(newWebView);

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                transport.setWebView(newWebView);

                // sendToTarget delivers the transport back to the WebView, which then loads the
                // popup's content into newWebView.
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Dialog dialog = null;

                if (pionPRWebUIEventHandler != null) {
                    // The JsResult must end up confirmed or cancelled, otherwise the page's alert
                    // call stays blocked; dialogAlert confirms it on OK.
                    Dialog eventDialog = pionPRWebUIEventHandler.dialogAlert(mContext, message, "PRMWEB_0001", result);

                    if (eventDialog != null) {
                        dialog = eventDialog;
                    }
                }

                if (dialog == null) {
                    dialog = dialogAlert(message, "PRMWEB_0001", result);
                }

                dialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Dialog dialog = null;

                if (pionPRWebUIEventHandler != null) {
                    // For a JS confirm, the built-in dialog confirms on Yes and cancels on No,
                    // which the page sees as true or false.
                    Dialog eventDialog = pionPRWebUIEventHandler.dialogConfirm(mContext, message, "PRMWEB_0002", result);

                    if (eventDialog != null) {
                        dialog = eventDialog;
                    }
                }

                if (dialog == null) {
                    dialog = dialogConfirm(message, "PRMWEB_0002", result);
                }

                dialog.show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Dialog dialog = null;

                if (pionPRWebUIEventHandler != null) {
                    // The built-in prompt returns the text typed into its EditText when OK is
                    // pressed.
                    Dialog eventDialog = pionPRWebUIEventHandler.dialogPrompt(mContext, message, "PRMWEB_0003", result);

                    if (eventDialog != null) {
                        dialog = eventDialog;
                    }
                }

                if (dialog == null) {
                    dialog = dialogPrompt(message, "PRMWEB_0003", result);
                }

                dialog.show();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat at debug level; returning true stops the
                // WebView from logging it again.
                Log.d(TAG, String.format("onConsoleMessage: [%s]%s(%s  --  %s)", consoleMessage.messageLevel(), consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber()));
                return true;
            }

        });
    }


    /**
     * Launches a derived instance in a new task with the given frame. The templateId comes from
     * the url's query string and is written into this instance's own request. No templateType or
     * callback_key is passed, so the child needs a non-empty frameType and gets key -1.
     */
    private void openTemplateLinkOnNewActivity(String url, String frameType, String frameJson) {
        Uri uri = Uri.parse(url);

        // A url without templateId sets the request's templateId to null.
        mWebViewReq.setTemplateId(uri.getQueryParameter("templateId"));

        Bundle bundle = new Bundle();
        bundle.putParcelable("webviewRequest", mWebViewReq);

        Intent intent = new Intent(this, PromotionWebView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("webviewRequestBundle", bundle);
        intent.putExtra("trigger", mTrigger);
        intent.putExtra("promotionId", mPromotionId);
        intent.putExtra("frameJson", frameJson);
        intent.putExtra("frameType", frameType);
        intent.putExtra("isDerived", true);
        startActivity(intent);
    }

    /**
     * Variant used for template links caught in URL loading; frame type and frame JSON come from
     * the link's query parameters.
     */
    private void openTemplateLinkOnNewActivity(Uri uri) {
        mWebViewReq.setTemplateId(uri.getQueryParameter("templateId"));

        Bundle bundle = new Bundle();
        bundle.putParcelable("webviewRequest", mWebViewReq);

        Intent intent = new Intent(this, PromotionWebView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("webviewRequestBundle", bundle);
        intent.putExtra("trigger", mTrigger);
        intent.putExtra("promotionId", mPromotionId);
        // getQueryParameter already decodes once and Uri.decode decodes again, so "%2522" becomes
        // "%22" and then a double quote.
        intent.putExtra("frameJson", Uri.decode(uri.getQueryParameter("frame")));
        intent.putExtra("frameType", uri.getQueryParameter("frameType"));
        intent.putExtra("isDerived", true);
        startActivity(intent);
    }

    /**
     * Opens the link with ACTION_VIEW for whatever app handles it; null or empty links are
     * ignored.
     */
    private void openWeblinkOnNewActivity(String url) {
        if (Validator.includeNullObjectOrEmptyString(url)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);

    }

    /**
     * Reads closeCurrentWindow from options: any value is turned to text and parsed by
     * Boolean.valueOf, so only "true" (any case) gives true. Absent means true; JSON false or
     * "yes" give false. With null options the earlier setting is kept.
     */
    private void openDeeplink(String url, String fallbackUrl, JSONObject options) throws JSONException {
        if (options != null) {
            Object isCloseCurrentWindowObject = options.opt("closeCurrentWindow");
            String isCloseCurrentWindow = null;
            if (isCloseCurrentWindowObject != null) {
                isCloseCurrentWindow = isCloseCurrentWindowObject.toString();
            }

            if (isCloseCurrentWindow == null) {
                isCloseCurrentWindow = "true";
            }

            mCloseCurrentWindow = Boolean.valueOf(isCloseCurrentWindow);
        }

        // The fallback is tried only when the primary link is empty or fails to open; its own
        // result is ignored.
        boolean result = openDeeplinkInternal(mContext, url);

        if (!result) {
            openDeeplinkInternal(mContext, fallbackUrl);
        }
    }

    /**
     * Link form of openDeeplink: the target, the store fallback and closeCurrentWindow all come
     * from query parameters, with closeCurrentWindow defaulting to "true".
     */
    private void openDeeplink(String url) {
        Uri uri = Uri.parse(url);

        String androidUrl = uri.getQueryParameter("androidScheme");
        String playstoreUrl = uri.getQueryParameter("googleplayUrl");
        String isCloseCurrentWindow = uri.getQueryParameter("closeCurrentWindow");

        if (isCloseCurrentWindow == null) {
            isCloseCurrentWindow = "true";
        }

        mCloseCurrentWindow = Boolean.valueOf(isCloseCurrentWindow);

        boolean result = openDeeplinkInternal(mContext, androidUrl);

        if (!result) {
            openDeeplinkInternal(mContext, playstoreUrl);
        }
    }

    /**
     * Returns false for a null or empty url or when LinkActionManager.openDeeplink throws; any
     * exception is logged at info level and swallowed.
     */
    private boolean openDeeplinkInternal(Context context, String url) {
        if (Validator.includeNullObjectOrEmptyString(url)) {
            return false;
        }

        boolean result = false;

        try {
            LinkActionManager.openDeeplink(context, url);
            result = true;
        } catch (Exception exception) {
            Log.i("PromotionWebView", "unable to open deeplink with url: " + url + " : " + exception.getMessage());
        }

        return result;
    }

    /**
     * Does nothing at the start of history, so pressing back there leaves the activity open.
     */
    private void goBackAction(WebView webView) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Writes the current checkbox state as the hide flag for this trigger and promotion; a
     * DBException is logged and the caller still goes on to finish.
     */
    private void doBeforeFinishActivity() {
        if (mCheckboxIsChecked) {
            try {
                mDBManager.updateWebViewHide(mTrigger, mPromotionId, true);

            } catch (DBException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            try {
                mDBManager.updateWebViewHide(mTrigger, mPromotionId, false);
            } catch (DBException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void updateBackButtonVisibility(boolean visible) {
        if(mBackButton == null) {
            return;
        }

        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
        // as history changes.
        mBackButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Back with WebView history goes back a page and is consumed. Every other case, including any
     * non-back key, saves the checkbox state first and then uses default handling, where back
     * finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            goBackAction(mWebView);
            return true;
        }

        doBeforeFinishActivity();
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cleanup runs only when the activity is really finishing, not when it is destroyed for a
     * configuration change.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            // Only a root instance completes its callback; derived ones keep the -1 key and never
            // call this.
            if (mIsDerived == false) {
                ActivityRunnableHolder.getInstance().completed(mCallbackKey);
            }

            // mWebView is set to null after destroy so later posts such as closeWindow become
            // no-ops.
            if (mWebView != null) {
                imageCache.destroy();
                mWebView.destroy();
                mWebView = null;
            }
        }

        super.onDestroy();
    }

    /**
     * Saves all launch extras under "bundle", which init reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("bundle", getIntent().getExtras());
    }

    /**
     * Reports load errors, keeps the back button in step with history, reveals the frame when a
     * page finishes and routes custom-scheme links.
     */
    private class PromotionWebViewClient extends WebViewClient {
        private static final String TAG = "PromotionWebViewClient";

        public PromotionWebViewClient() {
            super();
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            // On API 23 and up the platform's default for this overload forwards main-frame errors
            // to the older onReceivedError below, so such errors reach both methods.
            super.onReceivedError(webView, request, error);

            // Only API 23 and up report from this overload; older versions are handled by the
            // legacy onReceivedError.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return;
            }

            updateBackButtonVisibility(webView.canGoBack());

            String logMessage = " ( PromotionWebViewClient onReceivedError " + error.getErrorCode() + ", " + error.getDescription() + ", " + request.getUrl() + " )";

            Log.e(TAG, logMessage);

            NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(),
                    NeloLog.Level.ERROR.toString(), PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.CODE,
                    PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.MESSAGE + logMessage, null);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            String logMessage = "( PromotionWebViewClient onReceivedHttpError " + errorResponse.getStatusCode() + ", " + errorResponse.getReasonPhrase() + ", " + request.getUrl() + " ) ";

            updateBackButtonVisibility(view.canGoBack());

            // Failed favicon.ico requests still update the back button but are neither logged nor
            // reported.
            if (!request.getUrl().toString().contains("favicon.ico")) {
                Log.e(TAG, logMessage);

                NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(),
                        mCache.getNeloLog(), NeloLog.Level.ERROR.toString(),
                        PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.CODE, PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.MESSAGE + logMessage, null);
            }
        }

        /**
         * Older callback carrying only an error code, description and URL; it reports through the
         * same sendNeloLog path.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);

            String logMessage = " ( PromotionWebViewClient onReceivedError " + errorCode + ", " + description + ", " + failingUrl + " ) ";

            Log.e(TAG, logMessage);

            updateBackButtonVisibility(webView.canGoBack());

            NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(),
                    NeloLog.Level.ERROR.toString(), PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.CODE,
                    PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.MESSAGE + logMessage, null);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);

            // reject pages whose certificate fails validation
            if(handler != null) {
                handler.cancel();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(PromotionWebView.this);
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " Do you want to continue anyway?";
            builder.setTitle("SSL Certificate Error").setMessage(message)
                    .setPositiveButton("continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                            finish();
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    handler.cancel();
                    finish();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // The WebView is shown as soon as any page starts loading.
            webView.setVisibility(View.VISIBLE);
            updateBackButtonVisibility(webView.canGoBack());
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // The frame is revealed only once a page finishes, and the progress bar, when this
            // layout has one, is hidden.
            mFrameLayout.setVisibility(View.VISIBLE);
            updateBackButtonVisibility(webView.canGoBack());

            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            super.onPageFinished(webView, url);
        }

        /**
         * Returning true means the URL was handled here. A repeat of urlLoading is dropped and
         * logged; redirects load directly and skip the guard. Custom-scheme hosts "applink",
         * "link", "templatelink", "videolink" and "close" are routed below.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            String url = request.getUrl().toString();
            if (urlLoading.equals(url)) {
                NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(),
                        NeloLog.Level.INFO.toString(), PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.CODE,
                        PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.MESSAGE +
                                "( PromotionWebViewClient shouldOverrideUrlLoading ignored " + url + " ) ", null);

                return true;
            }

            // Redirects skip the urlLoading update and the routing, so a redirect chain is never
            // blocked by the guard.
            if(request.isRedirect()) {
                view.loadUrl(url);
                return true;
            }

            urlLoading = url;
            Uri uri = Uri.parse(url);

            // Routed links return early without scheduling the reset below, so their URL stays
            // blocked until onResume clears urlLoading.
            if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("applink")) {

                openDeeplink(url);
                return true;

            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("link")) {
                openWeblinkOnNewActivity(uri.getQueryParameter("url"));
                return true;

            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("templatelink")) {
                // Only channel=webview opens a nested instance; any other channel falls through to
                // the plain load at the end.
                if ("webview".equals(uri.getQueryParameter("channel"))) {
                    openTemplateLinkOnNewActivity(uri);
                    return true;
                }

            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("videolink")) {

                String urlVideo = uri.getQueryParameter("url");

                // An empty video url is ignored; the code then also reaches the shared load at the
                // end.
                if (urlVideo != null && !urlVideo.equals("")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlVideo)));
                }

            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("close")) {

                doBeforeFinishActivity();

                finish();
                return true;
            } else if (!LinkActionManager.ALLOW_SCHEMES.contains(uri.getScheme())) {
                openDeeplinkInternal(mContext, url);
                return true;
            }

            view.loadUrl(url);

            // Clears the guard 500 ms after a pass-through load, so only a repeat within that time
            // is dropped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    urlLoading = "";
                }
            }, 500);

            return false;
        }

        /**
         * Older form of the same routing; instead of the redirect check it loads allowed-scheme
         * URLs directly whenever there is back history, bypassing the guard and routing.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (urlLoading.equals(url)) {
                NetworkManager.getInstance().sendNeloLog(PromotionWebView.this, mCache.getPhase(), mCache.getNeloLog(),
                        NeloLog.Level.INFO.toString(), PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.CODE,
                        PromotionCallbackError.STATUS_ERROR_WEBVIEW_LOAD_FAILED.MESSAGE +
                                " ( PromotionWebViewClient shouldOverrideUrlLoading ignored " + url + " ) ", null);
                return true;
            }

            if (view.canGoBack() && LinkActionManager.ALLOW_SCHEMES.contains(Uri.parse(url).getScheme())) {
                view.loadUrl(url);
                return true;
            }

            urlLoading = url;
            Uri uri = Uri.parse(url);

            if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("applink")) {

                openDeeplink(url);
                return true;

            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("link")) {
                openWeblinkOnNewActivity(uri.getQueryParameter("url"));
                return true;

            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("templatelink")) {
                if ("webview".equals(uri.getQueryParameter("channel"))) {
                    openTemplateLinkOnNewActivity(uri);
                    return true;
                }

            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("videolink")) {
                String urlVideo = uri.getQueryParameter("url");

                if (urlVideo != null && !urlVideo.equals("")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlVideo)));
                }

            } else if (uri.getScheme().equals("line3rdp") && uri.getHost().equals("close")) {

                doBeforeFinishActivity();
                finish();
                return true;

            } else if (!LinkActionManager.ALLOW_SCHEMES.contains(uri.getScheme())) {
                openDeeplinkInternal(mContext, url);
                return true;
            }

            view.loadUrl(url);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    urlLoading = "";
                }
            }, 500);

            return false;
        }
    }

    /**
     * Non-cancelable alert with a localized title and OK button; OK confirms the JsResult when
     * there is one and otherwise just dismisses.
     */
    public Dialog dialogAlert(String message, final String code, final JsResult jsResult) {
        return new AlertDialog.Builder(mContext).setCancelable(false)
                .setTitle(LocalizationHelper.DialogTitle.Alarm(mCache.getLangCode(mContext))).setMessage(message).setPositiveButton(LocalizationHelper.Button.Ok(mCache.getLangCode(mContext)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (jsResult != null) {
                            jsResult.confirm();
                        } else {
                            dialog.dismiss();
                        }
                    }
                }).create();
    }

    /**
     * Yes confirms and No cancels the JsResult; without a JsResult, No just dismisses the dialog.
     */
    public Dialog dialogConfirm(String message, final String code, final JsResult jsResult) {
        return new AlertDialog.Builder(mContext).setCancelable(false)
                .setTitle(LocalizationHelper.DialogTitle.Confirm(mCache.getLangCode(mContext))).setMessage(message).setPositiveButton(LocalizationHelper.Button.Yes(mCache.getLangCode(mContext)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (jsResult != null) {
                            jsResult.confirm();
                        }
                    }
                })
                .setNegativeButton(LocalizationHelper.Button.No(mCache.getLangCode(mContext)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (jsResult != null) {
                            jsResult.cancel();
                        } else {
                            dialog.dismiss();
                        }
                    }
                })
                .create();
    }

    /**
     * The prompt cannot be cancelled and has only OK, which returns the typed text, so confirm is
     * its only exit.
     */
    public Dialog dialogPrompt(String message, final String code, final JsPromptResult jsPromptResult) {
        final EditText input = new EditText(mContext);

        return new AlertDialog.Builder(mContext).setCancelable(false)
                .setTitle(LocalizationHelper.DialogTitle.Input(mCache.getLangCode(mContext))).setMessage(message)
                .setView(input)
                .setPositiveButton(LocalizationHelper.Button.Ok(mCache.getLangCode(mContext)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (jsPromptResult != null) {
                            jsPromptResult.confirm(input.getText().toString());
                        }
                    }
                })
                .create();
    }
}
