/*
 * Supplier whose get() picks one of three constructions by tag, using the two stored objects as
 * that case's inputs. Tag 0 builds a data-collection flag for an app instance. Tag 1 runs a
 * component spec's factory inside a scoped container over a registry. Any other tag, including the
 * 2 set by the two-argument constructor, opens a named store for a context. Each call to get()
 * builds a new object, since nothing is cached.
 */
package app.runtime.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import app.analytics.AnalyticsConnector;
import app.components.ComponentRegistry;
import app.components.ComponentSpec;
import app.components.ScopedContainer;
import app.context.ContextUtils;
import app.datacollection.DataCollectionFlag;
import app.provider.Supplier;
import app.store.NamedStore;

public final class ProviderFactory implements Supplier {
    /**
     * Selects the branch in get(); first and second must hold the types that branch casts to, or a
     * ClassCastException follows.
     */
    public final int tag;
    public final Object first;
    public final Object second;

    @Override
    public final Object get() {
        switch (this.tag) {
            case 0: {
                AppInstance app = (AppInstance) this.first;
                Context context = (Context) this.second;
                String persistenceKey = app.getPersistenceKey();
                AnalyticsConnector connector = (AnalyticsConnector) app.components.get(AnalyticsConnector.class);
                DataCollectionFlag flag = new DataCollectionFlag();
                Context storageContext = ContextUtils.storageContext(context);
                // The preference file name ends with the app's persistence key, so each app
                // instance keeps its own stored setting.
                SharedPreferences sharedPreferences = storageContext.getSharedPreferences("com.google.firebase.common.prefs:" + persistenceKey, 0);
                boolean enabled = true;
                // A stored preference wins, and the manifest is read only when none exists. If
                // neither holds the key, or the package name is not found, enabled stays true.
                if (sharedPreferences.contains("firebase_data_collection_default_enabled")) {
                    enabled = sharedPreferences.getBoolean("firebase_data_collection_default_enabled", true);
                } else {
                    // Fall back to the manifest meta-data default.
                    try {
                        PackageManager packageManager = storageContext.getPackageManager();
                        if (packageManager != null) {
                            // Flag 128 is GET_META_DATA; without it, metaData would not be filled
                            // in.
                            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(storageContext.getPackageName(), 128);
                            if (applicationInfo != null) {
                                BaseBundle metaData = applicationInfo.metaData;
                                if (metaData != null && metaData.containsKey("firebase_data_collection_default_enabled")) {
                                    enabled = applicationInfo.metaData.getBoolean("firebase_data_collection_default_enabled");
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                flag.enabled = enabled;
                return flag;
            }
            case 1: {
                ComponentRegistry registry = (ComponentRegistry) this.first;
                ComponentSpec spec = (ComponentSpec) this.second;
                return spec.factory.create(new ScopedContainer(spec, registry));
            }
            default: {
                Context context = (Context) this.second;
                return new NamedStore(context, (String) this.first);
            }
        }
    }

    public ProviderFactory(int tag, Object first, Object second) {
        this.tag = tag;
        this.first = first;
        this.second = second;
    }

    /**
     * Constructor for the named-store case; tag 2 routes get() to the default branch with first as
     * the name.
     */
    public ProviderFactory(Context context, String name) {
        this.tag = 2;
        this.second = context;
        this.first = name;
    }
}
