// Stand-in for TensorFlow Lite's Tensor (the served native runtime cannot load here): the shape only.
package org.tensorflow.lite;

public interface Tensor {
  int[] shape();
}
