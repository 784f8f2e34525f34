/*
 * Shows a brand-specific lock guide image. On creation, show() reads Build.BRAND through the is*
 * checks and sets the brand label and matching drawable, or reveals the notice text when no brand
 * matches. The user can override the detected brand through on_to_alt, a single-choice dialog
 * whose confirmed label goes to showBrand, which applies the same label-to-image mapping. The
 * pending choice lives in tpoi and the confirmed one in poi, and the dialog is kept in alertDialog
 * so its button listeners can dismiss it.
 */
package com.lanlerel.wn_snore;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Brand guide screen like AutoRunActivity, using the suoding image set; its settings button only
 * closes the screen.
 */
public class AutoUnlock extends AppCompatActivity {
    ImageView iv_bg = null;
    TextView tv_noti = null;
    TextView tv_arc = null;
    /**
     * Index into on_to_alt's items of the last confirmed brand, used to preselect the dialog; it
     * starts at 0 and is not derived from the detected device brand.
     */
    int poi = 0;
    /**
     * Row tapped in the open dialog but not yet confirmed; only the 确定 button copies it into poi.
     */
    int tpoi = 0;
    /**
     * Holds the latest dialog so the button listeners, created before it exists, can dismiss it;
     * it is assigned before show(), so it is set whenever a button fires.
     */
    Dialog alertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_unlock);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        tv_noti = (TextView) findViewById(R.id.tv_noti);
        tv_arc = (TextView) findViewById(R.id.tv_arc);
        // Must run after the findViewById calls, since show() writes to all three views.
        show();
    }

    public void show() {
        // Hidden first so the notice stays visible only in the unknown-brand branch.
        tv_noti.setVisibility(View.GONE);
        // Each check compares the whole lowercased brand for equality, e.g. a BRAND of "HONOR"
        // becomes "honor" and takes this Huawei branch; the brand strings tested are all distinct,
        // so at most one branch can match and the order does not change the result.
        if (isHuawei()) {
            tv_arc.setText("品牌:华为");
            iv_bg.setImageResource(R.drawable.huaweisuoding);
        } else if (isMeizu()) {
            tv_arc.setText("品牌:魅族");
            iv_bg.setImageResource(R.drawable.meizusuoding);
        } else if (isNokia()) {
            tv_arc.setText("品牌:诺基亚");
            iv_bg.setImageResource(R.drawable.njysuoding);
        } else if (isonePlus()) {
            tv_arc.setText("品牌:一加");
            iv_bg.setImageResource(R.drawable.yijiasuoding);
        } else if (isOPPO()) {
            tv_arc.setText("品牌:OPPO");
            iv_bg.setImageResource(R.drawable.opposuoding);
        } else if (isSamsung()) {
            tv_arc.setText("品牌:Samsung");
            iv_bg.setImageResource(R.drawable.sanxingsuoding);
        } else if (isSmartisan()) {
            tv_arc.setText("品牌:Smartisan");
            iv_bg.setImageResource(R.drawable.chuizisuoding);
        } else if (isVIVO()) {
            tv_arc.setText("品牌:VIVO");
            iv_bg.setImageResource(R.drawable.vivosuoding);
        } else if (islenovo()) {
            tv_arc.setText("品牌:联想");
            iv_bg.setImageResource(R.drawable.lianxiangsuoding);
        } else if (isXiaomi()) {
            tv_arc.setText("品牌:小米");
            iv_bg.setImageResource(R.drawable.xiaomisuoding);
        } else {
            // No image is set here, so iv_bg keeps whatever image it already had.
            tv_arc.setText("品牌:其他");
            tv_noti.setVisibility(View.VISIBLE);
        }
    }

    public void on_to_alt(View view) {
        // These labels are the keys showBrand compares against; renaming one sends it to the 其他
        // branch.
        final String[] items = {"华为", "小米", "魅族", "诺基亚", "一加", "OPPO", "三星","Smartisan","VIVO","联想"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择品牌");
        // Preselects poi, which stays 0 (华为) until the user confirms another brand.
        // The pending pick starts at the preselected entry, so a cancelled pick is not applied later.
        tpoi = poi;
        builder.setSingleChoiceItems(items, poi, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped row in items; nothing is shown until the user
                // confirms.
                tpoi = which;
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // E.g. tapping 三星 then 确定 makes poi 6, so the dialog reopens with 三星 selected and
                // showBrand gets "三星".
                poi = tpoi;
                showBrand(items[poi]);
                alertDialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Maps a brand label from the dialog to the label text and lock image, mirroring show(); the
     * 三星 label is shown as Samsung.
     */
    public void showBrand(String brand) {
        tv_noti.setVisibility(View.GONE);
        if (brand.equals("华为")) {
            tv_arc.setText("品牌:华为");
            iv_bg.setImageResource(R.drawable.huaweisuoding);
        } else if (brand.equals("魅族")) {
            tv_arc.setText("品牌:魅族");
            iv_bg.setImageResource(R.drawable.meizusuoding);
        } else if (brand.equals("诺基亚")) {
            tv_arc.setText("品牌:诺基亚");
            iv_bg.setImageResource(R.drawable.njysuoding);
        } else if (brand.equals("一加")) {
            tv_arc.setText("品牌:一加");
            iv_bg.setImageResource(R.drawable.yijiasuoding);
        } else if (brand.equals("OPPO")) {
            tv_arc.setText("品牌:OPPO");
            iv_bg.setImageResource(R.drawable.opposuoding);
        } else if (brand.equals("三星")) {
            tv_arc.setText("品牌:Samsung");
            iv_bg.setImageResource(R.drawable.sanxingsuoding);
        } else if (brand.equals("Smartisan")) {
            tv_arc.setText("品牌:Smartisan");
            iv_bg.setImageResource(R.drawable.chuizisuoding);
        } else if (brand.equals("VIVO")) {
            tv_arc.setText("品牌:VIVO");
            iv_bg.setImageResource(R.drawable.vivosuoding);
        } else if (brand.equals("联想")) {
            tv_arc.setText("品牌:联想");
            iv_bg.setImageResource(R.drawable.lianxiangsuoding);
        } else if (brand.equals("小米")) {
            tv_arc.setText("品牌:小米");
            iv_bg.setImageResource(R.drawable.xiaomisuoding);
        } else {
            // Every label in on_to_alt's list has its own branch, so only other strings reach
            // here, and the previous image is left in place.
            tv_arc.setText("品牌:其他");
            tv_noti.setVisibility(View.VISIBLE);
        }
    }


    public static boolean isXiaomi() {
        // Redmi devices count as Xiaomi; the null test short-circuits before toLowerCase is
        // called.
        return Build.BRAND != null && (Build.BRAND.toLowerCase().equals("xiaomi") || Build.BRAND.toLowerCase().equals("redmi"));
    }

    public void on_to_finish(View view) {
        finish();
    }

    public void on_to_set(View v) {
        // Unlike AutoRunActivity, no settings page opens; the button just closes this screen.
        finish();
    }

    /**
     * 检查手机是否是oneplus
     *
     * @return 是否是oneplus
     */
    public boolean isonePlus() {
        if (Build.BRAND == null) {
            return false;
        } else {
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
            // Honor devices are treated as Huawei and get the Huawei image.
            return Build.BRAND.toLowerCase().equals("huawei") || Build.BRAND.toLowerCase().equals("honor");
        }
    }

    /**
     * 检查手机是否是OPPO
     *
     * @return 是否是OPPO
     */
    public static boolean isOPPO() {
        // Like the other static checks, the && skips toLowerCase when BRAND is null and returns
        // false.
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
        return Build.BRAND != null && Build.BRAND.toLowerCase().equals("nokia");
    }

}
