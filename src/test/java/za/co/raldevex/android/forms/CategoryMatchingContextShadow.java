/*
 * Intercepts receiver registration on every context, replacing each receiver with a wrapper. The
 * wrapper checks action and category, then calls the real receiver with the registering context.
 * The wrappers map links each original receiver to its wrapper, so unregisterReceiver can remove
 * the object that Robolectric actually holds. The map is static and identity-keyed, shared by all
 * contexts and guarded by its own lock.
 */
package za.co.raldevex.android.forms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android delivers a broadcast to a registered receiver only when every category of the intent is
 * in the receiver's filter, and hands the receiver the context that registered it (an activity);
 * Robolectric matches the action alone and hands on the base context. The app tells its server
 * tasks apart by category and starts activities from its receivers, so this shadow (named in
 * robolectric.properties, with -Drobolectric.createActivityContexts=true giving each activity its
 * own base context) does both as Android does. Robolectric registers a manifest receiver with its
 * actions alone, so such a receiver is matched against the categories that the manifest declares.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class CategoryMatchingContextShadow extends ShadowContextImpl {

    /**
     * Identity keys, so a receiver that overrides equals still maps to its own wrapper.
     * Registering the same receiver twice keeps only the newer wrapper in the map.
     */
    private static final Map<BroadcastReceiver, BroadcastReceiver> wrappers = new IdentityHashMap<>();

    @RealObject
    private Context base;

    private BroadcastReceiver wrap(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (receiver == null) {
            return null;
        }
        // The outer context is the component built on this base context; with a base context per
        // activity, that is the registering activity.
        final Context outer = ReflectionHelpers.callInstanceMethod(base, "getOuterContext");
        List<IntentFilter> declared;
        try {
            // A receiver class declared in the manifest gives its manifest filters. The exception
            // means the class was not declared there.
            declared = Shadows.shadowOf(base.getPackageManager())
                    .getIntentFiltersForReceiver(new ComponentName(base, receiver.getClass()));
        } catch (IllegalArgumentException registeredByTheCode) {
            declared = Collections.emptyList();
        }
        // Manifest filters take the place of the filter passed in, since for those receivers
        // Robolectric passes only the actions.
        final List<IntentFilter> filters = declared.isEmpty() ? Collections.singletonList(filter) : declared;
        BroadcastReceiver wrapper = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (IntentFilter f : filters) {
                    // matchCategories returns null when every category of the intent is in the
                    // filter, which includes an intent with no categories. The receiver runs at
                    // most once, even if several filters match.
                    if (f.hasAction(intent.getAction()) && f.matchCategories(intent.getCategories()) == null) {
                        // A broadcast that matches no filter is dropped silently.
                        receiver.onReceive(outer, intent);
                        return;
                    }
                }
            }
        };
        synchronized (wrappers) {
            wrappers.put(receiver, wrapper);
        }
        return wrapper;
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // A null receiver stays null, so a registration without a receiver passes through
        // unchanged.
        return super.registerReceiver(wrap(receiver, filter), filter);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return super.registerReceiver(wrap(receiver, filter), filter, flags);
    }

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver wrapper;
        synchronized (wrappers) {
            wrapper = wrappers.remove(receiver);
        }
        // A receiver that was never wrapped here is passed on as is.
        super.unregisterReceiver(wrapper != null ? wrapper : receiver);
    }
}
