/*
 * Stand-in for the uni-app runtime, which no registry serves: a JS function handed to a UTS
 * function. fnJS may hold a native function value for it; invoke calls the JS side.
 */
package io.dcloud.uts;

public abstract class UTSCallback {
  public Object fnJS;

  public abstract void invoke(Object... args);
}
