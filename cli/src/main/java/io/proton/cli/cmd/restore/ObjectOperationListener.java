package io.proton.cli.cmd.restore;

/**
 * onSucceed and onFailed may be called from several worker threads at the same time.
 */
public interface ObjectOperationListener extends AutoCloseable {
    void onSucceed(String key);

    void onFailed(String key, String reason);

    @Override
    // Narrowed so that closing throws no checked exception.
    void close();
}
