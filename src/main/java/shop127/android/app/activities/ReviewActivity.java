/*
 * Runs the entry screen of a preview app. The user types a preview code, or taps a demo button
 * that uses a fixed sample code, and the code is sent as a request through the base class's
 * service connection, with serviceMessenger as the reply target. Replies arrive in ReviewHandler
 * on the main thread, and processResponse stores a 200/0 reply and the code in shared preferences.
 * Splash and logo images then load through Picasso into SplashTargets, whose callbacks schedule
 * analytics and the start of one of two main-menu activities. With no saved code, a chain of intro
 * animations builds the entry panel. With a saved code, the saved reply is replayed once the
 * service connects, and a fresh status request is sent.
 */
package shop127.android.app.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import ecommerce.plobalapps.shopify.store.StoreHelper;

import io.reactivex.Observer;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;
import io.intercom.android.sdk.push.IntercomPushClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import plobalapps.android.baselib.core.ApiVersionTask;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReporter;
import plobalapps.android.baselib.model.ResponseModel;
import plobalapps.android.baselib.network.ConnectionHelper;

import shop127.android.app.MainMenuTypeSeven;
import shop127.android.app.MainMenuTypeThree;
import shop127.android.app.R;
import shop127.android.app.config.AppController;

public class ReviewActivity extends BaseActivity {

    private AppController appConfig;
    private ImageView circleImage;
    private ImageView homeImage;
    private ImageView cloudOneImage;
    private ImageView cloudTwoImage;
    private ImageView cloudThreeImage;
    private ImageView mobileImage;
    private TextView companyNameText;
    private TextView previewAppText;
    private Button demoAppButton;
    private TextView makeStoreText;
    private TextView goMobileText;
    private TextView greatNewsText;
    private TextView loadingText;
    private TextView emptyHdpiText;
    private TextView emptyText;
    private TextView emptyMobileText;
    private TextView emptyMobileIvText;
    private ScaleAnimation growAnimation;
    private ScaleAnimation shrinkAnimation;
    private Animation bounceAnimation;
    private Animation fadeInAnimation;
    /**
     * The code typed in, or the sample code, sent as the "ID" extra and saved under the
     * preview-code key when a reply succeeds.
     */
    private String previewCode = "";
    /**
     * True only when no preview code was saved at creation; scheduleAnalyticsAndLaunch sends the
     * preview-app screen event only in that case.
     */
    private boolean newPreview = false;
    private RelativeLayout previewBackground;
    private SplashTargets splashTargets;
    private RelativeLayout topBackground;
    private ImageView reviewImage;
    private ProgressBar reviewProgress;
    /**
     * "1" means the logo is loaded and shown over the splash; processResponse replaces it from
     * theme_json before the images are loaded.
     */
    private String showLogoOnSplash = "1";
    private String deviceToken;
    private ProgressDialog progressDialog;
    private Button reviewButton;
    private TextView emptyCircleText;
    private EditText codeEditText;
    /**
     * Passed as the reply target of every request, so service replies are delivered to
     * ReviewHandler on the thread that built it in onCreate.
     */
    private Messenger serviceMessenger;
    private Animation cloudTwoAnimation;
    private Animation cloudOneAnimation;
    private Animation cloudThreeAnimation;
    private LinearLayout bottomLayout;
    /**
     * X position of the home image, read when its bounce ends; the three cloud drift animations
     * compute their offsets from it, so it must be set before cloud one's slide-in finishes.
     */
    private float homeX;
    private LinearLayout emptyLayout;
    private LinearLayout bodyLayout;
    private LinearLayout subBottomLayout;
    private LinearLayout companyNameLayout;
    private ScaleAnimation pulseAnimation;

