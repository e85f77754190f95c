/*
 * Exposes microphone pitch tracking to React Native JavaScript as the module "Recording". init
 * builds a microphone AudioRecord and an unstarted thread from the given format, and start begins
 * capture and runs the loop. The loop reads whole buffers and averages them to 16-bit mono. It
 * passes each buffer to the detector chosen by setAlgorithm and emits the result as a "recording"
 * event with a "freq" key, plus "probability" for the McLeod detectors. The tuner setters keep
 * wantFreq, which bounds every detector's search range and steers its octave corrections. stop
 * clears running and releases the recorder, and a new session needs init again before start, since
 * a Java thread can be started only once.
 */
package cn.lanvitor.react.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.paramsen.noise.Noise;
import com.paramsen.noise.NoiseOptimized;

import java.util.ArrayList;

class RecordingModule extends ReactContextBaseJavaModule {
  /**
   * Set by init; every detector turns a lag in samples into Hz as sampleRate / lag.
   */
  private int sampleRate;
  /**
   * Mono samples per analysis frame, and the length every detector assumes for its arrays.
   */
  private int bufferSize;
  /**
   * Volatile, as stop() clears it on another thread than the recording loop's.
   */
  private volatile boolean running;
  /**
   * Static, so it is shared by every instance; stop nulls it, which makes start return without
   * recording until init builds a new one.
   */
  private static AudioRecord audioRecord;
  private Thread recordingThread;
  private final ReactApplicationContext reactContext;
  private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
  private int middleAFreq = 440; // A4 = 440 Hz
  /**
   * The note number that getStandardFrequency maps to middleAFreq; 69 % 12 = 9 picks "A" in
   * noteStrings.
   */
  private int semitone = 69;
  private int wantNote = 69;
  /**
   * Kept equal to getStandardFrequency(wantNote) by both tuner setters; the detectors read only
   * this value, not wantNote.
   */
  private double wantFreq = 440;
  private Algo algorithm = Algo.AMDF;
  static long lastTime;
  static long elapse;
  static int frameCount;

  /**
   * Natural log of 2, so Math.log(x) / log2 is the base-2 log of x.
   */
  static float log2 = (float)Math.log(2);
  // 用于YIN_FFT
  private int short_period;
  /**
   * Frequency nodes in Hz, paired by index with weight, and YINFFTPitchDetector interpolates
   * between neighbouring nodes. Bins reach sampleRate / 2, so its band search stays inside the
   * table while that is at most the last node, 25100 Hz.
   */
  double[]freqs = { 0, 20, 25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 9000, 10000, 12500, 15000, 20000, 25100 };
  /**
   * Values are in dB and become linear gains through db2linear.
   */
  double[]weight = { -75.8, -70.1, -60.8, -52.1, -44.2, -37.5, -31.3, -25.6, -20.9, -16.5, -12.6, -9.6, -7.0, -4.7, -3.0, -1.8, -0.8, -0.2, -0.0, 0.5, 1.6, 3.2, 5.4, 7.8, 8.1, 5.3, -2.4, -11.1, -12.8, -12.2, -7.4, -17.8, -17.8, -17.8 };
  /**
   * Indexed by note number % 12, starting from C.
   */
  static String[] noteStrings = { "C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B" };

  RecordingModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "Recording";
  }

  /**
   * 初始化录音
   * @param params {
   * sampleRate: 44100,
   * channelsPerFrame: 2, // 1: mono channel, 2: stereo
   * bitsPerChannel: 16,  // 8: 8-bit PCM
   * bufferSize: 8192,
   * }
   */
  @ReactMethod
  public void init(ReadableMap params) {
    // Fetched on the first init; the loop emits through it, so start must follow an init.
    if (eventEmitter == null) {
      eventEmitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    // While a session is live, init changes nothing, so new parameters take effect only after stop
    // and the thread's exit.
    if (running) {
      return;
    }

    if (recordingThread != null && recordingThread.isAlive()) {
      return;
    }

    // A recorder left by an earlier init is released before a new one replaces it.
    if (audioRecord != null) {
      audioRecord.stop();
      audioRecord.release();
    }

    int sampleRateInHz;
    // Mono and 16-bit unless channelsPerFrame is exactly 2 or bitsPerChannel exactly 8; any other
    // value keeps the default.
    int channels = AudioFormat.CHANNEL_IN_MONO;
    int bitDepth = AudioFormat.ENCODING_PCM_16BIT;

    if (params.hasKey("sampleRate")) {
      sampleRateInHz = params.getInt("sampleRate");
    } else {
      sampleRateInHz = 44100;
    }

    if (params.hasKey("channelsPerFrame")) {
      int channelsPerFrame = params.getInt("channelsPerFrame");
      if (channelsPerFrame == 2) {
        channels = AudioFormat.CHANNEL_IN_STEREO;
      }
    }

    if (params.hasKey("bitsPerChannel")) {
      int bitsPerChannel = params.getInt("bitsPerChannel");
      if (bitsPerChannel == 8) {
        bitDepth = AudioFormat.ENCODING_PCM_8BIT;
      }
    }

    sampleRate = sampleRateInHz;

    if (params.hasKey("bufferSize")) {
      bufferSize = params.getInt("bufferSize");
    } else {
      bufferSize = 8192;
    }

    // The last argument is the recorder's internal buffer size in bytes.
    audioRecord = new AudioRecord(
      MediaRecorder.AudioSource.MIC,
      sampleRateInHz,
      channels,
      bitDepth,
      2 * bufferSize
    );

    // Created but not started; start() runs it.
    recordingThread = new Thread(new Runnable() {
      @Override
      public void run() {
        recording();
      }
    }, "RecordingThread");
  }

  @ReactMethod
  public void start() {
    if (running) {
      return;
    }

    if (audioRecord == null || recordingThread == null) {
      return;
    }

    // Set before the thread starts, so the loop's first check already sees true.
    running = true;
    audioRecord.startRecording();
    recordingThread.start();
  }

  @ReactMethod
  public synchronized void stop() {
    if (audioRecord != null) {
      running = false;
      audioRecord.stop();
      audioRecord.release();
      audioRecord = null;
    }
  }

  @ReactMethod
  public void setTunerMiddleA(Integer middleA) {
    middleAFreq = middleA;
    // Re-derives wantFreq under the new reference; for example, middleA 442 with note 69 gives 442
    // Hz.
    wantFreq = getStandardFrequency(wantNote);
  }

  @ReactMethod
  public void setTunerWantedNote(Integer note) {
    // Note numbers count semitones with 69 as middle A; for example, 57 gives 220 Hz at A = 440.
    wantNote = note;
    wantFreq = getStandardFrequency(wantNote);
    Log.i("bridge", String.format("setTunerWantedNote: %d %.3f", wantNote, wantFreq));
  }

  /**
   * Selects the detector by an Algo's name: AMDF, YIN_FFT, MCLEOD or MCLEOD_FFT.
   */
  @ReactMethod
  public void setAlgorithm(String algorithm) {
    // Algo.valueOf throws IllegalArgumentException for any other string, and the previous
    // algorithm then stays.
    this.algorithm = Algo.valueOf(algorithm);
  }

  private double getStandardFrequency(int note) {
    // Each semitone scales by 2^(1/12); for example, note 81 at A = 440 gives 440 * 2 = 880 Hz.
    return middleAFreq * Math.pow(2, (note - semitone) / 12d);
  }

  private void recording() {
    // Mono analysis frame handed to the detectors, rewritten in place on each pass.
    short[] buffer = new short[bufferSize];
    // Kept here, as stop() nulls the shared field while a read may be under way.
    AudioRecord recorder = audioRecord;
    int channelCount = recorder.getChannelCount();
    // One sample per channel in each frame; an 8-bit stream is read as bytes, a 16-bit one as
    // shorts.
    short[] frames = new short[bufferSize * channelCount];
    byte[] frameBytes =
      recorder.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? new byte[frames.length] : null;
    lastTime = System.currentTimeMillis();

    // The loop also ends when the React instance is destroyed.
    while (running && !reactContext.getCatalystInstance().isDestroyed()) {
      int read = frameBytes != null
        ? recorder.read(frameBytes, 0, frames.length)
        : recorder.read(frames, 0, frames.length);
      // A failed or short read, as when stop() ends it, holds no whole buffer.
      if (read < frames.length) {
        continue;
      }

      // Channels are averaged to mono; unsigned 8-bit samples are centred and scaled to 16 bits.
      for (int i = 0; i < bufferSize; i++) {
        int sum = 0;
        for (int c = 0; c < channelCount; c++) {
          int k = i * channelCount + c;
          // For example, an 8-bit byte 0xC0 (192) becomes (192 - 128) << 8 = 16384.
          sum += frameBytes != null ? ((frameBytes[k] & 0xff) - 128) << 8 : frames[k];
        }
        // For example, stereo samples 1000 and 3000 give 2000.
        buffer[i] = (short)(sum / channelCount);
      }

      WritableMap event = null;

      // AMDF and YIN_FFT return Float.MIN_VALUE for no pitch, which is sent as the int -1; the
      // McLeod detectors build their own map, with freq -1.0 in that case.
      if (algorithm == Algo.AMDF) {
        event = Arguments.createMap();
        float freq = AMDFPitchDetector(buffer);
        if (freq == Float.MIN_VALUE) {
          event.putInt("freq", -1);
        } else {
          event.putDouble("freq", freq);
        }
      } else if (algorithm == Algo.MCLEOD) {
        event = MacleodPitchDetector(buffer);
      } else if (algorithm == Algo.MCLEOD_FFT) {
        event = McleodFFTPitchDetector(buffer);
      } else if (algorithm == Algo.YIN_FFT) {
        float freq = YINFFTPitchDetector(buffer);

        event = Arguments.createMap();
        if (freq == Float.MIN_VALUE) {
          event.putInt("freq", -1);
        } else {
          event.putDouble("freq", freq);
        }
      }

      if (event != null) {
        eventEmitter.emit("recording", event);
      }
    }

    // Ended by the React instance's destroy rather than stop(): release the microphone as stop()
    // does, unless a later init has already released this recorder.
    if (running && audioRecord == recorder) {
      stop();
    }
  }

  /**
   * Average magnitude difference over lags from wantFreq * 2.5 down to 32 Hz. It takes the first
   * lag within 10% of the range above the minimum, moves to the deepest point near it, and may
   * refine that point with a second period.
   */
  private float AMDFPitchDetector(short[]buffer) {
    // 最低频率 32 Hz, 最高频率为目标频率的 2.5 倍
    int maxFreq = (int)(wantFreq * 2.5);
    // At 44100 Hz: round(1378.125 + 0.5) = 1379, capped at bufferSize - 2 so that pos, which may
    // end at minUnit + 1, stays inside output.
    int minUnit = Math.min(Math.round((float)sampleRate / 32 + 0.5f), bufferSize - 2);
    // Smallest lag searched, never below 20; with wantFreq 440, maxFreq is 1100, and at 44100 Hz
    // this gives round(40.09 + 0.5) = 41.
    int maxUnit = Math.max(Math.round((float)sampleRate / maxFreq + 0.5f), 20);
    // Highest frequency the lag range can report: 44100 / 41 = 1075 by integer division.
    int maxUnit_freq = sampleRate / maxUnit;

    int output[] = new int[buffer.length];


    // Only lags maxUnit..minUnit are filled; the rest stay 0.
    for (int k = 0; k < output.length; k++) {
      if (k < maxUnit || k > minUnit)
        continue;

      int nSum = 0;
      // 做差取绝对值
      for (int i = 0; i < buffer.length - k; i++)
      {
        // Small where k is a period; each term is at most 65535, so 8192 samples keep the sum
        // below 2^31.
        nSum += Math.abs(buffer[i] - buffer[i + k]);
      }
      output[k] = nSum;
    }


    float maxNsum = -Float.MAX_VALUE;
    float min_Nsum = Float.MAX_VALUE;

    // The minimum covers only lags below minUnit, while the maximum scans up to half the buffer.
    for (int i = maxUnit; i < output.length/2; i++) {
      if (i < minUnit && output[i] < min_Nsum) {
        min_Nsum = output[i];
      }

      if (output[i] > maxNsum) {
        maxNsum = output[i]; // 最大值和最小值
      }
    }

    // Ten percent of the way from min to max; for example, 1000 and 11000 give 2000.
    float threshold = Math.round((min_Nsum + (maxNsum - min_Nsum)*0.1f));

    int pos = maxUnit;
    for (;pos <= minUnit && output[pos] > threshold; pos++);

    // Integer division, so 41 / 2 = 20; the next loop moves from the first crossing to the deepest
    // point within jmpTol lags after it.
    float jmpTol = maxUnit / 2;
    float minTol = output[pos];
    int j = Math.max(pos - 1, maxUnit);
    int finalPos = pos;
    for(;j < pos + jmpTol && j <= minUnit;j++)
    {
      if(output[j] < minTol)
      {
        minTol = output[j];
        finalPos = j;
      }
    }
    // 最终确定的周期频率
    if(output[finalPos]*5 < maxNsum)
    {
      // Reached only when the valley lies below a fifth of the largest difference, for example
      // under 2200 when maxNsum is 11000; a lag of 100 at 44100 Hz gives 441 Hz.
      float fm = (float)sampleRate / finalPos;
      float centdiff = centDiff(fm, (float)wantFreq);

      // 偏差在50cent以内才考虑第二周期
      if (Math.abs(centdiff) < 50.0f) {
        // Searches lags finalPos + 1 to 2 * finalPos + 1 for the lowest value; near 2 * finalPos
        // this spans two periods.
        pos = finalPos + 2;
        int period2 = finalPos * 2;

        // 第二周期不可超出缓冲区
        if (period2 < bufferSize) {
          minTol = Float.MAX_VALUE;

          for (j = pos - 1; j < pos + finalPos && j <= minUnit; j++) {
            if (output[j] < minTol) {
              minTol = output[j];
              period2 = j;
            }
          }

          if (period2 < bufferSize && output[period2] * 5 < maxNsum) {
            // Two periods over period2 lags; for example, finalPos 100 and period2 199 give 88200
            // / 199 = 443.2 Hz, kept only if it is nearer wantFreq than 441.
            float fm2 = sampleRate * 2.0f / period2;

            // 与目标频率差距变小则替换频率
            if (Math.abs((float)wantFreq - fm2) < Math.abs((float)wantFreq - fm)) {
              Log.i("AMDF", String.format("第二周期修正: %.3f -> %.3f", fm, fm2));
              fm = fm2;
            }
          }
        }
      }

      // Midway between the range ends, 32 Hz and maxUnit_freq; a result within 50 cents of the
      // nearer end is dropped. With 1075, guard / 2 is 553.5.
      double guard = 32 + maxUnit_freq;

      if (fm < guard / 2.0) {
        float edgeDiff = centDiff(fm, 32);
        if(Math.abs(edgeDiff) < 50.0f) {
          Log.i("AMDF", String.format("频率过小: %.3f", edgeDiff));
          return Float.MIN_VALUE;
        }
      } else {
        float edgeDiff = centDiff(fm, maxUnit_freq);
        if(Math.abs(edgeDiff) < 50.0f) {
          Log.i("AMDF", String.format("频率过大: %.3f", edgeDiff));
          return Float.MIN_VALUE;
        }
      }
      Log.i(
        "AMDF",
        String.format(
          "%s, %dcents, freq: %.3f, pos: %d, amd: %d",
          noteName(fm), (int)centdiff, fm, finalPos, output[finalPos]
        )
      );
      
      return fm;
    }

    return Float.MIN_VALUE;
  }

  private float centDiff(float freq, float baseFreq) {
    // Cents = 1200 * log2(freq / baseFreq), so 880 over 440 gives 1200; floor rounds toward
    // negative infinity, so -0.3 becomes -1.
    double diff = 1200 * Math.log(freq / baseFreq) / log2;
    return (float)Math.floor(diff);
  }

  private String noteName(float freq) {
     int semitones = getNote(freq);
     // For example, 261.63 Hz at A = 440 is note 60, and 60 % 12 = 0 gives "C".
     return noteStrings[semitones%12];
  }

  private int getNote(float freq) {
     return (int)Math.round(12 * (Math.log(freq / middleAFreq) / log2)) + semitone;
  }

  /**
   * YIN with its difference function taken from the FFT of a band-weighted power spectrum; returns
   * Float.MIN_VALUE when no lag passes.
   */
  private float YINFFTPitchDetector(short[] buffer) {
    // For example, wantFreq 440 bounds the result to 176..1100 Hz.
    int minFreq = (int)(wantFreq / 2.5);
    int maxFreq = (int)(wantFreq * 2.5);
    // Lags up to this mark stand for frequencies above 1300 Hz (33 lags at 44100 Hz); for those
    // lags the half lag is checked for an octave.
    short_period =  (int)(sampleRate / 1300.0f);

    // 单纯的时间区域很容易受到噪声影响，使用预加权函数抑制噪声信号，减少噪声对整音频信号的影响
    int i;
    // Bins 0 through bufferSize / 2 of the real spectrum, which are also the lags searched.
    int z_length = bufferSize/2 + 1;
    float preweight[] = new float[z_length];
    float windowed[] = new float[bufferSize];
    float in_hanning[] = new float[bufferSize];
    float power[] = new float[bufferSize];
    float yin[] = new float[z_length];
   
    // window the input buffer 汉宁窗
    for(i=0 ; i < bufferSize ; i++) {
      // Hann window over the whole buffer.
      in_hanning[i] = (float)(0.5 * (1 -  Math.cos(2*Math.PI*i/bufferSize)));
    }
   
    int band = 1;
   
    // make preweight (在相邻频点的权重间线性插值)
    for(i = 0 ; i < z_length ; i++) {
      float freq;
      // For example, 44100 Hz and 8192 samples give 5.38 Hz per bin.
      freq = (float)i / bufferSize * sampleRate;
      while(freq > freqs[band])band++;
      float w0 = (float) weight[band-1];
      float f0 = (float) freqs[band-1];
      float w1 = (float) weight[band];
      float f1 = (float) freqs[band];
      // For f0 > 0 the last branch equals w0 + dw * (freq - f0) / (f1 - f0), since dw / (f1 / f0 -
      // 1) = dw * f0 / (f1 - f0): a straight line in dB between the two nodes.
      if (f0 == f1) {
        preweight[i] = w0;
      } else if (f0 == 0) {
        preweight[i] = (w1 - w0) / f1 * freq + w0;
      } else {
        float dw = w1 - w0;
        preweight[i] = (float)(dw / (f1 - f0) * freq + (w0 - dw / (f1 / f0 - 1.0)));
      }
      while(freq > freqs[band])band++;
      // For example, -20 dB becomes 0.1.
      preweight[i] = db2linear(preweight[i]);
    }

    // create a new instance of the FFT
    NoiseOptimized noise = Noise.real().optimized().init(bufferSize,true);
   
    int j;

    int size = bufferSize/2;

    for (i=0; i < bufferSize; i++) {
      windowed[i] = buffer[i] * in_hanning[i];
    }

    float[] complex = noise.fft(windowed);

    // 不考虑信号信号相位信息，直接计算复数模的平方
    power[0] = complex[0] * complex[0];
    power[0] *= preweight[0];
    // Bin i's two parts come from complex[i] and complex[bufferSize - i], and bins 0 and size from
    // one entry each; power is mirrored, so the second FFT sees a symmetric spectrum.
    for (i=1; i<size; i++) {
      j = bufferSize - i;
      power[i] = (float) (Math.pow(complex[i],2) + Math.pow(complex[j],2));
      power[i] *= preweight[i];
      power[j] = power[i];
    }
    power[size] = (float)Math.pow(complex[size],2);
    power[size] *= preweight[size];
    float sum = 0;
    for (i=0; i< size+1; i++) {
      sum += power[i];
    }
    // Twice the half-spectrum sum approximates the sum over the whole mirrored power array, the
    // zero-lag term, so yin[tau] is small where fftx[tau] approaches it, as in a difference
    // function.
    float total = (float)(sum * 2.0);

    float[] fftx = noise.fft(power);

    // compute
    float cumulative_sum = 0;
    // Cumulative mean normalised difference, d(tau) * tau / (d(1) + ... + d(tau)), with yin[0]
    // fixed at 1; a flat d gives 1 everywhere.
    yin[0] = 1;
    for (int tau = 1; tau < z_length ; tau ++) {
      yin[tau] = total - fftx[tau];
      cumulative_sum += yin[tau];
      if (cumulative_sum != 0) {
        yin[tau] *=  tau / cumulative_sum;
      } else {
        yin[tau] = 1;
      }
    }

    // find min
    int tau;
    float tol = Float.MAX_VALUE;
    tau = 0;
   
    // The global minimum over all lags is taken, not the first dip under the gate.
    for (i=0; i < z_length; i++) {
      if (yin[i] < tol) {
        tau = i;
        tol = yin[i];
      }
    }

    // 均方差门限
    float tol_gate = 0.85f;
    float raw_freq = -1;
    float freqValidate = Float.MIN_VALUE;

    if (yin[tau] < tol_gate) {
      // first try
      raw_freq = (float)sampleRate / tau;
  
      // A lag outside minFreq..maxFreq returns Float.MIN_VALUE at once.
      if (raw_freq < minFreq || raw_freq > maxFreq) {
        return freqValidate;
      }
      else if (tau > short_period) {
        freqValidate = sampleRate / fvec_quadratic_peak_pos(yin, tau);
      } else {
        // double frequency
        j = tau/2;
        if (yin[j] < tol_gate) {
          Log.i("YIN_FFT", String.format("octave freq: %.3f, tol: %.2f", raw_freq, yin[tau]));
          freqValidate = sampleRate / fvec_quadratic_peak_pos(yin, j);
        } else {
          freqValidate = sampleRate / fvec_quadratic_peak_pos(yin, tau);
        }
      }
    } else {
      Log.i("YIN_FFT", String.format("skip freq: %.3f, tol: %.2f", freqValidate, yin[tau]));
    }

    // If half the frequency is nearer wantFreq in cents, half wins; for example, wantFreq 220 with
    // 440 detected gives 220.
    float curr_want_cent_diff = Math.abs(centDiff((float)wantFreq, freqValidate));
    // half freq
    float freq2 = freqValidate/2.0f;
    float curr_double_cent_diff = Math.abs(centDiff((float)wantFreq, freq2));
    if (curr_want_cent_diff > curr_double_cent_diff) {
      Log.i("YIN_FFT", String.format("倍频: %.3f -> %.3f", freq2, 2.0f * freq2));
      freqValidate = freq2;
    }

    return freqValidate;
  }

  private float fvec_quadratic_peak_pos(float[] s, int pos)
  {
    int x0,x2;
    // Vertex of the parabola through pos - 1, pos and pos + 1; the end positions lack a neighbour
    // and return pos unchanged. For example, values 3, 1, 2 give pos + 1 * 0.5 / 3 = pos + 0.167.
    if((pos == 0) || (pos == (s.length -1))) return pos;

    x0 = (pos < 1) ? pos : pos - 1;
    x2 = (pos + 1 < s.length) ? pos + 1 : pos;

    if (x0 == pos) return (s[pos] <= s[x2]) ? pos : x2;
    if (x2 == pos) return (s[pos] <= s[x0]) ? pos : x0;

    // 抛物线插值求峰值位置
    return pos + (s[x0] - s[x2]) * 0.5f / (s[x0] - s[pos] * 2.0f + s[x2]);
  }

  private float db2linear(float db) {
    // dB to amplitude ratio, 10^(db / 20); for example, -6 dB gives about 0.501.
    return (float)Math.pow(10.0, 0.05 * db);
  }

  private WritableMap MacleodPitchDetector(short[] buffer) {
    float[] nsdf = new float[bufferSize];
    int bufferLen = buffer.length;

    // nsdf(t) = 2 r(t) / m(t), where r is the autocorrelation and m is the sum of squares of both
    // windows; for 8192 samples this is about 33.5 million product pairs per frame.
    for (int t = 0; t < bufferLen; t++) {
      long acf = 0;
      long divisorM = 0;

      for (int i = 0; i < buffer.length - t; i++) {
        acf += buffer[i] * buffer[i + t];
        divisorM += (long) buffer[i] * buffer[i] + buffer[i + t] * buffer[i + t];
      }

      if (divisorM == 0) {
        // A lag with no energy gets this large fixed value instead of a division by zero.
        nsdf[t] = 1.7014117E38f;
      } else {
        nsdf[t] = (float) (2 * acf) / divisorM;
      }
    }

    return McleodPitchFromNsdf(nsdf);
  }

  /**
   * McLeod's peak picking, cutoffs, range check and octave fix on an NSDF, shared by MCLEOD and
   * MCLEOD_FFT.
   */
  private WritableMap McleodPitchFromNsdf(float[] nsdf) {
    // For example, wantFreq 82.41 gives 32.96, which is raised to 48.999, and an upper bound of
    // 206 Hz.
    float lowerFreq = (float)(wantFreq / 2.5);
    lowerFreq = Math.max(lowerFreq, 48.999f);
    float higherFreq = (float)(wantFreq * 2.5);
    float sampleRateF = sampleRate;

    ArrayList<Integer> maxPositions = new ArrayList<>();
    ArrayList<Float> periods = new ArrayList<>();
    ArrayList<Float> values = new ArrayList<>();

    // pick maxima
    int pos = 0;
    int curMaxPos = 0;

    // find the first negative zero crossing
    while (pos < (nsdf.length - 1) / 3 && nsdf[pos] > 0) {
      pos++;
    }

    // loop over all the values below zero
    while (pos < nsdf.length - 1 && nsdf[pos] <= 0) {
      pos++;
    }

    // Keeps nsdf[pos - 1] inside the array.
    if (pos == 0) {
      pos = 1;
    }

    while (pos < nsdf.length - 1) {
      if (nsdf[pos] > nsdf[pos - 1] &&
        nsdf[pos] >= nsdf[pos + 1]) {
        if (curMaxPos == 0) {
          // the first max (between zero crossings)
          curMaxPos = pos;
        } else if (nsdf[pos] > nsdf[curMaxPos]) {
          // a higher max (between the zero crossings)
          curMaxPos = pos;
        }
      }

      pos++;

      // a negative zero crossing
      if (pos < nsdf.length - 1 && nsdf[pos] <= 0) {
        // if there was a maximum add it to the list of maxima
        if (curMaxPos > 0) {
          maxPositions.add(curMaxPos);
          curMaxPos = 0; // clear the maximum position, so we start
          // looking for a new ones
        }
        while (pos < nsdf.length - 1 && nsdf[pos] <= 0) {
          pos++; // loop over all the values below zero
        }
      }
    }

    if (curMaxPos > 0) { // if there was a maximum in the last part
      maxPositions.add(curMaxPos); // add it to the vector of maxima
    }

    // The smallest positive float, which "probability" carries when no maximum is found.
    float highestAmplitude = Float.MIN_VALUE;

    for (int i = 0; i < maxPositions.size(); i++) {
      int tau = maxPositions.get(i);
      highestAmplitude = Math.max(highestAmplitude, nsdf[tau]);

      // Every kept maximum lies at 1..length - 2, so both neighbours exist.
      if (nsdf[tau] > SMALL_CUTOFF) {
        // calculates turningPointX and Y

        float prev = nsdf[tau - 1];
        float y = nsdf[tau];
        float next = nsdf[tau + 1];
        float x = tau;
        // delta is negative at a maximum; for example, 0.8, 0.9 and 0.85 give delta -0.15, x +
        // 0.167 and y 0.902.
        float delta = next + prev - y * 2.0f;

        if (delta != 0) {
          float diff = prev - next;
          x += diff / (2.0f * delta);
          y -= diff * diff / (delta * 8.0f);
        }

        values.add(y);
        periods.add(x);
        highestAmplitude = Math.max(highestAmplitude, y);
      }
    }

    float freq = -1;

    if (periods.size() > 0) {
      // use the best peak
      float actualCutoff = CUTOFF * highestAmplitude;
      int periodIndex = 0;

      for (int j = 0; j < values.size(); j++) {
        if (values.get(j) >= actualCutoff) {
          periodIndex = j;
          break;
        }
      }

      float rawFreq = sampleRateF / periods.get(periodIndex);

      // Outside the range, freq stays -1.
      if (!(rawFreq > lowerFreq && rawFreq < higherFreq)) {
        // 超出有效范围则丢弃
        float centDiff = centDiff(rawFreq, (float)wantFreq);
        if (Math.abs(centDiff) < 100.0f) {
          Log.i("pitch", String.format("drop: %.3f, cent diff: %.1f ==== want: %.3f", rawFreq, centDiff, wantFreq));
        }
      } else {
        // 频率在有效范围内
        freq = rawFreq;
        boolean flipped = false;
        float oldCD = centDiff(freq, (float)wantFreq);

        // 频率减半放大版本的cent差, 也就是以wanted note为基数,与检查的频率的比值
        float half = (rawFreq / 2);
        float halfCD = centDiff(half, (float)wantFreq);

        // When the raw pitch is at or above wantFreq and half of it is nearer in absolute cents,
        // half is taken; for example, wantFreq 220 with raw 440 gives 1200 against 0 cents, so
        // 220.
        if ((oldCD >= 0 &&
          (  // 频率减半放大版本的cent差更小并且是大于0
            halfCD >= 0 && halfCD < oldCD ||
              (halfCD < 0 &&  // 或者减半放大版本频率cent更小一点(负数其实就是小于一个半音, 正数就是大于一个半音)
                Math.abs(halfCD) < oldCD
              )
          )
        )) {
          flipped = true;
          freq = half;
        }

        // 频率减半放大再次放大版本的cent差, 也就是以wanted note为基数,与检查的频率的比值
        half = ((freq * 2));
        float newCD = centDiff(half, (float)wantFreq);

        // The mirror case: raw below wantFreq and its double nearer; for example, wantFreq 440
        // with raw 220 gives -1200 against 0 cents, so 440.
        if (!flipped && !(oldCD >= 0) &&
          (// 频率减半再次放大版本的cent差更小并且是小于0
            newCD < 0 && newCD > oldCD ||
              newCD >= 0 &&  // 或者减半放大再次放大版本频率cent差更小一点
                newCD < Math.abs(oldCD)
          )
        ) {
          flipped = true;
          freq = half;
        }
      
        if (!flipped) {
          Log.i("pitch", String.format("detect: %.3f, cent diff: %.1f ==== want: %.3f", freq, oldCD, wantFreq));
        } else {
          if (Math.abs(halfCD) < 100.0f) {
            Log.i("pitch", String.format("detect(fixed): %.3f, raw: %.3f, diff: %.1f d1: %.1f, d2: %.2f", freq, rawFreq, oldCD, halfCD, newCD));
          }
          if (Math.abs(newCD) < 100.0f) {
            Log.i("pitch", String.format("detect(fixed): %.3f, raw: %.3f, diff: %.1f d1: %.1f, d2: %.2f", freq, rawFreq, oldCD, halfCD, newCD));
          }
        }
      }
    }

    // freq is -1 when no pitch passes; probability is the highest interpolated NSDF peak.
    WritableMap map = Arguments.createMap();
    map.putDouble("freq", freq);
    map.putDouble("probability", highestAmplitude);

    return map;
  }

  /**
   * McLeod's method with r(t) through the FFT: the buffer zero-padded to 2 * bufferSize, so that r
   * is not circular; the FFT of its power spectrum holds 2 * bufferSize * r(t). The divisor m(t) is
   * the sum of both squared windows, updated per lag.
   */
  private WritableMap McleodFFTPitchDetector(short[] buffer) {
    int fftSize = 2 * bufferSize;
    float[] padded = new float[fftSize];
    float[] power = new float[fftSize];
    long divisorM = 0;

    for (int i = 0; i < bufferSize; i++) {
      padded[i] = buffer[i];
      // Starts as m(0), twice the buffer's energy.
      divisorM += 2L * buffer[i] * buffer[i];
    }

    NoiseOptimized noise = Noise.real().optimized().init(fftSize, true);
    float[] complex = noise.fft(padded);

    // Laid out as in YINFFTPitchDetector: bin i from complex[i] and complex[fftSize - i].
    power[0] = complex[0] * complex[0];
    for (int i = 1; i < bufferSize; i++) {
      power[i] = complex[i] * complex[i] + complex[fftSize - i] * complex[fftSize - i];
      power[fftSize - i] = power[i];
    }
    power[bufferSize] = complex[bufferSize] * complex[bufferSize];

    float[] acf = noise.fft(power);
    float[] nsdf = new float[bufferSize];

    for (int t = 0; t < bufferSize; t++) {
      if (t > 0) {
        // m(t) covers x[0..N-t-1] and x[t..N-1], so moving to t drops x[t-1]^2 and x[N-t]^2; for
        // example, N = 4 and t = 1 removes x0^2 + x3^2.
        divisorM -= (long) buffer[t - 1] * buffer[t - 1] + buffer[bufferSize - t] * buffer[bufferSize - t];
      }

      if (divisorM == 0) {
        nsdf[t] = 1.7014117E38f;
      } else {
        // 2 * r(t) = acf[t] / bufferSize
        nsdf[t] = acf[t] / bufferSize / divisorM;
      }
    }

    return McleodPitchFromNsdf(nsdf);
  }

  /**
   * Relative bar a peak must reach against the highest one.
   */
  private final float CUTOFF = 0.93f;

  /**
   * Absolute floor a maximum must clear to become a candidate.
   */
  private static final float SMALL_CUTOFF = 0.3f;
}
