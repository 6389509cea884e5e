package com.minedor.mobilesales;

import java.nio.file.spi.FileSystemProvider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire's run listener: loads the installed file-system providers once, before any Robolectric sandbox.
 * Robolectric's native runtime opens its jar as a file system on its first run on a machine; the provider of
 * sshd-sftp (a test library) made there would take SSHD's classes from the sandbox's loader and fail.
 */
public class FileSystemProvidersFirst extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}
