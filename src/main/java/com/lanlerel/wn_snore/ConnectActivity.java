/*
 * Starts AndroidSleepService in scan mode, shows the device state it reports through broadcasts,
 * and lets the user register the linked device with the server. onCreate starts the service and
 * registers the receiver for the service's broadcast action. The receiver updates the battery
 * display and the connect state, and keeps the address and name of a linked device. on_to_bind
 * posts those two values and closes the screen when the server accepts them. onDestroy unregisters
 * the receiver and stops the service.
 */
package com.lanlerel.wn_snore;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ConnectActivity extends AppCompatActivity {
    TextView tv_connect_state;
    Button btn_scan;
    BatteryView bv_battery;
    LinearLayout ll_battery;
    TextView tv_battery;
    /**
     * Address and name of the linked device, set only when a connected broadcast arrives; they
     * stay null until then and are what on_to_bind sends.
     */
    String address;
    String name;


    GifImageView iv_gif;
    ImageView iv_connectimg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        tv_connect_state=(TextView)findViewById(R.id.tv_connect_state);
        bv_battery=(BatteryView)findViewById(R.id.bv_battery);
        btn_scan=(Button)findViewById(R.id.btn_scan);
        ll_battery=(LinearLayout)findViewById(R.id.ll_battery);
        tv_battery=(TextView)findViewById(R.id.tv_battery);
        iv_gif=(GifImageView)findViewById(R.id.iv_gif);
        iv_connectimg=(ImageView)findViewById(R.id.iv_connectimg);

        Intent intent = new Intent(ConnectActivity.this, AndroidSleepService.class);
        // The servicetype extra asks the service for its scan mode.
        intent.putExtra(AndroidSleepService.servicetype,AndroidSleepService.service_type_scan);
        intent.putExtra("activity","scan");
        startService(intent);
        // Unregistering first keeps a single registration of the receiver; the exception when it
        // was not registered is ignored, as is any failure to register.
        try{
            unregisterReceiver(receiver);
        }catch (Exception e){

        }
        try{
            IntentFilter filter = new IntentFilter("com.lanlerel.wn_snore.service.broadcast");
            registerReceiver(receiver,filter);
        }catch (Exception e){

        }


    }
    public void on_to_finish(View view){
        finish();
    }
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent whose type is neither battery_type nor connected_type changes nothing on
            // screen.
            int type = intent.getIntExtra(AndroidSleepService.infoType, -1);
            if(type == AndroidSleepService.battery_type){
                int batteryLife = intent.getIntExtra(AndroidSleepService.infomsg, 0);//电池信息
                // For example, a level of 80 sets the text to 80% and the battery view to 80, then
                // shows the battery row.
                tv_battery.setText(batteryLife+"%");
                bv_battery.setBattery(batteryLife);
                ll_battery.setVisibility(View.VISIBLE);
            }else if(type == AndroidSleepService.connected_type){
                boolean connect = intent.getBooleanExtra(AndroidSleepService.infomsg,false);//连接状态
                Log.e("beanbean","connect="+intent.getBooleanExtra(AndroidSleepService.infomsg,false));
                // On connect, the button is enabled and the animation hidden. On disconnect, the
                // button is disabled with a scanning label, the animation returns and the battery
                // row is hidden, so an old level is not left on screen.
                if(connect){
                    address=intent.getStringExtra("msgaddress");
                    name=intent.getStringExtra("msgname");
                    btn_scan.setEnabled(true);
                    btn_scan.setText("完成");
                    iv_gif.setVisibility(View.GONE);
                    iv_connectimg.setImageResource(R.drawable.snore_big_image);
                    tv_connect_state.setText("已连接");
                }else {
                    btn_scan.setEnabled(false);
                    btn_scan.setText("扫描中");
                    iv_gif.setVisibility(View.VISIBLE);
                    iv_connectimg.setImageResource(R.drawable.device_false);
                    ll_battery.setVisibility(View.INVISIBLE);
                    tv_connect_state.setText("扫描设备");
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Undoes the registration and the service start made in onCreate, so scanning ends with
        // this screen.
        unregisterReceiver(receiver);
        stopService(new Intent(ConnectActivity.this, AndroidSleepService.class));
        super.onDestroy();
    }
    public void on_to_bind(View view){
                // Sends the stored address and name as deviceid and devicename, which are null if
                // no connected broadcast has arrived.
                Map<String ,Object> params =new HashMap<>();
                params.put("deviceid",address);
                params.put("devicename",name);
        Log.e("beanbean",address+name);
                new HttpHepler(ConnectActivity.this).POST(HttpHepler.device, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A retcode of 0 shows a done message and closes the screen; any other
                            // value is reported as a device already added. A missing retcode is
                            // only logged.
                            if (response.getInt("retcode")==0){
                                Toast.makeText(ConnectActivity.this,"完成添加", Toast.LENGTH_LONG).show();
                                finish();
                            }else {
                                Toast.makeText(ConnectActivity.this,"已添加过此设备", Toast.LENGTH_LONG).show();
                            }



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors show the error text in a toast and leave the
                        // screen open.
                        Toast.makeText(ConnectActivity.this,error.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
}
