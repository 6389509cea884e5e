package com.minedor.mobilesales;

import androidx.core.content.FileProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric plug-in, run in the sandbox before each test: every test has a data folder of its own, but
 * androidx FileProvider keeps the roots it resolved first in a static cache that the sandbox keeps, so a later
 * test's getUriForFile would look in an earlier test's folders. Each test starts with that cache empty.
 */
public class FileProviderRootsPerTest implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
