package com.brivivel.android.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.brivivel.android.app.keen.KeenHelper;

import dagger.ObjectGraph;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Keeps one object graph per app stage: everything bound for an app stage (its preferences, REST
 * client, JSON mapper...) is created once and shared by every screen of that stage. Screens add
 * their event's bindings on top with {@code plus(new BrivivelActivityModule(eventId))}.
 */
public abstract class BaseBrivivelApplication extends Application {

    private static boolean sLoggingPlanted = false;

    private final Map<String, ObjectGraph> mObjectGraphs = new HashMap<>();

    /**
     * The cast holds only while the manifest names a subclass of this class as the application.
     */
    public static BaseBrivivelApplication getApp(Context context) {
        return (BaseBrivivelApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The forest is static, so a tree is planted once per process.
        if (!sLoggingPlanted && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Timber.plant(new Timber.DebugTree());
            sLoggingPlanted = true;
        }

        KeenHelper.initializeKeen(this);
    }

    /**
     * The graph of the app stage, created on first use. A null id stands for the app stage this
     * application is built for.
     */
    public synchronized ObjectGraph getObjectGraph(String appStageId) {
        // Because null is resolved first, getObjectGraph(null) and getObjectGraph(default id)
        // return the same graph.
        final String id = appStageId != null ? appStageId : getDefaultAppStageId();

        ObjectGraph graph = mObjectGraphs.get(id);
        // The method is synchronized, so two threads never build two graphs for one stage. Graphs
        // are kept for the life of the process and never removed.
        if (graph == null) {
            graph = ObjectGraph.create(getModules(id));
            mObjectGraphs.put(id, graph);
        }
        return graph;
    }

    /**
     * The app stage this application is built for.
     */
    public String getDefaultAppStageId() {
        return getString(R.string.builder_app_id);
    }

    /**
     * Modules of the graph of one app stage.
     */
    protected abstract Object[] getModules(String appStageId);
}
