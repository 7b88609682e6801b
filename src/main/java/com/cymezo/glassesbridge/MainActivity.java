/*
 * Runs the phone-side screen for casting a pair of USB-connected glasses. It builds its whole view
 * tree in code and tracks USB attach, detach and permission broadcasts. It binds to BridgeService
 * and redraws from each State the service pushes through render(). A start button goes through
 * requestDevice, which picks the single ADB-capable USB device and asks for USB permission if
 * needed; begin then starts BridgeService in the foreground with the chosen mode as extras, and
 * later State updates drive the pairing and preview cards. Preview, fullscreen, screenshot,
 * recording, speaker and view-mode controls share the previewFrames, recording and phoneSpeaker
 * fields. Background work posts its results back through captureUi, so those fields are only
 * changed on the main thread.
 */
package com.cymezo.glassesbridge;

import static com.cymezo.ui.ProjectionLanguage.text;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymezo.ui.ActionFlow;
import com.cymezo.ui.GlassesCapture;
import com.cymezo.ui.ProjectionIcons;
import com.cymezo.ui.ProjectionStyle;
import com.cymezo.vision.GlassesCamera;
import com.cymezo.vision.PreviewScene;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
    /**
     * Bundle key that carries which preview layout to restore after the activity is recreated;
     * onSaveInstanceState writes it and onCreate reads it into restoredPreview.
     */
    private static final String SAVED_PREVIEW = "preview";
    /**
     * Values stored in restoredPreview and in the saved Bundle; 0 means there is nothing to
     * restore, because Bundle.getInt returns 0 for a missing key.
     */
    private static final int INLINE_PREVIEW = 1;
    private static final int FULLSCREEN_PREVIEW = 2;
    /**
     * Private broadcast action used for the USB permission PendingIntent; the receiver below
     * matches it to learn the user's answer to the system dialog.
     */
    private static final String PERMISSION = "com.cymezo.glassesbridge.USB_PERMISSION";
    /**
     * Request codes: SCAN_CAMERA_PERMISSION and VISION_CAMERA_PERMISSION tell the two camera
     * permission requests apart in onRequestPermissionsResult, and SCAN_DESKTOP matches the
     * scanner's result in onActivityResult; the notification request uses the literal 1.
     */
    private static final int SCAN_CAMERA_PERMISSION = 2;
    private static final int SCAN_DESKTOP = 3;
    private static final int VISION_CAMERA_PERMISSION = 35;

    private UsbManager usb;
    private TextView cableStatus, adbSetupHint, status, connectionInfo, pairingTitle, pairingGuide, previewInputHint;
    private ImageView pairingQr;
    private LinearLayout pairingCard;
    private LinearLayout pairingDetails, standardPanel;
    private ScrollView scroll;
    private Drawable homeScene;
    private LinearLayout manualBox, connectActions;
    private Button scanDesktop, start, startWeb, startPreview, pairingToggle, manualInfo, notifications, copyCode, playbackHelp;
    private View setupGuide;
    private FrameLayout qrFrame, previewStage, fullscreenPanel, fullscreenStage;
    private PhonePreview preview;
    private TempleGestureView templeStrip, fullscreenTempleStrip;
    private LinearLayout previewCard;
    private Button previewButton, fullscreenButton, visionButton, screenshotButton, recordButton, speakerButton,
            fullscreenVision, fullscreenScreenshot, fullscreenRecord, fullscreenSpeaker, exitFullscreen;
    private PreviewFrames previewFrames;
    /**
     * Last control queue seen from the bridge, kept even after it closes so copyPhoneDiagnostics
     * can report the previous channel; cleared whenever a new PreviewFrames instance arrives.
     */
    private PreviewInput.Queue lastPreviewControls;
    private ActionFlow playbackActions;
    /**
     * Pairing code from the latest State; when it changes or becomes null, render collapses the
     * manual-connection details again.
     */
    private String pairingCode;
    /**
     * permissionPending is true from requestPermission until the permission broadcast and keeps
     * the start buttons disabled in render; pendingWeb and pendingPreviewOnly carry the chosen
     * mode across the permission dialog into begin; localPreview is true only while a preview-only
     * session runs and gates the view, record and speaker controls.
     */
    private boolean permissionPending, bound, showManual, resumed, receiverVideoReady, receiverConnected,
            pairingCollapsed, fullscreen, pendingPreviewOnly, pendingWeb, localPreview;
    /**
     * System UI flags saved before entering fullscreen on versions before Android 11, so
     * applyFullscreenBars can put them back on exit.
     */
    private int previousSystemUi;
    /**
     * Invitation scanned from a desktop, held until begin consumes it; cleared when the device
     * choice fails or permission is refused, so a later plain start does not reuse it.
     */
    private String pendingDesktopInvite;
    /**
     * Preview layout to restore, read in onCreate; the first render applies it and resets it to 0,
     * so it takes effect at most once per recreation.
     */
    private int restoredPreview;
    /**
     * A single worker thread, so screenshots are encoded and written one after another off the
     * main thread; shut down in onDestroy.
     */
    private final ExecutorService imageWriter = Executors.newSingleThreadExecutor();
    /**
     * Non-null while a recording writer thread owns this input; writeRecording compares its own
     * input with this field so a stale result from an earlier recording does not clear a newer
     * one.
     */
    private PreviewFrames.RecordingInput recording;
    /**
     * Main-thread handler; speaker callbacks, screenshot results, recording results, the ticker
     * and the speaker timeout all run through it, so the capture fields are only touched on the UI
     * thread.
     */
    private final Handler captureUi = new Handler(Looper.getMainLooper());
    /**
     * savingImage blocks a second screenshot until the first is written; speakerReady flips once
     * the speaker reports playback; stoppingRecording marks the span between a stop request and
     * the writer's final post; cancelledRecording records that the stop came before any sample
     * arrived.
     */
    private boolean savingImage, speakerReady, stoppingRecording, cancelledRecording;
    private PhonePreviewAudio.Speaker phoneSpeaker;
    /** Lets late callbacks from a speaker that was replaced or closed be ignored. */
    private long speakerRequest;
    /**
     * Audio diagnostics from the most recent recording, appended to the copied diagnostics text
     * when present.
     */
    private String lastRecordingAudio;
    private LockScreenGuide lockScreenGuide;
    private ProjectionStyle style;
    /**
     * elapsedRealtime at which the first recording sample arrived; 0 means no recording is running
     * or its first sample has not come yet, and the record button then reads as a cancel.
     */
    private long recordingSince;

    /**
     * Posted 6 seconds after a speaker starts; if the speaker is still not ready by then, it is
     * closed and the user is told no sound arrived from the glasses.
     */
    private final Runnable speakerTimeout = () -> {
        if (phoneSpeaker == null || speakerReady) return;
        stopPhoneSpeaker();
        updateCaptureControls();
        notifyCapture("暂时收不到眼镜声音，请再试一次。");
    };

    /**
     * Refreshes the recording timer label, then reposts itself every second while a recording has
     * started and is not being stopped; stopRecording and the writer's final post remove it.
     */
    private final Runnable recordingTicker = new Runnable() {
        @Override public void run() {
            updateCaptureControls();
            if (recordingSince != 0 && !stoppingRecording) captureUi.postDelayed(this, 1_000);
        }
    };

    /**
     * Kept as a field so the same reference is passed to observe and later to removeObserver; a
     * fresh method reference each time would not match.
     */
    private final Consumer<BridgeService.State> observer = this::render;
    private BridgeService.BridgeBinder bridge;
    /**
     * Starts observing once bound, which delivers States to render; on an unexpected disconnect
     * the bridge is dropped, and every caller checks it for null.
     */
    private final ServiceConnection binding = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bridge = (BridgeService.BridgeBinder) binder;
            bridge.observe(observer);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bridge = null;
        }
    };

    /**
     * Handles three actions. USB attach and detach only refresh the cable badge. A permission
     * reply is ignored unless requestDevice asked for one; it then starts the bridge if the device
     * is now permitted, or otherwise drops any scanned invite and re-enables the start buttons.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())
                    || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                updateCableStatus();
                return;
            }
            if (!PERMISSION.equals(intent.getAction())) return;
            if (!permissionPending) return;
            permissionPending = false;
            // Re-enabled before branching; when permission was granted, begin disables it again
            // right away.
            start.setEnabled(supportsUsbHost());
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null && usb.hasPermission(device)) begin(device);
            else {
                pendingDesktopInvite = null;
                scanDesktop.setEnabled(supportsUsbHost());
                startWeb.setEnabled(supportsUsbHost());
                startPreview.setEnabled(supportsUsbHost());
                showStatus("请重试，并在系统弹窗里点「允许」或「确定」。");
            }
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        // The theme is chosen before super.onCreate so it applies to the window being created.
        ProjectionStyle.selectTheme(this);
        super.onCreate(saved);
        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A missing key reads as 0, i.e. nothing to restore.
        if (saved != null) restoredPreview = saved.getInt(SAVED_PREVIEW);
        usb = getSystemService(UsbManager.class);
        style = new ProjectionStyle(this);
        lockScreenGuide = new LockScreenGuide(this, style);
        style.applySystemBars();
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        homeScene = style.homeScene("phone");
        scroll.setBackground(homeScene);

        FrameLayout wrapper = new FrameLayout(this);
        wrapper.setPadding(style.dp(18), 0, style.dp(18), 0);
        scroll.addView(wrapper);
        LinearLayout root = style.column();
        root.setPadding(0, style.dp(14), 0, style.dp(18));
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // Usable width is the screen width minus the 18dp side padding on each side of the
        // wrapper; only the first QR size depends on it, and the layout listener resizes the QR
        // later.
        int contentWidth = getResources().getDisplayMetrics().widthPixels - style.dp(36);
        wrapper.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        ImageButton settings = style.headerButton("设置", ProjectionIcons.Icon.SETTINGS, this::showSettings);
        style.add(root, style.brandHeader(settings, () -> scanDesktop.isEnabled() || !supportsUsbHost()), 0);

        LinearLayout setup = style.column();
        setupGuide = setup;
        setup.setGravity(Gravity.CENTER);
        setup.setPadding(0, 0, 0, 0);
        LinearLayout setupContent = style.column();
        setup.addView(setupContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Empty spacer whose size and position the scroll layout listener manages; it holds no
        // content, so accessibility services skip it.
        View phoneVisual = new View(this);
        phoneVisual.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams visualParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, style.dp(132));
        visualParams.bottomMargin = style.dp(12);
        setup.addView(phoneVisual, 0, visualParams);
        style.add(setupContent, style.deviceLabel("安卓手机", ProjectionIcons.Icon.PHONE), 0);
        TextView setupTitle = style.centeredLabel("眼镜投屏", 36, style.text, true);
        setupTitle.setAccessibilityHeading(true);
        style.add(setupContent, setupTitle, 3);
        style.add(setupContent,
                style.centeredLabel("用数据线接好眼镜，再扫描接收端的投屏码。", 17, style.secondary, false), 6);
        cableStatus = style.statusBadge("", ProjectionStyle.StatusTone.INFO);
        style.add(setupContent, cableStatus, 10);
        adbSetupHint = style.centeredLabel("首次使用，请在乐奇 App 打开眼镜 ADB 调试。", 13, style.secondary, false);
        style.add(setupContent, adbSetupHint, 8);
        // Needs cableStatus and adbSetupHint, which are created just above, to already exist.
        updateCableStatus();
        ActionFlow setupActions = style.actionFlow(8, true);
        Button setupHelp = style.button("连接帮助", ProjectionIcons.Icon.HELP, ProjectionStyle.Action.QUIET, this::showConnectionHelp);
        style.styleControl(setupHelp, ProjectionStyle.Action.QUIET, 13, 40);
        style.setButtonIcon(setupHelp, ProjectionIcons.Icon.HELP);
        Button networkHelp = style.button("投屏连不上？", ProjectionIcons.Icon.WIFI, ProjectionStyle.Action.QUIET, this::showNetworkGuide);
        style.styleControl(networkHelp, ProjectionStyle.Action.QUIET, 13, 40);
        style.setButtonIcon(networkHelp, ProjectionIcons.Icon.WIFI);
        setupActions.addView(setupHelp);
        setupActions.addView(networkHelp);
        style.add(setupContent, setupActions, 6);
        style.add(root, setup, 14);
        // On each layout of the scroll view, resizes the QR and switches the setup block between
        // stacked (spacer above the text) and side by side (spacer to the right); a zero or
        // negative size, as happens before the first real layout, is skipped.
        scroll.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int viewportWidth = right - left;
            int width = viewportWidth - style.dp(36);
            int height = bottom - top;
            if (width <= 0 || height <= 0) return;

            if (qrFrame != null) {
                int maxQr = style.dp(212);
                // The QR side is capped at 212dp, must leave 68dp of card chrome, and otherwise
                // follows half the height with a 130dp floor. Example: a 392dp-wide, 700dp-tall
                // viewport gives width 356dp, min(288, max(130, 350)) = 288, capped to 212dp.
                int qrSize = Math.min(maxQr, Math.min(width - style.dp(68), Math.max(style.dp(130), height / 2)));
                FrameLayout.LayoutParams qr = (FrameLayout.LayoutParams) pairingQr.getLayoutParams();
                // Applied only when the size changes, because setting layout params inside a
                // layout listener triggers another layout pass.
                if (qrSize > 0 && qr.width != qrSize) {
                    qr.width = qr.height = qrSize;
                    pairingQr.setLayoutParams(qr);
                }
            }

            // Side-by-side needs a viewport at least 560dp wide and no taller than it is wide.
            boolean wide = viewportWidth >= style.dp(560) && viewportWidth >= height;
            int visualHeight;
            if (wide) {
                // In wide mode the spacer nearly fills the height, leaving 66dp, with a 150dp
                // floor; for a 500dp-tall viewport that is 434dp.
                visualHeight = Math.max(style.dp(150), height - style.dp(66));
            } else {
                // Stacked mode reserves 350dp for the text and buttons and caps the spacer at 45%
                // of the height minus 52dp, with an 82dp floor. Example: at 800dp tall, min(450,
                // 308) = 308dp; at 500dp tall, min(150, 173) = 150dp.
                int chrome = style.dp(350);
                visualHeight = Math.max(style.dp(82), Math.min(height - chrome, height * 45 / 100 - style.dp(52)));
            }
            // The spacer goes first when stacked, so it sits above the text, and second when wide,
            // so it sits to the right.
            int targetSpacerIndex = wide ? 1 : 0;
            if (setup.indexOfChild(phoneVisual) != targetSpacerIndex) {
                ViewGroup.LayoutParams moving = phoneVisual.getLayoutParams();
                setup.removeView(phoneVisual);
                setup.addView(phoneVisual, targetSpacerIndex, moving);
            }
            int targetOrientation = wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
            if (setup.getOrientation() != targetOrientation) {
                setup.setOrientation(targetOrientation);
                // In wide mode the text column takes zero width with weight 1, and the spacer gets
                // weight 1.14, so the spacer ends up slightly wider than the text.
                setupContent.setLayoutParams(new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1 : 0));
            }
            LinearLayout.LayoutParams visual = (LinearLayout.LayoutParams) phoneVisual.getLayoutParams();
            // The spacer params are rewritten only when its height or width mode differs, which
            // stops this listener from re-triggering layout forever.
            if (visual.height != visualHeight || visual.width != (wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT)) {
                visual.width = wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
                visual.height = visualHeight;
                visual.weight = wide ? 1.14f : 0;
                visual.setMarginStart(wide ? style.dp(16) : 0);
                visual.topMargin = 0;
                visual.bottomMargin = wide ? 0 : style.dp(12);
                phoneVisual.setLayoutParams(visual);
            }
        });

        status = style.statusBadge("", ProjectionStyle.StatusTone.INFO);
        status.setVisibility(View.GONE);
        style.add(root, status, 12);

        connectActions = style.column();
        scanDesktop = style.button("扫描投屏码", ProjectionStyle.Action.PRIMARY, this::scanComputer);
        scanDesktop.setContentDescription(text("用手机摄像头扫描电脑或安卓平板上的投屏码"));
        // The three secondary starts differ only in their flags: QR for another device, a web mode
        // for iPhone or iPad, or preview only on this phone.
        start = style.button("显示投屏码", ProjectionStyle.Action.SECONDARY, () -> requestDevice(false, false));
        start.setContentDescription(text("显示投屏码，用电脑或安卓平板扫码"));
        style.styleControl(scanDesktop, ProjectionStyle.Action.PRIMARY, 17, 54);
        style.add(connectActions, scanDesktop, 0);
        ActionFlow connectSecondary = style.actionFlow(8, true);
        startWeb = style.button("投到 iPhone / iPad", ProjectionStyle.Action.SECONDARY, () -> requestDevice(true, false));
        startPreview = style.button("在手机上看", ProjectionStyle.Action.SECONDARY, () -> requestDevice(false, true));
        connectSecondary.addView(start);
        connectSecondary.addView(startWeb);
        style.add(connectActions, connectSecondary, 8);
        style.add(connectActions, startPreview, 8);
        LinearLayout.LayoutParams actionsLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsLp.topMargin = style.dp(16);
        // Inserted just before the help links, so the connect buttons sit above them inside the
        // setup content.
        setupContent.addView(connectActions, setupContent.indexOfChild(setupActions), actionsLp);

        pairingCard = style.column();
        style.card(pairingCard, 18);
        pairingCard.setVisibility(View.GONE);
        LinearLayout pairingHeader = style.row();
        pairingTitle = style.label("用电脑或平板扫码", 20, style.text, true);
        pairingTitle.setAccessibilityHeading(true);
        pairingHeader.addView(pairingTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Expanding a collapsed card first asks the bridge for a fresh pairing code before the
        // details show again.
        pairingToggle = style.button("收起投屏码", ProjectionStyle.Action.SECONDARY, () -> {
            if (pairingCollapsed && bridge != null) bridge.refreshPairingCode();
            pairingCollapsed = !pairingCollapsed;
            renderPairingDisclosure();
        });
        style.styleControl(pairingToggle, ProjectionStyle.Action.SECONDARY, 12.5f, 36);
        style.addAction(pairingHeader, pairingToggle, false, 8);
        style.add(pairingCard, pairingHeader, 0);
        pairingDetails = style.column();
        style.add(pairingCard, pairingDetails, 4);
        pairingGuide = style.label("和手机连上同一 Wi-Fi。", 14, style.secondary, false);
        style.add(pairingDetails, pairingGuide, 2);
        pairingQr = new ImageView(this);
        pairingQr.setContentDescription(text("投屏配对二维码"));
        pairingQr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // First QR size before any layout: at most 212dp and at most the content width minus 68dp.
        int qrSize = Math.min(style.dp(212), contentWidth - style.dp(68));
        qrFrame = new FrameLayout(this);
        qrFrame.setBackground(style.shape(Color.WHITE, style.line, 18));
        qrFrame.setPadding(style.dp(14), style.dp(14), style.dp(14), style.dp(14));
        qrFrame.addView(pairingQr, new FrameLayout.LayoutParams(
                qrSize, qrSize, Gravity.CENTER));
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        qrParams.gravity = Gravity.CENTER_HORIZONTAL;
        qrParams.topMargin = style.dp(16);
        pairingDetails.addView(qrFrame, qrParams);

        manualBox = style.column();
        manualBox.setBackground(style.shape(style.surfaceAlt, style.line, 14));
        manualBox.setPadding(style.dp(14), style.dp(12), style.dp(14), style.dp(12));
        manualBox.setVisibility(View.GONE);
        connectionInfo = style.label("", 13, style.text, false);
        connectionInfo.setTypeface(Typeface.MONOSPACE);
        connectionInfo.setTextIsSelectable(true);
        style.add(manualBox, connectionInfo, 0);
        // Does nothing until a code exists; on Android 13 and later the clip is flagged sensitive,
        // so the system clipboard preview hides its text.
        copyCode = style.button("复制配对码", ProjectionIcons.Icon.COPY, ProjectionStyle.Action.SECONDARY, () -> {
            if (pairingCode == null) return;
            ClipData clip = ClipData.newPlainText("配对码", pairingCode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PersistableBundle extra = new PersistableBundle();
                extra.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(extra);
            }
            getSystemService(ClipboardManager.class).setPrimaryClip(clip);
            Toast.makeText(this, text("已复制配对码"), Toast.LENGTH_SHORT).show();
        });
        copyCode.setVisibility(View.GONE);
        style.add(manualBox, copyCode, 10);
        style.add(pairingDetails, manualBox, 12);
        // Starts with an empty action; render installs the real click listener, which toggles
        // showManual.
        manualInfo = style.button("其他连接方式", ProjectionStyle.Action.QUIET, () -> {});
        style.styleControl(manualInfo, ProjectionStyle.Action.QUIET, 13, 40);
        style.add(pairingDetails, manualInfo, 6);

        previewCard = style.column();
        style.card(previewCard, 18);
        previewCard.setVisibility(View.GONE);
        style.add(root, previewCard, 12);
        LinearLayout previewHeader = style.row();
        TextView previewTitle = style.label("眼镜画面", 18, style.text, true);
        previewTitle.setAccessibilityHeading(true);
        previewHeader.addView(previewTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        visionButton = style.button("视角", ProjectionIcons.Icon.CAMERA,
                ProjectionStyle.Action.SECONDARY, this::chooseView);
        style.styleControl(visionButton, ProjectionStyle.Action.SECONDARY, 13.5f, 42);
        previewHeader.addView(visionButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        style.add(previewCard, previewHeader, 0);
        previewStage = new FrameLayout(this);
        // Dark stage background plus a 16dp rounded outline with clipping, so the live preview's
        // corners match the card.
        previewStage.setBackground(style.shape(0xFF090C10, style.line, 16));
        previewStage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), style.dp(16));
            }
        });
        previewStage.setClipToOutline(true);
        preview = new PhonePreview(this);
        preview.setContentDescription(text("眼镜实时画面"));
        preview.setVisibility(View.GONE);
        previewStage.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, style.dp(220));
        stageParams.topMargin = style.dp(12);
        previewCard.addView(previewStage, stageParams);
        previewButton = style.button("查看预览", ProjectionIcons.Icon.PHONE,
                ProjectionStyle.Action.SECONDARY, this::togglePreview);
        // playbackActions sits in the bottom dock, not in the card; it is created here and placed
        // in the dock further down.
        playbackActions = style.actionFlow(8, true);
        ActionFlow previewFlow = style.actionFlow(8, true);
        previewFlow.addView(previewButton);
        fullscreenButton = style.button("全屏", ProjectionIcons.Icon.FULLSCREEN,
                ProjectionStyle.Action.SECONDARY, () -> setFullscreen(true));
        fullscreenButton.setVisibility(View.GONE);
        previewFlow.addView(fullscreenButton);
        screenshotButton = style.button("截图", ProjectionIcons.Icon.CAMERA,
                ProjectionStyle.Action.SECONDARY, this::saveScreenshot);
        recordButton = style.button("录屏", ProjectionIcons.Icon.RECORD,
                ProjectionStyle.Action.SECONDARY, this::toggleRecording);
        speakerButton = style.button("手机外放", ProjectionIcons.Icon.AUDIO_OFF,
                ProjectionStyle.Action.SECONDARY, this::togglePhoneSpeaker);
        previewFlow.addView(screenshotButton);
        previewFlow.addView(recordButton);
        previewFlow.addView(speakerButton);
        style.add(previewCard, previewFlow, 10);
        previewInputHint = style.centeredLabel("", 12.5f, style.secondary, false);
        previewInputHint.setVisibility(View.GONE);
        style.add(previewCard, previewInputHint, 6);
        templeStrip = makeTempleStrip(false);
        style.add(previewCard, templeStrip, 8);
        // Opens the help menu; render hides it for preview-only sessions.
        playbackHelp = style.button("连接帮助", ProjectionIcons.Icon.HELP,
                ProjectionStyle.Action.SECONDARY, this::showPlaybackMenu);
        playbackActions.addView(playbackHelp);
        playbackActions.addView(style.button("结束投屏", ProjectionIcons.Icon.STOP,
                ProjectionStyle.Action.DESTRUCTIVE, this::endProjection));
        playbackActions.setVisibility(View.GONE);
        // Added after previewCard, so the pairing card appears below the preview.
        style.add(root, pairingCard, 12);

        // Asks for notification permission with request code 1; below Android 13 the tap does
        // nothing, and render only shows this button on Android 13 and later.
        notifications = style.button("允许显示桥接通知", ProjectionStyle.Action.SECONDARY, () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        });
        notifications.setVisibility(View.GONE);
        style.add(root, notifications, 12);

        // The shell stacks the standard panel and the black fullscreen panel; setFullscreen keeps
        // exactly one of them visible.
        FrameLayout shell = new FrameLayout(this);
        standardPanel = style.column();
        shell.addView(standardPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The scroll view takes all height left over after the bottom panel, through weight 1 with
        // zero height.
        standardPanel.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bottomPanel = style.column();
        bottomPanel.setBackgroundColor(style.surface);
        bottomPanel.addView(style.divider());
        FrameLayout actionDock = new FrameLayout(this);
        actionDock.setPadding(style.dp(16), 0, style.dp(16), 0);
        actionDock.addView(playbackActions, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Refits the action row whenever the dock width changes: dock width minus 32dp, capped at
        // 600dp. A 400dp dock gives 368dp.
        actionDock.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int dockWidth = right - left;
            if (dockWidth == oldRight - oldLeft) return;
            fitWidth(playbackActions, dockWidth - style.dp(32), 600);
        });
        bottomPanel.addView(actionDock, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View phoneInfo = style.informationFooter(this::copyPhoneDiagnostics);
        phoneInfo.setBackgroundColor(style.surface);
        bottomPanel.addView(phoneInfo,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        standardPanel.addView(bottomPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        fullscreenPanel = new FrameLayout(this);
        fullscreenPanel.setBackgroundColor(0xFF000000);
        fullscreenPanel.setVisibility(View.GONE);
        shell.addView(fullscreenPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout fullscreenRoot = style.column();
        fullscreenPanel.addView(fullscreenRoot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenStage = new FrameLayout(this);
        fullscreenRoot.addView(fullscreenStage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Fullscreen control bar on a dark strip; the temple gesture strip comes first, then the
        // capture and exit buttons.
        ActionFlow fullscreenActions = style.actionFlow(8, false);
        fullscreenActions.setPadding(style.dp(12), style.dp(8), style.dp(12), style.dp(8));
        fullscreenActions.setBackgroundColor(0xFF111318);
        fullscreenTempleStrip = makeTempleStrip(true);
        fullscreenActions.addView(fullscreenTempleStrip);
        exitFullscreen = fullscreenAction("退出全屏", ProjectionIcons.Icon.EXIT_FULLSCREEN, () -> setFullscreen(false));
        fullscreenScreenshot = fullscreenAction("截图", ProjectionIcons.Icon.CAMERA, this::saveScreenshot);
        fullscreenRecord = fullscreenAction("录屏", ProjectionIcons.Icon.RECORD, this::toggleRecording);
        fullscreenSpeaker = fullscreenAction("手机外放", ProjectionIcons.Icon.AUDIO_OFF, this::togglePhoneSpeaker);
        fullscreenActions.addView(fullscreenScreenshot);
        fullscreenActions.addView(fullscreenRecord);
        fullscreenActions.addView(fullscreenSpeaker);
        fullscreenVision = fullscreenAction("视角", ProjectionIcons.Icon.CAMERA, this::chooseView);
        fullscreenActions.addView(fullscreenVision);
        fullscreenActions.addView(exitFullscreen);
        fullscreenRoot.addView(fullscreenActions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Each change in frame readiness refreshes the touch and capture controls; a rendering
        // failure refreshes them and shows the failure message.
        preview.onFrameStateChanged(this::updatePreviewControls);
        preview.visualFailure(message -> {
            updateCaptureControls();
            notifyCapture(message);
        });
        // Sets the capture buttons to their idle state before any service state arrives.
        updateCaptureControls();

        setContentView(shell);

        // Registered once in onCreate and unregistered in onDestroy, so USB events are seen while
        // the activity is stopped too. Android 13 and later require an export flag for receivers
        // registered at runtime.
        IntentFilter filter = new IntentFilter(PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
    }

    /**
     * Width is the smaller of the preferred pixels and maxDp converted to pixels; a non-positive
     * result or an unchanged width skips the update.
     */
    private void fitWidth(View view, int preferred, int maxDp) {
        int width = Math.min(preferred, style.dp(maxDp));
        if (width <= 0 || view.getLayoutParams().width == width) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * The one-element array lets the button's lambda dismiss the dialog that is only created after
     * the button; the button closes help and opens the lock-screen steps.
     */
    private void showConnectionHelp() {
        LinearLayout body = style.column();
        body.addView(style.label("Rokid AI App → 主页 → 设置（⚙️）→ 开发者 → 打开「眼镜 ADB 调试」\n\n开启后，用支持数据传输的 USB-C 线把眼镜接到手机。手机有 OTG 开关时，也请打开。眼镜若弹出 USB 调试授权，再在眼镜上确认。", 15, style.text, false));
        AlertDialog[] slot = new AlertDialog[1];
        style.add(body, style.button("锁屏后继续投屏", ProjectionIcons.Icon.PHONE, ProjectionStyle.Action.QUIET,
                () -> { slot[0].dismiss(); lockScreenGuide.showSteps(); }), 10);
        slot[0] = style.showModernDialog("连接眼镜", null, body, "好", null, null, null, null);
    }

    private void showNetworkGuide() { new NetworkGuide(this, style).show(); }
    private void showSettings() {
        // The first option's label shows whether a router code is saved; option indexes 0 to 3 map
        // in order to router setup, diagnostics, privacy notice and licenses.
        boolean routerConfigured = RouterPublisher.configured(this) != null;
        style.showOptionSheet("设置", new String[]{routerConfigured ? "路由器固定码 · 已设置" : "路由器固定码",
                "复制诊断信息", "隐私与免责", "开源许可"}, index -> {
            if (index == 0) showRouterSetup();
            else if (index == 1) copyPhoneDiagnostics();
            else if (index == 2) style.showPrivacyNotice();
            else if (index == 3) style.showOpenSourceLicenses();
        });
    }
    private void copyPhoneDiagnostics() {
        // USB line: no host support, no ADB-capable device, or the count of such devices.
        String link = !supportsUsbHost() ? "不支持 OTG"
                : attachedGlasses().isEmpty()
                ? "未检测到眼镜 USB 设备"
                : "已检测到 " + attachedGlasses().size() + " 台 USB 设备";
        String statusText = status == null || status.getText() == null ? "" : status.getText().toString();
        PreviewInput.Queue queue = bridge == null ? null : bridge.previewInput();
        // Reports the live control queue when bound; otherwise the last queue seen, labelled as
        // disconnected; otherwise that none was ever set up.
        String controls = queue != null ? queue.diagnostics()
                : lastPreviewControls != null ? "未连接（上一条控制通道：" + lastPreviewControls.diagnostics() + "）"
                : "未建立";
        style.copyDiagnostics("乐奇眼镜投屏安卓助手",
                "USB OTG：" + link
                        + "\n眼镜预览：" + (preview != null && preview.isFrameReady() ? "已出画" : "未出画")
                        + "\n预览触控：" + controls
                        + (lastRecordingAudio == null ? "" : "\n上次录屏声音：" + lastRecordingAudio)
                        + "\n配对状态：" + (pairingCode != null ? "已生成会话" : "未生成会话")
                        + (statusText.isEmpty() ? "" : "\n当前提示：" + statusText));
    }

    /**
     * Shows a password-style field for a router pairing code, stored under key "code" in the
     * private "cast_router" preferences. The delete button and the "already set" hint appear only
     * when RouterPublisher reports a configured code.
     */
    private void showRouterSetup() {
        SharedPreferences preferences = getSharedPreferences("cast_router", MODE_PRIVATE);
        boolean saved = RouterPublisher.configured(this) != null;
        EditText code = new EditText(this);
        code.setHint(text("路由器配对码"));
        code.setSingleLine(true);
        code.setTextColor(style.text);
        code.setHintTextColor(style.secondary);
        code.setBackground(style.shape(style.surfaceAlt, style.line, 12));
        code.setPadding(style.dp(14), style.dp(12), style.dp(14), style.dp(12));
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (saved) code.setHint(text("已设置，可粘贴新配对码"));
        LinearLayout body = style.column();
        style.add(body, code, 0);
        final AlertDialog[] slot = new AlertDialog[1];
        slot[0] = style.showModernDialog("路由器固定码",
                "平时扫手机上的投屏码即可。只有设置了乐奇投屏服务的路由器才会提供配对码。", body,
                "保存", () -> {
                    String value = code.getText().toString().trim();
                    // A code that RouterPublisher.Settings.parse rejects keeps the dialog open
                    // with an error on the field, so nothing invalid is saved.
                    if (RouterPublisher.Settings.parse(value) == null) {
                        code.setError("请粘贴完整的路由器配对码");
                        return;
                    }
                    preferences.edit().putString("code", value).apply();
                    if (slot[0] != null) slot[0].dismiss();
                    Toast.makeText(this, text("下次开始网页投屏时，固定码会生效"), Toast.LENGTH_SHORT).show();
                }, "取消", saved ? "解除配对" : null, saved ? () -> preferences.edit().remove("code").apply() : null);
    }

    private void showPlaybackMenu() {
        // Menu item ids 1 to 4 pick network help, glasses help, lock-screen steps or diagnostics;
        // any other id falls through to diagnostics.
        PopupMenu menu = new PopupMenu(this, playbackHelp, Gravity.END);
        menu.getMenu().add(Menu.NONE, 1, 0, "投屏连不上？");
        menu.getMenu().add(Menu.NONE, 2, 1, "眼镜连不上？");
        menu.getMenu().add(Menu.NONE, 3, 2, "锁屏后继续投屏");
        menu.getMenu().add(Menu.NONE, 4, 3, "复制诊断信息");
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) showNetworkGuide();
            else if (item.getItemId() == 2) showConnectionHelp();
            else if (item.getItemId() == 3) lockScreenGuide.showSteps();
            else copyPhoneDiagnostics();
            return true;
        });
        menu.show();
    }

    /**
     * No-op when unbound; the stopped state then arrives through render.
     */
    private void endProjection() {
        if (bridge != null) bridge.stopBridge();
    }

    private void showStatus(String message) {
        ProjectionStyle.StatusTone tone = classifyStatusTone(message);
        style.updateStatusBadge(status, message, tone);
        // A null or empty message hides the badge completely.
        status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Picks a tone by keyword, checked in order danger, warning, success, else info. A message
     * holding both a failure word and a retry word is therefore DANGER, because the danger check
     * runs first.
     */
    private static ProjectionStyle.StatusTone classifyStatusTone(String message) {
        if (message == null || message.isEmpty()) return ProjectionStyle.StatusTone.INFO;
        if (message.contains("失败") || message.contains("中断") || message.contains("不支持") || message.contains("无法")) {
            return ProjectionStyle.StatusTone.DANGER;
        }
        if (message.contains("未看到") || message.contains("重试") || message.contains("检查") || message.contains("多个")
                || message.contains("允许") || message.contains("暂无")) {
            return ProjectionStyle.StatusTone.WARNING;
        }
        if (message.contains("已连接") || message.contains("正在投屏") || message.contains("正在观看") || message.contains("已就绪")
                || message.contains("投屏中")) {
            return ProjectionStyle.StatusTone.SUCCESS;
        }
        return ProjectionStyle.StatusTone.INFO;
    }

    /**
     * USB host use needs both a UsbManager and the system feature; without either, every start
     * path is disabled.
     */
    private boolean supportsUsbHost() { return usb != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST); }

    /**
     * Only devices for which BridgeService.adbInterface finds an interface count; with no
     * UsbManager the list is empty.
     */
    private ArrayList<UsbDevice> attachedGlasses() {
        ArrayList<UsbDevice> result = new ArrayList<>();
        if (usb == null) return result;
        for (UsbDevice device : usb.getDeviceList().values())
            if (BridgeService.adbInterface(device) != null) result.add(device);
        return result;
    }

    private void updateCableStatus() {
        int count = attachedGlasses().size();
        // The ADB setup hint shows only when no device is found; one device reads as ready, more
        // than one as a warning to unplug the others.
        adbSetupHint.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        if (count == 1) style.updateStatusBadge(cableStatus, "已识别眼镜，可以开始投屏", ProjectionStyle.StatusTone.SUCCESS);
        else if (count > 1) style.updateStatusBadge(cableStatus, "检测到多台设备，请只连接眼镜", ProjectionStyle.StatusTone.WARNING);
        else style.updateStatusBadge(cableStatus, "请用支持数据传输的 USB-C 线连接", ProjectionStyle.StatusTone.INFO);
    }

    /**
     * Checks run in order: a glasses device is attached, the phone has any camera, camera
     * permission is granted, then the scanner opens. A granted permission comes back through
     * onRequestPermissionsResult and re-enters here.
     */
    private void scanComputer() {
        if (attachedGlasses().isEmpty()) {
            showStatus("请先接好眼镜。已接线时，可查看「连接帮助」。");
            scroll.smoothScrollTo(0, 0);
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            showStatus("这台手机没有摄像头。可点「显示投屏码」，用电脑扫码或导入截图。");
        } else if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, SCAN_CAMERA_PERMISSION);
        } else {
            startActivityForResult(new Intent(this, DesktopScanActivity.class), SCAN_DESKTOP);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the scanner with data continues; an invitation that
        // DesktopInvitation.parse rejects is dropped without a message.
        if (requestCode != SCAN_DESKTOP || resultCode != RESULT_OK || data == null) return;
        String invite = data.getStringExtra("pairing");
        if (DesktopInvitation.parse(invite) != null)
            requestDevice(false, false, invite);
    }

    private void requestDevice(boolean web, boolean previewOnly) {
        requestDevice(web, previewOnly, null);
    }

    /**
     * Stores the chosen mode for begin, then requires exactly one ADB-capable device. Zero or
     * several clear the invite and show a hint; a device that is already permitted starts at once.
     */
    private void requestDevice(boolean web, boolean previewOnly, String desktopInvite) {
        if (!supportsUsbHost()) return;
        pendingWeb = web;
        pendingPreviewOnly = previewOnly;
        pendingDesktopInvite = desktopInvite;
        ArrayList<UsbDevice> candidates = attachedGlasses();
        if (candidates.size() != 1) {
            pendingDesktopInvite = null;
            showStatus(candidates.isEmpty()
                    ? "未看到眼镜。请确认已打开「眼镜 ADB 调试」，并使用支持数据传输的 USB-C 线。开启路径见「连接帮助」。"
                    : "检测到多个 USB 调试设备，请只保留眼镜。");
            return;
        }
        UsbDevice device = candidates.get(0);
        if (usb.hasPermission(device)) {
            begin(device);
            return;
        }
        // Buttons stay disabled until the permission broadcast arrives; the PendingIntent is aimed
        // at this package, and the receiver continues with begin or restores the buttons.
        permissionPending = true;
        scanDesktop.setEnabled(false);
        start.setEnabled(false);
        startWeb.setEnabled(false);
        startPreview.setEnabled(false);
        PendingIntent intent = PendingIntent.getBroadcast(this, 0,
                new Intent(PERMISSION).setPackage(getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_ONE_SHOT);
        usb.requestPermission(device, intent);
    }

    /**
     * Consumes the pending invite so it is used once, disables the start buttons, and picks the
     * status: connecting to a computer when an invite exists, opening the view for preview-only,
     * else preparing a QR.
     */
    private void begin(UsbDevice device) {
        String invite = pendingDesktopInvite;
        pendingDesktopInvite = null;
        scanDesktop.setEnabled(false);
        start.setEnabled(false);
        startWeb.setEnabled(false);
        startPreview.setEnabled(false);
        showStatus(invite != null ? "正在连接电脑…"
                : pendingPreviewOnly ? "正在打开眼镜画面…" : "正在准备二维码…");
        // The four extras tell BridgeService the device, preview-only mode, desktop invite and web
        // mode; if the foreground start throws, the buttons come back so the user can retry.
        try {
            startForegroundService(new Intent(this, BridgeService.class)
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra("com.cymezo.glassesbridge.PREVIEW_ONLY", pendingPreviewOnly)
                    .putExtra("com.cymezo.glassesbridge.DESKTOP_INVITE", invite)
                    .putExtra("com.cymezo.glassesbridge.WEB_MODE", pendingWeb));
        } catch (RuntimeException unavailable) {
            // The service could not be started; re-enable the buttons so the user can retry.
            scanDesktop.setEnabled(true);
            start.setEnabled(true);
            startWeb.setEnabled(true);
            startPreview.setEnabled(true);
            showStatus("暂时无法开始。请留在此页，再试一次。");
        }
    }

    /**
     * Redraws the screen from one service State; called for each update and when the manual toggle
     * flips, so each step sets visibility from state rather than relying on earlier calls.
     */
    private void render(BridgeService.State state) {
        localPreview = state.running && state.previewOnly;
        // A new or missing code collapses the manual details again.
        if (state.code == null || !state.code.equals(pairingCode)) showManual = false;
        pairingCode = state.code;
        boolean supportsUsb = supportsUsbHost();
        // Start buttons need USB host support, no running bridge, and no permission request in
        // flight.
        scanDesktop.setEnabled(supportsUsb && !state.running && !permissionPending);
        start.setEnabled(supportsUsb && !state.running && !permissionPending);
        startWeb.setEnabled(supportsUsb && !state.running && !permissionPending);
        startPreview.setEnabled(supportsUsb && !state.running && !permissionPending);
        connectActions.setVisibility(state.running ? View.GONE : View.VISIBLE);
        playbackActions.setVisibility(state.running ? View.VISIBLE : View.GONE);
        playbackHelp.setVisibility(state.previewOnly ? View.GONE : View.VISIBLE);
        setupGuide.setVisibility(state.running ? View.GONE : View.VISIBLE);
        // The home illustration shows only while idle; comparing the background by reference
        // avoids resetting it on every render.
        if (state.running && scroll.getBackground() == homeScene) scroll.setBackgroundColor(style.surface);
        if (!state.running && scroll.getBackground() != homeScene) scroll.setBackground(homeScene);
        if (!state.running) updateCableStatus();
        showStatus(supportsUsb ? state.message : "请换一部支持 OTG 的安卓手机。");
        // The plain waiting-for-glasses message is not shown as a badge.
        if (supportsUsb && "等待连接眼镜".equals(state.message)) status.setVisibility(View.GONE);
        // A different PreviewFrames instance means a new session: the old preview is torn down,
        // including recording and speaker, and the per-session flags are reset.
        if (previewFrames != state.preview) {
            clearPreview();
            previewFrames = state.preview;
            lastPreviewControls = null;
            pairingCollapsed = false;
            receiverConnected = false;
        }
        previewCard.setVisibility(previewFrames != null ? View.VISIBLE : View.GONE);
        if (previewFrames != null) {
            // A restored fullscreen preview reopens fullscreen; outside fullscreen, preview-only
            // sessions or a restored inline preview open the inline view.
            if (restoredPreview == FULLSCREEN_PREVIEW) {
                previewButton.setText(text(state.previewOnly ? "关闭预览" : "收起预览"));
                setFullscreen(true);
            } else if (!fullscreen && (state.previewOnly || restoredPreview == INLINE_PREVIEW)) {
                showPreview();
                previewButton.setText(text(state.previewOnly ? "关闭预览" : "收起预览"));
            }
        }
        restoredPreview = 0;
        updatePreviewControls();
        boolean webMode = state.webMode;
        // The pairing card shows when there is a code or the session is in web mode.
        pairingCard.setVisibility(pairingCode == null && !webMode ? View.GONE : View.VISIBLE);
        boolean hasManual = !state.manual.isEmpty();
        if (webMode) {
            pairingTitle.setText(text(state.qr != null ? "用 iPhone 或 iPad 扫码" : "手机预览"));
            pairingGuide.setText(text(state.qr != null
                    ? "用「相机」扫码，在 Safari 点「开始观看」。仅限家庭 Wi\u2011Fi 或个人热点使用，勿在公共 Wi\u2011Fi 开启。"
                    : "连上同一 Wi-Fi 后，重新启动网页投屏可显示二维码。"));
        } else {
            pairingTitle.setText(text(state.qr != null
                    ? "用电脑或安卓平板扫码"
                    : hasManual ? "手动连接" : "等待网络"));
            pairingGuide.setText(text(state.qr != null
                    ? "让两台设备连上同一 Wi-Fi。"
                    : hasManual ? "在接收端打开手动连接，填写下方信息。" : "连上 Wi-Fi 后，结束投屏并重试。"));
        }
        pairingQr.setImageBitmap(state.qr);
        qrFrame.setVisibility(state.qr != null ? View.VISIBLE : View.GONE);
        // Auto-collapse happens only when the receiver's connection state flips, so a user who
        // reopened the card is not overridden on every render.
        if (receiverConnected != state.receiverConnected) {
            receiverConnected = state.receiverConnected;
            pairingCollapsed = receiverConnected;
        }
        pairingToggle.setVisibility(state.qr == null ? View.GONE : View.VISIBLE);
        renderPairingDisclosure();
        // Manual details appear when the user asked for them or when there is no QR to scan; the
        // copy button also needs a code.
        boolean revealManual = hasManual && (showManual || state.qr == null);
        String manual = revealManual ? state.manual.trim() : "";
        connectionInfo.setText(text(manual));
        manualBox.setVisibility(manual.isEmpty() ? View.GONE : View.VISIBLE);
        copyCode.setVisibility(revealManual && pairingCode != null ? View.VISIBLE : View.GONE);
        manualInfo.setVisibility(!webMode && state.qr != null ? View.VISIBLE : View.GONE);
        manualInfo.setText(text(showManual ? "收起其他连接方式" : "其他连接方式"));
        // The listener captures this render's state and re-renders with it after flipping
        // showManual; the next render installs a fresh one.
        manualInfo.setOnClickListener(ignored -> { showManual = !showManual; render(state); });
        // The notification prompt shows only while running on Android 13 and later without the
        // permission.
        notifications.setVisibility(state.running && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED ? View.VISIBLE : View.GONE);
        receiverVideoReady = state.receiverVideoReady;
        maybeOfferLockScreenGuide();
    }

    /**
     * The lock-screen guide is offered only when the activity is resumed and focused, the receiver
     * has video, and fullscreen is off; the callers below re-check at each of those transitions.
     */
    private void maybeOfferLockScreenGuide() {
        if (resumed && hasWindowFocus() && receiverVideoReady && !fullscreen) lockScreenGuide.offerOnce();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) maybeOfferLockScreenGuide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        updateCaptureControls();
        maybeOfferLockScreenGuide();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Drops back to plain screen mode with no vision source, so a view chosen through
        // selectView does not stay active while paused.
        preview.setMode(PreviewScene.Mode.SCREEN, null);
        super.onPause();
    }

    private void renderPairingDisclosure() {
        pairingToggle.setText(text(pairingCollapsed ? "显示投屏码" : "收起投屏码"));
        pairingDetails.setVisibility(pairingCollapsed ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides a visible preview; otherwise shows it and asks the bridge to send preview frames.
     */
    private void togglePreview() {
        if (previewFrames == null) return;
        if (preview.getVisibility() == View.VISIBLE) hidePreview();
        else {
            showPreview();
            previewButton.setText(text("收起预览"));
            if (bridge != null) bridge.requestPreview(true);
        }
    }

    private void hidePreview() {
        // Returns early when neither fullscreen nor inline preview is showing.
        if (!fullscreen && preview.getVisibility() != View.VISIBLE) return;
        clearPreview();
        // clearPreview hides the card; when frames still exist it is shown again so the "view
        // preview" button stays reachable.
        if (previewFrames != null) previewCard.setVisibility(View.VISIBLE);
        if (bridge != null) bridge.requestPreview(false);
    }

    /**
     * Stops recording and the speaker before leaving fullscreen and hiding the preview, then
     * resets the touch controls, the hint and the buttons to their idle state.
     */
    private void clearPreview() {
        stopRecording();
        stopPhoneSpeaker();
        if (fullscreen) setFullscreen(false);
        preview.hide();
        preview.setControls(null);
        templeStrip.setInput(null);
        templeStrip.setVisibility(View.GONE);
        fullscreenTempleStrip.setInput(null);
        fullscreenTempleStrip.setVisibility(View.GONE);
        previewInputHint.setVisibility(View.GONE);
        previewButton.setText(text("查看预览"));
        fullscreenButton.setVisibility(View.GONE);
        previewCard.setVisibility(View.GONE);
        updateCaptureControls();
    }

    private void showPreview() {
        previewCard.setVisibility(View.VISIBLE);
        preview.show(previewFrames);
        fullscreenButton.setVisibility(View.VISIBLE);
        updatePreviewControls();
    }

    /**
     * Builds a fullscreen bar button with white text and icon on a dark rounded background.
     */
    private Button fullscreenAction(String label, ProjectionIcons.Icon icon, Runnable action) {
        Button button = style.button(label, icon, ProjectionStyle.Action.SECONDARY, action);
        button.setTextColor(0xFFFFFFFF);
        style.setButtonIcon(button, icon, 0xFFFFFFFF);
        button.setBackground(style.shape(0xFF20242C, 0xFF303640, 12));
        style.layoutButtonLabel(button);
        return button;
    }

    /**
     * Builds a temple gesture strip, with light-on-dark colours for the fullscreen bar; it starts
     * hidden, and updatePreviewControls shows it once a control queue is open.
     */
    private TempleGestureView makeTempleStrip(boolean fullscreen) {
        TempleGestureView strip = new TempleGestureView(this);
        strip.setText(text("‹  镜腿手势区  ›\n单击确认 · 双击返回 · 左右滑动"));
        strip.setTextSize(13);
        strip.setGravity(Gravity.CENTER);
        strip.setTextColor(fullscreen ? 0xFFF1F3F8 : style.text);
        strip.setBackground(style.shape(fullscreen ? 0xFF161B24 : style.surfaceAlt,
                fullscreen ? 0x44FFFFFF : style.line, 16));
        strip.setPaddingRelative(style.dp(16), style.dp(8), style.dp(16), style.dp(8));
        strip.setMinimumHeight(style.dp(48));
        strip.setVisibility(View.GONE);
        return strip;
    }

    private void updatePreviewControls() {
        // The queue is remembered even when closed, for diagnostics, but a closed queue is treated
        // as absent below.
        PreviewInput.Queue controls = bridge == null ? null : bridge.previewInput();
        if (controls != null) {
            lastPreviewControls = controls;
            if (!controls.isOpen()) controls = null;
        }
        boolean visible = preview.getVisibility() == View.VISIBLE;
        // Touch input goes to the preview whenever it is visible; the inline strip applies only
        // outside fullscreen, the fullscreen strip only inside it.
        boolean strip = visible && !fullscreen;
        preview.setControls(visible ? controls : null);
        templeStrip.setInput(strip ? controls : null);
        fullscreenTempleStrip.setInput(fullscreen ? controls : null);
        templeStrip.setVisibility(strip ? (controls != null ? View.VISIBLE : View.GONE) : View.GONE);
        fullscreenTempleStrip.setVisibility(fullscreen ? (controls != null ? View.VISIBLE : View.GONE) : View.GONE);
        // The hint shows only on the inline screen, and only when controls exist or a frame is
        // ready; it either explains the touch gestures or says touch is unavailable.
        previewInputHint.setVisibility(!strip || controls == null && !preview.isFrameReady()
                ? View.GONE : View.VISIBLE);
        previewInputHint.setText(text(controls == null
                ? "画面已连接，触控通道暂不可用。可收起后重新打开预览。"
                : "点按操作 · 双击画面返回"));
        updateCaptureControls();
    }

    /**
     * Recomputes every capture button from the current fields; called after any change to preview
     * visibility, fullscreen, recording, the speaker or saving.
     */
    private void updateCaptureControls() {
        boolean visible = preview.getVisibility() == View.VISIBLE;
        boolean ready = visible && preview.isFrameReady();
        boolean standardScreen = visible && !fullscreen;
        screenshotButton.setVisibility(standardScreen ? View.VISIBLE : View.GONE);
        // The view-mode, record and speaker controls exist only for preview-only sessions; each
        // has an inline copy and a fullscreen copy, and one is shown depending on fullscreen.
        visionButton.setVisibility(localPreview ? (standardScreen ? View.VISIBLE : View.GONE) : View.GONE);
        fullscreenVision.setVisibility(localPreview && fullscreen ? View.VISIBLE : View.GONE);
        for (Button vision : new Button[]{visionButton, fullscreenVision}) {
            vision.setEnabled(ready && localPreview && preview.supportsViews());
            vision.setText(text(preview.mode() == PreviewScene.Mode.SCREEN ? "视角" : preview.mode().title));
            style.layoutButtonLabel(vision);
        }
        boolean canRecord = visible && localPreview;
        recordButton.setVisibility(canRecord ? (standardScreen ? View.VISIBLE : View.GONE) : View.GONE);
        fullscreenRecord.setVisibility(canRecord && fullscreen ? View.VISIBLE : View.GONE);
        screenshotButton.setEnabled(ready && !savingImage);
        fullscreenScreenshot.setEnabled(ready && !savingImage);
        PhonePreviewAudio available = bridge == null ? null : bridge.phoneAudio();
        // Elapsed recording time; it is meaningful only once recordingSince is set. Example: 75
        // seconds after the first sample, the label reads "停止录屏 01:15".
        long seconds = (SystemClock.elapsedRealtime() - recordingSince) / 1_000;
        String recordingLabel = stoppingRecording ? "正在保存…"
                : recording != null ? (recordingSince == 0 ? "取消录屏"
                        : String.format(Locale.ROOT, "停止录屏 %02d:%02d", seconds / 60, seconds % 60))
                : "录屏";
        // Starting needs a ready frame and an audio source; stopping needs only an active
        // recording, and both are blocked while a stop is being saved.
        boolean canToggleRecording = canRecord && !stoppingRecording && (ready && available != null || recording != null);
        for (Button record : new Button[]{recordButton, fullscreenRecord}) {
            record.setEnabled(canToggleRecording);
            String localized = text(recordingLabel);
            // Text is replaced only when it differs, so the one-second ticker does not relayout
            // unchanged buttons.
            if (!localized.contentEquals(record.getText())) record.setText(localized);
        }
        boolean showSpeaker = canRecord && (available != null || phoneSpeaker != null);
        speakerButton.setVisibility(showSpeaker && !fullscreen ? View.VISIBLE : View.GONE);
        fullscreenSpeaker.setVisibility(showSpeaker && fullscreen ? View.VISIBLE : View.GONE);
        String speakerLabel = phoneSpeaker == null ? "手机外放" : speakerReady ? "手机外放中" : "开启外放…";
        for (Button speaker : new Button[]{speakerButton, fullscreenSpeaker}) {
            // A running speaker stays tappable so it can be turned off even if frames stop.
            speaker.setEnabled(ready || phoneSpeaker != null);
            speaker.setSelected(phoneSpeaker != null);
            speaker.setContentDescription(text(phoneSpeaker == null ? "在手机上播放眼镜声音" : "关闭手机外放"));
            if (!speakerLabel.contentEquals(speaker.getText())) {
                speaker.setText(text(speakerLabel));
                ProjectionIcons.Icon icon = phoneSpeaker == null ? ProjectionIcons.Icon.AUDIO_OFF
                        : ProjectionIcons.Icon.AUDIO_ON;
                if (speaker == fullscreenSpeaker) style.setButtonIcon(speaker, icon, 0xFFFFFFFF);
                else style.setButtonIcon(speaker, icon);
            }
        }
    }

    /**
     * Toggles the phone speaker. Starting needs a preview-only session, an audio source and a
     * ready frame. Each start takes a new request number, so a callback from an older speaker, or
     * one arriving after stopPhoneSpeaker, sees a mismatch and returns.
     */
    private void togglePhoneSpeaker() {
        if (phoneSpeaker != null) {
            stopPhoneSpeaker();
            if (recording != null) notifyCapture("外放已关闭，录屏继续收音。");
        } else {
            PhonePreviewAudio audio = bridge == null ? null : bridge.phoneAudio();
            if (!localPreview || audio == null || !preview.isFrameReady()) return;
            long request = ++speakerRequest;
            phoneSpeaker = audio.play(
                    () -> captureUi.post(() -> {
                        if (speakerRequest != request || phoneSpeaker == null || isDestroyed()) return;
                        speakerReady = true;
                        captureUi.removeCallbacks(speakerTimeout);
                        updateCaptureControls();
                    }),
                    message -> captureUi.post(() -> {
                        if (speakerRequest != request || isDestroyed()) return;
                        stopPhoneSpeaker();
                        updateCaptureControls();
                        if (!message.isEmpty()) notifyCapture(message);
                    }));
            // The 6 second timeout is armed only when play returned a speaker.
            if (phoneSpeaker != null) captureUi.postDelayed(speakerTimeout, 6_000);
        }
        updateCaptureControls();
    }

    private void stopPhoneSpeaker() {
        // Bumping the request number invalidates callbacks still queued for the speaker being
        // closed; fields are cleared before close so nothing re-enters with the old speaker.
        speakerRequest++;
        captureUi.removeCallbacks(speakerTimeout);
        PhonePreviewAudio.Speaker closing = phoneSpeaker;
        phoneSpeaker = null;
        speakerReady = false;
        if (closing != null) closing.close();
    }

    /**
     * Lists the titles of the first three PreviewScene.Mode values with the current mode checked;
     * picking one closes the dialog and applies it through selectView.
     */
    private void chooseView() {
        if (!localPreview || !preview.isFrameReady()) return;
        PreviewScene.Mode[] views = PreviewScene.Mode.values();
        new AlertDialog.Builder(this).setTitle(text("投屏视角"))
                .setSingleChoiceItems(new String[]{views[0].title, views[1].title, views[2].title},
                        preview.mode().ordinal(), (dialog, choice) -> {
                            dialog.dismiss();
                            selectView(views[choice]);
                        })
                .setNegativeButton(text("取消"), null).show();
    }

    /**
     * The third-person view needs camera permission; when missing, the request goes out and a
     * grant calls this again from onRequestPermissionsResult. The immersive view needs the
     * bridge's vision source.
     */
    private void selectView(PreviewScene.Mode mode) {
        if (!localPreview || !preview.isFrameReady()) return;
        if (mode == PreviewScene.Mode.THIRD_PERSON
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, VISION_CAMERA_PERMISSION);
            return;
        }
        GlassesCamera.Source source = bridge == null ? null : bridge.visionSource();
        if (mode == PreviewScene.Mode.IMMERSIVE && source == null) {
            notifyCapture("请等眼镜画面出现后再打开沉浸式投屏");
            return;
        }
        preview.setMode(mode, source);
        updateCaptureControls();
    }

    /**
     * Grabs the frame on the UI thread, then converts and saves it on imageWriter; savingImage
     * disables the buttons until the worker posts back.
     */
    private void saveScreenshot() {
        if (savingImage || !preview.isFrameReady()) return;
        Bitmap frame = null;
        try {
            frame = preview.captureBitmap();
        } catch (RuntimeException unavailable) {
            // Handled below as a missing frame.
        }
        // A thrown capture and a null capture both end up here as "not ready yet".
        if (frame == null) {
            notifyCapture("画面还未就绪，请稍后截图。");
            return;
        }
        boolean green = preview.isGreenDisplay();
        savingImage = true;
        updateCaptureControls();
        Bitmap source = frame;
        imageWriter.execute(() -> {
            String result;
            Bitmap image = source;
            try {
                // On a green display the frame is first converted with singleGreenCapture before
                // saving.
                if (green) image = GlassesCapture.singleGreenCapture(source);
                GlassesCapture.saveImage(getContentResolver(), image);
                result = "截图已保存到相册";
            } catch (Exception saveFailure) {
                Log.w("LeqiPhoneCapture", "Screenshot save failed", saveFailure);
                result = "截图保存失败，请检查手机剩余空间。";
            } finally {
                // The converted copy is recycled when it is a separate bitmap, and the captured
                // frame is always recycled, on success or failure.
                if (image != source) image.recycle();
                source.recycle();
            }
            String outcome = result;
            captureUi.post(() -> {
                // savingImage is reset even when the activity is gone; UI updates run only while
                // it exists.
                savingImage = false;
                if (isDestroyed()) return;
                updateCaptureControls();
                notifyCapture(outcome);
            });
        });
    }

    /**
     * A running recording is stopped. Otherwise a recording needs a preview-only session, ready
     * frames, no stop in progress, an audio source, and a recording input from PreviewFrames;
     * encoding then runs on its own thread.
     */
    private void toggleRecording() {
        if (recording != null) {
            stopRecording();
            return;
        }
        PreviewFrames frames = previewFrames;
        if (!localPreview || frames == null || !preview.isFrameReady() || stoppingRecording) return;
        PhonePreviewAudio audio = bridge == null ? null : bridge.phoneAudio();
        if (audio == null) {
            notifyCapture("眼镜音频还未就绪，请稍后录屏。");
            return;
        }
        PreviewFrames.RecordingInput input = frames.startRecording();
        if (input == null) {
            notifyCapture("画面还未就绪，请稍后录屏。");
            return;
        }
        recording = input;
        updateCaptureControls();
        // Warns that the glasses speaker may go quiet unless phone playback is already on.
        if (phoneSpeaker == null) {
            notifyCapture("录屏会收录眼镜声音，录制时眼镜扬声器可能暂时静音。");
        }
        new Thread(() -> writeRecording(frames, input, audio), "glasses-phone-recording").start();
    }

    /**
     * Runs on the recording thread. It opens an output that requires sound, plus the audio
     * recording and a level meter, then pulls samples from input until take returns null or the
     * video output refuses a frame. Audio samples carry no frame.
     */
    private void writeRecording(PreviewFrames frames, PreviewFrames.RecordingInput input, PhonePreviewAudio audio) {
        boolean started = false;
        boolean sound = false;
        String audioReport = null;
        String result;
        try (GlassesCapture.Recording output = GlassesCapture.Recording.requiringSound(getContentResolver(), 0)) {
            try (PhonePreviewAudio.Recording audioRecording = audio.record(input);
                 RecordingAudioLevel level = new RecordingAudioLevel()) {
                output.setPreroll(input.prerollUs);
                // Without an audio recording nothing is written, and the user is told audio was
                // not ready.
                if (audioRecording == null) {
                    result = "眼镜音频还未就绪，录屏未保存。";
                    audioReport = "音频通道未就绪";
                } else {
                    // The first take waits 12_000 in take's units; later takes wait 30_000. A null
                    // first sample means no frames arrived at all.
                    PreviewFrames.RecordingSample item = input.take(12_000);
                    if (item == null) result = "没有收到可录制的画面。请保持眼镜亮屏后重试。";
                    else {
                        // The visible timer starts once the first sample has arrived.
                        started = true;
                        long origin = SystemClock.elapsedRealtime();
                        captureUi.post(() -> {
                            // Starts the timer only if this recording is still current and not
                            // being stopped.
                            if (recording != input || stoppingRecording) return;
                            recordingSince = origin;
                            recordingTicker.run();
                        });
                        do {
                            PreviewFrames.Frame frame = item.frame;
                            if (frame == null) {
                                // Audio that the output accepts is also fed to the level meter;
                                // sound records that at least one audio sample was kept.
                                if (output.acceptAudio(item.audioConfig, item.data, item.timestamp,
                                        item.arrivedUs)) {
                                    level.inspect(item.audioConfig, item.data, item.timestamp);
                                    sound = true;
                                }
                            } else if (!output.accept(new GlassesCapture.Packet(frame.data,
                                    frame.timestamp, frame.key), frame.format.config,
                                    frame.format.width, frame.format.height, item.seed)) break;
                            item = input.take(30_000);
                        } while (item != null);
                        level.finish();
                        // The file is kept only when the meter found audible sound; otherwise the
                        // user is asked to play something with sound and try again.
                        boolean kept = output.finishWithSound(level.audible());
                        audioReport = sound ? level.diagnostics() : "未收到音轨";
                        result = kept ? "录屏已连同声音保存到相册"
                                : "未检测到眼镜声音，录屏未保存。请播放一段有声内容后再试。";
                    }
                }
            }
        } catch (Exception saveFailure) {
            Log.w("LeqiPhoneCapture", "Recording save failed", saveFailure);
            result = "录屏保存失败，请检查手机剩余空间。";
        } finally {
            // Always tells PreviewFrames this input is finished, even after an exception.
            frames.stopRecording(input);
        }
        boolean notStarted = !started;
        String outcome = result;
        String report = audioReport;
        captureUi.post(() -> {
            // A result for an input that is no longer current is dropped, so it cannot clear a
            // newer recording.
            if (recording != input) return;
            recording = null;
            recordingSince = 0;
            stoppingRecording = false;
            if (report != null) lastRecordingAudio = report;
            captureUi.removeCallbacks(recordingTicker);
            // After destruction the state is reset but no toast is shown.
            if (isDestroyed()) {
                cancelledRecording = false;
                return;
            }
            updateCaptureControls();
            // A stop before any sample arrived reports a cancel; otherwise the writer's own
            // outcome is shown.
            Toast.makeText(this, text(cancelledRecording && notStarted ? "录屏已取消" : outcome),
                    Toast.LENGTH_LONG).show();
            cancelledRecording = false;
        });
    }

    /**
     * Ignored when idle or already stopping. It closes the recording input, while recording stays
     * set until writeRecording posts its result, and stoppingRecording blocks repeat stops until
     * then.
     */
    private void stopRecording() {
        if (recording == null || stoppingRecording) return;
        stoppingRecording = true;
        // Stopping before the first sample arrived counts as a cancel.
        cancelledRecording = recordingSince == 0;
        recording.close();
        captureUi.removeCallbacks(recordingTicker);
        updateCaptureControls();
    }

    private void notifyCapture(String message) {
        Toast.makeText(this, text(message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when the state is unchanged, or when entering without preview frames. Entering
     * moves the preview view into the black panel and hides the standard one; leaving moves it
     * back and re-shows the inline preview.
     */
    private void setFullscreen(boolean enabled) {
        if (fullscreen == enabled || enabled && previewFrames == null) return;
        fullscreen = enabled;
        if (enabled) {
            // Before Android 11 the current flags are saved so exiting can restore them exactly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                previousSystemUi = getWindow().getDecorView().getSystemUiVisibility();
            fullscreenPanel.setVisibility(View.VISIBLE);
            preview.moveTo(fullscreenStage);
            preview.setContentDescription(text("全屏眼镜实时画面"));
            preview.show(previewFrames);
            standardPanel.setVisibility(View.GONE);
        } else {
            standardPanel.setVisibility(View.VISIBLE);
            preview.moveTo(previewStage);
            preview.setContentDescription(text("眼镜实时画面"));
            fullscreenPanel.setVisibility(View.GONE);
            if (previewFrames != null) showPreview();
        }
        updatePreviewControls();
        // Entering fullscreen also calls wakeOutput on the preview after its controls are rewired.
        if (enabled) preview.wakeOutput();
        applyFullscreenBars();
        if (!enabled) maybeOfferLockScreenGuide();
    }

    /**
     * On Android 11 and later, system bars are hidden and come back briefly on swipe; older
     * versions add the hide, fullscreen and sticky immersive flags on top of the saved flags.
     */
    private void applyFullscreenBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller == null) return;
            if (fullscreen) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
            else controller.show(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(fullscreen
                    ? previousSystemUi | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : previousSystemUi);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Bars are reapplied after a configuration change while fullscreen, and the visible panel
        // is laid out again.
        if (fullscreen) applyFullscreenBars();
        (fullscreen ? fullscreenPanel : standardPanel).requestLayout();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Keeps a not-yet-consumed restore value; an active fullscreen or inline preview overrides
        // it.
        int state = restoredPreview;
        if (fullscreen) state = FULLSCREEN_PREVIEW;
        else if (preview.getVisibility() == View.VISIBLE) state = INLINE_PREVIEW;
        out.putInt(SAVED_PREVIEW, state);
    }

    @Override
    public void onBackPressed() {
        // Back leaves fullscreen first; a second back leaves the activity.
        if (fullscreen) setFullscreen(false);
        else super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the notification request, and a grant hides its button; the camera codes retry
        // the third-person view or the scan, or explain how to allow the camera.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            notifications.setVisibility(View.GONE);
        } else if (requestCode == VISION_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectView(PreviewScene.Mode.THIRD_PERSON);
            } else {
                notifyCapture("可在系统设置中允许使用前置摄像头");
            }
        } else if (requestCode == SCAN_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scanComputer();
            } else {
                showStatus("可在系统设置里允许相机，或点「显示投屏码」用电脑连接。");
            }
        }
    }

    @Override
    protected void onStart() {
        // Start buttons stay disabled until the bound service's first render sets them; if binding
        // fails they fall back to USB host support alone.
        super.onStart();
        updateCableStatus();
        scanDesktop.setEnabled(false);
        start.setEnabled(false);
        startWeb.setEnabled(false);
        startPreview.setEnabled(false);
        bound = bindService(new Intent(this, BridgeService.class), binding, BIND_AUTO_CREATE);
        if (!bound) {
            scanDesktop.setEnabled(supportsUsbHost());
            start.setEnabled(supportsUsbHost());
            startWeb.setEnabled(supportsUsbHost());
            startPreview.setEnabled(supportsUsbHost());
        }
    }

    @Override
    protected void onStop() {
        // Gestures in progress are cancelled. The preview is hidden only on a real stop, not on a
        // configuration change, so a rotation keeps it; then the observer is removed and the
        // service unbound.
        receiverVideoReady = false;
        preview.cancelGesture();
        templeStrip.cancelGesture();
        fullscreenTempleStrip.cancelGesture();
        if (!isChangingConfigurations())
            hidePreview();
        if (bridge != null) bridge.removeObserver(observer);
        if (bound) unbindService(binding);
        bridge = null;
        bound = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Any recording and speaker are stopped and the screenshot writer shut down before the
        // receiver from onCreate is unregistered.
        stopRecording();
        stopPhoneSpeaker();
        imageWriter.shutdown();
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
