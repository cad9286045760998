package config.datacollection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import event.Event;
import event.Publisher;

/**
 * Persists developer changes to data collection enabled per application and publishes them.
 */
public class DataCollectionSettings {
  @VisibleForTesting
  public static final String DATA_COLLECTION_DEFAULT_ENABLED =
          "firebase_data_collection_default_enabled";

  private final Publisher publisher;
  private final Context storageContext;
  private final SharedPreferences preferences;

  private boolean dataCollectionEnabled;

  public DataCollectionSettings(Context context, String persistenceKey, Publisher publisher) {
    // Preferences live in device-protected storage, so the stored value can be read before the
    // user unlocks the device.
    this.storageContext = createDeviceProtectedContext(context);
    this.preferences =
            this.storageContext.getSharedPreferences(
                    "com.google.firebase.common.prefs:" + persistenceKey, Context.MODE_PRIVATE);
    this.publisher = publisher;
    // The starting value is loaded without publishing an event. Only later changes are published.
    this.dataCollectionEnabled = readStoredDefaultEnabled();
  }

  private static Context createDeviceProtectedContext(Context context) {
    return ContextCompat.createDeviceProtectedStorageContext(context);
  }

  private boolean readStoredDefaultEnabled() {
    // contains is checked first because getBoolean's default of true cannot tell a stored true
    // from a missing entry. A stored value always overrides the manifest.
    if (this.preferences.contains(DATA_COLLECTION_DEFAULT_ENABLED)) {
      return this.preferences.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED, true);
    }

    return readManifestDefaultEnabled();
  }

  /**
   * Reads the manifest meta-data flag. It gives true when the flag is absent, there is no
   * meta-data, the package manager is null, or the package is not found.
   */
  private boolean readManifestDefaultEnabled() {
    try {
      PackageManager packageManager =
              this.storageContext.getPackageManager();
      if (packageManager != null) {
        ApplicationInfo applicationInfo =
                packageManager.getApplicationInfo(
                        this.storageContext.getPackageName(), PackageManager.GET_META_DATA);
        if (applicationInfo != null
                && applicationInfo.metaData != null
                && applicationInfo.metaData.containsKey(DATA_COLLECTION_DEFAULT_ENABLED)) {
          return applicationInfo.metaData.getBoolean(DATA_COLLECTION_DEFAULT_ENABLED);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // falls back to enabled
    }

    return true;
  }

  private synchronized void applyEnabled(boolean enabled) {
    // Publishes only on an actual change, so setting the same value again emits no event.
    if (dataCollectionEnabled != enabled) {
      dataCollectionEnabled = enabled;
      publisher.publish(
              new Event<>(
                      com.google.firebase.a_2.class, new com.google.firebase.a_2(enabled)));
    }
  }

  /** Returns the current enabled state of automatic data collection. */
  public synchronized boolean isEnabled() {
    return dataCollectionEnabled;
  }

  /**
   * Updates the state of automatic data collection.
   *
   * <p>When null is passed, the stored value is removed and automatic data collection returns to
   * defaulting to the value of firebase_data_collection_default_enabled manifest flag.
   *
   * <p>Passing a non-null value overrides the manifest flag and is persisted.
   *
   * @param enabled The new state of automatic data collection. When null is used, the value is read
   *                from the manifest. Otherwise the provided value is used.
   */
  public synchronized void setEnabled(Boolean enabled) {
    if (enabled == null) {
      // apply() writes asynchronously, but the in-memory state and event change at once below.
      this.preferences.edit().remove(DATA_COLLECTION_DEFAULT_ENABLED).apply();
      applyEnabled(readManifestDefaultEnabled());
    } else {
      // Unboxes the Boolean. Any non-null value other than TRUE gives false.
      boolean value = enabled.equals(true);
      this.preferences.edit().putBoolean(DATA_COLLECTION_DEFAULT_ENABLED, value).apply();
      applyEnabled(value);
    }
  }
}
