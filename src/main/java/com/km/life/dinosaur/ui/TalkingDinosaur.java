/*
 * Runs a screen where an animated character repeats what the microphone hears, plays an angry
 * animation with a roar when touched, and dances when the device is shaken. Once BitmapLoadTask
 * has decoded the frames off the main thread, RecordingTask keeps reading the microphone. It saves
 * loud stretches to a cache file and starts PlaybackTask, which replays them at playbackRate while
 * the talking frames cycle. Timer tasks, the touch listener and the sensor callback only change
 * shared flags and frameIndex, then post an empty message; the main-thread handler turns that
 * state into the shown bitmap. onStart creates the timers, dance sound, sensor listener and
 * bitmaps, and onStop tears them down, so the two must stay paired.
 */
package com.km.life.dinosaur.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dexati.adclient.AdManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.km.life.dinosaur.R;
import com.km.audio.SoundPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TalkingDinosaur extends Activity implements SensorEventListener
{
	AdView ad = null;
	/**
	 * One temp file is shared by recording and playback; each new take truncates it, and playback
	 * reads it to the end.
	 */
	File recordingFile;
	/**
	 * Used only when building the recorder at sampleRate throws. Tries the listed rates in order
	 * and returns the first one for which getMinBufferSize gives a positive size, or -1 if none
	 * does. For example, a device that rejects 84100 through 50000 but accepts 48000 gets 48000,
	 * not a lower rate.
	 */
	private int findSupportedSampleRate() {
		int sampleRates[] = { 84100, 88200, 50400, 50000, 48000, 47250, 44100, 44056, 37800, 32000, 22050, 16000, 11025, 8000};
		int supportedRate = -1;
		for (int ii = 0; ii < sampleRates.length; ii++) {
			int bufferSize = AudioRecord.getMinBufferSize(sampleRates[ii], channelConfig, audioFormat);
			if (bufferSize != AudioRecord.ERROR && bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize > 0) {
				supportedRate = sampleRates[ii];
				break;
			}
		}
		return supportedRate;
	}
 
	/**
	 * These flags are static, so any instance shares them; the main thread, timer threads and
	 * audio tasks all read and write them without locking. isTalking is set by the recording loop
	 * just before playback and cleared by PlaybackTask; while it is true, the loop sleeps and
	 * touch and shake input are ignored.
	 */
	public static boolean isTalking = false;
	/**
	 * Checked and cleared only by IdleTimerTask, which then asks the handler for the default
	 * frame.
	 */
	public static boolean resetRequested = false;
	public static boolean isHurt = false;
	public static boolean isDancing = false;
	public static boolean isBored = false;
	/**
	 * Set when the class loads and set again when a dance ends; the recording loop stays idle for
	 * one second after it.
	 */
	public static long appStartTime = System.currentTimeMillis();	
	/**
	 * While true, this also makes the recording loop sleep; DanceTimerTask sets and clears it
	 * within one run.
	 */
	public static boolean danceFinished = false;

	ImageView dinoView;
	SoundPlayer danceSound;
	SoundPlayer roarSound;
	Timer animationTimer ;
	Timer idleTimer ;
	int frameCounter = 0;

	Bitmap[] talkingBitmaps;
	Bitmap[] hurtBitmaps;
	Bitmap[] danceBitmaps;
	Bitmap listenBitmap;
	Bitmap defaultBitmap;

	/**
	 * Cleared in onStop; PlaybackTask checks it before each chunk and stops replaying when it is
	 * false.
	 */
	boolean running = true;
	/**
	 * Set in onStart; the next handler message shows the default frame and makes the view visible
	 * again after onStop hid it.
	 */
	boolean needsRedraw = false;

	/**
	 * Ten frames; IdleTimerTask wraps frameIndex at this length while talking.
	 */
	int[] talkingFrameIds = { R.drawable.talking001, R.drawable.talking002,
			R.drawable.talking003, R.drawable.talking004, R.drawable.talking005,
			R.drawable.talking006, R.drawable.talking007, R.drawable.talking008,
			R.drawable.talking009, R.drawable.talking010

	};

	/**
	 * Twelve frames; HurtTimerTask ends the hurt animation once frameIndex reaches this length.
	 */
	int[] hurtFrameIds = { R.drawable.angry001, R.drawable.angry002,
			R.drawable.angry003, R.drawable.angry004, R.drawable.angry005,
			R.drawable.angry006, R.drawable.angry007, R.drawable.angry008,
			R.drawable.angry009, R.drawable.angry010, R.drawable.angry011,
			R.drawable.angry012

	};

	/**
	 * Six frames; one pass through them counts as one dance loop.
	 */
	int[] danceFrameIds = { R.drawable.dancing001, R.drawable.dancing002,
			R.drawable.dancing003, R.drawable.dancing004, R.drawable.dancing005,
			R.drawable.dancing006

	};

	/**
	 * Noise floor in dB. A value of 0 means not calibrated, so the recording loop keeps
	 * calibrating until it stores a value strictly between -100 and 0.
	 */
	int minAmplitude = 0;
	/**
	 * Recording rate; it is replaced by findSupportedSampleRate if the recorder cannot be built
	 * with it.
	 */
	int sampleRate = 11025;
	/**
	 * 5512 after integer division, half the recording rate, so a take made at 11025 plays back at
	 * half speed and lower pitch.
	 */
	int playbackRate = 11025 / 2;
	int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * True from onStart until every bitmap is decoded; meanwhile the handler draws no animation
	 * frame and touches are ignored.
	 */
	boolean loading = true;
	// current bottom frame
	int frameIndex = 0;
	int danceLoops = 0;
	boolean recording = false;
	/**
	 * Keeps the recording loop alive; it is set when bitmaps finish loading and cleared in onStop.
	 */
	boolean active = false;
	/**
	 * Set by the first quiet buffer of a take; the next quiet buffer then ends the take and starts
	 * playback.
	 */
	boolean pendingTalk = false;
	/**
	 * True while a take has had only its opening loud buffer; if the next buffer is quiet, the
	 * take is dropped without playback.
	 */
	boolean recordStarted = false;
	boolean resetImage = false;
	private long lastFrameTime = System.currentTimeMillis();
	/**
	 * Stamped after playback; the recording loop sleeps for at least one second after it.
	 */
	private long lastTalkEnd = System.currentTimeMillis();

	/**
	 * Created in onCreate on the main thread, so its messages run there; other threads post an
	 * empty message to it to ask for a redraw.
	 */
	Handler frameHandler = null;

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Average amplitude of the buffer in decibels relative to full scale.
	 */

	int computeAmplitudeDb(short[] buffer, int read) {
		// Divides the mean absolute sample of the first read samples by 32767 and returns 20·log10
		// of that ratio. A mean of 3277 gives a ratio of about 0.1, so the result is -20. An
		// all-zero buffer gives log10(0), negative infinity, which the int cast turns into
		// Integer.MIN_VALUE; a read of 0 gives NaN, which casts to 0.
		double sum = 0;
		double max = 0;
		for (int ii = 0; ii < read; ii++) {
			int val = Math.abs(buffer[ii]);
			if (val > max) {
				max = val;
			}
			sum += val;
		}
		double amplVal = (sum / read) / 32767;
		return (int) (20 * Math.log10(amplVal));
	}

	protected SoundPlayer createSound(int id) {
		return new SoundPlayer(this, id);
	}

	/**
	 * Shows the ad if AdManager reports one ready, then does the default back handling.
	 */
	@Override
	public void onBackPressed() {
		if (AdManager.isAdReady(getApplication()))
			AdManager.showAd();
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		ad = (AdView) findViewById(R.id.adView);
		AdRequest adr = new AdRequest.Builder()
				.build();
		ad.loadAd(adr);

		// Sets the music stream, which PlaybackTask plays on, to its maximum volume.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC,
				am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

		dinoView = (ImageView) findViewById(R.id.bottomRightView);

		// Recording and playback both need this file, so failing to create it ends the activity
		// with an exception.
		try {
			
			recordingFile = File.createTempFile("recording", ".pcm", getCacheDir()); 
		} catch (IOException e) {
			throw new RuntimeException("Couldn't create file on SD card", e);

		}

		// A pending needsRedraw is handled first and shows the default frame. Once loading is
		// over, the first true case in the chain picks the bitmap, with frameIndex indexing the
		// active frame set. resetImage is used only in the last branch, so it waits while any
		// other state is active. An exception from the lookup is printed and that frame is
		// skipped.
		frameHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (needsRedraw == true) {
					if (dinoView.getVisibility() != View.VISIBLE) {
						dinoView.setVisibility(View.VISIBLE);
					}

					dinoView.setImageBitmap(defaultBitmap);
					dinoView.invalidate();
					needsRedraw = false;
				}
				if (loading == false) {
					Log.i("KM", "currentBottom =" + frameIndex
							+ ", talkingActive=" + isTalking + ", hurtActive="
							+ isHurt + ", danceActive= " + isDancing
							+ " ,boredActive=" + isBored + " ,recording="
							+ recording + ", reset=" + resetImage);
					try {
						if (isTalking) {
							dinoView.setImageBitmap(talkingBitmaps[frameIndex]);
							dinoView.invalidate();
						} else if (recording) {
							dinoView.setImageBitmap(listenBitmap);
							dinoView.invalidate();
						} else if (isHurt) {
							Log.i("KM", "Showing Hurt Animation");
							dinoView.setImageBitmap(hurtBitmaps[frameIndex]);
							dinoView.invalidate();

						} else if (isDancing) {
							dinoView.setImageBitmap(danceBitmaps[frameIndex]);
							dinoView.invalidate();
						} else if (resetImage) {
							dinoView.setImageBitmap(defaultBitmap);
							dinoView.invalidate();
							resetImage = false;
						}
					}

					catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			};
		};

		// Only a press while idle and loaded starts the hurt animation. frameIndex restarts at 0,
		// a new Timer runs HurtTimerTask every 350 ms starting now, and the roar plays. Returning
		// true consumes the press; every other event returns false.
		dinoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent m) {

				if (m.getAction() == MotionEvent.ACTION_DOWN && isTalking == false
						&& isDancing == false && recording == false
						&& loading == false) {

					isBored = false;
					isHurt = true;
					frameIndex = 0;
					Log.i("KM", "Height =" + dinoView.getHeight() + " Y="
							+ m.getY());
					new Timer().schedule(new HurtTimerTask(), new Date(), 350);

					try {
						// roarSound stays null if its creation below failed, so any error from
						// play is swallowed.
						roarSound.play();
					}

					catch (Exception e) {

					}

					return true;
				}
				return false;
			}
		});

		try {

			roarSound = createSound(R.raw.roar);

		} catch (Throwable t) {
			Log.i("KM", "Error Creating Sounds", t);
		}

		// Uses the first accelerometer. If there is none, accelerometer stays null, onStart never
		// registers the listener, and shaking has no effect.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0) {
			accelerometer = sensors.get(0);
		}

        if(AdManager.isAdReady(getApplication()))AdManager.showAd();

	}


	/**
	 * Frees the ad view and the roar sound; the dance sound is already freed in onStop.
	 */
	@Override
	public void onDestroy() {
		ad.destroy();
		try {
			roarSound.release();
		} catch (Throwable t) {

		}
		super.onDestroy();

	}

	@Override
	public void onPause() {
		// Pause the Ad
		ad.pause();

		super.onPause();

	}
	@Override
	public void onResume() {
		super.onResume();
		ad.resume();

	}
	// //////////////////////////////////////

	// Accelerometer sensor codes

	private long lastSensorTime = -1;
	private final int stateIdle = 0;
	private final int stateTalking = 1;
	private final int stateRecording = 2;
	private long lastActivityTime = -1;

	private float prevX, prevY, prevZ;

	private SensorManager sensorManager;
	private Sensor accelerometer;

	private float accelX, accelY, accelZ;
	private float shakeMagnitude;

	// //////////////////////////////////////////////// Sensors

	@Override
	public void onSensorChanged(SensorEvent e) {

		// Ignored while talking, hurt, recording or dancing. Events are handled at most once per
		// 100 ms. The shake measure is the change in the sum of the three axes since the last
		// handled event, divided by the elapsed milliseconds, times 10000. A change of 15 over 110
		// ms gives about 1364, above 1300, so dancing starts. The first event is divided by the
		// whole clock value, since lastSensorTime starts at -1, so it never triggers.
		if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER
				&& e.values.length >= 3 && isTalking == false
				&& isHurt == false && recording == false && isDancing == false) {

			
			lastActivityTime = System.currentTimeMillis();
			if (lastActivityTime - lastSensorTime > 100) {

				long shakingElapsedTime = lastActivityTime - lastSensorTime;

				lastSensorTime = lastActivityTime;

				accelX = e.values[0];
				accelY = e.values[1];
				accelZ = e.values[2];

				shakeMagnitude = Math.abs(accelX + accelY + accelZ - prevX
						- prevY - prevZ)
						/ shakingElapsedTime * 10000;

				if ((shakeMagnitude) > 1300) {

					// Dancing always starts at frame 0; DanceTimerTask advances it and ends it.
					isBored = false;
					frameIndex = 0;
					isDancing = true;
					danceSound.playLooping();
				}

				// Previous values are kept only for handled events, so the next comparison spans
				// the same interval as shakingElapsedTime.
				prevX = accelX;
				prevY = accelY;
				prevZ = accelZ;

			}
		}
	}

	// ///////////////////////////

	/**
	 * Main activity code here on starting / stopping.
	 */

	@Override
	public void onStart() {
		// loading stays true until BitmapLoadTask finishes, and that task then starts
		// RecordingTask. Both timer tasks share one Timer thread, so they run one after the other
		// every 250 ms, never concurrently.
		super.onStart();
		needsRedraw = true;
		loading = true;
		running = true;
		// The dance sound is released in onStop, so it is made again on every start.
		try {
			danceSound = createSound(R.raw.dance);

		} catch (Throwable t) {
			Log.i("KM", "Error Creating Sounds", t);
		}
		animationTimer = new Timer();
		animationTimer.schedule(new IdleTimerTask(), new Date(), 250);
		animationTimer.schedule(new DanceTimerTask(), new Date(), 250);
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_GAME);
		}

		frameIndex = 0;
		new BitmapLoadTask().execute();
	}

	@Override
	public void onStop() {
		// Clearing running ends playback after its current chunk. Clearing active ends the
		// recording loop after its current read or sleep, which can take up to one second. Each
		// release has its own try, so one failure, such as a sound that was never created, does
		// not skip the rest. defaultBitmap is talkingBitmaps[0], so the talking loop recycles it
		// and only the reference is cleared here.
		super.onStop();
		running = false;
		active = false;

		try {
			animationTimer.cancel();
		} catch (Throwable t) {

		}

		try {
			idleTimer.cancel();
		} catch (Throwable t) {

		}
		try {
			sensorManager.unregisterListener(this);
		} catch (Throwable t) {

		}

		try {
			danceSound.stop();
		} catch (Throwable t) {

		}

		try {
			danceSound.release();
		} catch (Throwable t) {

		}

		try {
			// The view stays hidden until the handler's needsRedraw pass after the next start.
			dinoView.setVisibility(View.GONE);
		} catch (Throwable t) {

		}

		defaultBitmap = null;

		try {
			for (int ii = 0; ii < talkingBitmaps.length; ii++) {
				talkingBitmaps[ii].recycle();
				talkingBitmaps[ii] = null;
			}
		} catch (Throwable t) {

		}

		try {
			for (int ii = 0; ii < hurtBitmaps.length; ii++) {
				hurtBitmaps[ii].recycle();
				hurtBitmaps[ii] = null;
			}
		} catch (Throwable t) {

		}

		try {
			for (int ii = 0; ii < danceBitmaps.length; ii++) {
				danceBitmaps[ii].recycle();
				danceBitmaps[ii] = null;
			}
		} catch (Throwable t) {

		}

		try {
			listenBitmap.recycle();
			listenBitmap = null;
		} catch (Exception ex) {
		}
	}

	// ///////// Loading bitmaps in background

	private class BitmapLoadTask extends AsyncTask<String, Void, String> {
		/**
		 * Runs off the main thread. Talking frames are decoded first, so the default frame
		 * (talking frame 0) can be shown through the handler before the rest load. loading goes
		 * false last, so the handler and touch listener only act once every array is filled.
		 */
		protected String doInBackground(String... items) {

			talkingBitmaps = new Bitmap[talkingFrameIds.length];

			for (int ii = 0; ii < talkingFrameIds.length; ii++) {
				talkingBitmaps[ii] = BitmapFactory.decodeResource(
						getResources(), talkingFrameIds[ii]);
			}

			defaultBitmap = talkingBitmaps[0];
			frameHandler.sendMessage(frameHandler.obtainMessage());
			Log.i("KM", "Loaded Talking");

			danceBitmaps = new Bitmap[danceFrameIds.length];
			for (int ii = 0; ii < danceFrameIds.length; ii++) {
				danceBitmaps[ii] = BitmapFactory.decodeResource(getResources(),
						danceFrameIds[ii]);
			}

			Log.i("KM", "Loaded dance");

			hurtBitmaps = new Bitmap[hurtFrameIds.length];
			for (int ii = 0; ii < hurtFrameIds.length; ii++) {
				hurtBitmaps[ii] = BitmapFactory.decodeResource(getResources(),
						hurtFrameIds[ii]);
			}

			Log.i("KM", "Loaded Hurt");

			listenBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.listen);

			active = true;
			pendingTalk = false;
			recordStarted = false;
			lastFrameTime = System.currentTimeMillis();
			loading = false;

			return null;
		}

		/**
		 * Runs on the main thread after decoding and starts the recording loop with the default
		 * serial execute.
		 */
		protected void onLoadFinished(String result) {
			new RecordingTask().execute();
		}

		@Override
		protected void onPostExecute(String result) {

			onLoadFinished(result);
		}
	}

	// //////////////////////////////////////////

	private class RecordingTask extends AsyncTask<Void, Void, Void> {
		/**
		 * While any animation or playback is active, or within one second of a talk or dance
		 * ending, the loop sleeps one second at a time. Otherwise it reads one buffer and compares
		 * its level with the floor. A difference above 14 dB opens a take, above 12 appends to it,
		 * and below 10 counts as quiet; 10 to 12 is neither written nor counted.
		 */
		@SuppressLint("NewApi")
		protected Void recordAudio(Void... props) {

			AudioRecord audioRecord = null;
			try {

				int buffSize;
				try {

					buffSize = AudioRecord.getMinBufferSize(sampleRate,
							channelConfig, audioFormat);

					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
							sampleRate, channelConfig, audioFormat, buffSize);

				} catch (Exception e) {	
					// Retried once at findSupportedSampleRate's rate; if that also fails, the
					// outer catch logs and releases.
					sampleRate = findSupportedSampleRate();
					buffSize = AudioRecord.getMinBufferSize(sampleRate,
							channelConfig, audioFormat);

					audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
							sampleRate, channelConfig, audioFormat, buffSize);
				}
				// getMinBufferSize returns bytes, but the array and reads use it as a count of
				// shorts, so each read asks for up to twice the minimum.
				short[] audioData = new short[buffSize];

				audioRecord.startRecording();

				DataOutputStream d = null;
				while (active) {
					if (isTalking || isHurt || isDancing || danceFinished
							|| (System.currentTimeMillis() - lastTalkEnd) < 1000
							|| (System.currentTimeMillis() - appStartTime) < 1000) {

						try {
							Thread.sleep(1000);
						} catch (Throwable t) {

						}
					} else {

						// read may be less than buffSize; only that many samples are measured and
						// written.
						int read = audioRecord.read(audioData, 0, buffSize);

						int amplval = computeAmplitudeDb(audioData, read);
						// Calibration pass: five buffers are discarded, then five more are read
						// and their levels averaged with integer division. For example, -42, -40,
						// -41, -39 and -40 sum to -202, giving -40. Only an average strictly
						// between -100 and 0 is stored, so a failed pass repeats on the next loop.
						// The average also serves as this pass's level.
						if (minAmplitude == 0) {

							for (int ii = 0; ii < 5; ii++) {

								read = audioRecord.read(audioData, 0, buffSize);
							}

							int avg = 0;

							avg = avg + computeAmplitudeDb(audioData, read);

							read = audioRecord.read(audioData, 0, buffSize);
							avg = avg + computeAmplitudeDb(audioData, read);
							read = audioRecord.read(audioData, 0, buffSize);
							avg = avg + computeAmplitudeDb(audioData, read);
							read = audioRecord.read(audioData, 0, buffSize);
							avg = avg + computeAmplitudeDb(audioData, read);
							read = audioRecord.read(audioData, 0, buffSize);
							avg = avg + computeAmplitudeDb(audioData, read);

							amplval = avg / 5;

							Log.v("KM", "amplVal=" + amplval);

							if (minAmplitude>amplval && amplval>-100) {
								minAmplitude = amplval;
							}

						}

						// With a floor of -40, a buffer at -20 gives 20, enough to open a take;
						// the absolute value makes a buffer below the floor count too.
						int amplitudeDiff = Math.abs(amplval - minAmplitude);
						Log.v("KM", "Minimum=" + minAmplitude + ", Diff="
								+ amplitudeDiff);
						boolean doAction;
						if (isDancing || isHurt) {
							doAction = false;
						} else {
							doAction = true;
						}
						boolean started = false;
						if (doAction) {
							// Check for start
							if (!recording && amplitudeDiff > 14) {
								// Opening a FileOutputStream truncates the file, so each take
								// replaces the last. If opening fails, later writes and closes
								// throw and are swallowed.
								recording = true;
								pendingTalk = false;
								recordStarted = true;
								started = true;

								try {
									d = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordingFile)));   
								}

								catch (Exception ex) {
								}

							}
							// A take whose second buffer is already quiet is dropped. Recording
							// stops without playback, the default frame is requested, and continue
							// skips the rest of the pass.
							if (recordStarted && amplitudeDiff < 10) {

								recording = false;
								recordStarted = false;
								try { 
									d.close();
								} catch (Exception ex) {

								}
								resetImage = true;

								frameHandler.sendMessage(frameHandler
										.obtainMessage());
								continue;
							}

							// Check for record mode
							if (recording && amplitudeDiff > 12) {
								// The second loud buffer clears recordStarted, so from then on the
								// quiet-buffer path below decides when the take ends.
								if (started==false) {
									recordStarted = false;
								}
								for (int i = 0; i < read; i++) {
									try {
										d.writeShort(audioData[i]);
									} catch (Exception e) {

									}
								}
							}

							// check for end
							if ((pendingTalk && recording && amplitudeDiff < 10)) {
								// A second quiet buffer closes the file and starts playback. Loud
								// buffers do not clear pendingTalk, so loud, loud, quiet, loud,
								// quiet plays back on the last buffer.
								recording = false;
								try {
									d.close();
								} catch (Exception ex) {

								}

								isTalking = true;

								PlaybackTask playTask = new PlaybackTask();

								// RecordingTask holds an AsyncTask worker for its whole loop. On
								// releases after Honeycomb, plain execute runs tasks one at a
								// time, so playback would wait behind the loop; the thread pool
								// lets it run alongside.
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
									playTask.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[0]);
								} else {
									playTask.execute(new Void[0]);
								}

								Log.v("KM", "Invoked Talking ...");

							} else if (recording && amplitudeDiff < 10) {

								pendingTalk = true;
							}
							lastActivityTime = System.currentTimeMillis();
						}
					}
				}
				// Reached when active goes false; the stream may be null or already closed, and
				// the catch absorbs that.
				try {
					d.close();
				} catch (Exception ex) {

				}

				audioRecord.stop();
				audioRecord.release();
			} catch (Throwable t) {

				Log.e("KM", "Recording Failed:", t);
				try {
					audioRecord.release();
				} catch (Throwable t2) {

				}

			}

			
			return null;

		}

		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Void... props) {
			return recordAudio(props);
		}

		@Override
		protected void onPostExecute(Void result) {

			finishRecording(result);
		}

		/**
		 * Override to do work after recording is done
		 */

		protected void finishRecording(Void result) {

		}

	}

	// //////////////////////////////////////////

	private class PlaybackTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Streams the whole file through an AudioTrack at playbackRate, in chunks of buffSize/4
		 * shorts, which is half the minimum buffer in bytes. For example, a 4096-byte minimum
		 * gives 1024-short chunks of 2048 bytes.
		 */
		@SuppressLint("NewApi")
		private final boolean useThreadPool;

		private PlaybackTask() {

			useThreadPool = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB;
		}

		@Override
		protected Void doInBackground(Void... junk) {
			 
			Log.v("KM", "Talking start...");
			AudioTrack audioTrack = null;
			try {

				int buffSize = AudioTrack.getMinBufferSize(playbackRate,
						channelConfig, audioFormat);
				short[] audioData = new short[buffSize / 4];

				DataInputStream d = new DataInputStream( 
					        new BufferedInputStream(
					        	    new FileInputStream( recordingFile )    
					        ));      

				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						playbackRate, channelConfig, audioFormat, buffSize,
						AudioTrack.MODE_STREAM);

				audioTrack.play();

				while (d.available() > 0) {

					if (running == false)
						break;

					int ii = 0;
					// On the last chunk, slots past ii still hold samples from the previous chunk,
					// so only the first ii are written.
					while (d.available() > 0 && ii < audioData.length) {
						audioData[ii] = d.readShort();
						ii++;
					}

					audioTrack.write(audioData, 0, ii);

					lastActivityTime = System.currentTimeMillis();

					Log.v("KM", "Talking still...");

				}

				try {
					d.close();
				} catch (Exception ex) {

				}
				// lastTalkEnd starts the recording loop's one-second wait. The talking frames keep
				// cycling for 100 ms more before isTalking clears and the default frame is
				// requested.
				lastTalkEnd = System.currentTimeMillis();
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
				isTalking = false;

				resetImage = true;

			} catch (Throwable t) {
				Log.e("KM", "Playback Failed");
				return null;
			}

			try {
				audioTrack.stop();
				audioTrack.release();
			} catch (Throwable t) {

			}

			return null;
		}
	}

	/**
	 * Advances the talking frames and resets to the idle frame.
	 */

	private class IdleTimerTask extends TimerTask {
		
		/**
		 * Runs every 250 ms, and a reset request takes precedence. When nothing is active and
		 * frameIndex is not 0, frameIndex is reset and a redraw is requested. While recording, a
		 * redraw is requested each tick so the listen frame shows. While talking, frameIndex
		 * advances and wraps at ten (9, 10, 0), one cycle per 2.5 s. It never advances hurt or
		 * dance frames, since their own tasks do that.
		 */
		@Override
		public void run() {
			if (resetRequested == true) {
				resetRequested = false;
				resetImage = true;
				frameHandler.sendMessage(frameHandler.obtainMessage());
			}
			else if (isTalking == false && isHurt == false && isDancing == false
					&& recording == false && isBored == false
					&& frameIndex != 0) {
				Log.e("KM", "reset in talking=");
				frameIndex = 0;
				frameHandler.sendMessage(frameHandler.obtainMessage());
			} else if (isTalking == false) {

				if (isHurt == false && isDancing == false && recording == false
						&& isBored == false && frameIndex != 0) {
					Log.e("KM", "reset in talking=");
					frameIndex = 0;
					frameHandler.sendMessage(frameHandler.obtainMessage());
				}

				if (recording == true) {
					frameHandler.sendMessage(frameHandler.obtainMessage());
				}

			} else {
				lastFrameTime = System.currentTimeMillis();
				frameIndex++;

				if (frameIndex >= talkingFrameIds.length) {
					frameIndex = 0;
				}

				frameHandler.sendMessage(frameHandler.obtainMessage());
			}
		}
	}

	/**
	 * Advances a dance frame every 250 ms, but only while dancing; a wrap from 6 to 0 counts one
	 * loop. The exact equality check depends on the dance starting at frame 0.
	 */
	private class DanceTimerTask extends TimerTask {
		
		@Override
		public void run() {

			if (isDancing) {
				lastFrameTime = System.currentTimeMillis();
				frameIndex++;

				if (frameIndex == danceFrameIds.length) {
					frameIndex = 0;
					danceLoops++;
				}
				// Dancing ends after nine passes through the six frames, which is 54 ticks at 250
				// ms, about 13.5 s. Stopping pauses the dance sound, so no completion clears
				// danceFinished; it is cleared here and the one-second mute starts.
				if (danceLoops >= 9) {
					isDancing = false;
					danceLoops = 0;
					danceFinished = true;
					try {
						danceSound.stop();
					} catch (Throwable t) {

					}
					danceFinished = false;
					appStartTime = System.currentTimeMillis();
					resetImage = true;

				}

				frameHandler.sendMessage(frameHandler.obtainMessage());
			}
		}
	}

	/**
	 * The first run comes as soon as it is scheduled, so frameIndex goes from 0 to 1 at once and
	 * frames 1 to 11 show 350 ms apart. The twelfth run, about 3.85 s after the touch, reaches 12,
	 * cancels this task and asks for the default frame. While hurtBitmaps is null, a tick does
	 * nothing.
	 */
	private class HurtTimerTask extends TimerTask {
		@Override
		public void run() {

			if (isHurt && hurtBitmaps != null) {
				frameIndex++;
				lastFrameTime = System.currentTimeMillis();

				Log.v("KM", "Hurt:" + hurtBitmaps);

				if (isHurt) {

					if (frameIndex >= hurtBitmaps.length) {
						cancel();
						isHurt = false;
						resetImage = true;

					}
				}
					
				frameHandler.sendMessage(frameHandler.obtainMessage());

			}
		}
	}

}