    /**
     * Both pairs open the same preferences file, named after the package, so a clear through
     * appPrefsEditor also empties what sessionPrefs reads.
     */
    private SharedPreferences appPrefs, sessionPrefs;
    private SharedPreferences.Editor appPrefsEditor, sessionPrefsEditor;
    /**
     * Set when the sample code is in use, from the demo button or a saved sample code; it
     * suppresses Intercom registration and screen tracking.
     */
    private boolean sampleApp = false;
    private Map<String, String> extras = new HashMap<>();
    private String splashFlag = "1";
    private boolean ready = false;
    /**
     * Lets the analytics and launch part of scheduleAnalyticsAndLaunch run once per instance,
     * although that method can be scheduled more than once.
     */
    private boolean leadsSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_main);
        // Views must be bound before playIntroAnimation and the visibility changes below use them.
        bindViews();
        // The code version from resources is set on the global settings before any request reads
        // it, for example the Code-Version header in RegisterDeviceTask.
        AppConfig.settings.setCode_version(getResources().getString(R.string.code_version));
        AppConfig.settings.setIs_preview_app(true);
        reviewImage = (ImageView) findViewById(R.id.review_main_imageView);
        reviewProgress = (ProgressBar) findViewById(R.id.progressBarReview);
        previewBackground = (RelativeLayout) findViewById(R.id.preview_main_background);
        topBackground = (RelativeLayout) findViewById(R.id.review_top_background);
        // The handler is created on the main thread, so replies carried by this messenger run
        // their UI work on the main thread.
        serviceMessenger = new Messenger(new ReviewHandler());
        appConfig = AppController.getInstance(this);
        new ApiVersionTask(this, getResources().getString(R.string.app_id), getResources().getString(R.string.api_version)).execute(new String[0]);
        sessionPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sessionPrefsEditor = sessionPrefs.edit();
        appPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        appPrefsEditor = appPrefs.edit();
        if (appPrefs != null) {
            // An empty saved code means nothing was ever accepted, so the intro animation plays
            // and the entry panel appears at its end.
            if (TextUtils.isEmpty(appPrefs.getString(getString(R.string.preview_activity_preview_code), ""))) {
                newPreview = true;
                playIntroAnimation();
            } else {
                // With a saved code, only the top background shows; the saved reply is replayed
                // and re-requested in onServiceConnected.
                topBackground.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                bodyLayout.setVisibility(View.GONE);
            }
        }
        deviceToken = appHelper.getDeviceToken();
        // This may replace the token read on the line above with one from resolveDeviceToken, or
        // leave it when Play services are missing.
        registerForPush();
        // Must exist before onServiceConnected or showLoadingText hand its targets to Picasso.
        splashTargets = new SplashTargets();
        // A message saved by an earlier 426 reply reopens the update dialog at every creation,
        // until the preferences are cleared.
        if (!TextUtils.isEmpty(appPrefs.getString(getString(R.string.preview_force_update), ""))) {
            showForceUpdateDialog(appPrefs.getString(getString(R.string.preview_force_update), ""));
        }

        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCode();
            }
        });


    }

    /**
     * Plays a chain where each animation starts the next from its end listener: circle scale-up,
     * shrink to 0.9, grow back to 1.0, then the home image bounces. The bounce's end starts the
     * cloud slide-ins and the company-name fade. That fade leads to the preview text, whose end
     * fades in the code field and both buttons. Each cloud slide-in then swaps to an endless drift
     * and starts the next cloud.
     */
    private void playIntroAnimation() {
        String density_name = getDensityBucket();
        // On HDPI and XXHDPI the circle spacer text is removed; on any other bucket the spacer
        // layout is shown to push the content down.
        if (density_name.equalsIgnoreCase("HDPI") || density_name.equalsIgnoreCase("XXHDPI")) {
            emptyCircleText.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        circleImage.setVisibility(View.VISIBLE);

        // Its listener reads shrinkAnimation, which is assigned a few lines below; this works
        // because the listener runs only after the scale-up ends, long after this method returns.
        final Animation circleScaleUpAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_circle_scale_up);
        circleScaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                circleImage.startAnimation(shrinkAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Scales from full size to 90% about the view's center (pivot 0.5, 0.5 relative to itself)
        // in 200 ms; fillAfter holds the 90% size until growAnimation takes over.
        shrinkAnimation = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setDuration(200);
        shrinkAnimation.setFillAfter(true);
        shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                circleImage.startAnimation(growAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The reverse of the shrink, back from 90% to 100% about the center, so the two together
        // give one 400 ms pulse of the circle.
        growAnimation = new ScaleAnimation(0.9f, 1.0f, 0.9f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        growAnimation.setDuration(200);
        growAnimation.setFillAfter(true);


        bounceAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.shopify_fade_in);

        // A separate instance from fadeInAnimation, because fadeInAnimation's listener already
        // starts this text; sharing one Animation object would also share its listener.
        final Animation previewTextAnimation = AnimationUtils.loadAnimation(this, R.anim.shopify_fade_in);

        cloudOneAnimation = AnimationUtils.loadAnimation(this, R.anim.cloud_one_left_in);
        // The loaded slide-in is forced to 300 ms, and fillAfter keeps the cloud at its end
        // position until the drift starts.
        cloudOneAnimation.setDuration(300);
        cloudOneAnimation.setFillAfter(true);

        growAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                homeImage.setVisibility(View.VISIBLE);
                homeImage.startAnimation(bounceAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        cloudTwoAnimation = AnimationUtils.loadAnimation(this, R.anim.cloud_two_right_in);
        cloudTwoAnimation.setDuration(300);
        cloudTwoAnimation.setFillAfter(true);


        bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Read here, after the home image has been laid out and bounced, so the cloud
                // drift offsets use its final on-screen X.
                homeX = homeImage.getX();
                cloudOneImage.startAnimation(cloudOneAnimation);
                companyNameText.setVisibility(View.VISIBLE);
                companyNameText.startAnimation(fadeInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previewAppText.setVisibility(View.VISIBLE);
                previewAppText.startAnimation(previewTextAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Three separate instances of the same resource, so each of the three views runs its own
        // animation object.
        final Animation editTextAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_fade_in);
        final Animation reviewButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_fade_in);
        final Animation demoAppAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_fade_in);

        previewTextAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                codeEditText.setVisibility(View.VISIBLE);
                codeEditText.startAnimation(editTextAnimation);


                reviewButton.setVisibility(View.VISIBLE);
                reviewButton.startAnimation(reviewButtonAnimation);


                demoAppButton.setVisibility(View.VISIBLE);
                demoAppButton.startAnimation(demoAppAnimation);


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        cloudOneAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The drift replaces the finished slide-in on cloud one, and cloud two's slide-in
                // starts at the same moment.
                TranslateAnimation cloud2Animation = createCloudOneAnimation();
                cloudOneImage.startAnimation(cloud2Animation);
                cloudTwoImage.startAnimation(cloudTwoAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        cloudThreeAnimation = AnimationUtils.loadAnimation(this, R.anim.cloud_three_right_in);
        cloudThreeAnimation.setDuration(300);
        cloudThreeAnimation.setFillAfter(true);
        cloudTwoAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation cloud3Animation = createCloudTwoAnimation();
                cloudTwoImage.startAnimation(cloud3Animation);
                cloudThreeImage.startAnimation(cloudThreeAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        cloudThreeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Cloud three is made visible only when its slide-in starts, so it does not show
                // at its resting place beforehand.
                cloudThreeImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation cloudAnimation = createCloudThreeAnimation();
                cloudThreeImage.startAnimation(cloudAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starting the first animation sets off the whole chain; every listener above is attached
        // before this call.
        circleImage.startAnimation(circleScaleUpAnimation);
    }

    /**
     * Looks up a token only when Play services report success; otherwise deviceToken keeps the
     * value read from appHelper in onCreate.
     */
    private void registerForPush() {
        // 0 means Google Play services are available
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0) {
            deviceToken = resolveDeviceToken();
        }
    }

    /**
     * A cached token is registered with the backend at once through RegisterDeviceTask. An empty
     * one starts a background fetch, and this method returns the current, still empty, value
     * before that fetch writes deviceToken.
     */
    public String resolveDeviceToken() {
        deviceToken = appHelper.getDeviceToken();
        if (TextUtils.isEmpty(deviceToken)) {
            fetchGcmTokenAsync();
        } else {
            new RegisterDeviceTask(deviceToken).execute(new String[0]);
        }
        return deviceToken;
    }

    /**
     * Builds an endless back-and-forth drift in X between two absolute pixel deltas from the
     * view's own position, 2 s each way. For example, with homeX 300 it moves between +250 and
     * +200 pixels.
     */
    private TranslateAnimation createCloudOneAnimation() {

        TranslateAnimation animation = new TranslateAnimation(homeX - 50, homeX - 100, 0f, 0f);
        animation.setDuration(2000);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }

    private TranslateAnimation createCloudTwoAnimation() {

        // Negative deltas move cloud two left of its place; with homeX 300 it swings between -230
        // and -200 pixels.
        TranslateAnimation animation = new TranslateAnimation(-(homeX - 70), -(homeX - 100), 0f, 0f);
        animation.setDuration(2000);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        return animation;
    }

    private TranslateAnimation createCloudThreeAnimation() {

        // With homeX 300 cloud three swings between -320 and -280 pixels, a 40-pixel range
        // centered on -homeX.
        TranslateAnimation animation = new TranslateAnimation(-(homeX + 20), -(homeX - 20), 0f, 0f);
        animation.setDuration(2000);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        return animation;
    }


    /**
     * Shrinks the view to half size toward a pivot at its horizontal center and 1.1 times its
     * height, just below its bottom edge. The local variable shadows the field of the same name;
     * the caller stores the result in the field.
     */
    public ScaleAnimation createPulseAnimation(int duration) {
        ScaleAnimation pulseAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.1f);
        pulseAnimation.setDuration(duration);
        pulseAnimation.setFillAfter(true);
        return pulseAnimation;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume the Intercom client is given the chance to handle a push message that
        // opened the activity.
        Intercom.client().handlePushMessage();
    }

    /**
     * Binds the views, applies density-specific sizes and sets the code field's Done action and
     * the demo button. Any exception inside is reported through ErrorReporter, and the remaining
     * bindings are skipped.
     */
    private void bindViews() {
        try {

            circleImage = (ImageView) findViewById(R.id.preview_activity_circle_iv);
            homeImage = (ImageView) findViewById(R.id.preview_activity_home_iv);
            cloudOneImage = (ImageView) findViewById(R.id.preview_activity_cloud_one_iv);
            cloudTwoImage = (ImageView) findViewById(R.id.preview_activity_cloud_two_iv);
            cloudThreeImage = (ImageView) findViewById(R.id.preview_activity_cloud_three_iv);
            mobileImage = (ImageView) findViewById(R.id.preview_activity_mobile_iv);
            companyNameText = (TextView) findViewById(R.id.textview_companyname);
            previewAppText = (TextView) findViewById(R.id.textview_previewapp);
            demoAppButton = (Button) findViewById(R.id.button_demoapp);
            makeStoreText = (TextView) findViewById(R.id.textview_makestore);
            goMobileText = (TextView) findViewById(R.id.textview_gomobile);
            greatNewsText = (TextView) findViewById(R.id.textview_greatnews);
            loadingText = (TextView) findViewById(R.id.textview_loading);
            emptyHdpiText = (TextView) findViewById(R.id.textview_empty_hdpi);
            emptyText = (TextView) findViewById(R.id.textview_empty);
            emptyMobileText = (TextView) findViewById(R.id.textview_empty_mobile);
            emptyMobileIvText = (TextView) findViewById(R.id.textview_empty_mobile_iv);
            reviewButton = (Button) findViewById(R.id.review_main_button);
            codeEditText = (EditText) findViewById(R.id.review_main_editText);
            bottomLayout = (LinearLayout) findViewById(R.id.bottom_linearlayout);
            subBottomLayout = (LinearLayout) findViewById(R.id.subbottom_linearlayout);
            companyNameLayout = (LinearLayout) findViewById(R.id.companyname_linearlayout);
            bodyLayout = (LinearLayout) findViewById(R.id.body_linearlayout);
            emptyLayout = (LinearLayout) findViewById(R.id.empty_linearlayout);
            emptyCircleText = (TextView) findViewById(R.id.textview_empty_circle);
            String density_name = getDensityBucket();
            // The HDPI override sets layout params in pixels: a 260 by 260 circle and a 200 by 220
            // home image, and hides both spacer texts.
            if (density_name.equalsIgnoreCase("HDPI")) {
                emptyHdpiText.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                circleImage.getLayoutParams().height = 260;
                circleImage.getLayoutParams().width = 260;
                homeImage.getLayoutParams().height = 220;
                homeImage.getLayoutParams().width = 200;
            } else if (density_name.equalsIgnoreCase("Not perfect density")) {
                emptyLayout.setVisibility(View.VISIBLE);
                emptyHdpiText.setVisibility(View.VISIBLE);
            }

            codeEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean rv = false;
                    // Only the Done IME action submits, and returning true consumes it; any other
                    // action returns false so the default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitCode();
                        rv = true;
                    }
                    return rv;
                }
            });


            demoAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fixed sample code is sent without touching the code field, and sampleApp
                    // marks the session so no Intercom user or screen event is recorded.
                    previewCode = "plobalsampleapp";
                    sampleApp = true;
                    sendPreviewRequest(previewCode);
                }
            });


        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    /**
     * Sends request 1 with the app info JSON and the given code, then request 41 with the same
     * code. The reply to 1 returns to handleResponse; offline, only a message is shown and nothing
     * is sent.
     */
    private void sendPreviewRequest(String previewCode) {
        if (networkChecker.isConnected()) {
            savePreference("is_first_launch", "is_first_launch");
            // One dialog is kept and reused across requests; it is made non-cancellable so it
            // stays until a reply cancels it.
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
            Bundle bundle = new Bundle();
            bundle.putString("app_details", appConfig.getAppInfoJson().toString());
            bundle.putString("ID", previewCode);
            sendRequest(1, bundle);
            requestPreviewStatus();

        } else {
            showMessage(getString(R.string.check_internet));
        }
    }


    /**
     * Runs a chain down and out: the bottom panel, then the preview text, then the company name,
     * and finally animateLogoIn. The panel is set GONE, but the two texts only INVISIBLE, so they
     * keep their space and the views above do not shift.
     */
    private void hideBottomPanel() {
        Animation bottomPanelOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_down_out);
        Animation codeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_down_out);
        final Animation previewTextOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_down_out);
        final Animation companyNameOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_down_out);
        bottomLayout.startAnimation(bottomPanelOutAnimation);
        bottomPanelOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                bottomLayout.setVisibility(View.GONE);
                previewAppText.startAnimation(previewTextOutAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        previewTextOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                previewAppText.setVisibility(View.INVISIBLE);
                companyNameText.startAnimation(companyNameOutAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        companyNameOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                companyNameText.setVisibility(View.INVISIBLE);

                animateLogoIn();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Slides the circle and home image down by a density-specific amount, then after 100 ms moves
     * the clouds and bounces the home image. After that bounce and a further 100 ms, it shows the
     * mobile image and pulses the home image. The pulse's end shows the store text and calls
     * showLoadingText. On LDPI or MDPI no branch matches, so nothing moves, but the chain still
     * runs.
     */
    private void animateLogoIn() {
        // A Handler built here on the main thread posts the delayed steps back to it.
        Handler handler = new Handler();
        final String density_name = getDensityBucket();

        if (density_name.equalsIgnoreCase("XHDPI")) {
            circleImage.animate().translationY(130);
            homeImage.animate().translationY(200);
            emptyMobileIvText.setVisibility(View.VISIBLE);
        } else if (density_name.equalsIgnoreCase("Not perfect density")) {
            circleImage.animate().translationY(240);
            homeImage.animate().translationY(400);
            emptyMobileIvText.setVisibility(View.VISIBLE);
        } else if (density_name.equalsIgnoreCase("HDPI")) {
            emptyHdpiText.setVisibility(View.VISIBLE);
            emptyMobileText.setVisibility(View.VISIBLE);
            circleImage.animate().translationY(50);
            homeImage.animate().translationY(40);
        } else if (density_name.equalsIgnoreCase("XXHDPI")) {
            circleImage.animate().translationY(170);
            homeImage.animate().translationY(280);
            emptyMobileIvText.setVisibility(View.VISIBLE);
        }

        // Clouds move by a separate amount per bucket, for example 130 pixels on XHDPI, 100 ms
        // after the circle and home image start moving.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (density_name.equalsIgnoreCase("XHDPI")) {
                    cloudOneImage.animate().translationY(130);
                    cloudTwoImage.animate().translationY(130);
                    cloudThreeImage.animate().translationY(130);
                } else if (density_name.equalsIgnoreCase("HDPI")) {
                    cloudOneImage.animate().translationY(30);
                    cloudTwoImage.animate().translationY(30);
                    cloudThreeImage.animate().translationY(30);
                } else if (density_name.equalsIgnoreCase("XXHDPI")) {
                    cloudOneImage.animate().translationY(240);
                    cloudTwoImage.animate().translationY(240);
                    cloudThreeImage.animate().translationY(240);
                } else if (density_name.equalsIgnoreCase("Not perfect density")) {
                    cloudOneImage.animate().translationY(330);
                    cloudTwoImage.animate().translationY(330);
                    cloudThreeImage.animate().translationY(330);
                }
                final Animation bounceHomeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_home);
                homeImage.startAnimation(bounceHomeAnimation);
                final Animation bounceCircleAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_circle);
                bounceHomeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mobileImage.setVisibility(View.VISIBLE);
                                // The new pulse is stored in the field before its listener is
                                // attached; it runs 200 ms.
                                pulseAnimation = createPulseAnimation(200);
                                homeImage.startAnimation(pulseAnimation);
                                pulseAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        makeStoreText.setVisibility(View.VISIBLE);
                                        showLoadingText();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        }, 100);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }, 100);


    }

    /**
     * Maps densityDpi to a bucket name only on an exact match with a DisplayMetrics constant. For
     * example, 240 gives "HDPI", while 420 or 560 dpi fall to "Not perfect density", which callers
     * treat as a bucket of its own.
     */
    private String getDensityBucket() {
        int density = getResources().getDisplayMetrics().densityDpi;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                return "LDPI";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "MDPI";
            case DisplayMetrics.DENSITY_HIGH:
                return "HDPI";
            case DisplayMetrics.DENSITY_XHIGH:
                return "XHDPI";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "XXHDPI";
            default:
                return "Not perfect density";
        }
    }

    /**
     * Fades in the store text, then the two news texts, then the loading text. The end of the last
     * fade hands the splash and logo URLs to Picasso, and the splash target's callbacks lead to
     * the main-menu launch.
     */
    private void showLoadingText() {
        final Animation goMobileAnimation = AnimationUtils.loadAnimation(this, R.anim.shopify_fade_in);
        final Animation greatNewsAnimation = AnimationUtils.loadAnimation(this, R.anim.shopify_fade_in);
        makeStoreText.startAnimation(goMobileAnimation);

        goMobileAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                goMobileText.setVisibility(View.VISIBLE);
                greatNewsText.setVisibility(View.VISIBLE);
                greatNewsText.startAnimation(greatNewsAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final Animation loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.shopify_fade_in);
        greatNewsAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingText.setVisibility(View.VISIBLE);
                loadingText.startAnimation(loadingAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        loadingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The target is a field of splashTargets, since Picasso holds Target objects only
                // weakly and a local one could be collected before the image arrives.
                Picasso.with(ReviewActivity.this).load(AppConfig.settings.getSplash_path()).into(splashTargets.splashTarget);
                // The logo is requested only when the theme allowed it; showLogoOnSplash was set
                // by processResponse before this animation chain began.
                if (showLogoOnSplash.equals("1")) {
                    Picasso.with(ReviewActivity.this).load(AppConfig.settings.getLogo_path()).into(splashTargets.logoTarget);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap reaches a running instance here (SINGLE_TOP); launchMainMenu reads it.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // setStatusBarColor exists only from API 21 on, so older versions keep their default bar
        // color.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.preview_main_color));
        }


        // The toolbar from the base class is hidden on every start.
        toolbar.setVisibility(View.GONE);


    }


    /**
     * Hides the keyboard, then sends the trimmed code the same way as sendPreviewRequest. For
     * example, "  AB12 " is sent as "AB12". An empty or blank code only shows a toast, and offline
     * only a message is shown.
     */
    private void submitCode() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);

        if (!TextUtils.isEmpty(codeEditText.getText().toString().trim())) {

            previewCode = codeEditText.getText().toString().trim();
            // The first-launch preference is stored before the network check, so it is written
            // even when no request can go out.
            savePreference("is_first_launch", "is_first_launch");

            if (networkChecker.isConnected()) {

                if (progressDialog == null)
                    progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Please wait...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
                Bundle bundle = new Bundle();
                bundle.putString("app_details", appConfig.getAppInfoJson().toString());
                bundle.putString("ID", previewCode);
                sendRequest(1, bundle);
                requestPreviewStatus();
            } else {
                showMessage(getString(R.string.check_internet));
            }

        } else {
            Toast.makeText(ReviewActivity.this, "Please Enter Code", Toast.LENGTH_SHORT).show();
        }
    }


    // Registers the device push token with the backend
    private class RegisterDeviceTask extends AsyncTask {

        private ResponseModel response;
        private String token = "";

        public RegisterDeviceTask(String token) {
            this.token = token;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return registerDevice((String[]) objects);


        }

        @Override
        protected void onPostExecute(Object o) {

            handleRegisterResult((ResponseModel) o);

        }

        /**
         * Reads the base URL saved under "BaseUrlPreference". With none saved, no request is made
         * and null is returned; any exception also ends in the null return.
         */
        protected ResponseModel registerDevice(String... urls) {
            try {
                SharedPreferences baseUrlPreference
                        = getSharedPreferences("BaseUrlPreference", MODE_PRIVATE);
                String baseUrl = baseUrlPreference.getString("base_url", "");

                if (!TextUtils.isEmpty(baseUrl)) {
                    // The path is appended directly, so the saved base URL must end with a slash.
                    String urlString = baseUrl + "register-device";

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("App-Id", appConfig.getAppId());
                    contentValues.put("Platform", "ANDROID");
                    contentValues.put("Code-Version", AppConfig.settings.getCode_version());
                    contentValues.put("Api-Key", appConfig.getApiKey());
                    contentValues.put("Version-No", String.valueOf(16));
                    String source = getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
                    // The installer package name is compared with a resource value; a null or
                    // different installer selects the testing source instead of the store source.
                    if (source != null && source.equals(getApplicationContext().getResources().getString(R.string.installed_from_google))) {
                        contentValues.put("Source", getApplicationContext().getResources().getString(R.string.source_store));
                    } else {
                        contentValues.put("Source", getApplicationContext().getResources().getString(R.string.source_testing));
                    }
                    response = ConnectionHelper.getInstance(ReviewActivity.this).executeRequest(urlString, "application/x-www-form-urlencoded", "POST",
                            "", "device_token=" + token, contentValues);
                    return response;
                }
            } catch (Exception e) {

            }

            return null;


        }

        protected void handleRegisterResult(ResponseModel model) {
            super.onPostExecute(model);
            // A null result, from a missing base URL or a failed request, skips the check
            // entirely.
            if (model != null)
                try {
                    TextUtils.isEmpty(model.getResponse());

                } catch (Exception e) {
                    new ErrorReporter(ReviewActivity.this, e, ReviewActivity.this.getResources().getString(R.string.app_id), ReviewActivity.this.getResources().getString(R.string.api_key), "").execute(new String[0]);
                }


        }
    }

    /**
     * Sends request 41 with the current previewCode; when offline nothing is sent and nothing is
     * shown.
     */
    private void requestPreviewStatus() {
        if (networkChecker.isConnected()) {

            Bundle bundle = new Bundle();
            bundle.putString("app_details", appConfig.getAppInfoJson().toString());
            bundle.putString("ID", previewCode);
            sendRequest(41, bundle);

        }
    }

    /**
     * Every request from this activity, including those from the base class that call this
     * override, goes out with serviceMessenger as its reply target.
     */
    @Override
    public void sendRequest(int ACTION_TYPE, Bundle bundle) {
        sendRequest(ACTION_TYPE, bundle, serviceMessenger);

    }

    /**
     * Handles replies to request 1. A successful transport hands the body to processResponse, and
     * once client details are saved the bottom panel is animated away. A failed transport parses
     * the error body: status 402 with error 1 clears all preferences and broadcasts the free-trial
     * action. Any other failure shows "not found" only when no earlier details are saved.
     */
    private void handleResponse(Message msg) {
        Bundle data = msg.getData();
        boolean status = data.getBoolean("REQUEST_STATUS");
        String response = data.getString("RESPONSE", "");
        if (status) {
            try {
                processResponse(response);

                // Checked after processResponse has committed, so a first 200 reply already sees
                // its own saved details here.
                if (!TextUtils.isEmpty(appPrefs.getString(getResources().getString(R.string.review_client_details), ""))) {
                    hideBottomPanel();
                }
            } catch (Exception e) {
                new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
                showMessage(getString(R.string.unexpected_error));

                if (progressDialog != null)
                    progressDialog.cancel();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int error = jsonObject.getInt("error");
                int status_code = jsonObject.getInt("status");
                // Example: {"error":1,"status":402,"message":...,"error_msg":...} clears the
                // preferences, including the saved code, marks the trial expired and broadcasts
                // both texts with the code just tried.
                if (status_code == 402 && error == 1) {
                    appPrefsEditor.clear();
                    appPrefsEditor.commit();
                    AppConfig.settings.setIs_free_trial_expired(true);
                    String message = jsonObject.getString("message");
                    String error_msg = jsonObject.getString("error_msg");
                    Intent intent = new Intent();
                    intent.setAction("custom.intent.action.FreeTrial");
                    intent.putExtra("message", message);
                    intent.putExtra("error_msg", error_msg);
                    intent.putExtra("error_code", "");
                    intent.putExtra(getString(R.string.preview_activity_preview_code), previewCode);
                    sendBroadcast(intent);
                } else {
                    // A device with a saved session stays quiet on a failed refresh, and only a
                    // first-time code gets the not-found message.
                    if (TextUtils.isEmpty(appPrefs.getString(getString(R.string.review_client_details), ""))) {
                        showMessage(getString(R.string.msg_app_not_found));
                    }
                }

            } catch (Exception e) {
                // Non-JSON bodies, or bodies missing "error" or "status", land here.
                showMessage(getString(R.string.base_url_failure));
                new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
            }
            if (progressDialog != null)
                progressDialog.cancel();
        }
    }

    /**
     * Message 24 only schedules the delayed analytics and launch step.
     */
    private void onRetryCheck(Message msg) {
        scheduleAnalyticsAndLaunch();
    }

    /**
     * Acts on a JSON reply by its status and error pair: 200/0 saves and applies the app data,
     * 426/1 saves and shows an update message, and 402/1 clears preferences and broadcasts the
     * free-trial action. Anything else shows error_msg. The progress dialog is cancelled first in
     * every case, and any exception shows the base-URL failure message.
     */
    private void processResponse(String response) {
        try {

            if (progressDialog != null)
                progressDialog.cancel();
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                int error = jsonObject.getInt("error");
                int status = jsonObject.getInt("status");
                if (status == 200 && error == 0) {
                    AppConfig.settings.setIs_free_trial_expired(false);
                    // The whole reply and the code are committed before the app data is read, so a
                    // later getJSONObject failure still leaves them saved for the next start.
                    appPrefsEditor.putString(getString(R.string.review_client_details), response);
                    if (!TextUtils.isEmpty(previewCode)) {
                        appPrefsEditor.putString(getString(R.string.preview_activity_preview_code), previewCode);
                    }
                    appPrefsEditor.commit();
                    JSONObject appData = jsonObject.getJSONObject("app");
                    sendRequest(42, new Bundle());

                    appHelper.initAppData();
                    // theme_json is required: a reply without it throws into the catch below after
                    // the save has already happened.
                    JSONObject jsonObject1 = appData.getJSONObject("theme_json");
                    if (jsonObject1.has("show_logo_on_splash")) {
                        showLogoOnSplash = jsonObject1.getString("show_logo_on_splash");
                    }
                    // The LimeSpot authentication request goes out only when that feature is
                    // enabled and no token is held yet.
                    if (AppConfig.LimeSpot.enabled) {
                        if (TextUtils.isEmpty(AppConfig.LimeSpot.authToken)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("TAG", "LIMESPOT");
                            bundle.putString(getString(R.string.type), "AUTHENTICATION");
                            sendRequest(59, bundle);
                        }
                    }

                    // dependency_json is optional, but when present it must contain "ecomm" with a
                    // "platform" string, or the outer catch handles the error.
                    if (appData.has("dependency_json")) {
                        JSONObject dependencyObject = appData.getJSONObject("dependency_json");
                        JSONObject ecommObject = dependencyObject.getJSONObject("ecomm");
                        String platform = ecommObject.getString("platform");
                        AppConfig.settings.setPlatform(platform);
                        appConfig.storeEcomData(ecommObject);
                    }
                } else if (status == 426 && error == 1) {

                    // A 426 reply without a message saves and shows nothing.
                    if (!jsonObject.isNull("message")) {
                        String force_update_message = jsonObject.getString("message");
                        appPrefsEditor.putString(getString(R.string.preview_force_update), force_update_message);
                        appPrefsEditor.commit();
                        showForceUpdateDialog(force_update_message);
                    }
                } else if (status == 402 && error == 1) {
                    appPrefsEditor.clear();
                    appPrefsEditor.commit();
                    AppConfig.settings.setIs_free_trial_expired(true);
                    String message = jsonObject.getString("message");
                    String error_msg = jsonObject.getString("error_msg");
                    Intent intent = new Intent();
                    intent.setAction("custom.intent.action.FreeTrial");
                    intent.putExtra("message", message);
                    intent.putExtra("error_msg", error_msg);
                    intent.putExtra("error_code", "");
                    intent.putExtra(getString(R.string.preview_activity_preview_code), previewCode);
                    sendBroadcast(intent);
                } else {
                    if (progressDialog != null)
                        progressDialog.cancel();
                    showMessage(jsonObject.getString("error_msg"));
                }
            } else {
                // an empty response falls back to the client details saved in preferences
                String preview_pref_data = appPrefs.getString(getResources().getString(R.string.review_client_details), "");
                if (!TextUtils.isEmpty(preview_pref_data))
                    processResponse(preview_pref_data);
                else showMessage(getString(R.string.base_url_failure));
            }


        } catch (Exception e) {
            showMessage(getString(R.string.base_url_failure));
            new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }

    }

    /**
     * The dialog cannot be cancelled, so the user must choose update or close. Update tries the
     * market URI first and falls back to the web store URL from resources plus the package name
     * when no activity handles it. Close finishes the activity.
     */
    private void showForceUpdateDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.msg_update))

                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.msg_update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int arg1) {
                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_base_url) + appPackageName)));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * A message with what 60 launches the main menu; any exception from the launch is dropped, and
     * the activity stays on screen.
     */
    private void onLaunchTimeout(Message msg) {
        try {
            launchMainMenu();
        } catch (Exception e) {

        }


    }

    /**
     * Message 42 replies land here; an exception while reading the status flag is reported through
     * ErrorReporter.
     */
    private void onStatusMessage(Message msg) {
        try {
            msg.getData().getBoolean("REQUEST_STATUS");
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }


    }

    /**
     * Dispatches service replies by their what value: 1 to handleResponse, 24 to onRetryCheck, 42
     * to onStatusMessage and 60 to onLaunchTimeout. Any other value goes to the default Handler,
     * which does nothing with it.
     */
    @SuppressLint("HandlerLeak")
    private class ReviewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleResponse(msg);
                    break;
                case 24:
                    onRetryCheck(msg);
                    break;
                case 42:
                    onStatusMessage(msg);
                    break;
                case 60:
                    onLaunchTimeout(msg);
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    }


    /**
     * Runs only when client details were saved earlier. It replays them first, so showLogoOnSplash
     * and the settings are current before the images are requested, then hides the entry UI and
     * shows the spinner. It then re-sends request 1 with the saved code, and that reply goes
     * through handleResponse as usual.
     */
    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        if (!TextUtils.isEmpty(appPrefs.getString(getString(R.string.review_client_details), ""))) {
            processResponse(appPrefs.getString(getString(R.string.review_client_details), ""));
            Picasso.with(this).load(AppConfig.settings.getSplash_path()).into(splashTargets.splashTarget);

            if (showLogoOnSplash.equals("1")) {
                Picasso.with(this).load(AppConfig.settings.getLogo_path()).into(splashTargets.logoTarget);
            }

            codeEditText.setVisibility(View.GONE);
            reviewButton.setVisibility(View.GONE);
            demoAppButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            subBottomLayout.setVisibility(View.GONE);
            bodyLayout.setVisibility(View.GONE);
            companyNameLayout.setVisibility(View.GONE);
            topBackground.setVisibility(View.VISIBLE);
            if (progressDialog == null)
                progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // if preview code is saved then fetch recent preview status
            String previewCodeFromPreference = appPrefs.getString(getString(R.string.preview_activity_preview_code), "");
            if (!TextUtils.isEmpty(previewCodeFromPreference)) {
                // The sample flag is restored from the saved code, since sampleApp starts false in
                // every new instance.
                if (previewCodeFromPreference.equals("plobalsampleapp")) {
                    sampleApp = true;
                }
                Bundle bundle = new Bundle();
                bundle.putString("app_details", appConfig.getAppInfoJson().toString());
                bundle.putString("ID", previewCodeFromPreference);
                sendRequest(1, bundle);

            }
        }
    }


    /**
     * Schedules the launch request, the analytics events and the start of the main menu after a short delay.
     */
    private void scheduleAnalyticsAndLaunch() {

        // After 1200 ms, request 14 is sent on every call. Only the first call, and only with the
        // trial not expired, sends the analytics events and then either fetches currency rates and
        // sends request 60, or sends request 61 and launches the main menu directly. With the
        // trial expired, only request 14 goes out.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                sendRequest(14, null);
                if (!leadsSent && !AppConfig.settings.is_free_trial_expired()) {
                    // Set before the work below, so a second scheduled run, for example from a
                    // second splash load, skips analytics and a second launch.
                    leadsSent = true;
                    try {

                        if (!TextUtils.isEmpty(AppConfig.settings.getPlatform())) {
                            // The lead event is sent only when the saved platform equals this
                            // fixed name, ignoring case, and its label joins that prefix, the
                            // store name and the client id with "+".
                            if (AppConfig.settings.getPlatform().equalsIgnoreCase("shopify")) {

                                appHelper.trackEvent(getString(R.string.platform_leads), getString(R.string.action_preview_click), "A+Shopify+" + AppConfig.settings.getName() + "+" + AppConfig.settings.getClient_id(), 0, "AppViewed-S");

                                if (AppConfig.settings.is_preview_app() && !sampleApp) {
                                    registerIntercomUser();
                                    if (newPreview) {
                                        JSONObject jsonObject = new JSONObject();
                                        String tag_analytics_preview_app = getString(R.string.tag_analytics_preview_app);
                                        jsonObject.put(getString(R.string.tag_analytics_feature_name), tag_analytics_preview_app);
                                        jsonObject.put(getString(R.string.tag_analytics_action), getString(R.string.tag_analytics_screens));
                                        HashMap<String, Object> macroProperty = new HashMap<>();
                                        macroProperty.put(getString(R.string.tag_analytics_macro_platform)
                                                , getString(R.string.tag_analytics_macro_value_platform));
                                        appHelper.trackScreen(macroProperty, jsonObject);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        new ErrorReporter(ReviewActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
                    }

                    // Rates are fetched only when a currency is selected and its rate is exactly
                    // 0. For example, a null currency, or a rate of 1.0, takes the direct launch
                    // branch instead.
                    boolean fetchEcomm = AppConfig.settings.getSelectedCurrency() != null && AppConfig.settings.getSelectedCurrency().getRate() == 0;
                    if (fetchEcomm) {
                        StoreHelper mStoreInstance = new StoreHelper(ReviewActivity.this);

                        // The rate load runs on the io scheduler and is observed on the main
                        // thread, so sendRequest is called from the main thread.
                        mStoreInstance.loadCurrencyRates().
                                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(new Observer() {

                                    @Override
                                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                                    }

                                    @Override
                                    public void onNext(Object value) {
                                        Bundle bundle = (Bundle) value;
                                        Bundle ecomBundle = new Bundle();
                                        // Both a loaded value and an error send request 60, so a
                                        // failed rate load still moves on toward the launch.
                                        sendRequest(60, ecomBundle);

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Bundle retryBundle = new Bundle();
                                        sendRequest(60, retryBundle);

                                    }

                                    @Override
                                    public void onComplete() {
                                    }
                                });

                    } else {

                        sendRequest(61, null);

                        launchMainMenu();
                    }
                }
            }
        }, 1200);
    }

    /**
     * Launch Main Menu
     */
    private void launchMainMenu() {
        // A notification's feature (HandleNotificationActivity) is opened instead of the start
        // feature, and its target_url is passed on.
        String featureJson = getIntent().getStringExtra("feature_json");
        // Without a notification's feature_json, the JSON of the configured start feature is
        // passed on.
        if (TextUtils.isEmpty(featureJson))
            featureJson = appHelper.getFeatureJson(AppConfig.settings.getStart_feature());
        String targetUrl = getIntent().getStringExtra("target_url");
        // Only a menu type equal to the menu_type_7 resource, ignoring case, opens
        // MainMenuTypeSeven; an empty or any other type opens MainMenuTypeThree. Both branches
        // finish this activity, so back does not return here.
        if (!TextUtils.isEmpty(AppConfig.settings.getMenu_type()) && AppConfig.settings.getMenu_type().equalsIgnoreCase(getString(R.string.menu_type_7))) {
            Intent intent = new Intent(this, MainMenuTypeSeven.class);
            intent.putExtra("feature_json", featureJson);
            intent.putExtra("target_url", targetUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.shopify_fade_in, R.anim.shopify_fade_out);
            finish();
        } else {
            Intent intent = new Intent(this, MainMenuTypeThree.class);
            intent.putExtra("feature_json", featureJson);
            intent.putExtra("target_url", targetUrl);
            startActivity(intent);
            overridePendingTransition(R.anim.shopify_fade_in, R.anim.shopify_fade_out);
            finish();
        }


    }

    /**
     * Registers an Intercom user only when a client id exists. With both an email and an Intercom
     * user id, those two are used; otherwise the client id becomes the user id. A non-empty push
     * token is also sent, and any exception is reported.
     */
    private void registerIntercomUser() {
        try {
            if (!TextUtils.isEmpty(AppConfig.settings.getClient_id())) {
                if (!TextUtils.isEmpty(AppConfig.settings.getEmail()) && !TextUtils.isEmpty(AppConfig.settings.getIntercom_user_id())) {
                    Intercom.client().registerIdentifiedUser(Registration.create().withUserId(AppConfig.settings.getIntercom_user_id()).withEmail(AppConfig.settings.getEmail()));
                } else {
                    Intercom.client().registerIdentifiedUser(Registration.create().withUserId(AppConfig.settings.getClient_id()));
                }
                Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
                if (!TextUtils.isEmpty(deviceToken))
                    new IntercomPushClient().sendTokenToIntercom(getApplication(), deviceToken);
            }
        } catch (Exception e) {
            new ErrorReporter(this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }


    /**
     * getToken blocks on the network, so it runs on a plain background thread. The token is saved
     * through appHelper and registered with RegisterDeviceTask. On IOException the trace is
     * printed and deviceToken keeps its old value.
     */
    private void fetchGcmTokenAsync() {
        new Thread() {
            @Override
            public void run() {
                try {
                    InstanceID instanceID = InstanceID.getInstance(ReviewActivity.this);
                    String authorizedEntity = getString(R.string.gcm_id);
                    String scope = "GCM";
                    deviceToken = instanceID.getToken(authorizedEntity, scope, null);
                    appHelper.saveDeviceToken(deviceToken);
                    new RegisterDeviceTask(deviceToken).execute(new String[0]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Keeps the two Picasso targets as fields, so they stay reachable while loading. A splash
     * load, whether it succeeds or fails, leads to applyBackground and so to the delayed launch;
     * the logo result only changes the logo view.
     */
    private class SplashTargets {


        private Bitmap splashBitmap = null;
        private Bitmap logoBitmap = null;

        // Loads the splash image and then shows the preview background
        private Target splashTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                splashBitmap = bitmap;
                applyBackground();
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failed splash load still calls applyBackground, so the launch goes ahead with
                // the plain background.
                applyBackground();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

        };

        public SplashTargets() {
        }


        // Loads the logo shown on the splash screen
        private Target logoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                logoBitmap = bitmap;
                // The logo is stored in the global settings for later screens, and shown here only
                // when the theme flag is "1"; a failed logo load changes nothing.
                if (logoBitmap != null) {
                    AppConfig.settings.setLogoBitmap(logoBitmap);
                    if (showLogoOnSplash.equals("1")) {
                        reviewImage.setVisibility(View.VISIBLE);
                        reviewImage.setImageBitmap(logoBitmap);
                    } else {
                        reviewImage.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        /**
         * Hides every entry view, shows the progress bar, sets the splash bitmap as the top
         * background when one loaded, and dismisses the dialog. It then schedules analytics and
         * launch. It can run more than once per instance, and leadsSent limits the effect after
         * the first run.
         */
        public void applyBackground() {
            topBackground.setVisibility(View.VISIBLE);
            codeEditText.setVisibility(View.GONE);
            reviewButton.setVisibility(View.GONE);
            demoAppButton.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            subBottomLayout.setVisibility(View.GONE);
            bodyLayout.setVisibility(View.GONE);
            companyNameLayout.setVisibility(View.GONE);
            reviewProgress.setVisibility(View.VISIBLE);
            if (splashBitmap != null) {
                BitmapDrawable backgroundDrawable = new BitmapDrawable(splashBitmap);
                topBackground.setBackground(backgroundDrawable);
            }
            if (progressDialog != null)
                progressDialog.dismiss();

            scheduleAnalyticsAndLaunch();

        }
    }

    /**
     * Back opens the home screen in a new task instead of finishing this activity, so the app only
     * goes to the background.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
