/*
 * Builds the app's Android views in code from one palette. The palette is chosen from the device
 * night mode, and brand typefaces load from assets, with a system sans-serif used when loading
 * fails. Factory methods for labels, buttons, rows, cards, badges and rounded drawables all read
 * the same color fields and the same dp conversion. showModernDialog composes every dialog here,
 * including the option sheet, about, privacy, license and update screens. Colors, typefaces and
 * the dark flag are fixed when the instance is built, so a later night-mode change needs a new
 * instance.
 */
package com.cymezo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class ProjectionStyle {
    /**
     * Palette assigned once in the constructor from the dark flag; brand is the same in both
     * modes, and accent equals text in both modes.
     */
    public final int canvas, surface, surfaceAlt, text, secondary, line, brand, accent, softAccent, danger;
    private final Activity activity;
    /**
     * Read once from the configuration at construction and final afterwards, so every color and
     * asset choice made later follows the mode at that moment.
     */
    private final boolean dark;

    /**
     * Regular and bold brand faces; label, button and tab styling pick between these two only.
     */
    private final Typeface brandRegular;

    private final Typeface brandBold;

    /**
     * Chooses the fill, outline, text color, weight and ripple in styleControl; QUIET falls to the
     * default branch there, giving a transparent fill with no outline and regular weight.
     */
    public enum Action { PRIMARY, SECONDARY, QUIET, DESTRUCTIVE }

    /**
     * Initializes the language helper before anything else, so later text lookups made by the
     * builders have their state ready.
     */
    public ProjectionStyle(Activity activity) {
        this.activity = activity;
        ProjectionLanguage.initialize(activity);
        dark = isDark(activity);
        brandRegular = brandTypeface("Regular", Typeface.NORMAL);
        brandBold = brandTypeface("Bold", Typeface.BOLD);
        // Each color takes one of two fixed ARGB values; for example canvas is 0xFF0C0E11 in night
        // mode and 0xFFF3F5F7 otherwise.
        canvas = dark ? 0xFF0C0E11 : 0xFFF3F5F7;
        surface = dark ? 0xFF171A20 : 0xFFFFFFFF;
        surfaceAlt = dark ? 0xFF1B1E26 : 0xFFF0F2F5;
        text = dark ? 0xFFFFFFFF : 0xFF000000;
        secondary = dark ? 0xFF9DA3AE : 0xFF5C626B;
        line = dark ? 0xFF2A2E38 : 0xFFE4E7EC;
        brand = 0xFF0096FF;
        accent = dark ? 0xFFFFFFFF : 0xFF000000;
        softAccent = dark ? 0xFF082740 : 0xFFD6F2FF;
        danger = dark ? 0xFFFF8A73 : 0xFFC93216;
    }

    /**
     * Static so it can run before an instance exists; Activity.setTheme only affects views created
     * afterwards, so it belongs before the content is built.
     */
    public static void selectTheme(Activity activity) {
        if (isDark(activity)) activity.setTheme(android.R.style.Theme_Material_NoActionBar);
        else activity.setTheme(android.R.style.Theme_Material_Light_NoActionBar);
    }

    private static boolean isDark(Activity activity) {
        // Masking uiMode keeps only the night bits; both the NO and UNDEFINED values count as
        // light.
        int mode = activity.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return mode == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    public boolean isDark() { return dark; }

    /**
     * Loads the asset named after the style suffix; createFromAsset throws a RuntimeException when
     * the file is missing, and the catch falls back to the system sans-serif with the given style.
     */
    private Typeface brandTypeface(String style, int fallbackStyle) {
        try { return Typeface.createFromAsset(activity.getAssets(), "fonts/HarmonyOS_Sans_SC_" + style + ".ttf"); }
        catch (RuntimeException ignored) { return Typeface.create("sans-serif", fallbackStyle); }
    }

    /**
     * Stacks children in a FrameLayout by gravity: the brand mark centered at 104x24dp, the
     * optional trailing view at the start edge, and the language button at the end edge, both 44dp
     * square.
     */
    public View brandHeader(View trailing, BooleanSupplier languageChangeAllowed) {
        FrameLayout header = new FrameLayout(activity);
        header.addView(brandMark(), new FrameLayout.LayoutParams(dp(104), dp(24), Gravity.CENTER));
        if (trailing != null) header.addView(trailing,
                new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.START | Gravity.CENTER_VERTICAL));
        // The label and current language are read once here, so the tooltip keeps these values
        // until the header is rebuilt.
        String languageLabel = ProjectionLanguage.text("语言");
        String current = ProjectionLanguage.isEnglish() ? "English" : "简体中文";
        // The sheet marks the active language with a check; option 0 is Chinese and option 1 is
        // English, and both strings carry a two-space padding so they line up.
        ImageButton language = headerButton(languageLabel, ProjectionIcons.Icon.GLOBE, () ->
            showOptionSheet("语言 / Language",
                new String[]{(ProjectionLanguage.isEnglish() ? "  " : "✓  ") + "简体中文",
                        (ProjectionLanguage.isEnglish() ? "✓  " : "  ") + "English"},
                index -> {
                    // Picking the language that is already active returns without asking the
                    // supplier; for example choosing index 0 while Chinese is active does nothing.
                    boolean english = index == 1;
                    if (english == ProjectionLanguage.isEnglish()) return;
                    // The supplier is asked at the moment of choice, not when the header is built;
                    // when it returns false the language stays as is and a toast explains why.
                    if (!languageChangeAllowed.getAsBoolean()) {
                        Toast.makeText(activity, ProjectionLanguage.text("请结束当前投屏后再更改语言。"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ProjectionLanguage.select(activity, english);
                }));
        language.setTooltipText(languageLabel + " · " + current);
        FrameLayout.LayoutParams languageParams = new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.CENTER_VERTICAL);
        header.addView(language, languageParams);
        return header;
    }

    /**
     * Translates the description for both accessibility and tooltip, tints the 20dp icon with the
     * text color, and gives the button a rounded 12dp background with a ripple.
     */
    public ImageButton headerButton(String contentDescription, ProjectionIcons.Icon icon, Runnable action) {
        ImageButton button = new ImageButton(activity);
        button.setContentDescription(ProjectionLanguage.text(contentDescription));
        button.setTooltipText(ProjectionLanguage.text(contentDescription));
        button.setImageDrawable(ProjectionIcons.drawable(activity, icon, text, 20));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setFocusable(true);
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the focused entry with the brand
        // outline must come before the empty catch-all entry.
        states.addState(new int[]{android.R.attr.state_focused}, shape(surface, brand, 12));
        states.addState(new int[]{}, shape(surface, line, 12));
        // Only the mask's shape matters here: it confines the ripple to the same 12dp rounded
        // rectangle as the background.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220096FF), states, shape(0xFFFFFFFF, 0, 12)));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Builds a start-aligned row with two quiet buttons; the update button's label is later
     * rewritten by the reminder when a newer version is reported.
     */
    public View informationFooter(Runnable openAbout) {
        ActionFlow row = actionFlow(8, true);
        // The empty click action is a placeholder; the real listener is set further down once the
        // reminder exists.
        Button updates = button("检查更新", Action.QUIET, () -> {});
        Button about = button("关于", Action.QUIET, () -> showAbout(openAbout));
        styleControl(updates, Action.QUIET, 13, 44);
        styleControl(about, Action.QUIET, 13, 44);
        // An empty name means the package lookup failed; in that case the background check below
        // is skipped.
        String currentVersion = appVersionName();
        // A null version means no update: the label is plain. Otherwise two spaces and a dot are
        // appended, and only the last character, the dot, gets the danger color.
        Consumer<String> reminder = newVersion -> {
            SpannableString label = new SpannableString(ProjectionLanguage.text("检查更新")
                    + (newVersion == null ? "" : "  ●"));
            if (newVersion != null) label.setSpan(new ForegroundColorSpan(danger),
                    label.length() - 1, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            updates.setText(ProjectionLanguage.text(label));
            updates.setContentDescription(ProjectionLanguage.text(newVersion == null
                    ? ProjectionLanguage.text("检查更新")
                    : ProjectionLanguage.text("检查更新，发现新版 ") + newVersion));
        };
        // Each click builds fresh content and update controls and shows the dialog; the check
        // button is then clicked at once, so a check starts as the dialog opens.
        updates.setOnClickListener(view -> {
            LinearLayout content = column();
            Button check = ProjectionUpdates.addControls(activity, this, content, currentVersion, reminder);
            showModernDialog("检查更新", "当前版本 v" + currentVersion, content,
                    null, null, "关闭", null, null);
            check.performClick();
        });
        row.addView(updates);
        row.addView(about);
        // Runs only with a known version; the same reminder updates the footer label when the
        // background check reports a result, and the completion callback is empty.
        if (!currentVersion.isEmpty()) ProjectionUpdates.checkAsync(activity, currentVersion, reminder, () -> {});
        return row;
    }

    /**
     * Stacks a rounded card with a heading, optional body, optional scrolling extra view and an
     * end-aligned button row ordered destructive, cancel, accept. A null label leaves its button
     * out. Returns the dialog already shown, so callers can dismiss it themselves.
     */
    public AlertDialog showModernDialog(String title, String body, View extra,
            String acceptLabel, Runnable accept, String cancelLabel,
            String destructiveLabel, Runnable destructiveAction) {
        LinearLayout root = column();
        root.setBackground(shape(surface, line, 24));
        root.setPadding(dp(22), dp(20), dp(22), dp(18));
        TextView heading = label(title, 19f, text, true);
        heading.setAccessibilityHeading(true);
        root.addView(heading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A null or empty body adds no text row.
        if (body != null && !body.isEmpty()) add(root, label(body, 14f, secondary, false), 6);
        if (extra != null) {
            ScrollView scroller = new ScrollView(activity);
            scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            scroller.addView(extra);
            // Zero height with weight 1 lets the extra view take the space left over and scroll
            // inside it.
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
            scrollParams.topMargin = dp(14);
            root.addView(scroller, scrollParams);
        }
        // The dialog is created before the buttons so that their lambdas can capture it and
        // dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        ActionFlow actions = actionFlow(8, false, Gravity.END);
        if (destructiveLabel != null) {
            Button delete = button(destructiveLabel, Action.DESTRUCTIVE, () -> {
                dialog.dismiss();
                // The dialog is dismissed first, then the optional action runs.
                if (destructiveAction != null) destructiveAction.run();
            });
            styleControl(delete, Action.DESTRUCTIVE, 13.5f, 42);
            actions.addView(delete);
        }
        if (cancelLabel != null) {
            Button cancel = button(cancelLabel, Action.SECONDARY, dialog::dismiss);
            styleControl(cancel, Action.SECONDARY, 13.5f, 42);
            actions.addView(cancel);
        }
        if (acceptLabel != null) {
            Button accepted = button(acceptLabel, Action.PRIMARY, () -> {
                // With a non-null accept action the dialog stays open; the action must dismiss it
                // through the returned dialog. With null the button just dismisses.
                if (accept != null) accept.run(); else dialog.dismiss();
            });
            styleControl(accepted, Action.PRIMARY, 13.5f, 42);
            actions.addView(accepted);
        }
        // The button row is added only when at least one label was given.
        if (actions.getChildCount() > 0) add(root, actions, 18);
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setPadding(dp(18), dp(18), dp(18), dp(18));
        overlay.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An outer ScrollView lets the whole card scroll when it is taller than the window.
        ScrollView screen = new ScrollView(activity);
        screen.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setView(screen);
        dialog.show();
        if (dialog.getWindow() != null) {
            // A transparent window background removes the default frame, so only the 24dp rounded
            // card shows; ADJUST_RESIZE shrinks the window when the soft keyboard opens.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    /**
     * Each option becomes a tappable row with a chevron; a tap dismisses the sheet and passes the
     * row's index to the consumer. An empty array leaves only the heading and the close button.
     */
    public void showOptionSheet(String title, String[] options, IntConsumer choose) {
        LinearLayout content = column();
        // The dialog does not exist while the listeners are made, so a one-slot array lets the
        // lambdas reach it once it is assigned at the end.
        final AlertDialog[] holder = new AlertDialog[1];
        for (int index = 0; index < options.length; index += 1) {
            LinearLayout option = row();
            option.setPadding(dp(14), dp(13), dp(12), dp(13));
            StateListDrawable optionStates = new StateListDrawable();
            // The pressed entry comes first so that it wins over the catch-all default.
            optionStates.addState(new int[]{android.R.attr.state_pressed}, shape(line, 0, 14));
            optionStates.addState(new int[]{}, shape(surfaceAlt, line, 14));
            option.setBackground(new RippleDrawable(ColorStateList.valueOf(0x224F5CE6),
                    optionStates, shape(0xFFFFFFFF, 0, 14)));
            option.addView(label(options[index], 15f, text, false),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ImageView chevron = new ImageView(activity);
            chevron.setImageDrawable(ProjectionIcons.drawable(activity,
                    ProjectionIcons.Icon.CHEVRON_RIGHT, secondary, 18));
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            option.addView(chevron, new LinearLayout.LayoutParams(dp(18), dp(18)));
            // Copies the loop index into a final local so that each listener captures its own
            // value.
            final int selected = index;
            option.setOnClickListener(view -> {
                if (holder[0] != null) holder[0].dismiss();
                choose.accept(selected);
            });
            // The first row has no top margin and later rows have 8dp between them.
            add(content, option, index == 0 ? 0 : 8);
        }
        holder[0] = showModernDialog(title, null, content, null, null, "关闭", null, null);
    }

    public void showAbout() { showAbout(null); }

    /**
     * Builds a centered column with the logo, credit, an optional version pill, a disclaimer, a
     * two-tab switcher over two contact images, privacy and license links, and a diagnostics
     * button that appears only when a runnable is given.
     */
    public void showAbout(Runnable copyDiagnostics) {
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = brandMark();
        LinearLayout.LayoutParams logoSize = new LinearLayout.LayoutParams(dp(106), dp(25));
        logoSize.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(logo, logoSize);
        String version = appVersionName();
        TextView credit = centeredLabel(CREATOR_CREDIT, 17f, text, true);
        add(content, credit, 10);
        // The version pill appears only when a version name is known.
        if (!version.isEmpty()) {
            TextView versionTag = pillTag("v" + version + " · 适用于乐奇 AI 眼镜");
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tagParams.gravity = Gravity.CENTER_HORIZONTAL;
            tagParams.topMargin = dp(6);
            content.addView(versionTag, tagParams);
        }
        TextView disclaimer = centeredLabel(
            "独立第三方工具（非乐奇官方出品）\n欢迎关注「示例频道」，添加微信交流。",
                13f, secondary, false);
        add(content, disclaimer, 6);

        ActionFlow codeTabs = actionFlow(4, false); codeTabs.setBackground(shape(surfaceAlt, line, 14));
        codeTabs.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout.LayoutParams switcherParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); switcherParams.gravity = Gravity.CENTER_HORIZONTAL;
        switcherParams.topMargin = dp(12); content.addView(codeTabs, switcherParams);
        // The tab buttons are declared before the runnables that restyle them, so both runnables
        // can capture them.
        Button channelTab = new Button(activity), wechatTab = new Button(activity);
        ImageView channelCode = contactCode("creator-channel.jpg", "示例频道的视频号码");
        ImageView wechatCode = contactCode("creator-wechat.jpg", "示例作者的微信二维码");
        FrameLayout codePanel = new FrameLayout(activity); codePanel.setBackground(shape(0xFFFFFFFF, line, 18));
        codePanel.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Both images sit centered in the same panel; the tab runnables show one and hide the
        // other with GONE, so the panel takes the size of the visible image.
        codePanel.addView(channelCode, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        codePanel.addView(wechatCode, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.CENTER_HORIZONTAL;
        panelParams.topMargin = dp(12); content.addView(codePanel, panelParams);
        ActionFlow links = actionFlow(8, true);
        Button privacy = button("隐私与免责", Action.SECONDARY, () -> showPrivacyNotice());
        styleControl(privacy, Action.SECONDARY, 12.5f, 38);
        Button licenses = button("开源许可", Action.SECONDARY, () -> showOpenSourceLicenses());
        styleControl(licenses, Action.SECONDARY, 12.5f, 38);
        links.addView(privacy); links.addView(licenses);
        add(content, links, 12);
        if (copyDiagnostics != null) {
            // The icon is set again after styleControl because setButtonIcon tints it from the
            // button's current text colors, which styleControl has just replaced.
            Button copy = button("复制诊断信息", ProjectionIcons.Icon.COPY, Action.QUIET, copyDiagnostics);
            styleControl(copy, Action.QUIET, 12.5f, 36);
            setButtonIcon(copy, ProjectionIcons.Icon.COPY);
            add(content, copy, 4);
        }
        // Selects the channel tab and image and deselects the other pair; showWechat does the
        // reverse.
        Runnable showChannel = () -> { styleSegmentTab(channelTab, true);
            styleSegmentTab(wechatTab, false); channelCode.setVisibility(View.VISIBLE);
            wechatCode.setVisibility(View.GONE); };
        Runnable showWechat = () -> { styleSegmentTab(channelTab, false);
            styleSegmentTab(wechatTab, true); channelCode.setVisibility(View.GONE);
            wechatCode.setVisibility(View.VISIBLE); };
        channelTab.setText(ProjectionLanguage.text("关注视频号")); wechatTab.setText(ProjectionLanguage.text("添加微信"));
        channelTab.setOnClickListener(ignored -> showChannel.run());
        wechatTab.setOnClickListener(ignored -> showWechat.run());
        // Running showChannel once sets the first tab as selected before the dialog opens.
        codeTabs.addView(channelTab); codeTabs.addView(wechatTab); showChannel.run();
        // A close label with a null action means the only button just dismisses the dialog.
        showModernDialog("关于", null, content, "关闭", null, null, null, null);
    }

    public void showPrivacyNotice() {
        // Selectable text lets the notice be copied from the dialog.
        TextView notice = label(LEQI_NOTICE, 13.5f, text, false);
        notice.setTextIsSelectable(true);
        showModernDialog("隐私政策与独立声明", null, notice, "好", null, null, null, null);
    }

    public void showOpenSourceLicenses() {
        TextView notice = label(LICENSES_NOTICE, 13.5f, text, false);
        notice.setTextIsSelectable(true);
        showModernDialog("第三方开源许可", null, notice, "好", null, null, null, null);
    }

    /**
     * Returns an empty string when versionName is null or the lookup throws; callers test for
     * empty instead of null.
     */
    public String appVersionName() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Builds a multi-line report of app name and version, package, Android release and API level,
     * maker and model, and screen size and density, then puts it on the clipboard as plain text.
     */
    public void copyDiagnostics(String sampleName, String extraDetails) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        String version = appVersionName(); StringBuilder report = new StringBuilder();
        // The version suffix is left out when no version name is known.
        report.append("应用：").append(sampleName).append(version.isEmpty() ? "" : " v" + version).append('\n')
                .append("包名：").append(activity.getPackageName()).append('\n')
                .append("系统：Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n")
                .append("设备：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append(String.format(Locale.ROOT, "屏幕：%dx%d (density %.2f)",
                        metrics.widthPixels, metrics.heightPixels, metrics.density)).append('\n');
        // Extra details are trimmed and added only when they are not blank.
        if (extraDetails != null && !extraDetails.trim().isEmpty())
            report.append(extraDetails.trim()).append('\n');
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The confirmation toast appears only when the clipboard service is available.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("赛博投屏诊断信息", report.toString()));
            Toast.makeText(activity, ProjectionLanguage.text("诊断信息已复制，可发送给作者排查"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A selected tab gets bold text, the text color and a surface fill with an outline; an
     * unselected tab gets the secondary color and a transparent fill. Elevation is applied only to
     * the selected tab in light mode.
     */
    private void styleSegmentTab(Button button, boolean selected) {
        button.setAllCaps(false); button.setTypeface(selected ? brandBold : brandRegular);
        button.setTextSize(13f); button.setTextColor(selected ? text : secondary);
        button.setMinHeight(dp(38)); button.setMinimumHeight(dp(38)); button.setMinWidth(dp(96));
        button.setMinimumWidth(dp(96)); button.setStateListAnimator(null); button.setBackgroundTintList(null);
        button.setBackground(selected ? shape(surface, line, 11) : shape(0x00000000, 0, 11));
        // layoutButtonLabel resets the padding, so it runs after the background is set.
        layoutButtonLabel(button); button.setElevation(selected && !dark ? dp(1) : 0f);
    }

    /**
     * Caps the image at 236 by 306dp; adjustViewBounds keeps the aspect ratio inside that cap.
     */
    private ImageView contactCode(String assetFile, String description) {
        ImageView code = artworkFile(assetFile);
        code.setContentDescription(ProjectionLanguage.text(description));
        code.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        code.setMaxWidth(dp(236)); code.setMaxHeight(dp(306)); code.setAdjustViewBounds(true); return code;
    }

    private static final String CREATOR_CREDIT = "©︎示例作者 荣誉出品";

    private static final String LEQI_NOTICE =
            "独立软件声明\n"
                    + "本软件由「示例作者」独立开发与发布，是适用于乐奇（Rokid）AI 眼镜"
                    + "的第三方无线投屏工具，与乐奇（Rokid）官方无隶属或背书关系；相关产品名称与商标归各自权利人所有。\n\n"
                    + "隐私与数据安全\n"
                    + "软件 100% 本地运行，不收集、不上传任何账号、眼镜画面、音频或录屏文件。\n"
                    + "• 版本检查：通过 HTTPS 读取发布站的公开版本清单。\n"
                    + "• 摄像头权限：仅用于本地扫描配对二维码，不保存或上传影像。\n"
                    + "• USB OTG 权限：仅用于与眼镜建立本地 ADB 投屏通道。\n"
                    + "• 局域网 / Wi-Fi：仅用于局域网内端到端加密（TLS 1.2）或一次性令牌画面传输。网页投屏建议仅在家庭 Wi-Fi 或个人热点使用。\n"
                    + "• 存储与录屏：截图和录像仅保存在本机相册或视频目录。";

    private static final String LICENSES_NOTICE =
            "本软件集成了以下开源组件，特此致谢并遵循对应许可协议（完整许可文本随安装包附带）：\n\n"
                    + "1. scrcpy（Apache License 2.0）\n"
                    + "用于低延迟屏幕编码、控制与音频转发服务。\n"
                    + "https://github.com/Genymobile/scrcpy\n\n"
                    + "2. ZXing（Apache License 2.0）\n"
                    + "用于本地生成与解析配对二维码。\n"
                    + "https://github.com/zxing/zxing\n\n"
                    + "3. HarmonyOS Sans SC\n"
                    + "品牌专用字体，依据官方 HarmonyOS Sans 许可协议随包分发。";
    public static final String GLASSES_ADB_SETUP_PATH =
            "Rokid AI App → 主页 → 设置（⚙️）→ 开发者 → 打开「眼镜 ADB 调试」";

    /**
     * Fills its bounds with the base color, draws the picture scaled to cover an upper band,
     * darkens it in night mode, and in narrow layouts fades the band's lower part into the base
     * color.
     */
    private static final class HomeScene extends Drawable {
        private final Bitmap picture;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final int base;
        private final boolean dark;
        private final int minWide;

        HomeScene(Bitmap picture, int base, boolean dark, int minWide) {
            this.picture = picture;
            this.base = base;
            this.dark = dark;
            this.minWide = minWide;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Wide mode needs both a width of at least minWide and width no less than height; at
            // density 2, minWide from dp(560) is 1120, so bounds of 1200x800 qualify.
            boolean wide = bounds.width() >= minWide && bounds.width() >= bounds.height();
            // In wide mode the band is the full height; otherwise it is the top half.
            float bandHeight = wide ? bounds.height() : bounds.height() * 0.5f;
            canvas.drawColor(base);
            // Taking the larger ratio makes the picture cover the band. For bounds 1080 wide with
            // a 1200 band and a 1600x1000 picture, the scale is max(0.675, 1.2) = 1.2, giving
            // 1920x1200.
            float scale = Math.max(bounds.width() / (float) picture.getWidth(), bandHeight / picture.getHeight());
            float width = picture.getWidth() * scale, height = picture.getHeight() * scale;
            // Wide mode aligns the picture's right edge with the bounds; narrow mode places its
            // left edge 0.72 of its width left of center. With the numbers above, 540 - 1382.4 =
            // -842.4.
            float horizontal = wide ? bounds.right - width : bounds.centerX() - width * 0.72f;
            // The clamp keeps the left edge at or left of bounds.left and the right edge at or
            // right of bounds.right; in the example, max(-840, min(0, -842.4)) gives -840.
            horizontal = Math.max(bounds.right - width, Math.min(bounds.left, horizontal));
            // Centers the scaled picture vertically within the band.
            float vertical = bounds.top + (bandHeight - height) / 2f;
            // Clipping to the band stops the overflow from drawing into the lower area;
            // restoreToCount at the end undoes it.
            int save = canvas.save(); canvas.clipRect(bounds.left, bounds.top, bounds.right, bounds.top + bandHeight);
            canvas.drawBitmap(picture, null, new RectF(horizontal, vertical, horizontal + width, vertical + height), paint);
            // In night mode a translucent black layer dims the picture inside the band.
            if (dark) canvas.drawColor(0xA7000000);
            if (!wide) {
                // The gradient runs from the base color with its alpha removed to the opaque base
                // over the bottom 30% of the band. The shader is cleared afterwards so that later
                // bitmap draws with this paint are not shaded.
                paint.setShader(new LinearGradient(0, bounds.top + bandHeight * 0.7f, 0, bounds.top + bandHeight,
                        base & 0x00FFFFFF, base, Shader.TileMode.CLAMP));
                canvas.drawRect(bounds.left, bounds.top + bandHeight * 0.7f, bounds.right, bounds.top + bandHeight, paint);
                paint.setShader(null);
            }
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        /**
         * Reported as opaque because draw paints the whole bounds with the base color first.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    public enum StatusTone { NEUTRAL, INFO, SUCCESS, WARNING, DANGER }

    /**
     * Rounds to the nearest pixel; for example 44dp at density 2.75 gives 121.
     */
    public int dp(float logicalPixels) {
        return Math.round(logicalPixels * activity.getResources().getDisplayMetrics().density);
    }

    public int systemBarFlags() {
        // Light theme: dark status and navigation bar icons.
        return dark ? 0 : (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Status and navigation bars take the canvas color; setSystemUiVisibility replaces all flags
     * with the value from systemBarFlags.
     */
    public void applySystemBars() {
        Window window = activity.getWindow();
        window.setStatusBarColor(canvas);
        window.setNavigationBarColor(canvas);
        window.getDecorView().setSystemUiVisibility(systemBarFlags());
    }

    /**
     * Translates the text, applies the size in sp and the color, picks a brand weight, and adds
     * 3dp of extra line spacing.
     */
    public TextView label(CharSequence textValue, float size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(ProjectionLanguage.text(textValue));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(bold ? brandBold : brandRegular);
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    public LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Keeps LinearLayout's default horizontal orientation and centers children vertically.
     */
    public LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Public form that centers horizontally; the spacing is converted from dp to pixels before it
     * is passed on.
     */
    public ActionFlow actionFlow(int spacingDp, boolean startAligned) {
        return actionFlow(spacingDp, startAligned, Gravity.CENTER_HORIZONTAL);
    }

    private ActionFlow actionFlow(int spacingDp, boolean startAligned, int alignment) {
        return new ActionFlow(activity, dp(spacingDp), startAligned, alignment);
    }

    /**
     * Gives the view the surface fill, a line outline, 24dp corners and equal padding on all
     * sides, and removes elevation.
     */
    public void card(View view, int paddingDp) {
        view.setBackground(shape(surface, line, 24));
        int padding = dp(paddingDp);
        view.setPadding(padding, padding, padding, padding);
        view.setElevation(0f);
    }

    public View divider() {
        View view = new View(activity);
        view.setBackgroundColor(line);
        // The max keeps the divider at least one pixel tall; at a density of 0.4, dp(1) rounds to
        // 0.
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        return view;
    }

    public TextView pillTag(String labelText) {
        TextView view = centeredLabel(labelText, 12f, secondary, false);
        // A 999dp radius is clamped by GradientDrawable to half the height, which gives fully
        // rounded ends.
        view.setBackground(shape(surfaceAlt, line, 999));
        view.setPadding(dp(10), dp(4), dp(10), dp(4));
        return view;
    }

    /**
     * Loads a PNG from the onboarding assets and caps its height, keeping its aspect ratio.
     */
    public ImageView onboardingArtwork(String assetName, int maximumDp) {
        ImageView view = artwork(assetName);
        view.setAdjustViewBounds(true);
        view.setMaxHeight(dp(maximumDp));
        return view;
    }

    public View deviceLabel(String labelText, ProjectionIcons.Icon icon) {
        LinearLayout label = row(); label.setGravity(Gravity.CENTER);
        ImageView iconView = new ImageView(activity);
        iconView.setImageDrawable(ProjectionIcons.drawable(activity, icon, secondary, 17));
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(17), dp(17));
        iconParams.setMarginEnd(dp(7));
        label.addView(iconView, iconParams);
        label.addView(label(labelText, 14f, secondary, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return label;
    }

    /**
     * Falls back to a plain ColorDrawable of the base color when the asset cannot be opened or
     * does not decode to a bitmap.
     */
    public Drawable homeScene(String screenName) {
        int base = dark ? 0xFF171A20 : 0xFFEFF3F8;
        try (InputStream input = activity.getAssets().open("onboarding/glasses-scene-" + screenName + ".jpg")) {
            Bitmap picture = BitmapFactory.decodeStream(input);
            if (picture != null) return new HomeScene(picture, base, dark, dp(560));
        } catch (IOException e) { Log.w("LeqiUI", "Homepage scene unavailable", e); }
        return new ColorDrawable(base);
    }

    public ImageView brandMark() {
        // Light artwork is used on dark themes and dark artwork on light themes.
        ImageView mark = artwork(dark ? "rokid-light" : "rokid-dark");
        mark.setContentDescription(ProjectionLanguage.text("乐奇 Rokid"));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return mark;
    }

    public TextView centeredLabel(String textValue, float size, int color, boolean bold) {
        TextView view = label(textValue, size, color, bold);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public TextView statusStrip(String textValue) {
        return statusBadge(textValue, StatusTone.INFO);
    }

    /**
     * Starts from an empty centered label and lets updateStatusBadge set the colors and text; the
     * polite live region makes screen readers announce later text changes.
     */
    public TextView statusBadge(String textValue, StatusTone tone) {
        TextView strip = centeredLabel("", 13.5f, text, false);
        strip.setPadding(dp(14), dp(8), dp(14), dp(8));
        strip.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        updateStatusBadge(strip, textValue, tone);
        return strip;
    }

    /**
     * Recolors the background, outline and text for the tone; INFO has no case of its own and uses
     * the default branch. A null or empty text still applies the colors but clears the text.
     */
    public void updateStatusBadge(TextView badge, String textValue, StatusTone tone) {
        int background;
        int textColor;
        int border;
        int dot;
        switch (tone) {
            case SUCCESS:
                background = dark ? 0xFF0A2410 : 0xFFE1FAE2;
                textColor = dark ? 0xFFABE9AD : 0xFF12661A;
                border = dark ? 0xFF1C5726 : 0xFFABE9AD;
                dot = 0xFF58E95D;
                break;
            case WARNING:
                background = dark ? 0xFF291C09 : 0xFFFFF4D6;
                textColor = dark ? 0xFFFBD867 : 0xFF8A460B;
                border = dark ? 0xFF593B14 : 0xFFFBD867;
                dot = 0xFFE29047;
                break;
            case DANGER:
                background = dark ? 0xFF2B0E14 : 0xFFFFE8EA;
                textColor = dark ? 0xFFFF9E94 : 0xFFB42318;
                border = dark ? 0xFF66202B : 0xFFF7B8B0;
                dot = 0xFFEC5433;
                break;
            case NEUTRAL:
                background = surfaceAlt;
                textColor = secondary;
                border = line;
                dot = secondary;
                break;
            default:
                background = dark ? 0xFF082238 : 0xFFD6F2FF;
                textColor = dark ? 0xFF8ECEF4 : 0xFF005899;
                border = dark ? 0xFF144C7A : 0xFF8ECEF4;
                dot = brand;
                break;
        }
        badge.setBackground(shape(background, border, 14));
        badge.setTextColor(textColor);
        String content = textValue == null ? "" : ProjectionLanguage.text(textValue);
        if (content.isEmpty()) { badge.setText(""); return; }
        // The dot and two spaces go before the text, and the span colors only the first character.
        SpannableString value = new SpannableString("●  " + content);
        value.setSpan(new ForegroundColorSpan(dot), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        badge.setText(value);
    }

    /**
     * Appends ".png" to the name and loads it from the onboarding folder.
     */
    private ImageView artwork(String assetFileName) { return artworkFile(assetFileName + ".png"); }

    /**
     * A missing file is logged and leaves the image empty instead of throwing.
     */
    private ImageView artworkFile(String fileName) {
        ImageView artwork = new ImageView(activity);
        artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);
        artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        try (InputStream input = activity.getAssets().open("onboarding/" + fileName)) {
            artwork.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (IOException e) { Log.w("LeqiUI", "Onboarding artwork unavailable", e); }
        return artwork;
    }

    /**
     * The radius is given in dp. A stroke of 0 means no outline, so a fully transparent outline
     * color cannot be requested; any other stroke is drawn 1dp wide.
     */
    public GradientDrawable shape(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    public Button button(CharSequence label, Action action, Runnable onClick) {
        return button(label, null, action, onClick);
    }

    /**
     * Translates the label, applies the default style for the action, and adds a leading icon when
     * one is given.
     */
    public Button button(CharSequence label, ProjectionIcons.Icon icon, Action action,
                         Runnable onClick) {
        Button button = new Button(activity);
        button.setText(ProjectionLanguage.text(label));
        button.setOnClickListener(view -> onClick.run());
        style(button, action);
        if (icon != null) setButtonIcon(button, icon);
        return button;
    }

    /**
     * Tints the icon from the button's text color list, so it follows the enabled and disabled
     * colors; call it after styling so it picks up the final colors.
     */
    public void setButtonIcon(Button button, ProjectionIcons.Icon icon) {
        button.setCompoundDrawablesRelative(icon == null ? null :
                ProjectionIcons.drawable(activity, icon, button.getTextColors(), 17), null, null, null);
        button.setCompoundDrawablePadding(dp(7));
    }

    /**
     * Uses a single fixed tint, so the icon does not change color when the button is disabled.
     */
    public void setButtonIcon(Button button, ProjectionIcons.Icon icon, int tint) {
        button.setCompoundDrawablesRelative(icon == null ? null :
                ProjectionIcons.drawable(activity, icon, tint, 17), null, null, null);
        button.setCompoundDrawablePadding(dp(7));
    }

    /**
     * Default control size: 14sp text and a 48dp minimum height.
     */
    public void style(Button button, Action action) {
        styleControl(button, action, 14f, 48);
    }

    /**
     * Sets text colors for the enabled and disabled states, the typeface, size and minimum size,
     * and a rounded state background wrapped in a ripple, then lays out the label for wrapping.
     */
    public void styleControl(Button button, Action action, float textSize, int minimumHeightDp) {
        int fill;
        int stroke;
        int foreground;
        int disabledText;
        switch (action) {
            case PRIMARY:
                fill = brand;
                stroke = 0;
                // Primary text is a fixed near-black on the brand blue in both modes.
                foreground = 0xFF001321;
                break;
            case SECONDARY:
                fill = surfaceAlt;
                stroke = line;
                foreground = text;
                break;
            case DESTRUCTIVE:
                fill = dark ? 0xFF2B0E14 : 0xFFFFECE9;
                stroke = dark ? 0xFF66202B : 0xFFF7B8B0;
                foreground = danger;
                break;
            default:
                fill = 0;
                stroke = 0;
                foreground = secondary;
        }

        // A negative attribute matches the disabled state; the empty array matches every state, so
        // it serves as the fallback.
        int[][] states = new int[][]{{-android.R.attr.state_enabled}, {}};
        disabledText = dark ? 0xFF68707D : 0xFF9AA1AD;
        // Quiet buttons stay transparent when disabled; other actions get a muted fill.
        int disabledFill = action == Action.QUIET ? 0 : (dark ? 0xFF181B22 : 0xFFEBEDF2);
        button.setTextColor(new ColorStateList(states, new int[]{disabledText, foreground}));
        button.setTypeface(action == Action.QUIET ? brandRegular : brandBold);
        button.setTextSize(textSize);
        button.setAllCaps(false);
        button.setMinHeight(dp(minimumHeightDp));
        button.setMinimumHeight(dp(minimumHeightDp));
        button.setMinimumWidth(dp(48)); button.setMinWidth(dp(48)); button.setLetterSpacing(0f);

        StateListDrawable background = new StateListDrawable();
        // Entries are checked in order: disabled, then focused with the brand outline, then the
        // normal look.
        background.addState(states[0], shape(disabledFill, 0, 14));
        background.addState(new int[]{android.R.attr.state_focused},
                shape(fill, brand, 14));
        background.addState(states[1], shape(fill, stroke, 14));
        button.setBackgroundTintList(null); button.setStateListAnimator(null);
        // Primary uses a dark or light wash depending on the mode, destructive a red wash, and all
        // others a brand-blue wash.
        int ripple = action == Action.PRIMARY ? (dark ? 0x26000000 : 0x33FFFFFF)
                : action == Action.DESTRUCTIVE ? 0x24EC5433 : 0x220096FF;
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), background, shape(0xFFFFFFFF, 0, 14)));
        layoutButtonLabel(button);
    }

    /**
     * Allows unlimited wrapping without ellipsis, centers the text, and sets 16dp horizontal and
     * 7dp vertical padding, which replaces any earlier padding.
     */
    public void layoutButtonLabel(Button button) { button.setSingleLine(false); button.setMaxLines(Integer.MAX_VALUE); button.setHorizontallyScrolling(false); button.setEllipsize(null); button.setGravity(Gravity.CENTER); button.setPaddingRelative(dp(16), dp(7), dp(16), dp(7)); }

    /**
     * Adds the child at full width and wrapped height, with the given top margin in dp.
     */
    public void add(LinearLayout parent, View child, int topMarginDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(topMarginDp);
        parent.addView(child, layout);
    }

    /**
     * With fill set, width 0 and weight 1 split the row's free space among filled actions;
     * otherwise the action wraps its content.
     */
    public void addAction(LinearLayout parent, View action, boolean fill, int startMarginDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                fill ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, fill ? 1f : 0f);
        layout.setMarginStart(dp(startMarginDp));
        parent.addView(action, layout);
    }
}
