/*
 * Names the four pitch detectors the recording loop can switch between.
 */
package cn.lanvitor.react.recording;

enum Algo {
  AMDF,
  YIN_FFT,
  MCLEOD,
  MCLEOD_FFT
}
