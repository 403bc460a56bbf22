/*
 * Holds the settings for one screen recording: resolution, frame rate, bitrate and output file.
 * The constructor accepts only the three known resolution and bitrate constants, falls back to
 * defaults otherwise, and lowers the bitrate for smaller resolutions. getVideoSize derives a frame
 * size from the screen ratio, and getOutputPath builds a timestamped path under the public Movies
 * folder and caches it.
 */
package com.naver.glink.android.sdk.ui.capture;

import android.graphics.Point;
import android.os.Environment;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.ViewSize;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureConfig {

	public static final int RESOLUTION_LOW = 360;
	public static final int RESOLUTION_MEDIUM = 480;
	public static final int RESOLUTION_HIGH = 720;
	public static final int BITRATE_LOW = 900000;
	public static final int BITRATE_MEDIUM = 2200000;
	public static final int BITRATE_HIGH = 4000000;

	public static int DEFAULT_RESOLUTION = RESOLUTION_MEDIUM;
	public static int DEFAULT_BITRATE = BITRATE_MEDIUM;
	public static int DEFAULT_FRAME_RATE = 30;

	// 동영상 녹화 정보
	private int resolution;
	private int frameRate;
	private int bitrate;
	private String outputPath;

	/**
	 * 360, 480, 720 중 하나 전달 필요 (그 외 값이면 기본값 사용)
	 */
	public CaptureConfig(int resolution, int bitrate) {
		this.resolution = resolution;
		this.frameRate = DEFAULT_FRAME_RATE;

		// The bitrate is scaled before the inputs are checked. For 360 with BITRATE_HIGH the
		// stored value is 4000000 * 0.5 = 2000000. An unknown value such as 500 reaches
		// applyDefaults, which overwrites both fields.
		scaleBitrate(resolution, bitrate);

		switch (resolution) {
			case RESOLUTION_MEDIUM:
			case RESOLUTION_HIGH:
			case RESOLUTION_LOW:
				switch (bitrate) {
					case BITRATE_LOW:
					case BITRATE_MEDIUM:
					case BITRATE_HIGH:
						break;
					default:
						applyDefaults();
						break;
				}
				break;
			default:
				applyDefaults();
				break;
		}
	}

	/**
	 * With the stock statics this gives resolution 480 and bitrate 2200000 * 0.7 = 1540000.
	 */
	private void applyDefaults() {
		this.resolution = DEFAULT_RESOLUTION;
		this.frameRate = DEFAULT_FRAME_RATE;

		scaleBitrate(resolution, DEFAULT_BITRATE);
	}

	/**
	 * The bitrate constants act as 720 figures. At 720 the value is kept, 480 and any other
	 * resolution take 70%, and 360 takes 50%.
	 */
	private void scaleBitrate(int resolution, int bitrate) {
		if (resolution == RESOLUTION_HIGH) {
			this.bitrate = bitrate;
		} else if (resolution == RESOLUTION_MEDIUM) {
			this.bitrate = (int) (bitrate * 0.7f);
		} else if (resolution == RESOLUTION_LOW) {
			this.bitrate = (int) (bitrate * 0.5f);
		} else {
			this.bitrate = (int) (bitrate * 0.7f);
		}
	}

	public int getResolution() {
		return resolution;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getBitrate() {
		return bitrate;
	}

	/**
	 * Returns null when the screen size is unknown. When GlinkSdk.isActive() is true the
	 * resolution becomes the height; otherwise it becomes the width. Both sides are rounded up to
	 * multiples of 16, so width 480 on a 1080x1920 screen gives y = 853, then 864.
	 */
	public Point getVideoSize() {
		Point result = new Point();
		boolean isLandscape = GlinkSdk.isActive();
		Point screenSize = ViewSize.getScreenSize();
		if (screenSize == null){
			return null;
		}
		double x, y;
		if (isLandscape) {
			x = (resolution / (double) screenSize.y) * screenSize.x;
			y = resolution;
		} else {
			x = resolution;
			y = (resolution / (double) screenSize.x) * screenSize.y;
		}
		result.x = (int) x;
		result.y = (int) y;

		if (result.x % 16 != 0) {
			result.x = ((result.x / 16) + 1) * 16;
		}
		if (result.y % 16 != 0) {
			result.y = ((result.y / 16) + 1) * 16;
		}

		return result;
	}

	public String getOutputPath() {
		// The path is computed once, so the file name carries the time of the first call.
		if (outputPath == null) {
			// 저장경로 만들기
			File rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			if (!rootPath.exists()) {
				rootPath.mkdir();
			}

			outputPath = rootPath + buildFileName();
		}
		return outputPath;
	}

	/**
	 * 파일명 만들기
	 */
	private String buildFileName() {
		String fileName = "/NCR_";
		fileName += formatTimestamp(System.currentTimeMillis());
		fileName += ".mp4";
		return fileName;
	}

	/**
	 * 주어진 타임스탬프를 문자열로 변환한다
	 *
	 * @param timestamp 특정 시각 타임스탬프
	 */
	private String formatTimestamp(long timestamp) {
		Date date = new Date(timestamp);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return dateFormat.format(date);
	}

}
