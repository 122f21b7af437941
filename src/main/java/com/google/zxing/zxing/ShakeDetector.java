package com.google.zxing.zxing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer shake detection. It starts listening in the constructor, so the listener should be
 * set right after construction.
 */
public class ShakeDetector implements SensorEventListener {

    // 摇动速度阈值
    private static final int a = 2000;
    // 两次检测之间的最小间隔(毫秒)
    private static final int b = 100;
    // 两次摇动回调之间的最小间隔(毫秒)
    private static final int c = 500;

    // 上一次的加速度值
    private float h;
    private float i;
    private float j;
    // 上一次检测时间
    private long k;
    // 上一次摇动时间
    private long l;

    private a_2 f;

    private SensorManager d;
    private Sensor e;
    private final Context g;
    private boolean m = false;

    public ShakeDetector(Context context)
    {
        this.g = context;
        a();
    }

    // 开始监听
    public void a()
    {
        // m prevents registering twice.
        if (m) return;

        m = true;
        d = (SensorManager) g.getSystemService(Context.SENSOR_SERVICE);
        if (d != null) {
            e = d.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        if (e != null) {
            // 注册加速度传感器
            d.registerListener(this, e, SensorManager.SENSOR_DELAY_GAME);
            // 启动后冷却一下
            k = System.currentTimeMillis() + 1000;
        }
    }

    // 停止监听
    public void b()
    {
        m = false;
        d.unregisterListener(this);
    }

    public void a(a_2 listener)
    {
        this.f = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        long diffTime = (currentTime - k);
        if (diffTime < b) return;

        k = currentTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float deltaX = x - h;
        float deltaY = y - i;
        float deltaZ = z - j;

        h = x;
        i = y;
        j = z;

        float deltaSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
        // Change per ms scaled by 10000. A change of 20 over 100 ms gives 20 / 100 * 10000 = 2000,
        // which is just enough.
        double speed = Math.sqrt(deltaSq) / diffTime * 10000;
        if (speed >= a)
        {
            // At most one shake callback per 500 ms.
            if ((currentTime - l) > c)
            {
                l = currentTime;
                // f must be set through a(a_2) before a shake arrives.
                f.a();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 不响应
    }

    // 摇动回调
    public interface a_2
    {
        void a();
    }

}
