package com.jallania;

import java.io.File;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test or a start under Robolectric on the app whose package holds the class: its
 * manifest under apps/, and the resource package that the build made with aapt under target/.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        String name = getTestClass().getJavaClass().getPackage().getName();
        // The package's last segment names the app, e.g. com.jallania.mybabypiano gives
        // mybabypiano.
        String app = name.substring(name.lastIndexOf('.') + 1);
        Properties properties = new Properties();
        // Relative paths resolve from the working directory, so runs must start in the project
        // root.
        properties.setProperty("android_resource_apk", new File("target/" + app + ".ap_").getAbsolutePath());
        properties.setProperty("android_merged_manifest", new File("apps/" + app + "/AndroidManifest.xml").getAbsolutePath());
        return properties;
    }
}
