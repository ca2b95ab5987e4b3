/*
 * Shows a video for preview and lets the user pick a time range, then either returns the original
 * path unchanged or trims the file to that range and returns the new path with an edited flag.
 * onCreate reads the input path and contact name, gets duration and size from
 * MediaMetadataRetriever, then wires the player, the info texts, a strip of thumbnail frames and
 * the range bar. Both bars work in units of 0 to 10000 that map linearly onto the duration, and
 * the range width is capped so the estimated output stays near 25,000,000 bytes. Trimming runs in
 * a background task built on mp4parser. The frame task and onDestroy share the retriever under a
 * lock on the activity.
 */
package com.prirera.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.prirera.android.service.ConcurrentAsyncTask;
import com.prirera.android.service.HHFileUtil;
import com.prirera.android.utils.FileUtils;
import com.prirera.android.utils.RangeSeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.SeekBar;

public class VideoEditActivity extends Activity {

	/** CONSTANTS **************/
	private static final int SEEK_BAR_MAX_PROGRESS = 10000;
	/**
	 * The first two keys are read from the starting intent; the last two are put on the result
	 * intent.
	 */
	public static final String TAG_EXTRA_VIDEO_ORIGINAL_PATH = "video_original_path";
	public static final String TAG_EXTRA_CONTACT_NAME = "contact_name";
	public static final String TAG_EXTRA_VIDEO_NEW_PATH = "video_new_path";
	public static final String TAG_EXTRA_OUTPUT_EDITED = "video_edited";

	/** INTERFACE COMPONENTS ***/
	private VideoView videoView;
	private ImageView imageViewPlay;
	private SeekBar seekBar;
	private RangeSeekBar<Integer> rangeSeekBar;
	private TextView textViewNewData;

	/** HELPERS ***************/
	private MediaMetadataRetriever metaRetriever;

	/** INPUTS ****************/
	private String videoOriginalPath;
	private String contactName;
	/**
	 * Read once in onCreate; every conversion between bar units and milliseconds multiplies or
	 * divides by it.
	 */
	long videoDurationMs = 0;
	/**
	 * Divisor of the range cap in setVideoNewData, and the base of every size estimate.
	 */
	long videoSizeBytes = 0;

	/** TASKS *****************/
	private SeekBarUpdateProgressTask seekBarUpdateProgressTask;
	private SetFramesTask setFramesTask;
	private ShortenVideoTask shortenVideoTask;
	
