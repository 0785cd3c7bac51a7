/*
 * Turns each accelerometer reading into its total acceleration in multiples of gravity and calls
 * the shake callback whenever that passes the threshold. Readings arrive from construction on, and
 * the callback may be set later.
 */
package com.solvorio.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from construction on. stop() and start() pause and resume it.
 */
public class ShakeListener implements SensorEventListener {

	/** Acceleration, in multiples of gravity, beyond which a reading counts as a shake. */
	private static final double SHAKE_THRESHOLD = 2.5;

	private final SensorManager sensorManager;
	private OnShakeListener onShakeListener;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		start();
	}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A device with no accelerometer registers nothing and never reports a shake.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Example: readings of 30, 20 and 15 m/s² give about 39 m/s², close to 4 g, so a shake,
		// while a phone at rest reads about 1 g. Every reading over the threshold fires again.
		double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		if (g > SHAKE_THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
