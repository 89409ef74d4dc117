package org.renvaren.app.android.scripture.fragment;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A video of a picture with a stretch of audio, made with Android's own codecs in the plainest
 * form: the picture as an H.264 frame each second, the audio decoded and encoded as AAC, in MP4.
 */
class TextOnImageVideo
{
	/**
	 * Microseconds, the unit of media times.
	 */
	private static final long SECOND = 1000000;

	private static class Track
	{
		/**
		 * Set when the codec reports its output format; stays null if it never does.
		 */
		MediaFormat format;
		final List<ByteBuffer> data = new ArrayList<>();
		final List<MediaCodec.BufferInfo> infos = new ArrayList<>();
	}

	/**
	 * The start and end (microseconds) of the verse (of all for 0) in the timings (start and end
	 * in milliseconds, verse).
	 */
	static long[] findVerseTimes(List<int[]> timings, int verse) throws IOException
	{
		// The start begins at the largest value so any timing lowers it. An end still 0 means no
		// timing matched. For timings {1200, 3400, 2} and {3400, 5100, 3}, verse 2 gives {1200000,
		// 3400000} and verse 0 gives {1200000, 5100000}.
		long[] times = {Long.MAX_VALUE, 0};
		for (int[] timing : timings) {
			if (verse == 0 || timing[2] == verse) {
				times[0] = Math.min(times[0], timing[0] * 1000L);
				times[1] = Math.max(times[1], timing[1] * 1000L);
			}
		}
		if (times[1] == 0) {
			throw new IOException("No timing for verse " + verse);
		}
		return times;
	}

	/**
	 * Writes the MP4 of the picture with the extractor's audio from start to end (microseconds).
	 */
	static void write(Bitmap picture, MediaExtractor extractor, long start, long end, String path) throws IOException
	{
		// Track 0 is taken as the audio.
		MediaFormat format = extractor.getTrackFormat(0);
		extractor.selectTrack(0);
		// Decoding must begin at a sync sample, so the audio can start a little before start.
		extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
		List<byte[]> input = new ArrayList<>();
		ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
		// Stops at the end of the stream or at the first sample after end.
		for (int size; (size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= end; extractor.advance()) {
			input.add(Arrays.copyOf(buffer.array(), size));
		}
		// A step of 0 makes it a decoder, giving PCM.
		Track pcm = run(MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)), format, input, 0);
		int rate = pcm.format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		int channels = pcm.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (ByteBuffer data : pcm.data) {
			// Each buffer was made at its data's exact size, so its whole array is data.
			all.write(data.array());
		}
		// To the encoder 1024 16-bit samples of each channel at a time
		byte[] bytes = all.toByteArray();
		input.clear();
		// 1024 samples × 2 bytes × channels; stereo gives 4096 bytes a buffer.
		for (int i = 0; i < bytes.length; i += 2048 * channels) {
			input.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 2048 * channels)));
		}
		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
		// The time of each 1024-sample buffer; at 44100 Hz, 1024000000 / 44100 = 23219 µs.
		Track audio = run(MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC), format, input, 1024 * SECOND / rate);
		Track video = encodeVideo(picture, end - start);
		MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		// Tracks must be added before start(); the video is tracks[0], the audio tracks[1].
		int[] tracks = {muxer.addTrack(video.format), muxer.addTrack(audio.format)};
		muxer.start();
		for (int i = 0; i < 2; i++) {
			Track track = i == 0 ? video : audio;
			for (int j = 0; j < track.data.size(); j++) {
				muxer.writeSampleData(tracks[i], track.data.get(j), track.infos.get(j));
			}
		}
		muxer.stop();
		muxer.release();
	}

	/**
	 * The picture 720 pixels wide, one frame (YUV 4:2:0, U and V interleaved) each second.
	 */
	private static Track encodeVideo(Bitmap picture, long duration) throws IOException
	{
		// 720 wide with an even height, since 4:2:0 keeps one chroma row for every two rows.
		Bitmap frame = Bitmap.createScaledBitmap(picture, 720, picture.getHeight() * 720 / picture.getWidth() & ~1, true);
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] argb = new int[width * height];
		frame.getPixels(argb, 0, width, 0, 0, width, height);
		// A full Y plane, then a half-size plane of interleaved U and V.
		byte[] yuv = new byte[argb.length * 3 / 2];
		for (int i = 0; i < argb.length; i++) {
			int r = argb[i] >> 16 & 255;
			int g = argb[i] >> 8 & 255;
			int b = argb[i] & 255;
			// Integer BT.601 coefficients, giving Y in 16–235.
			yuv[i] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
			// One U/V pair for each 2×2 block, from its top-left pixel.
			if ((i & 1) == 0 && (i / width & 1) == 0) {
				// After the Y plane, chroma row = pixel row / 2, each row width bytes long. For
				// width 720, row 2 column 4 gives the Y length + 720 + 4; U goes there and V after
				// it.
				int uv = argb.length + i / width / 2 * width + i % width;
				yuv[uv] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
				yuv[uv + 1] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
			}
		}
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
		// One frame a second, each a key frame.
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 1);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		return run(MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC), format,
				Collections.nCopies((int) (duration / SECOND) + 1, yuv), SECOND);
	}

	/**
	 * Runs the input through the codec (an encoder when the input is timed by a step) and gives
	 * what it puts out, less its configuration data (which its output format holds).
	 */
	private static Track run(MediaCodec codec, MediaFormat format, List<byte[]> input, long step)
	{
		Track output = new Track();
		try {
			// A step above 0 marks an encoder.
			codec.configure(format, null, null, step > 0 ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
			codec.start();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Runs until an output buffer carries the end-of-stream flag.
			for (int next = 0; (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; ) {
				// No input buffer is asked for once the end has been queued.
				int in = next <= input.size() ? codec.dequeueInputBuffer(10000) : -1;
				if (in >= 0) {
					// After the input, one empty buffer carries the end-of-stream flag.
					byte[] data = next < input.size() ? input.get(next) : new byte[0];
					codec.getInputBuffer(in).put(data);
					// Times are next × step, so a decoder's input is all at 0; only the encoders'
					// times reach the muxer.
					codec.queueInputBuffer(in, 0, data.length, next * step,
							next < input.size() ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					next++;
				}
				int out = codec.dequeueOutputBuffer(info, 10000);
				if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					output.format = codec.getOutputFormat();
				} else if (out >= 0) {
					// Configuration data is skipped; the output format holds it and the muxer gets
					// it from addTrack.
					if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
						ByteBuffer data = codec.getOutputBuffer(out);
						data.limit(info.offset + info.size).position(info.offset);
						// Copied, since the codec reuses its buffer once released.
						output.data.add(ByteBuffer.allocate(info.size).put(data));
						output.infos.add(new MediaCodec.BufferInfo());
						// Offset 0, as the copy starts at the data.
						output.infos.get(output.infos.size() - 1).set(0, info.size, info.presentationTimeUs, info.flags);
					}
					codec.releaseOutputBuffer(out, false);
				}
			}
		} finally {
			// Released even when the codec fails.
			codec.release();
		}
		return output;
	}
}