	/** OUTPUT ****************/
	private String videoNewPath;
	/**
	 * Start and end of the cut in milliseconds, set in performEditVideo just before
	 * ShortenVideoTask reads them.
	 */
	private long startTime;
	private long endTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_edit);

		// Only attaches click listeners, which read no input until clicked, so it can run before
		// the extras are read.
		prepareInterface();

		// Inputs
		this.videoOriginalPath = getIntent().getStringExtra(TAG_EXTRA_VIDEO_ORIGINAL_PATH);
		this.contactName = getIntent().getStringExtra(TAG_EXTRA_CONTACT_NAME);

		// Meta Data
		metaRetriever = new MediaMetadataRetriever();
		metaRetriever.setDataSource(this.videoOriginalPath);

		// A null or non-numeric duration string makes Integer.parseInt throw here, ending
		// onCreate.
		videoDurationMs = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		File file = new File(this.videoOriginalPath);
		videoSizeBytes = file.length();

		// Init
		initActionBar();
		setVideoController();
		setVideoOriginalData();
		// Must follow the duration read, since the frame task spreads its frame times over
		// videoDurationMs.
		setFrames();
		setVideoNewData();
	}

	private void initActionBar() {
		getSupportActionBar().setLogo(R.drawable.icon_video);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.video_send_to) + " " + contactName);
	}

	private void prepareInterface() {
		Button cancelButton = (Button) findViewById(R.id.video_edit_buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		Button sendButton = (Button) findViewById(R.id.video_edit_buttonSend);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performEditVideo();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		boolean result = false;
		// Up navigation finishes as a cancel, like the Cancel button and back; other items return
		// false.
		switch (menuItem.getItemId()) {
			case android.R.id.home:
				setResult(Activity.RESULT_CANCELED);
				finish();
				result = true;
				break;
			default:
				break;
		}
		return result;
	}

	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	private void setVideoController() {
		this.videoView = (VideoView) findViewById(R.id.video_edit_videoView);
		this.videoView.setVideoPath(this.videoOriginalPath);

		this.imageViewPlay = (ImageView) findViewById(R.id.video_edit_imageViewPlay);

		this.seekBar = (SeekBar) findViewById(R.id.video_edit_seekBarVideoProgress);
		this.seekBar.setMax(SEEK_BAR_MAX_PROGRESS);

		View clickableView = findViewById(R.id.video_edit_viewClickable);
		clickableView.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Toggles playback: pausing fades the play icon in, starting fades it out and
				// restarts the progress poller.
				if (videoView.isPlaying()) {
					videoView.pause();
					Animation fadeAnimation = AnimationUtils.loadAnimation(VideoEditActivity.this, R.anim.fade_in_animation);
					// View.setAlpha(float) exists from API 11; older versions use
					// ImageView.setAlpha(int) on a 0 to 255 scale.
					if (Build.VERSION.SDK_INT >= 11) {
						imageViewPlay.setAlpha(1.0f);
					}
					else {
						imageViewPlay.setAlpha(255);
					}
					imageViewPlay.startAnimation(fadeAnimation);
				}
				else {
					videoView.start();
					// The long cast keeps position * 10000 from overflowing int: 300,000 ms *
					// 10000 is 3,000,000,000.
					seekBar.setProgress((int)((long) videoView.getCurrentPosition() * SEEK_BAR_MAX_PROGRESS / videoDurationMs));
					// Cancels any running poller first so only one task drives the seek bar.
					if (seekBarUpdateProgressTask != null && seekBarUpdateProgressTask.getStatus() == AsyncTask.Status.RUNNING) {
						seekBarUpdateProgressTask.cancel(true);
					}
					seekBarUpdateProgressTask = new SeekBarUpdateProgressTask();
					ConcurrentAsyncTask.execute(seekBarUpdateProgressTask);
					Animation fadeAnimation = AnimationUtils.loadAnimation(VideoEditActivity.this, R.anim.fade_out_animation);
					fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@SuppressLint("NewApi")
						@Override
						public void onAnimationEnd(Animation animation) {
							if (Build.VERSION.SDK_INT >= 11) {
								imageViewPlay.setAlpha(0.0f);
							}
							else {
								imageViewPlay.setAlpha(0);
							}
						}
					});
					imageViewPlay.startAnimation(fadeAnimation);
				}
			}
		});
		// Makes the play icon fully visible again when playback reaches the end.
		this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@SuppressLint("NewApi")
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (Build.VERSION.SDK_INT >= 11) {
					imageViewPlay.setAlpha(1.0f);
				}
				else {
					imageViewPlay.setAlpha(255);
				}
			}
		});
	}

	private void setVideoOriginalData() {
		TextView textViewOriginalData = (TextView) findViewById(R.id.video_edit_textViewOriginalData);
		String originalData = "";
		originalData += FileUtils.getReadableFileSize(videoSizeBytes) + ", ";
		originalData += FileUtils.getDurationString(videoDurationMs);
		textViewOriginalData.setText(originalData);
	}

	private void setVideoNewData() {
		// Range 0 to 10000, the same scale as SEEK_BAR_MAX_PROGRESS, so thumb values convert to
		// time and size the same way.
		this.rangeSeekBar = new RangeSeekBar<Integer>(0, 10000, this);
		rangeSeekBar.setNotifyWhileDragging(true);

		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> rangeSeekBar, Integer minValue, Integer maxValue, boolean lastMovementMax) {

				// Widest allowed range in units; for 100,000,000 bytes it is 2500, and 2500 *
				// 100,000,000 / 10000 gives the 25,000,000 byte estimate.
				long progressMax = 250000000000L / videoSizeBytes;
				if ((maxValue.intValue() - minValue.intValue()) > progressMax) {

					// Moves the thumb that was not dragged last, so the one under the finger stays
					// put while the selection keeps its maximum width.
					if (lastMovementMax) {
						VideoEditActivity.this.rangeSeekBar.setSelectedMinValue((int) (maxValue.intValue() - progressMax));
					}
					else {
						VideoEditActivity.this.rangeSeekBar.setSelectedMaxValue((int) (minValue.intValue() + progressMax));
					}
					// Reads back the clamped values, because minValue and maxValue still hold the
					// unclamped ones.
					updateVideoNewData(VideoEditActivity.this.rangeSeekBar.getSelectedMinValue(), VideoEditActivity.this.rangeSeekBar.getSelectedMaxValue());
				}
				else {
					updateVideoNewData(minValue, maxValue);
				}
			}
		});
		ViewGroup layout = (ViewGroup) findViewById(R.id.video_edit_linearLayoutRangeSeekbar);
		layout.addView(rangeSeekBar);

		textViewNewData = (TextView) findViewById(R.id.video_edit_textViewNewData);

		// Larger videos start with 0 to the cap selected; for 50,000,000 bytes the cap is 5000,
		// half the duration.
		if (videoSizeBytes > 25000000) {
			int rangeSeekBarMax = (int) (250000000000L / videoSizeBytes);
			rangeSeekBar.setSelectedMaxValue(rangeSeekBarMax);
			String newData = "";
			long expectedVideoSizeBytes = 25000000; // 25 MB
			newData += "~" + FileUtils.getReadableFileSize(expectedVideoSizeBytes) + ", ";
			// An int times a long is computed in long, so this multiply cannot overflow int.
			long expectedVideoDurationMs = rangeSeekBarMax * videoDurationMs / SEEK_BAR_MAX_PROGRESS;
			newData += FileUtils.getDurationString(expectedVideoDurationMs);
			textViewNewData.setText(newData);
		}
		else {
			String originalData = "";
			originalData += FileUtils.getReadableFileSize(videoSizeBytes) + ", ";
			originalData += FileUtils.getDurationString(videoDurationMs);
			textViewNewData.setText(originalData);
		}
	}

	private void updateVideoNewData(int minValue, int maxValue) {

		int range = maxValue - minValue;
		String newData = "";
		// The range in units scales size and duration linearly: range 5000 on a 40,000,000 byte
		// file gives about 20,000,000 bytes.
		long expectedVideoSizeBytes = range * videoSizeBytes / SEEK_BAR_MAX_PROGRESS;
		newData += "~" + FileUtils.getReadableFileSize(expectedVideoSizeBytes) + ", ";
		long expectedVideoDurationMs = range * videoDurationMs / SEEK_BAR_MAX_PROGRESS;
		newData += FileUtils.getDurationString(expectedVideoDurationMs);
		textViewNewData.setText(newData);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the poller and playback when the screen is no longer visible; the poller restarts
		// on the next play tap.
		if (seekBarUpdateProgressTask != null && seekBarUpdateProgressTask.getStatus() == AsyncTask.Status.RUNNING) {
			seekBarUpdateProgressTask.cancel(true);
		}
		videoView.stopPlayback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling before taking the lock lets a frame task that reaches its lock afterwards see
		// isCancelled and stop before reading.
		if (setFramesTask != null && setFramesTask.getStatus() == AsyncTask.Status.RUNNING) {
			setFramesTask.cancel(true);
		}
		// Releases the retriever's native resources once the screen is gone, and not while a
		// frame is being read from it.
		synchronized (this) {
		if (metaRetriever != null) {
			try {
				metaRetriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			metaRetriever = null;
		}
		}
		if (shortenVideoTask != null && shortenVideoTask.getStatus() == AsyncTask.Status.RUNNING) {
			shortenVideoTask.cancel(true);
		}
	}

	private void setFrames() {

		// onPreExecute of the task divides the frame strip's width by its height, both zero before
		// layout; posting with a 200 ms delay runs it after onCreate has returned.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				setFramesTask = new SetFramesTask();
				ConcurrentAsyncTask.execute(setFramesTask);
			}
		}, 200);
	}

	private void performEditVideo() {

		Log.e("Edit Video", "minValue: " + String.valueOf(rangeSeekBar.getSelectedMinValue()));
		Log.e("Edit Video", "maxValue: " + String.valueOf(rangeSeekBar.getSelectedMaxValue()));

		// Equal thumbs select nothing, so only a toast is shown and the screen stays open.
		if (rangeSeekBar.getSelectedMaxValue().intValue() == rangeSeekBar.getSelectedMinValue().intValue()) {
			Comunes.showCustomToast(VideoEditActivity.this, R.drawable.icn_not_allowed, getString(R.string.video_no_selected_content), Toast.LENGTH_SHORT);
		}
		else {
			// The full range needs no rewrite: the original path goes back with the edited flag
			// false.
			if (rangeSeekBar.getSelectedMinValue() == 0 && rangeSeekBar.getSelectedMaxValue() == 10000) {
				this.videoNewPath = this.videoOriginalPath;

				Intent intent = new Intent();
				intent.putExtra(TAG_EXTRA_VIDEO_NEW_PATH, this.videoNewPath);
				intent.putExtra(TAG_EXTRA_OUTPUT_EDITED, false);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
			else {
				this.videoNewPath = generateNewPath(this.videoOriginalPath);
				
				// Example: min 2500 on a 60,000 ms video gives 15,000 ms; max is converted the
				// same way.
				this.startTime = rangeSeekBar.getSelectedMinValue() * this.videoDurationMs / SEEK_BAR_MAX_PROGRESS;
				this.endTime = rangeSeekBar.getSelectedMaxValue() * this.videoDurationMs / SEEK_BAR_MAX_PROGRESS;
				
				this.shortenVideoTask = new ShortenVideoTask();
				ConcurrentAsyncTask.execute(this.shortenVideoTask);
			}
		}
	}

	/**
	 * Builds VID_ plus a second-resolution timestamp plus the original extension, taken from the
	 * last dot, inside the temp location returned by HHFileUtil.getFicheroTemp. A path with no dot
	 * makes substring(-1) throw.
	 */
	private String generateNewPath(String originalPath) {
		String result = "";
		
		int index = originalPath.lastIndexOf(".");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date now = new Date();
		String newName = "VID_" + formatter.format(now) + originalPath.substring(index, originalPath.length());
		result = HHFileUtil.getFicheroTemp(newName).getAbsolutePath();
		
		return result;
	}

	/**
	 * Static and independent of the activity: rebuilds the movie from cropped copies of every
	 * input track and writes it to outVideoPath, throwing IOException on read or write failure.
	 */
	public static void shortenVideo(String inVideoPath, String outVideoPath, long startMs, long endMs) throws IOException {

		Movie movie = MovieCreator.build(inVideoPath);
		List<Track> tracks = movie.getTracks();
		movie.setTracks(new LinkedList<Track>());
		// remove all tracks we will create new tracks from the old

		double startTime1 = (double) startMs / 1000;
		double endTime1 = (double) endMs / 1000;

		boolean timeCorrected = false;

		// Here we try to find a track that has sync samples. Since we can only start decoding
		// at such a sample we SHOULD make sure that the start of the new fragment is exactly
		// such a frame
		for (Track track : tracks) {
			if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
				if (timeCorrected) {
					// This exception here could be a false positive in case we have multiple tracks
					// with sync samples at exactly the same positions. E.g. a single movie containing
					// multiple qualities of the same video (Microsoft Smooth Streaming file)

					throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
				}
				// The start moves back to a sync sample at or before it and the end forward to one
				// after it; with sync samples at 0, 2, 4 and 6 s, a cut from 3.1 to 5.0 becomes 2
				// to 6.
				startTime1 = correctTimeToSyncSample(track, startTime1, false);
				endTime1 = correctTimeToSyncSample(track, endTime1, true);
				timeCorrected = true;
			}
		}

		// For each track, walks sample start times in seconds to find sample indices for the
		// snapped start and end.
		for (Track track : tracks) {
			long currentSample = 0;
			double currentTime = 0;
			double lastTime = 0;
			long startSample1 = 0;
			long endSample1 = 0;

			for (int i = 0; i < track.getSampleDurations().length; i++) {
				long delta = track.getSampleDurations()[i];

				// startSample1 ends as the last sample starting at or before startTime1; the
				// currentTime > lastTime test skips samples sharing a start time with the one
				// before. At 30 samples per second, 2.0 s gives sample 60.
				if (currentTime > lastTime && currentTime <= startTime1) {
					// current sample is still before the new starttime
					startSample1 = currentSample;
				}
				// endSample1 ends as the last sample starting at or before endTime1, or the final
				// sample when the end lies past the track.
				if (currentTime > lastTime && currentTime <= endTime1) {
					// current sample is after the new start time and still before the new endtime
					endSample1 = currentSample;
				}
				lastTime = currentTime;
				currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
				currentSample++;
			}
			movie.addTrack(new CroppedTrack(track, startSample1, endSample1));
		}
		// These timestamps only feed the build and write timings logged below.
		long start1 = System.currentTimeMillis();
		Container out = new DefaultMp4Builder().build(movie);
		long start2 = System.currentTimeMillis();
		FileOutputStream fos = new FileOutputStream(outVideoPath);
		FileChannel fc = fos.getChannel();
		out.writeContainer(fc);

		fc.close();
		fos.close();
		long start3 = System.currentTimeMillis();
		long length = new File(outVideoPath).length();

		Log.i("ShortenVideo", "Building IsoFile took : " + (start2 - start1) + "ms");
		Log.i("ShortenVideo", "Writing IsoFile took  : " + (start3 - start2) + "ms");
		// Bytes per millisecond equal thousands of bytes per second, so dividing by 1000 gives
		// megabytes per second.
		Log.i("ShortenVideo", "Writing IsoFile speed : " + (length / (start3 - start2) / 1000) + "MB/s");
		Log.i("ShortenVideo", "Writing IsoFile lenght : " + FileUtils.getReadableFileSize(length));
	}

	/**
	 * Returns the time in seconds of the sync sample chosen around cutHere, with next choosing the
	 * first one after it and otherwise the last one at or before it.
	 */
	private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
		double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
		long currentSample = 0;
		double currentTime = 0;
		for (int i = 0; i < track.getSampleDurations().length; i++) {
			long delta = track.getSampleDurations()[i];

			// binarySearch on the 1-based sync sample numbers finds whether this sample is a sync
			// sample and its slot in timeOfSyncSamples.
			if (java.util.Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
				// samples always start with 1 but we start with zero therefore +1
				timeOfSyncSamples[java.util.Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
			}
			currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
			currentSample++;

		}
		// previous starts at 0, so a start earlier than the first sync sample snaps to time 0.
		double previous = 0;
		for (double timeOfSyncSample : timeOfSyncSamples) {
			if (timeOfSyncSample > cutHere) {
				if (next) {
					return timeOfSyncSample;
				}
				else {
					return previous;
				}
			}
			previous = timeOfSyncSample;
		}
		// No sync sample is later than cutHere: a start falls back to the last one, an end to the
		// end of the track.
		return next ? currentTime : timeOfSyncSamples[timeOfSyncSamples.length - 1];
	}

	/**
	 * Fills the frame strip with square thumbnails taken at even steps through the video, one per
	 * height-sized slot of the strip's width.
	 */
	private class SetFramesTask extends AsyncTask<Void, Bitmap, Void> {
		private LinearLayout linearLayoutFrames;
		int layoutWidth;
		int layoutHeight;
		int numFrames;

		@Override
		protected void onPreExecute() {

			this.linearLayoutFrames = (LinearLayout) findViewById(R.id.video_edit_linearLayoutFrames);
			layoutWidth = linearLayoutFrames.getWidth();
			layoutHeight = linearLayoutFrames.getHeight();
			// For a strip 1000 wide and 100 high this gives 10 frames.
			numFrames = layoutWidth / layoutHeight;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d(VideoEditActivity.class.getSimpleName(), "maxTime: " + videoDurationMs);
			for (int i = 0; i < numFrames; i++) {
				// Step times use long division: 65,000 ms over 10 frames gives 0, 6500 up to
				// 58,500 ms.
				int timeFrame = (int) ((videoDurationMs / numFrames) * i);
				long timeFrameInMicroSec = timeFrame * 1000L; // de milisegundos a microsegundos
				Log.d(VideoEditActivity.class.getSimpleName(), "currentFrame " + i + ": " + timeFrame);
				Bitmap frame;
				// Holding the activity lock keeps onDestroy from releasing the retriever during a
				// frame read.
				synchronized (VideoEditActivity.this) {
					if (isCancelled()) break;
					frame = metaRetriever.getFrameAtTime(timeFrameInMicroSec, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
				}
				// Center-crops and scales each frame to a square the height of the strip.
				Bitmap frameScaled = ThumbnailUtils.extractThumbnail(frame, layoutHeight, layoutHeight);
				// Hands each frame to the UI thread, where onProgressUpdate appends it so frames
				// appear left to right in time order.
				publishProgress(frameScaled);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {

			Bitmap frame = values[0];
			super.onProgressUpdate(values);
			ImageView imageView = new ImageView(VideoEditActivity.this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			imageView.setLayoutParams(params);
			imageView.setClickable(false);
			imageView.setFocusable(false);
			imageView.setFocusableInTouchMode(false);
			imageView.setImageBitmap(frame);
			this.linearLayoutFrames.addView(imageView);
		}
	}

	/**
	 * Polls every 100 ms until cancelled, syncing the seek bar and playback on the UI thread.
	 */
	private class SeekBarUpdateProgressTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			while (!isCancelled()) {
				try {
					// cancel(true) interrupts this sleep; the catch swallows it and the loop then
					// sees isCancelled and ends.
					Thread.sleep(100);
					publishProgress();
				}
				catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// While the user holds the bar, playback follows the bar; otherwise the bar follows
			// playback.
			if (seekBar.isPressed()) {
				// Progress 5000 on a 60,000 ms video seeks to 30,000 ms; the long duration keeps
				// the product from overflowing int.
				videoView.seekTo((int)(seekBar.getProgress() * videoDurationMs / SEEK_BAR_MAX_PROGRESS));
			}
			else {
				seekBar.setProgress((int)((long) videoView.getCurrentPosition() * SEEK_BAR_MAX_PROGRESS / videoDurationMs));
			}
		}
	}

	/**
	 * Runs shortenVideo off the UI thread behind a progress dialog and returns its outcome as a
	 * result intent.
	 */
	private class ShortenVideoTask extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			// Indeterminate and not cancelable, so the user waits until the trim finishes.
			progressDialog = ProgressDialog.show(VideoEditActivity.this, getString(R.string.video_processing_title), getString(R.string.video_processing_detail), true,
					false);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			Boolean result = false;
			
			try {
				// Any exception, including the runtime one for multiple sync tracks, becomes a
				// false result.
				VideoEditActivity.shortenVideo(videoOriginalPath, videoNewPath, startTime, endTime);
				result = true;
			}
			catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			
			// Success returns the new path with the edited flag true; failure shows a toast and
			// leaves the screen open to try again.
			if(result){
				
				Intent intent = new Intent();
				intent.putExtra(TAG_EXTRA_VIDEO_NEW_PATH, videoNewPath);
				intent.putExtra(TAG_EXTRA_OUTPUT_EDITED, true);
				
				setResult(RESULT_OK, intent);
				finish();
			}
			else{
				Comunes.showCustomToast(VideoEditActivity.this, R.drawable.icn_not_allowed, getString(R.string.video_edit_error), Toast.LENGTH_SHORT);
			}
		}
		
		@Override
		protected void onCancelled(){
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
	}
}
