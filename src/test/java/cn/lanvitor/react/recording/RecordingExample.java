package cn.lanvitor.react.recording;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * The host's part, as an app plays it: loads the module through RecordingPackage and records a WAV
 * file (16- or 8-bit, mono or stereo) served as Robolectric's microphone, printing each "recording"
 * event.
 * mvn -q test -Dtest=RecordingExample -Dwav=FILE [-Dnote=69] [-DmiddleA=440] [-Dalgorithm=AMDF]
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingExample {
  @Test
  public void record() throws Exception {
    AudioInputStream in = AudioSystem.getAudioInputStream(new File(System.getProperty("wav")));
    AudioFormat format = in.getFormat();
    byte[] bytes = in.readAllBytes();
    short[] samples = new short[bytes.length / 2];
    ByteBuffer.wrap(bytes)
        .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().get(samples);

    // Serves the samples a whole buffer at a time, 16-bit ones as shorts and 8-bit ones as bytes;
    // what is left at the end is not served.
    CountDownLatch drained = new CountDownLatch(1);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      private int served;

      private int serve(Object from, int length, Object data, int offset, int size) {
        if (length - served < size) {
          drained.countDown();
          return 0;
        }
        System.arraycopy(from, served, data, offset, size);
        served += size;
        return size;
      }

      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        return serve(samples, samples.length, data, offset, size);
      }

      @Override
      public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        return serve(bytes, bytes.length, data, offset, size);
      }
    });

    ReactApplicationContext context = new ReactApplicationContext((name, data) -> {
      if (drained.getCount() > 0) {
        System.out.println(name + " " + data);
      }
    });
    RecordingModule module =
        (RecordingModule) new RecordingPackage().createNativeModules(context).get(0);
    module.setTunerMiddleA(Integer.getInteger("middleA", 440));
    module.setTunerWantedNote(Integer.getInteger("note", 69));
    module.setAlgorithm(System.getProperty("algorithm", "AMDF"));
    WritableMap params = Arguments.createMap();
    params.putInt("sampleRate", (int) format.getSampleRate());
    params.putInt("channelsPerFrame", format.getChannels());
    params.putInt("bitsPerChannel", format.getSampleSizeInBits());
    module.init(params);
    module.start();
    drained.await();
    module.stop();
  }
}
