/*
 * Runs the update screen for both the app and the connected device's firmware. onCreate registers
 * two broadcast receivers and starts two HTTP requests: one fetches the app's published version,
 * the other fetches two firmware lines and, once both are stored, starts AndroidSleepService with
 * the ota_version type. Version broadcasts supply the device's version and battery level and
 * decide whether a firmware update is offered. on_ota_start sends both URLs and the chosen line to
 * the service, and progress broadcasts drive the bar up to 100. The isUpdating flag is set on
 * start and cleared on completion or disconnect, and it blocks leaving the screen.
 */
package com.lanlerel.wn_snore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;

public class OTAActivity extends AppCompatActivity {
    ProgressBar pb_progress=null;
    HttpHepler httpHepler=null;
    Button bt_app_update=null,bt_ota_update;
    TextView tv_app_update=null,tv_ota_notify,tv_version,tv_app_version;
    /**
     * Firmware codes are parsed by stripping "Ver" and the dots, so "Ver2.1.5" becomes 215. Both
     * stay 0 until the firmware request succeeds, and with 0 no device version is ever judged
     * outdated.
     */
    int otanetvercodeV1=0;//网络OTA版本号
    int otanetvercodeV2=0;//网络OTA版本号
    String otaneturlV1;
    String otaneturlV2;
    AppVersionRspBody appVersionRspBody=null;
    /**
     * Reads the "mProgress" extra, 0 when absent, into the bar. At 100 or more the update counts
     * as finished: the lock on leaving is lifted and the controls are hidden.
     */
    private BroadcastReceiver progressreceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("mProgress", 0);
            pb_progress.setProgress(progress);
            if(progress>=100){
                isUpdating=false;
                bt_ota_update.setEnabled(true);
                bt_ota_update.setVisibility(View.GONE);
                pb_progress.setVisibility(View.GONE);
                tv_ota_notify.setText("已完成更新，请重新开启设备");
            }
        }
    };

    /**
     * True from on_ota_start until a progress of 100 or a disconnect broadcast arrives; while it
     * is set, back and close only show a warning.
     */
    boolean isUpdating=false;
    /**
     * 0 means no update is offered; 1 or 2 names the firmware line that was matched and is passed
     * to the service.
     */
    int updateVM=0;
    String otaATB= "";
    boolean isConnect = false;
    /**
     * Battery percentage from the last version broadcast. It stays 0 until one arrives, so
     * on_ota_start refuses with the low-battery toast until then.
     */
    int battery = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_o_t_a);
        httpHepler=new HttpHepler(this);
        bt_app_update=findViewById(R.id.bt_app_update);
        tv_app_update=findViewById(R.id.tv_app_update);
        tv_ota_notify=findViewById(R.id.tv_ota_notify);
        tv_version=findViewById(R.id.tv_version);
        tv_app_version=findViewById(R.id.tv_app_version);
        pb_progress= (ProgressBar) findViewById(R.id.pb_progress);

        tv_app_version.setText(getAndroidVersion());
        bt_ota_update=findViewById(R.id.bt_ota_update);

        //监听
        try {
            // Unregistering a receiver that is not registered throws, and the empty catch absorbs
            // that, as happens on a new activity whose receiver fields are fresh instances.
            unregisterReceiver(versionreceiver);
        } catch (Exception e) {

        }
        try {
            //动态注册广播
            IntentFilter intentFilter = new IntentFilter("com.lanlerel.wn_snore.service.version");
            // versionreceiver is a field initialiser, so it already exists here even though it is
            // declared further down.
            registerReceiver(versionreceiver, intentFilter);
        } catch (Exception e) {
        }


        //监听2
        try {
            unregisterReceiver(progressreceiver);
        } catch (Exception e) {
        }
        try {
            //动态注册广播
            IntentFilter intentFilter = new IntentFilter("com.lanlerel.wn_snore.service.progress");
            registerReceiver(progressreceiver, intentFilter);
        } catch (Exception e) {
        }
        // Both requests return at once; their listeners fill in the fields and views when the
        // responses arrive.
        getNetOTAVersion();
        getNetVersion();
    }

    public void getNetOTAVersion(){
        String url = HttpHepler.FIRMWAREVERSION;
        httpHepler.GETM(url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("beanbean", response);
                Gson gson=new Gson();
                OtaVersionRspBody otaVersionRspBody=gson.fromJson(response,OtaVersionRspBody.class);
                // Nothing happens unless retcode is 0 and the data holds exactly two entries;
                // otherwise the service is not started and both codes stay 0.
                if(otaVersionRspBody.getRetcode()==0){
                    if(otaVersionRspBody.getData().size()==2){
                        // The entry whose version contains "Ver2" feeds the V1 fields. If entry 0
                        // lacks it, entry 0 is taken as V2 and entry 1 as V1 without checking
                        // entry 1.
                        if(otaVersionRspBody.getData().get(0).version.indexOf("Ver2")!=-1){
                            String verDigitsA=otaVersionRspBody.getData().get(0).version.replace("Ver","").replace(".","");
                            otanetvercodeV1= Integer.parseInt(verDigitsA);
                            otaneturlV1=otaVersionRspBody.getData().get(0).url;
                            String verDigitsB=otaVersionRspBody.getData().get(1).version.replace("Ver","").replace(".","");
                            otanetvercodeV2= Integer.parseInt(verDigitsB);
                            otaneturlV2=otaVersionRspBody.getData().get(1).url;
                        }else{
                            String verDigitsA=otaVersionRspBody.getData().get(0).version.replace("Ver","").replace(".","");
                            otanetvercodeV2= Integer.parseInt(verDigitsA);
                            otaneturlV2=otaVersionRspBody.getData().get(0).url;
                            String verDigitsB=otaVersionRspBody.getData().get(1).version.replace("Ver","").replace(".","");
                            otanetvercodeV1= Integer.parseInt(verDigitsB);
                            otaneturlV1=otaVersionRspBody.getData().get(1).url;
                        }
                        // The service is started only here, after both codes and URLs are stored;
                        // a version broadcast handled before this point compares against codes of
                        // 0.
                        Intent intentStartService=new Intent(OTAActivity.this,AndroidSleepService.class);
                        intentStartService.putExtra(AndroidSleepService.servicetype,AndroidSleepService.ota_version);
                        // startForegroundService exists only from Android O onward, hence the
                        // version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intentStartService);
                        } else {
                            startService(intentStartService);
                        }
                    }
                }
            }
        },null);
    }
    public void getNetVersion(){

        String url = HttpHepler.APPVERSION;
        httpHepler.GETM(url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any parse failure or missing data, including a null result from Gson, lands in
                // the catch and shows the failure text.
                try {
                    Gson gson=new Gson();
                    appVersionRspBody=gson.fromJson(response,AppVersionRspBody.class);
                    if(appVersionRspBody.getRetcode()==0){
                        String versioname=getAndroidVersion();

                        // The installed versionName from getAndroidVersion is compared with the
                        // published version, and only a newer published version shows the download
                        // button.
                        if(appVersionRspBody.getData().isNewerThan(versioname)){
                            bt_app_update.setVisibility(View.VISIBLE);
                            tv_app_update.setText("检测到新版本应用");
                        }else{
                            bt_app_update.setVisibility(View.GONE);
                            tv_app_update.setText("当前为最新版本，不需要更新");
                        }
                    }
                } catch (Exception e) {
                    tv_app_update.setText("版本检测失败");
                }
            }
        },null);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are unregistered here to pair with the registrations in onCreate; an
        // exception from either call is ignored.
        try {

            unregisterReceiver(versionreceiver);
        } catch (Exception e) {

        }
        try {

            unregisterReceiver(progressreceiver);
        } catch (Exception e) {

        }
    }


    private BroadcastReceiver versionreceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // One broadcast may carry both the version extras and the disconnect flag; the two
            // blocks are checked independently, version first.
            boolean isVersion = intent.getBooleanExtra("VersionB", false);
            if (isVersion) {
                isConnect=true;
                battery = intent.getIntExtra("battery",0);
                String currversionstr = intent.getStringExtra("version");
                // The raw version string is kept in otaATB and later sent to the service with the
                // update request.
                otaATB=currversionstr;
                tv_version.setText(currversionstr);
                //在这判断是否需要更新
                //先判断版本号
                boolean otaBoolean=false;
                updateVM=0;
                // These two exact strings select a line directly, with no code comparison.
                if(currversionstr.equals("ATB110x")){
                    otaBoolean=true;
                    updateVM=1;
                }else if(currversionstr.equals("ATB1026")){
                    otaBoolean=true;
                    updateVM=2;
                }else if(currversionstr.indexOf("Ver")!=-1) {
                    // For example, "Ver2.1.0" becomes 210, which falls in the 201 to 299 range and
                    // is compared to the V1 code, while "Ver3.0.1" becomes 301 and is compared to
                    // the V2 code. Exactly 300, and anything at or below 200, offers no update.
                    String currversionDigits = currversionstr.replace("Ver", "").replace(".", "");
                    int currversion = Integer.parseInt(currversionDigits);
                    if (currversion > 200 && currversion < 300) {
                        if (otanetvercodeV1 > currversion) {
                            otaBoolean = true;
                            updateVM=1;
                        }
                    }else if (currversion > 300) {
                        if (otanetvercodeV2 > currversion) {
                            otaBoolean = true;
                            updateVM=2;
                        }
                    }
                }
                if(otaBoolean){
                    // The button is enabled again here because a disconnect broadcast leaves it
                    // disabled.
                    bt_ota_update.setEnabled(true);
                    bt_ota_update.setVisibility(View.VISIBLE);
                    tv_ota_notify.setText("检测到新版本固件，请更新");
                    bt_ota_update.setText("立即更新");
                }else{
                    bt_ota_update.setVisibility(View.GONE);
                    tv_ota_notify.setText("当前为最新版本，不需要更新");
                }
            }
            // A disconnect always disables the update button. If an update was running, the bar is
            // also reset and a dialog tells the user it stopped; the dialog's button only
            // dismisses it.
            if (intent.getBooleanExtra("disConnect", false)) {
                isConnect=false;
                tv_ota_notify.setText("设备未连接");
                bt_ota_update.setEnabled(false);
                bt_ota_update.setText("等待连接");
                if (isUpdating) {
                    isUpdating = false;
                    pb_progress.setProgress(0);
                    pb_progress.setVisibility(View.GONE);
                    bt_ota_update.setVisibility(View.GONE);
                    tv_ota_notify.setText("设备未连接");
                    new AlertDialog.Builder(OTAActivity.this)
                            .setMessage("蓝牙连接断开，已停止更新")
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                }
            }

        }
    };

    public boolean isnetwork(){
        ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo=cm.getActiveNetworkInfo();
        // Any active network reported as available counts; whether the server can actually be
        // reached is not checked.
        if(netInfo!=null&&netInfo.isAvailable()){
            return true;
        }
        return false;
    }
    public void on_ota_start(View view) {
        if(isnetwork()){
            // The threshold is inclusive: 30 goes ahead, 29 shows the low-battery toast.
            if(battery>=30){

                tv_ota_notify.setText("固件升级需要30秒左右，在这过程中，请勿给设备充电，请勿中断做其他操作，请保持设备和手机在1米范围内");
                bt_ota_update.setEnabled(false);
                bt_ota_update.setText("更新中");
                isUpdating=true;
                pb_progress.setVisibility(View.VISIBLE);
                Intent intentStartService=new Intent(OTAActivity.this,AndroidSleepService.class);
                intentStartService.putExtra(AndroidSleepService.servicetype,AndroidSleepService.upload_ota);
                // Both URLs are sent whatever updateVM is; updateVM and the device's version
                // string are sent alongside them.
                intentStartService.putExtra("V1url",otaneturlV1);
                intentStartService.putExtra("V2url",otaneturlV2);
                intentStartService.putExtra("updateVM",updateVM);
                intentStartService.putExtra("version",otaATB);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intentStartService);
                } else {
                    startService(intentStartService);
                }
            }else{
                Toast.makeText(this,"电量低于30%，请充电后再更新",Toast.LENGTH_LONG).show();
            }

        }else{
            Toast.makeText(this,"网络未连接",Toast.LENGTH_LONG).show();
        }



    }

    public void on_to_app(View view) {
        // Opens the download URL from the last app-version response in whichever app handles
        // ACTION_VIEW for it.
        Uri uri = Uri.parse(appVersionRspBody.getData().getUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    public String getAndroidVersion(){
        // Returns this app's versionName from the package manager, not the platform version; "5.1"
        // is returned only when the lookup throws.
        String andVer="5.1";
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(),0);
            andVer=packageInfo.versionName;
            return andVer;
        } catch (Exception e) {
            return andVer;
        }
    }

    @Override
    public void onBackPressed() {
        // While isUpdating is set, back only repeats the firmware warning. The screen and its
        // receivers stay alive until progress reaches 100 or the device disconnects.
        if(isUpdating){
            Toast.makeText(this,"固件升级需要30秒左右，在这过程中，请勿给设备充电，请勿中断做其他操作，请保持设备和手机在1米范围内",Toast.LENGTH_LONG).show();
        }else{
            super.onBackPressed();
        }
    }

    public void on_to_finish(View view) {
        // The close button follows the same rule as back.
        if(isUpdating){
            Toast.makeText(this,"固件升级需要30秒左右，在这过程中，请勿给设备充电，请勿中断做其他操作，请保持设备和手机在1米范围内",Toast.LENGTH_LONG).show();
        }else{
            finish();
        }
    }
}
