/*
 * Discards every success and failure report, and closing it does nothing.
 */
package io.proton.cli.cmd.restore;

public class EmptyListener implements ObjectOperationListener {

  @Override
  public void onSucceed(String key) {

  }

  @Override
  public void onFailed(String key, String reason) {

  }

  @Override
  public void close() {

  }
}
