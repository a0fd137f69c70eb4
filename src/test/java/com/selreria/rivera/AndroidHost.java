package com.selreria.rivera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part Android plays for the app under Robolectric, which starts and binds no service by
 * itself: each started intent goes to the one instance of its service, binds are answered with that
 * instance's binder, AsyncTasks and the services' worker threads run until the app is quiet. As the
 * device's host it also tells MediaPlayer each medium's duration and points the app's remote host,
 * example.com, at this machine (a test's server, or a closed port).
 */
final class AndroidHost {
    static final int DURATION_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private volatile SocketAddress remote = new InetSocketAddress(InetAddress.getLoopbackAddress(), 1);
    private int startId;

    AndroidHost() {
        // LocalBroadcastManager lives as long as the process, with every receiver registered on it;
        // one left by an earlier test (another Application) is dropped.
        LocalBroadcastManager broadcasts = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (broadcasts != null && ReflectionHelpers.getField(broadcasts, "mAppContext") != app) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0);
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "example.com".equals(uri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, remote))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        answerBinds(AudioService.class, new Intent("com.example.player.audio.action.START", null, app, AudioService.class));
        answerBinds(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /**
     * Requests to example.com go to this port of this machine from now on.
     */
    void pointRemoteAt(int port) {
        remote = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    private void answerBinds(Class<? extends Service> serviceClass, Intent bindIntent) {
        bindIntents.add(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(bindIntent));
    }

    /**
     * Runs the app until nothing is left to do: started intents, main-thread messages, AsyncTasks
     * and the IntentServices' workers.
     */
    void pump() {
        for (int round = 0; round < 1000; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (isBind(intent)) {
                    continue;
                }
                try {
                    Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(serviceClass).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            busy |= asyncTasks.runAll() > 0;
            // A worker may be running a message right now, so each one is waited for.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new AssertionError("The app never became quiet");
    }

    /**
     * Robolectric lists each bind among the started services; a bind starts nothing.
     */
    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the services and drops what the app keeps in static fields, so the next test starts
     * like a new process.
     */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio374078_PlaylistManager.setLoadedPlaylist(null);
        Audio374103_PlaylistManager.setCurrentPlaylist(null);
        Audio374117_PlaylistManager.setCurrentPlaylist(null);
        ProxySelector.setDefault(null);
    }
}
