/*
 * Stand-in for the uni-app runtime, which no registry serves: the JS function that a module method
 * answers. The runtime hands it in.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invoke(Object data);
}
