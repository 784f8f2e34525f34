/*
 * Shows a phone brand's guide image so the user can find the right system settings. show matches
 * Build.BRAND case-insensitively when the screen opens. The brand dialog lets the user pick
 * another brand, which showBrand matches by its Chinese label instead. The two matchers must set
 * the same label and image for each brand. The View-taking methods open the dialog, open a
 * settings screen or close the screen.
 */
package com.lanlerel.wn_snore;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a brand-specific guide image, picked from Build.BRAND or by hand, and links to the
 * settings screen for that brand.
 */
public class AutoRunActivity extends AppCompatActivity {
    /**
     * iv_bg shows the brand's guide image, tv_arc its name, and tv_noti appears only when no brand
     * matched.
     */
    ImageView iv_bg = null;
    TextView tv_noti = null;
    TextView tv_arc = null;
    /**
     * poi is the confirmed index into the brand list; tpoi holds the pending pick until 确定 is
     * pressed, so 取消 keeps poi.
     */
    int poi = 0;
    int tpoi = 0;
    Dialog alertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_backstage);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        tv_noti = (TextView) findViewById(R.id.tv_noti);
        tv_arc = (TextView) findViewById(R.id.tv_arc);
        show();
    }

    /**
     * Brand matching is case-insensitive; a null or unknown brand falls to 其他, which shows tv_noti
     * and leaves iv_bg unchanged.
     */
    public void show() {
        // Only the 其他 branch makes the notice visible again.
        tv_noti.setVisibility(View.GONE);
        // Huawei also matches honor and Xiaomi also redmi, so both sub-brands get the same image.
        if (isHuawei()) {
            tv_arc.setText("品牌:华为");
            iv_bg.setImageResource(R.drawable.huawei);
        } else if (isMeizu()) {
            tv_arc.setText("品牌:魅族");
            iv_bg.setImageResource(R.drawable.meizu);
        } else if (isNokia()) {
            tv_arc.setText("品牌:诺基亚");
            iv_bg.setImageResource(R.drawable.njy);
        } else if (isonePlus()) {
            tv_arc.setText("品牌:一加");
            iv_bg.setImageResource(R.drawable.yijia);
        } else if (isOPPO()) {
            tv_arc.setText("品牌:OPPO");
            iv_bg.setImageResource(R.drawable.oppo);
        } else if (isSamsung()) {
            tv_arc.setText("品牌:Samsung");
            iv_bg.setImageResource(R.drawable.sanxing);
        } else if (isSmartisan()) {
            tv_arc.setText("品牌:Smartisan");
            iv_bg.setImageResource(R.drawable.chuizi);
        } else if (isVIVO()) {
            tv_arc.setText("品牌:VIVO");
            iv_bg.setImageResource(R.drawable.vivo);
        } else if (islenovo()) {
            tv_arc.setText("品牌:联想");
            iv_bg.setImageResource(R.drawable.lianxiang);
        } else if (isXiaomi()) {
            tv_arc.setText("品牌:小米");
            iv_bg.setImageResource(R.drawable.xiaomi);
        } else {
            tv_arc.setText("品牌:其他");
            tv_noti.setVisibility(View.VISIBLE);
        }
    }

    public void on_to_alt(View view) {
        // Labels must match the strings tested in showBrand exactly; any mismatch lands in the 其他
        // branch.
        final String[] items = {"华为", "小米", "魅族", "诺基亚", "一加", "OPPO", "三星","Smartisan","VIVO","联想"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择品牌");
        // The list opens preselected at poi, so the first time at index 0 (华为) whatever brand was
        // detected.
        // The pending pick starts at the preselected entry, so a cancelled pick is not applied later.
        tpoi = poi;
        // which is the index of the row just tapped; it is stored only as the pending pick.
        builder.setSingleChoiceItems(items, poi, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tpoi = which;
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                poi = tpoi;
                // items[poi] is in range because which only comes from this same list.
                showBrand(items[poi]);
                // The dialog is dismissed through the field set when it was created.
                alertDialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        // Assigned before show so the button callbacks can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
    }

    public void showBrand(String brand) {
        // Hides the notice first so a previous 其他 result does not linger.
        tv_noti.setVisibility(View.GONE);
        // Compares against the dialog labels, not Build.BRAND.
        if (brand.equals("华为")) {
            tv_arc.setText("品牌:华为");
            iv_bg.setImageResource(R.drawable.huawei);
        } else if (brand.equals("魅族")) {
            tv_arc.setText("品牌:魅族");
            iv_bg.setImageResource(R.drawable.meizu);
        } else if (brand.equals("诺基亚")) {
            tv_arc.setText("品牌:诺基亚");
            iv_bg.setImageResource(R.drawable.njy);
        } else if (brand.equals("一加")) {
            tv_arc.setText("品牌:一加");
            iv_bg.setImageResource(R.drawable.yijia);
        } else if (brand.equals("OPPO")) {
            tv_arc.setText("品牌:OPPO");
            iv_bg.setImageResource(R.drawable.oppo);
        } else if (brand.equals("三星")) {
            // The label 三星 shows the same text and image that show uses for a samsung BRAND.
            tv_arc.setText("品牌:Samsung");
            iv_bg.setImageResource(R.drawable.sanxing);
        } else if (brand.equals("Smartisan")) {
            tv_arc.setText("品牌:Smartisan");
            iv_bg.setImageResource(R.drawable.chuizi);
        } else if (brand.equals("VIVO")) {
            tv_arc.setText("品牌:VIVO");
            iv_bg.setImageResource(R.drawable.vivo);
        } else if (brand.equals("联想")) {
            tv_arc.setText("品牌:联想");
            iv_bg.setImageResource(R.drawable.lianxiang);
        } else if (brand.equals("小米")) {
            tv_arc.setText("品牌:小米");
            iv_bg.setImageResource(R.drawable.xiaomi);
        } else {
            tv_arc.setText("品牌:其他");
            tv_noti.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isXiaomi() {
        // A redmi BRAND also counts as Xiaomi.
        return Build.BRAND != null && (Build.BRAND.toLowerCase().equals("xiaomi") || Build.BRAND.toLowerCase().equals("redmi"));
    }

    public void on_to_finish(View view) {
        finish();
    }

    public void on_to_set(View v) {
        // Only Nokia gets a direct power-saving screen; all others land on the general Settings
        // page.
        if (isNokia()) {
            goNokiaSetting();
        } else {
            // Opens the system's main Settings screen.
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    public void goNokiaSetting() {
        showActivity("com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity");
    }

    /**
     * Starts an explicit component in a new task; if it is not installed, startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    private void showActivity(@NonNull String packageName, @NonNull String activityName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, activityName));
        // The target belongs to another app, so it is opened in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 检查手机是否是oneplus
     *
     * @return 是否是oneplus
     */
    public boolean isonePlus() {
        // A null BRAND counts as no match rather than throwing.
        if (Build.BRAND == null) {
            return false;
        } else {
            // Only the exact lowercase name matches; sub-brands are not covered here.
            return Build.BRAND.toLowerCase().equals("oneplus");
        }
    }

    /**
     * 检查手机是否是lenovo
     *
     * @return 是否是lenovo
     */
    public boolean islenovo() {
        if (Build.BRAND == null) {
            return false;
        } else {
            return Build.BRAND.toLowerCase().equals("lenovo");
        }
    }

    /**
     * 检查手机是否是华为
     *
     * @return 是否是华为
     */
    public boolean isHuawei() {
        if (Build.BRAND == null) {
            return false;
        } else {
            // An honor BRAND also counts as Huawei.
            return Build.BRAND.toLowerCase().equals("huawei") || Build.BRAND.toLowerCase().equals("honor");
        }
    }

    /**
     * 检查手机是否是OPPO
     *
     * @return 是否是OPPO
     */
    public static boolean isOPPO() {
        return Build.BRAND != null && Build.BRAND.toLowerCase().equals("oppo");
    }

    /**
     * 检查手机是否是VIVO
     *
     * @return 是否是VIVO
     */
    public static boolean isVIVO() {
        return Build.BRAND != null && Build.BRAND.toLowerCase().equals("vivo");
    }

    /**
     * 检查手机是否是魅族
     *
     * @return 是否是魅族
     */
    public static boolean isMeizu() {
        return Build.BRAND != null && Build.BRAND.toLowerCase().equals("meizu");
    }

    /**
     * 检查手机是否是Samsung
     *
     * @return 是否是Samsung
     */
    public static boolean isSamsung() {
        return Build.BRAND != null && Build.BRAND.toLowerCase().equals("samsung");
    }

    /**
     * 检查手机是否是Smartisan
     *
     * @return 是否是Smartisan
     */
    public static boolean isSmartisan() {
        return Build.BRAND != null && Build.BRAND.toLowerCase().equals("smartisan");
    }

    /**
     * 检查手机是否是Nokia
     *
     * @return 是否是Nokia
     */
    public static boolean isNokia() {
        // Only a nokia BRAND makes on_to_set open the power-saving screen.
        return Build.BRAND != null && Build.BRAND.toLowerCase().equals("nokia");
    }


}
