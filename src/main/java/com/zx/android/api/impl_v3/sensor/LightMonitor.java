/*
 * Averages light sensor readings over windows of just over one second and passes each average to
 * an optional listener. install looks up the default light sensor and builds the monitor. The
 * monitor registers its sensor listener at once but ignores events until start. stop pauses and
 * drops the partial window, and uninstall unregisters the listener. The window state is shared
 * between the control methods and the sensor callback.
 */
package com.zx.android.api.impl_v3.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class LightMonitor {
	private static final long duration = 1000;
	private SensorManager sensorManager;
	private SensorEventListener sensorEventListener;
	private boolean running;
	private long monitorStartedPoint = -1;
	private float lux_total = 0;
	private int lux_count = 0;
	private float lastest;

	private LightMonitor(SensorManager sensorManager, Sensor sensor, final ILightMonitorListener lightMonitorListener) {
		this.sensorManager = sensorManager;
		this.sensorEventListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (running) {
					float lux = event.values[0];
					lux_total += lux;
					lux_count++;

					long now = System.currentTimeMillis();
					// A window closes once more than duration ms have passed since the last reset.
					// For example, readings 100, 200 and 300, with the third arriving at 1050 ms,
					// give an average of 200.
					if (now - monitorStartedPoint > duration) {
						lastest = lux_total / lux_count;
						if (lightMonitorListener != null) {
							lightMonitorListener.onValue(lastest);
						}
						reset();
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

		};
		sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		running = false;
	}

	public interface ILightMonitorListener {
		void onValue(float lux);
	}

	public float getLastestValue() {
		return lastest;
	}

	public void start() {
		running = true;
		reset();
	}

	public void stop() {
		running = false;
		reset();
	}

	private void reset() {
		lux_total = 0f;
		lux_count = 0;
		monitorStartedPoint = System.currentTimeMillis();
	}

	public static LightMonitor install(Context context) {
		return install(context, null);
	}

	/**
	 * Returns null when there is no sensor service or no light sensor, so callers must check the
	 * result.
	 */
	public static LightMonitor install(Context context, ILightMonitorListener lightMonitorListener) {
		LightMonitor ins = null;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			if (sensor != null) {
				ins = new LightMonitor(sensorManager, sensor, lightMonitorListener);
			}
		}
		return ins;
	}

	public void uninstall() {
		running = false;
		if (sensorManager != null && sensorEventListener != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		sensorEventListener = null;
		sensorManager = null;
	}

}
