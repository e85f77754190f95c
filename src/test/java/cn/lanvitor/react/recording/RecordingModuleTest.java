/*
 * Drives RecordingModule the way a host app does: the package builds it on a context whose event
 * emitter queues each "recording" event, and play installs a Robolectric microphone source that
 * synthesizes a sine sampled at 44100 Hz. Each test sets the tuner or algorithm, calls init and
 * then start, and reads the freq (sometimes also probability) of the next events within a timeout.
 * The static recorder is shared between the source provider and the source, so that 16- and 8-bit
 * reads can differ. After every test stop runs and the thread named RecordingThread is joined, so
 * no loop outlives its test.
 */
package cn.lanvitor.react.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The module as an app loads and drives it, with a tone fed to Robolectric's microphone. */
@RunWith(RobolectricTestRunner.class)
public class RecordingModuleTest {
  /**
   * Set by the source provider each time a recorder is built, and read by the source to learn that
   * recorder's encoding; static because play is static.
   */
  private static AudioRecord recorder;
  /**
   * Filled on the recording thread through the emitter and polled with a timeout on the test
   * thread.
   */
  private final BlockingQueue<ReadableMap> events = new LinkedBlockingQueue<>();
  private ReactApplicationContext context;
  private RecordingModule module;

  @Before
  public void load() {
    // Only events named "recording" are queued; any other name is dropped.
    context = new ReactApplicationContext((name, data) -> {
      if (name.equals("recording")) {
        events.add((ReadableMap) data);
      }
    });
    module = (RecordingModule) new RecordingPackage().createNativeModules(context).get(0);
  }

  @After
  public void stopRecording() throws InterruptedException {
    // Stopping and then joining the loop keeps a leftover RecordingThread from being found by
    // name, or from emitting, in the next test.
    module.stop();
    awaitLoopEnd();
  }

  /** Feeds a sine of freq Hz at 44100 Hz, or silence with amplitude 0. */
  static void play(double freq, double amplitude) {
    play(freq, amplitude, 1);
  }

