// Stand-in for Noise, a native FFT library that no registry here serves: JTransforms computes the
// transform, and this class only lays its result out as the callers read it.
package com.paramsen.noise;

import org.jtransforms.fft.FloatFFT_1D;

import java.util.Arrays;

public class NoiseOptimized {
  private final int size;
  private final FloatFFT_1D fft;

  NoiseOptimized(int size) {
    this.size = size;
    this.fft = new FloatFFT_1D(size);
  }

  /**
   * Real forward FFT of size points: out[0] is the real part of bin 0, out[k] the real and
   * out[size - k] the imaginary part of bin k for 0 < k < size / 2, out[size / 2] the real part of
   * bin size / 2.
   */
  public float[] fft(float[] in) {
    float[] a = Arrays.copyOf(in, size);
    fft.realForward(a);
    float[] out = new float[size];
    out[0] = a[0];
    out[size / 2] = a[1];
    for (int k = 1; k < size / 2; k++) {
      out[k] = a[2 * k];
      out[size - k] = a[2 * k + 1];
    }
    return out;
  }
}
