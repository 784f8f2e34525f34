/*
 * Shows the signed-in user's devices in a list and keeps that list in step with the server. The
 * list is fetched in onResume and again whenever a connectivity broadcast finds a usable network.
 * A row is removed only after the server confirms the delete. On create the activity applies the
 * stored night mode, turns Bluetooth on if it is off, explains and requests any missing
 * permissions, shows the agreement dialog until it has been accepted, and asks AndroidSleepService
 * for its sleep state. A second receiver waits for the service's answer and, when a night is being
 * monitored, replaces this screen with SnoreMainActivity.
 */
package com.lanlerel.wn_snore;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class DeviceMainActivity extends AppCompatActivity {

    /**
     * Static reference assigned in onCreate and not cleared in onDestroy, so it keeps pointing at
     * the last instance that was created.
     */
    public static DeviceMainActivity deviceMainActivity;
    TextView tv_nickname;
    SharedPreferences mSharedPreferences;
    DrawerLayout drawer_layout_home=null;
    Gson gson=new Gson();
    ListView ll_devices;
    LayoutInflater inflater=null;
    /**
     * Read once in onCreate from the token preference, and empty when none is stored; here it is
     * used only by the delete request.
     */
    String token="";
    /**
     * Runs on each connectivity change. With no usable network it shows a long toast; otherwise it
     * refetches the devices, so the list can be loaded both from here and from onResume.
     */
    BroadcastReceiver networkChangeReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isnetwork()){
                Toast.makeText(DeviceMainActivity.this,"网络不可用",Toast.LENGTH_LONG).show();
            }else {
                getDeviceList();
            }
        }
    };
    /**
     * Built only when onCreate finds the showpool flag false; on_agree cancels it.
     */
    Dialog pooldialog;
    DeviceAdapter adapter=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. The system setting applies until a mode is stored.
        int Darkmode=getSharedPreferences("wn_snore",MODE_PRIVATE).getInt("DarkModel",AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(Darkmode);
        setContentView(R.layout.activity_device_main);
        ll_devices=(ListView)findViewById(R.id.ll_devices);
        // Removes the row dividers and swaps the pressed-row highlight for the tran drawable.
        ll_devices.setDivider(null);
        ll_devices.setSelected(false);
        ll_devices.setSelector(getDrawable(R.drawable.tran));
        inflater=LayoutInflater.from(this);
        tv_nickname=(TextView)findViewById(R.id.tv_nickname);
        mSharedPreferences=getSharedPreferences("wn_snore",MODE_PRIVATE);
        drawer_layout_home=(DrawerLayout)findViewById(R.id.drawer_layout_home);
        deviceMainActivity=this;
        tv_nickname.setText(mSharedPreferences.getString("nick_name",""));
        token=mSharedPreferences.getString("token","");

        // getDefaultAdapter returns null on hardware without Bluetooth, hence the null check;
        // enable() switches the radio on without a prompt.
        BluetoothAdapter bluetoothAdapter= BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter!=null&&!bluetoothAdapter.isEnabled()){
            bluetoothAdapter.enable();
        }
        // One denied permission is enough to show the explanation dialog, whose button then
        // requests the whole array at once.
        if(lacksPermissions(this,permissionsREAD)){
            showPreDialog();
        }

        // Agreement dialog, shown until the user has accepted it once
        if(!mSharedPreferences.getBoolean("showpool",false)){
            pooldialog=new Dialog(this,R.style.MyDialog);
            pooldialog.setCancelable(false);
            pooldialog.setCanceledOnTouchOutside(false);
            pooldialog.setContentView(R.layout.pooldialog);
            Window window=pooldialog.getWindow();
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams lp=window.getAttributes();
            // The dialog takes 80% of the screen width, e.g. 0.8 × 1080 = 864 px on a 1080 px wide
            // display, cast down to an int, and its height follows its content.
            lp.width=(int) (getResources().getDisplayMetrics().widthPixels*0.8);
            lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            pooldialog.show();
        }
        // The adapter starts with an empty list, so the ListView shows no rows until getDeviceList
        // succeeds.
        adapter=new DeviceAdapter(inflater);
        ll_devices.setAdapter(adapter);
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);
        // The service answers with sleep_state; a night being monitored opens the home screen.
        registerReceiver(receiver, new IntentFilter("com.lanlerel.wn_snore.service.broadcast"));
        // Asks the service only for its sleep state. From Android O, apps are restricted in
        // starting background services, so startForegroundService is used there.
        Intent intent = new Intent(this,AndroidSleepService.class);
        intent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.service_type_sleep_state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        // Logs the stored testerr value, or "not" when none is stored.
        Log.e("beanbean",mSharedPreferences.getString("testerr","not"));
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(networkChangeReceiver);
        // The receiver may already have removed itself or been removed by on_to_snoremain, and
        // unregistering it twice throws IllegalArgumentException, so the call is wrapped in a try.
        try { unregisterReceiver(receiver); }catch (Exception e){}

        super.onDestroy();
    }

    public void on_to_autorun(View view) {
        startActivity(new Intent(this,AutoRunActivity.class));
    }

    /**
     * Builds an intent for this app's page in system settings. FLAG_ACTIVITY_NEW_TASK lets it be
     * started from outside an activity task as well.
     */
    public Intent settingIntent(Context context) {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two branches cover every SDK_INT value. Gingerbread and above use the application
        // details settings action for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", this.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName",getPackageName());
        }
        return localIntent;
    }

    /**
     * Checked as a group by lacksPermissions and requested together, with request code 1000, in
     * showPreDialog.
     */
    String [] permissionsREAD={Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WAKE_LOCK,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The dialog has a single confirm button, and pressing it requests every permission in
     * permissionsREAD.
     */
    public void showPreDialog(){
        new AlertDialog.Builder(this)
                .setTitle("重要提醒")
                .setMessage("请同意以下权限")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       requestPermissions(permissionsREAD,1000);
                    }
                }).create().show();
    }

    /**
     * Returns true at the first denied permission, and false when all are granted or the array is
     * empty.
     */
    public boolean lacksPermissions(Context context,String[] permissions){
        for (String permission:permissions){
            if(lacksPermission(context,permission)){
                return true;
            }
        }
        return false;
    }

    private boolean lacksPermission(Context context,String permission){
        // Any answer other than denied counts as granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    public void showDeleteDialog(View mView){
        // The index comes from the tag that getView stored on rl_d_item; e.g. tapping the third
        // row gives tag 2 and picks data.get(2). The model object itself is kept, so removal later
        // does not depend on the index.
        int pos=Integer.parseInt(mView.getTag().toString());
        final DeviModel deletedevice=adapter.data.get(pos);
        String deletedeviceid=deletedevice.deviceid;
        new AlertDialog.Builder(this)
                .setTitle("删除提醒")
                .setMessage("确认删除设备吗?")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row leaves the list only once the server has deleted the device.
                        new HttpHepler(DeviceMainActivity.this).DELETEDevice(HttpHepler.device,token, deletedeviceid, new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                showDeleted(deletedevice,false);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // string() reads the body to its end and closes the response.
                                String body=response.body().string();
                                // Success needs both an HTTP 2xx status and retcode 0 in the body;
                                // e.g. a 200 reply carrying retcode 1 counts as a failure and
                                // shows the toast.
                                showDeleted(deletedevice,response.isSuccessful()&&gson.fromJson(body,DevisModel.class).retcode==0);
                            }
                        });
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }
        ).create().show();
    }
    /**
     * The delete callbacks run on an OkHttp thread, so the list changes on the main thread.
     */
    void showDeleted(final DeviModel device,final boolean deleted){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deleted){
                    // DeviModel does not override equals, so remove matches by identity. If a
                    // refresh has replaced the list in the meantime, the old object is not found
                    // and the list stays as it is.
                    adapter.data.remove(device);
                    adapter.notifyDataSetChanged();
                }else {
                    Toast.makeText(DeviceMainActivity.this,"删除失败",Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    public void on_agree(View mView){
        // apply() writes in the background. The stored flag stops onCreate from building the
        // dialog on later launches.
        mSharedPreferences.edit().putBoolean("showpool",true).apply();
        pooldialog.cancel();
    }
    public void on_not_agree(View mView){
        // Ends the whole process at once, so declining the agreement closes the app.
        System.exit(0);
    }
    public void on_to_sigout(View mView){
        // Clearing the token signs the user out, and finish() removes this screen so Back cannot
        // return to it.
        mSharedPreferences.edit().putString("token","").apply();
        startActivity(new Intent(DeviceMainActivity.this,LoginActivity.class));
        finish();
    }

    public boolean isnetwork(){
        ConnectivityManager con=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as no
        // network.
        NetworkInfo workinfo=con.getActiveNetworkInfo();
        return workinfo!=null&&workinfo.isAvailable();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Offline, this only shows an alert whose OK does nothing; the list is fetched later by
        // networkChangeReceiver once a connection appears.
        if(!isnetwork()){
            new AlertDialog.Builder(this)
                    .setTitle("网络错误")
                    .setMessage("网络不能使用，请开启网络")
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
        }else {
            getDeviceList();
        }
    }


    public void getDeviceList(){
        // Volley delivers both listeners on the main thread, so the adapter is updated directly. A
        // nonzero retcode leaves the current list unchanged and shows no message.
        new HttpHepler(DeviceMainActivity.this).GETM(HttpHepler.device, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DevisModel dm=gson.fromJson(response,DevisModel.class);
                if (dm.retcode==0){
                    // The parsed list replaces the old one as a whole.
                    adapter.setData(dm.data);
                    adapter.notifyDataSetChanged();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(DeviceMainActivity.this,error.toString(),Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Gson fills these fields by matching their names to keys in the JSON reply.
     */
    class DeviModel{
        int id;
        String deviceid;
        String devicename;
    }
    /**
     * Reply shape used by both the list and the delete calls: retcode 0 means success, and data
     * holds the devices.
     */
    class DevisModel{
        int retcode;
        List<DeviModel> data;
    }
    class DeviceAdapter extends BaseAdapter{
        List<DeviModel> data=new ArrayList<>();
        LayoutInflater layoutInflater;
        DeviceAdapter(LayoutInflater inflater){
            layoutInflater=inflater;
        }
        /**
         * Swaps in the caller's list itself, so later removals in showDeleted act on that same
         * list.
         */
        public void setData( List<DeviModel> data){
            this.data=data;
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every position's view carries its own index as the tag on rl_d_item for the delete
            // handler, and shows the device's name and id.
            View mView=layoutInflater.inflate(R.layout.device_item,null);
            mView.findViewById(R.id.rl_d_item).setTag(position);
            ((TextView)mView.findViewById(R.id.tv_devicename)).setText(data.get(position).devicename+" "+data.get(position).deviceid);
            return mView;
        }
    }

    public void on_to_drawer(View mView){
        // Opens the side drawer from the left edge, with animation.
        drawer_layout_home.openDrawer(Gravity.LEFT,true);
    }
    public void on_to_darkmode(View mView){
        startActivity(new Intent(this,DarkModeActivity.class));
    }
    public void on_to_userpool(View mView){
        startActivity(new Intent(this,UserPoolActivity.class));
    }
    public void on_to_feedback(View mView){
        startActivity(new Intent(this,FeedbackActivity.class));
    }
    public void on_to_adddevice(View mView){
        startActivity(new Intent(this,AddDeviceActivity.class));
    }

    private BroadcastReceiver receiver =new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, so any broadcast that is not a sleep_state answer is
            // ignored.
            int infoType=intent.getIntExtra(AndroidSleepService.infoType,-1);
            if(infoType==AndroidSleepService.sleep_state){
                // Removes itself first so that it acts only once. A false infomsg leaves the
                // device list on screen.
                try { unregisterReceiver(receiver); }catch (Exception e){}
                boolean startstate=intent.getBooleanExtra(AndroidSleepService.infomsg,false);
                if(startstate){
                    startActivity(new Intent(DeviceMainActivity.this,SnoreMainActivity.class));
                    finish();
                }
            }
        }
    };
    public void on_to_snoremain(View mView){
        // Unregisters first so that a late sleep_state answer cannot open SnoreMainActivity a
        // second time; the try covers the case where the receiver has already removed itself.
        try { unregisterReceiver(receiver); }catch (Exception e){}
        startActivity(new Intent(DeviceMainActivity.this,SnoreMainActivity.class));
        finish();

    }
}