  /**
   * Feeds the sine on each of channels interleaved channels and keeps the recorder that reads it.
   * An 8-bit recorder's stream is unsigned bytes, which a read into shorts packs two to a short.
   */
  static void play(double freq, double amplitude, int channels) {
    ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
      private long n;

      private double next() {
        // n counts interleaved samples, and the integer division gives both samples of a frame the
        // same time index: with 2 channels, n = 0 and 1 map to 0, and n = 2 and 3 map to 1.
        return amplitude * Math.sin(2 * Math.PI * freq * (n++ / channels) / 44100);
      }

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        // For an 8-bit recorder, 2 * size bytes are generated and read back little-endian, so each
        // short carries two unsigned bytes, low byte first.
        if (recorder.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) {
          byte[] bytes = new byte[2 * size];
          readInByteArray(bytes, 0, bytes.length, blocking);
          ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
              .get(data, offset, size);
          // Every read is filled completely, so the source never runs dry.
          return size;
        }
        for (int i = 0; i < size; i++) {
          data[offset + i] = (short) Math.round(next());
        }
        return size;
      }

      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++) {
          // Scales to an unsigned byte around 128: at amplitude 3000 the peak 3000 / 256 ≈ 11.7
          // rounds to 12, so bytes swing from 116 to 140; silence gives 128 throughout.
          data[offset + i] = (byte) (128 + Math.round(next() / 256));
        }
        return size;
      }
    };
    // The same source is returned to every later recorder, so n keeps counting across recordings.
    ShadowAudioRecord.setSourceProvider(record -> {
      recorder = record;
      return source;
    });
  }

  private ReadableMap nextEvent() throws InterruptedException {
    // Waits at most 10 seconds; a null result fails the test with the message.
    ReadableMap event = events.poll(10, TimeUnit.SECONDS);
    assertNotNull("no recording event", event);
    return event;
  }

  private double nextFreq() throws InterruptedException {
    return nextEvent().getDouble("freq");
  }

  /** The frequency found once the events of earlier settings have passed. */
  private double settledFreq() throws InterruptedException {
    // Waiting for one event and then clearing the queue drops events computed before the setting
    // change; the next event is the one checked.
    nextFreq();
    events.clear();
    return nextFreq();
  }

  private void record() {
    // No keys, so the module falls back on its own defaults.
    record(Arguments.createMap());
  }

  private void record(WritableMap params) {
    // init must come before start: a start without init emits nothing, as
    // startBeforeInitEmitsNothing checks.
    module.init(params);
    module.start();
  }

  private static Thread loopThread() {
    // Scans every live thread by name; null means no loop is running.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().equals("RecordingThread")) {
        return thread;
      }
    }
    return null;
  }

  private static void awaitLoopEnd() throws InterruptedException {
    Thread loop = loopThread();
    if (loop != null) {
      // Joins for at most 10 seconds and then fails if the loop is still alive.
      loop.join(10000);
      assertFalse("recording loop still runs", loop.isAlive());
    }
  }

  @Test
  public void loadsAsRecordingAndEmitsTheToneByAmdfWithDefaults() throws InterruptedException {
    // The name under which JS finds the module.
    assertEquals("Recording", module.getName());
    play(440, 3000);
    record();
    // AMDF finds whole lags: 44100 / 100 = 441.
    assertEquals(441, nextFreq(), 0.01);
  }

  @Test
  public void initIsIgnoredWhileRecording() throws InterruptedException {
    play(440, 3000);
    record();
    WritableMap params = Arguments.createMap();
    params.putInt("sampleRate", 22050);
    module.init(params);
    // Had the new rate of 22050 taken effect, lag 100 would read as 220.5 Hz; 441 shows the
    // running settings were kept.
    assertEquals(441, settledFreq(), 0.01);
  }

  @Test
  public void silenceGivesMinusOne() throws InterruptedException {
    play(440, 0);
    record();
    // With amplitude 0 every sample is 0, and the module reports -1.
    assertEquals(-1, nextFreq(), 0);
  }

  @Test
  public void startBeforeInitEmitsNothing() throws InterruptedException {
    play(440, 3000);
    module.start();
    assertNull(events.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  public void stopEndsTheLoopAndStartRefusesUntilInitRunsAgain() throws InterruptedException {
    play(440, 3000);
    record();
    nextFreq();
    module.stop();
    awaitLoopEnd();
    events.clear();
    // After stop, start alone emits nothing for 500 ms; only a fresh init and start resumes
    // emitting.
    module.start();
    assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    record();
    assertEquals(441, nextFreq(), 0.01);
  }

  @Test
  public void loopEndsWhenTheReactInstanceIsDestroyed() throws InterruptedException {
    play(440, 3000);
    record();
    nextFreq();
    // Destroying the React instance without calling stop is enough for the loop to end.
    context.getCatalystInstance().destroy();
    awaitLoopEnd();
  }

  @Test
  public void eightBitAndStereoInputGiveTheTonesPitch() throws InterruptedException {
    play(440, 3000);
    WritableMap params = Arguments.createMap();
    params.putInt("bitsPerChannel", 8);
    record(params);
    assertEquals(441, nextFreq(), 0.01);
    module.stop();
    awaitLoopEnd();
    events.clear();
    // Both channels carry the same value per frame, so frames still advance at 44100 per second
    // and the same 441 is expected.
    play(440, 3000, 2);
    params = Arguments.createMap();
    params.putInt("channelsPerFrame", 2);
    record(params);
    assertEquals(441, nextFreq(), 0.01);
  }

  @Test
  public void wantedNoteAndReferenceAChangeWhatIsFound() throws InterruptedException {
    play(1000, 3000);
    record();
    // Wanted 440 Hz: lags from 41 (1075 Hz) up, so lag 44 is found.
    assertEquals(44100 / 44d, settledFreq(), 0.01);
    // A = 400 makes the wanted note 400 Hz, whose window ends at lag 45 (980 Hz).
    module.setTunerMiddleA(400);
    // The played 1000 Hz lies above that 980 Hz end.
    assertEquals(-1, settledFreq(), 0);
    // Note 81 is 800 Hz from A = 400, whose window holds 1000 Hz again.
    module.setTunerWantedNote(81);
    // Note 81 lies 12 semitones above note 69, which doubles 400 to 800.
    assertEquals(44100 / 44d, settledFreq(), 0.01);
  }

  @Test
  public void yinFftFindsTheTone() throws InterruptedException {
    play(329.63, 3000);
    // Note 64 is 440 · 2^((64 − 69) / 12) ≈ 329.63 Hz, the tone being played.
    module.setTunerWantedNote(64);
    module.setAlgorithm("YIN_FFT");
    record();
    assertEquals(329.63, nextFreq(), 0.5);
  }

  @Test
  public void mcleodFindsTheToneAtLevelsThatOverflowIntSums() throws InterruptedException {
    // At level 8000 each squared sample is 64,000,000, so a sum of 34 such terms already exceeds
    // Integer.MAX_VALUE (2,147,483,647).
    play(440, 8000);
    module.setAlgorithm("MCLEOD");
    record();
    ReadableMap event = nextEvent();
    assertEquals(440, event.getDouble("freq"), 0.3);
    // A pure sine is expected to give a probability near 1.
    assertEquals(1, event.getDouble("probability"), 0.01);
  }

  @Test
  public void mcleodFftFindsTheTone() throws InterruptedException {
    play(196, 8000);
    // Note 55 is 440 · 2^(−14 / 12) ≈ 196.0 Hz, the tone being played.
    module.setTunerWantedNote(55);
    module.setAlgorithm("MCLEOD_FFT");
    record();
    ReadableMap event = nextEvent();
    assertEquals(196, event.getDouble("freq"), 0.1);
    assertEquals(1, event.getDouble("probability"), 0.01);
  }

  @Test
  public void wantedNoteFoldsOctavesAndBoundsTheWindow() throws InterruptedException {
    play(880, 3000);
    module.setAlgorithm("MCLEOD_FFT");
    record();
    // 880 Hz lies in the window of 440 (176 to 1100 Hz), and its half is nearer.
    assertEquals(440, settledFreq(), 0.3);
    // Note 45 is 110 Hz: its window ends at 275 Hz.
    module.setTunerWantedNote(45);
    // The tone's 880 Hz and its half, 440 Hz, both lie above 275 Hz, and the test expects -1.
    assertEquals(-1, settledFreq(), 0);
  }
}
