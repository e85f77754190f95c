// Stand-in for Noise, a native FFT library that no registry here serves: it hands the transform to
// JTransforms. Noise.real().optimized().init(size, true) gives a real forward FFT of size points.
package com.paramsen.noise;

public class Noise {
  public static Noise real() {
    return new Noise();
  }

  public Noise optimized() {
    return this;
  }

  /** The second argument is accepted as the callers pass it; each fft call returns a new array. */
  public NoiseOptimized init(int size, boolean internalBuffer) {
    return new NoiseOptimized(size);
  }
}
