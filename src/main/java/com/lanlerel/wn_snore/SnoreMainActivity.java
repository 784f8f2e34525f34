/*
 * Main screen of a snore-monitoring app that drives a background AndroidSleepService. It issues
 * each command as an Intent carrying a servicetype extra, using startForegroundService on Android
 * O and later and startService below. onCreate hands the login token to the service and registers
 * five receivers: service status, firmware version, connectivity, Bluetooth state and
 * location-provider changes. Service broadcasts switch the layout between its idle section
 * (ll_sleep) and its monitoring section (ll_monitor) and fill in battery, snore count and elapsed
 * time. onResume and the device-connected broadcast query the server for app and firmware
 * versions. The app and firmware update dialogs share one dialog field, and the app update takes
 * priority.
 */
package com.lanlerel.wn_snore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;

import pl.droidsonroids.gif.GifImageView;

public class SnoreMainActivity extends AddDeviceActivity {

	/**
	 * Two preference files: "wn_snore" holds the login token and the goto_permiss flag, and
	 * "demotest" holds notnotify_start plus the per-version "ver…" and "ota…" flags that limit
	 * each update dialog to one showing.
	 */
	SharedPreferences mSharedPreferences = null;
	SharedPreferences mSharedPreferences2 = null;
	
	/**
	 * Both locks are acquired in onResume and released in onDestroy.
	 */
	WifiLocKManager wifiLocKManager = null;
	PowerManager.WakeLock wakeLock = null;
	
	RelativeLayout rl_title;
	LinearLayout ll_battery,ll_sleep,ll_monitor;
	TextView tv_battery,tv_snore_count,tv_sleep_s,tv_sleep_m,tv_sleep_h,tv_nickname;
	BatteryView bv_battery;
	Button btn_scan;
	GifImageView iv_gif;
	ImageView iv_connectimg,iv_update;
	
	/**
	 * True once the user picks "don't remind again" on the start-sleep tip. It is loaded from
	 * preferences in onCreate so the choice persists.
	 */
	boolean notnotify_start = false;
	HttpHepler httpHepler = null;

	/**
	 * Server firmware versions as digit-only integers, filled by getNetOTAVersion. While
	 * otanetvercodeV1 is 0, versionreceiver ignores the device's firmware report.
	 */
	int otanetvercodeV1 = 0,otanetvercodeV2 = 0;
	/**
	 * Set by getNetVersion. isUpdateApp stops versionreceiver from showing the firmware dialog and
	 * from hiding iv_update while an app update is pending.
	 */
	AppVersionRspBody appVersionRspBody = null;
	AlertDialog netVersionDialog = null;
	boolean isUpdateApp = false;
	
	DrawerLayout drawer_layout_home = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snore_main);

		// The static field points at the most recently created instance.
		activity = this;
		httpHepler = new HttpHepler(this);

		drawer_layout_home = (DrawerLayout) findViewById(R.id.drawer_layout_home);

		mSharedPreferences = getSharedPreferences("wn_snore", Context.MODE_PRIVATE);
		mSharedPreferences2 = getSharedPreferences("demotest", Context.MODE_PRIVATE);
		notnotify_start = mSharedPreferences2.getBoolean("notnotify_start",false);
		
		// The first command hands the stored login token to the service. If the user never logged
		// in, the token is an empty string.
		Intent intent = new Intent(this,AndroidSleepService.class);//服务
		intent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.http_token);
		intent.putExtra("token",mSharedPreferences.getString("token",""));//把登录的token交给service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
		
        rl_title = (RelativeLayout) findViewById(R.id.rl_title);
        ll_battery = (LinearLayout) findViewById(R.id.ll_battery);
        tv_snore_count = (TextView) findViewById(R.id.tv_snore_count);
        ll_sleep = (LinearLayout) findViewById(R.id.ll_sleep);
        tv_battery = (TextView) findViewById(R.id.tv_battery);
        bv_battery = (BatteryView) findViewById(R.id.bv_battery);
        btn_scan = (Button) findViewById(R.id.btn_scan);
        iv_gif = (GifImageView) findViewById(R.id.iv_gif);
        ll_monitor = (LinearLayout) findViewById(R.id.ll_monitor);
        iv_connectimg = (ImageView) findViewById(R.id.iv_connectimg);
        tv_sleep_s = (TextView) findViewById(R.id.tv_sleep_s);
        tv_sleep_m = (TextView) findViewById(R.id.tv_sleep_m);
        tv_sleep_h = (TextView) findViewById(R.id.tv_sleep_h);
		iv_update = (ImageView) findViewById(R.id.iv_update);
        wifiLocKManager = new WifiLocKManager(getApplicationContext());
        // Location-provider changes either prompt the user to turn location on or ask the service
        // to scan again.
        registerReceiver(gpsStatereceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

		// unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered.
		// The empty catch absorbs it, so each receiver below is registered exactly once.
		try {
			unregisterReceiver(receiver);
		}catch(Exception e){
		
		}

		try {
        	unregisterReceiver(versionreceiver);
        }catch(Exception e){    
        	
        }

		try {
        	IntentFilter intentFilter = new IntentFilter("com.lanlerel.wn_snore.service.broadcast");
   		 	registerReceiver(receiver,intentFilter);
        }catch(Exception e){
        	
        }
		try {
        	IntentFilter intentFilter = new IntentFilter("com.lanlerel.wn_snore.service.version");
   		 	registerReceiver(versionreceiver,intentFilter);
        }catch(Exception e){
        	
        }
		try {
			unregisterReceiver(networkChangeReceiver);
		}catch(Exception e){
		
		}
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkChangeReceiver, intentFilter);
		// Below O, the background-run prompt appears on each onCreate until the user taps the
		// enable button, which sets goto_permiss. On O and later it appears whenever the app is
		// not exempt from battery optimizations, and tapping does not record anything.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			if(!mSharedPreferences.getBoolean("goto_permiss",false))
				new AlertDialog.Builder(this).setTitle("使用提醒").setMessage("为了更好的给您进行打鼾干预，请您开启后台运行权限。").
						setIcon(R.mipmap.ic_launcher).setPositiveButton("去开启", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						mSharedPreferences.edit().putBoolean("goto_permiss",true).apply();
						startActivity(new Intent(SnoreMainActivity.this,AutoRunActivity.class));
					}
				}).setNeutralButton("暂不开启", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				}).create().show();
		}else if(!isIgnoringBatteryOptimizations())
			new AlertDialog.Builder(this).setTitle("使用提醒").setMessage("为了更好的给您进行打鼾干预，请您开启后台运行权限。").
					setIcon(R.mipmap.ic_launcher).setPositiveButton("去开启", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					startActivity(new Intent(SnoreMainActivity.this,AutoRunActivity.class));
				}
			}).setNeutralButton("暂不开启", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			}).create().show();

		// STATE_ON triggers a rescan and STATE_OFF shows a prompt. The receiver is unregistered in
		// onDestroy.
		IntentFilter btSstateIntentFilter = new IntentFilter();
		btSstateIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothStatereceiver, btSstateIntentFilter);
	}

	/**
	 * Called each time the service reports that the device has connected. Only a retcode of 0 with
	 * exactly two entries updates the stored codes and tells the service, with ota_version, that
	 * they are ready.
	 */
	public void getNetOTAVersion(){
		httpHepler.GETM(HttpHepler.FIRMWAREVERSION,new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e("beanbean",response);
				Gson gson = new Gson();
				OtaVersionRspBody versionRspBody = gson.fromJson(response,OtaVersionRspBody.class);

				if(versionRspBody.getRetcode() == 0){
					if(versionRspBody.getData().size() == 2){
						// The entry whose string contains "Ver2" goes to V1 and the other goes to
						// V2, whichever order the server sends them in. Stripping "Ver" and the
						// dots turns "Ver2.1.5" into 215.
						if(versionRspBody.getData().get(0).version.indexOf("Ver2") != -1){
							String temp = versionRspBody.getData().get(0).version.replace("Ver","").replace(".","");
							otanetvercodeV1 = Integer.parseInt(temp);
							temp = versionRspBody.getData().get(1).version.replace("Ver","").replace(".","");
							otanetvercodeV2 = Integer.parseInt(temp);
						}else{
							String temp = versionRspBody.getData().get(0).version.replace("Ver","").replace(".","");
							otanetvercodeV2 = Integer.parseInt(temp);
							temp = versionRspBody.getData().get(1).version.replace("Ver","").replace(".","");
							otanetvercodeV1 = Integer.parseInt(temp);
						}
						Intent intent = new Intent(SnoreMainActivity.this,AndroidSleepService.class);//服务
						intent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.ota_version);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService(intent);
						} else {
							startService(intent);
						}
					}


				}
			}
		},null);
	}

	/**
	 * Clearing isUpdateApp first means a failed or non-zero reply leaves it false, so
	 * versionreceiver may again hide iv_update and show the firmware dialog.
	 */
	public void getNetVersion(){
		isUpdateApp = false;
        httpHepler.GETM(HttpHepler.APPVERSION,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Gson gson = new Gson();
				try {
					appVersionRspBody = gson.fromJson(response,AppVersionRspBody.class);
					if(appVersionRspBody.getRetcode() == 0){
						// Versions are compared part by part, e.g. 5.10 > 5.9. A part that is not a
						// number throws here. The catch below swallows it and isUpdateApp stays
						// false.
						String versioname = getAndroidVersion();
						if(appVersionRspBody.getData().isNewerThan(versioname)){
							isUpdateApp = true;
							iv_update.setVisibility(View.VISIBLE);
							// If a dialog is already showing, iv_update is still made visible but
							// no second dialog is stacked on it.
							if(netVersionDialog != null){//apk更新优先级最高
								if(netVersionDialog.isShowing())
									return;
							}
							// The flag is keyed by the installed version name, not the server's.
							// Once either button is tapped, no further app-update dialog appears
							// until the installed version changes. Dismissing without a button
							// sets no flag.
							if(!mSharedPreferences2.getBoolean("ver"+versioname,false)){//相同apk只弹出一次
								netVersionDialog = new AlertDialog.Builder(SnoreMainActivity.this).setTitle("应用更新提醒").setMessage("检测到新版本应用").
										setIcon(R.mipmap.ic_launcher).setPositiveButton("去更新", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										mSharedPreferences2.edit().putBoolean("ver"+versioname,true).apply();
										Uri uri = Uri.parse(appVersionRspBody.getData().getUrl());
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);//uri为下载地址
										startActivity(intent);
									}
								}).setNeutralButton("暂不更新", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										mSharedPreferences2.edit().putBoolean("ver"+versioname,true).apply();
									}
								}).create();
								netVersionDialog.show();
							}
						}else{
							isUpdateApp = false;
						}
					}

				}catch (Exception e){

				}
            }
        },null);

    }

    /**
     * Returns this app's versionName from PackageManager, or "5.2" if the lookup throws.
     */
    public String getAndroidVersion() {
	    String version = "5.2";
	    try {
	        PackageManager manager = this.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
	        version = info.versionName;
	    } catch (Exception e) {
		}
	    return version;
	}

    public void on_to_drawer(View view){
    	drawer_layout_home.openDrawer(Gravity.LEFT,true);
	}

	public void on_to_darkmode(View view){
		startActivity(new Intent(this,DarkModeActivity.class));
	}

	public void on_to_userpool(View view){
		startActivity(new Intent(this,UserPoolActivity.class));
	}
    
	public void on_to_teampool(View view){
		startActivity(new Intent(this,TeamPoolActivity.class));
	}

	public void on_to_upload(View view){
		startActivity(new Intent(this,OTAActivity.class));
	}

	public void on_to_feedback(View view){
		startActivity(new Intent(this,FeedbackActivity.class));
	}

	public void on_to_autorun(View view){
		startActivity(new Intent(this,AutoRunActivity.class));
	}

	/**
	 * Only called in the O-and-later branch of onCreate, which satisfies the API M requirement.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private boolean isIgnoringBatteryOptimizations() {
		boolean isIgnoring = false;
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			isIgnoring = powerManager.isIgnoringBatteryOptimizations(getPackageName());
		}
		return isIgnoring;
	}

	/**
	 * The layout switches to monitoring right away, before the service confirms. Later sleep_state
	 * and sleep_pro broadcasts keep it in step.
	 */
	public void on_to_startsleep(View v){

		setSleep(true);
		rl_title.setVisibility(View.INVISIBLE);
		ll_sleep.setVisibility(View.GONE);
		ll_monitor.setVisibility(View.VISIBLE);

		Intent intent = new Intent(this,AndroidSleepService.class);//服务
		intent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.service_type_start);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}

		// The tip shows on every start until the user picks the neutral button, which sets the
		// flag in memory and in preferences.
		if(!notnotify_start)
			new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("请保持APP开启，直接锁屏，避免连接中断造成无法使用。").
					setIcon(R.mipmap.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			}).setNeutralButton("已清楚，不再提醒", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					notnotify_start = true;
					mSharedPreferences2.edit().putBoolean("notnotify_start",true).apply();
				}
			}).create().show();
	}

	/**
	 * Counters are reset to zero before the stop command, so the idle screen starts clean for the
	 * next session.
	 */
	public void on_to_stopsleep(View v){
		setSleep(false);
		rl_title.setVisibility(View.VISIBLE);
		tv_snore_count.setText("0");
		tv_sleep_h.setText("00");
		tv_sleep_m.setText("00");
		tv_sleep_s.setText("00");

		ll_sleep.setVisibility(View.VISIBLE);
		ll_monitor.setVisibility(View.GONE);

		Intent intent = new Intent(this,AndroidSleepService.class);//服务
		intent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.service_type_stop);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}
	}

	/**
	 * Set true by the start button and by every sleep_pro broadcast, and set false by the stop
	 * button.
	 */
	boolean isSleep = false;
	public void setSleep(boolean type){
		isSleep = type;
	}

	/**
	 * Status broadcasts from AndroidSleepService, sorted by the infoType extra. A missing type
	 * reads as -1 and matches no branch.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AndroidSleepService.infoType, -1);
            if(type == AndroidSleepService.battery_type){
                // A missing value reads as 0 and is shown as "0%".
                int battery = intent.getIntExtra(AndroidSleepService.infomsg, 0);
                tv_battery.setText(battery+"%");
                bv_battery.setBattery(battery);
                ll_battery.setVisibility(View.VISIBLE);
            }else if(type == AndroidSleepService.connected_type){
                boolean connected  = intent.getBooleanExtra(AndroidSleepService.infomsg,false);
                if(connected){
                    btn_scan.setEnabled(true);
                    btn_scan.setText(getResources().getText(R.string.main_ksjc));
                    iv_gif.setVisibility(View.GONE);
                    iv_connectimg.setImageResource(R.drawable.snore_big_image);
					getNetOTAVersion();
                }else{
                	// Hidden here even when an app update is pending, unlike in the
                	// connected_state_type branch.
                	iv_update.setVisibility(View.GONE);
                    btn_scan.setEnabled(false);
                    btn_scan.setText(getResources().getText(R.string.main_smz));
                    iv_gif.setVisibility(View.VISIBLE);
                    iv_connectimg.setImageResource(R.drawable.device_false);

                    ll_sleep.setVisibility(View.VISIBLE);
                    ll_monitor.setVisibility(View.GONE);
                    rl_title.setVisibility(View.VISIBLE);
                    ll_battery.setVisibility(View.INVISIBLE);
                }
            }else if(type == AndroidSleepService.connected_state_type){
                boolean connected  = intent.getBooleanExtra(AndroidSleepService.infomsg,false);//代表连接状态
                if(connected){
                    btn_scan.setEnabled(true);
                    btn_scan.setText(getResources().getText(R.string.main_ksjc));
                    iv_gif.setVisibility(View.GONE);
                    iv_connectimg.setImageResource(R.drawable.snore_big_image);

                    // When connected, the service is asked for the current sleep state, which
                    // comes back as a sleep_state broadcast.
                    Intent scanintent = new Intent(SnoreMainActivity.this,AndroidSleepService.class);
					scanintent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.service_type_sleep_state);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						startForegroundService(scanintent);
                    } else {
                    	startService(scanintent);
                    }
                    ll_battery.setVisibility(View.VISIBLE);
                }else{
					// A pending app update keeps the update icon on screen after disconnect.
					if(!isUpdateApp)
						iv_update.setVisibility(View.GONE);
                    btn_scan.setEnabled(false);
                    btn_scan.setText(getResources().getText(R.string.main_smz));
                    iv_gif.setVisibility(View.VISIBLE);
                    iv_connectimg.setImageResource(R.drawable.device_false);
                }
            }else if(type == AndroidSleepService.sleep_state){
                boolean issleep  = intent.getBooleanExtra(AndroidSleepService.infomsg,false);
                if(issleep){
                	ll_sleep.setVisibility(View.GONE);
                    ll_monitor.setVisibility(View.VISIBLE);
                    rl_title.setVisibility(View.INVISIBLE);
                }else{
                	ll_sleep.setVisibility(View.VISIBLE);
                    ll_monitor.setVisibility(View.GONE);
                    rl_title.setVisibility(View.VISIBLE);
                }
            }else if(type == AndroidSleepService.sleep_pro){
            	tv_snore_count.setText(""+intent.getIntExtra(AndroidSleepService.infomsg_snore, 0));
            	setSleep(true);
            	// Example: 3725000 ms gives 3725 s, so h = 1, m = (3725 % 3600) / 60 = 2 and s =
            	// 5, shown as "01", "02" and "05". Values of 10 or more are not padded, so 100
            	// hours shows three digits.
            	long seconds = intent.getLongExtra(AndroidSleepService.infomsg, 0)/1000;
            	int h = (int)(seconds/3600);
            	int m = (int)((seconds%3600)/60);
            	int s = (int)(seconds%60);
            	tv_sleep_h.setText((h>=10?"":"0")+h);
            	tv_sleep_m.setText((m>=10?"":"0")+m);
            	tv_sleep_s.setText((s>=10?"":"0")+s);
            	
            	ll_sleep.setVisibility(View.GONE);
                ll_monitor.setVisibility(View.VISIBLE);
                rl_title.setVisibility(View.INVISIBLE);
            }else if(type == AndroidSleepService.sleep_snore_check){
            	int snore = intent.getIntExtra(AndroidSleepService.infomsg,0);
            	tv_snore_count.setText(""+snore);
            }
        }
    };

	/**
	 * Reads the GPS provider state again on every provider-change broadcast rather than trusting
	 * the intent's contents.
	 */
	private BroadcastReceiver gpsStatereceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!gps) {//判断定位是否开启
				new AlertDialog.Builder(SnoreMainActivity.this).setTitle("通知").setMessage("请开启手机定位").
						setIcon(R.mipmap.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).create().show();
			}else{
				Intent scanintent = new Intent(SnoreMainActivity.this,AndroidSleepService.class);
				scanintent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.service_type_scan);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(scanintent);
				} else {
					startService(scanintent);
				}
			}
		}
	};

    /**
     * Handles the firmware version the service reports from the device. It compares that version
     * with the server codes and can show the firmware dialog.
     */
    private BroadcastReceiver versionreceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean ota = intent.getBooleanExtra("VersionB",false);
        	if(ota){
        		String version = intent.getStringExtra("version");
				// Until getNetOTAVersion has stored a code, the report is dropped and iv_update is
				// left alone.
				if(otanetvercodeV1 != 0){
					boolean isupdate = false;
					// These two exact version strings always count as needing an update.
					if(version.equals("ATB110x") || version.equals("ATB1026")){
						isupdate = true;
					}else{
						// A version string without "Ver" leaves isupdate false. For example,
						// "Ver2.0.3" becomes 203, which lies between 200 and 300 and is compared
						// with V1. "Ver3.1.0" becomes 310, which is above 300 and is compared with
						// V2. Exactly 200 or 300, and anything lower, match neither range.
						if(version.indexOf("Ver") != -1){
							String temp = version.replace("Ver","").replace(".","");
							int otaverV = Integer.parseInt(temp);
							if(otaverV > 200 && otaverV< 300){
								if(otanetvercodeV1 > otaverV){
									isupdate = true;
								}
							}else if(otaverV > 300){
								if(otanetvercodeV2 > otaverV){
									isupdate = true;
								}
							}
						}
					}
					if(isupdate){
						iv_update.setVisibility(View.VISIBLE);
						// The icon is shown first, so the firmware update stays visible even when
						// the app-update dialog wins.
						if (isUpdateApp)//apk更新优先级最高
							return;
						if(netVersionDialog != null){
							if(netVersionDialog.isShowing())
								return;
						}
						// One showing per device firmware string: either button stores "ota" plus
						// that string.
						if(!mSharedPreferences2.getBoolean("ota"+version,false)){//相同固件只弹出一次
							netVersionDialog = new AlertDialog.Builder(SnoreMainActivity.this).setTitle("固件更新提醒").setMessage("检测到新版本固件").
									setIcon(R.mipmap.ic_launcher).setPositiveButton("去更新", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									mSharedPreferences2.edit().putBoolean("ota"+version,true).apply();
									// Passing null is fine because on_to_upload ignores its view.
									on_to_upload(null);
								}
							}).setNeutralButton("暂不更新", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									mSharedPreferences2.edit().putBoolean("ota"+version,true).apply();
								}
							}).create();
							netVersionDialog.show();
						}
					}else{
						// No update is needed here, but a pending app update keeps iv_update
						// visible.
						if (!isUpdateApp)//apk更新优先级最高
							iv_update.setVisibility(View.GONE);
					}
				}

        	}
        }
    };

	/***
	 *
	 * 实时监测系统蓝牙的开关状态并且做出相应的处理
	 */
	private BroadcastReceiver bluetoothStatereceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action==null){
				return;
			}
			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				//监听状态
				final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				// Other states, such as turning on or turning off, fall through the switch and do
				// nothing.
				switch (blueState) {
					case BluetoothAdapter.STATE_ON:
						Intent scanintent = new Intent(SnoreMainActivity.this,AndroidSleepService.class);
						scanintent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.service_type_scan);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService(scanintent);
						} else {
							startService(scanintent);
						}
						break;

					case BluetoothAdapter.STATE_OFF:
						new AlertDialog.Builder(SnoreMainActivity.this).setTitle("通知").setMessage("请开启蓝牙").
								setIcon(R.mipmap.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

							}
						}).create().show();
						break;
				}
			}
		}
	};
    
    @Override
	public void on_to_finish(View v){//退出
		// Stopping the service here ends monitoring, unlike onBackPressed, which keeps everything
		// running.
		stopService(new Intent(this,AndroidSleepService.class));
		finish();
	}

	public void on_to_snoredata(View v){//打鼾干预报告
		startActivity(new Intent(this,SnoreDataActivity.class));
	}

	//震动，点击跳转页面。
	public void on_to_vibration(View v){
		startActivity(new Intent(this,VibrationActivity.class));
	}
	/**
	 * Assigned in onCreate to the newest instance.
	 */
	static SnoreMainActivity activity;

	/**
	 * Every connectivity change, in either direction, sends service_type_state_onoff. The service
	 * itself decides what the change means.
	 */
	BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent scanintent = new Intent(SnoreMainActivity.this,AndroidSleepService.class);
			scanintent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.service_type_state_onoff);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(scanintent);
			} else {
				startService(scanintent);
			}
		}
	};

	/**
	 * Clears the saved token so the next onCreate hands the service an empty one, and then goes to
	 * the login screen.
	 */
	public void on_to_sigout(View v){//退出登录
    	stopService(new Intent(this,AndroidSleepService.class));
		this.mSharedPreferences.edit().putString("token","").apply();
		startActivity(new Intent(this,LoginActivity.class));
    	finish();
    }

    /**
     * Sends the task to the background instead of finishing it, so the receivers, locks and
     * service stay active.
     */
    @Override
	public void onBackPressed() {
		this.moveTaskToBack(true);
	}

	/**
	 * All five receivers registered in onCreate are unregistered here.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);//广播
		unregisterReceiver(versionreceiver);//广播
		unregisterReceiver(networkChangeReceiver);//广播
		unregisterReceiver(bluetoothStatereceiver);
		unregisterReceiver(gpsStatereceiver);
		if (wakeLock != null) {
			wakeLock.release();
		}
		wifiLocKManager.releaseWifiLock();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The version check runs on every resume, so the "ver…" preference flag is what stops the
		// dialog from repeating.
		getNetVersion();
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!gps) {//判断定位是否开启
			new AlertDialog.Builder(SnoreMainActivity.this).setTitle("通知").setMessage("请开启手机定位").
						setIcon(R.mipmap.ic_launcher).setPositiveButton("确定", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				}).create().show();
		}

		//打开蓝牙
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Turns Bluetooth on without asking the user. The resulting STATE_ON broadcast also
		// triggers a scan through bluetoothStatereceiver.
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// One partial wake lock for the screen's life, acquired on the first resume and released
		// in onDestroy.
		if (wakeLock == null) {
			wakeLock =  pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockTag");
			wakeLock.acquire();
		}
		// Rebuilt here if missing, because onDestroy calls releaseWifiLock on it.
		if(wifiLocKManager == null)
			wifiLocKManager = new WifiLocKManager(getApplicationContext());
		wifiLocKManager.acquireWifiLock();
		// Each resume asks the service to scan for the device again.
		Intent intent = new Intent(SnoreMainActivity.this,AndroidSleepService.class);
		intent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.service_type_scan);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		} else {
			startService(intent);
		}

		super.onResume();
	}
}
