package com.bridato.syncdrive.android.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The process starts, SyncDrive builds the object graph and prepares the app. */
@RunWith(RobolectricTestRunner.class)
public class SyncDriveApplicationTest {

    @Test
    public void startBuildsTheGraphAndPreparesTheApp() throws Exception {
        SyncDriveApplication app = (SyncDriveApplication) RuntimeEnvironment.getApplication();
        assertSame(app, SyncDriveApplication.getInstance());
        Graph one = new Graph();
        Graph two = new Graph();
        // singletons of the graph are shared
        assertSame(one.apiConfigManager(), two.apiConfigManager());
        // the user agent went to the client: version, OS and device
        String agent = one.client().getCustomValue();
        assertTrue(agent, agent.startsWith("SyncDrive/"));
        assertTrue(agent, agent.contains(Build.MANUFACTURER));
        // the version code is kept, so the next start can tell an upgrade
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        assertEquals(versionCode, one.preferences().getInt("app_version_code"));
    }

    @Test
    public void aStartRepairsABackupLeftRunning() {
        Graph graph = new Graph();
        graph.preferences().putInt("backup_status", 1);
        graph.preferences().putInt("contacts_backup_status", 1);
        new SyncDrive().initialize(RuntimeEnvironment.getApplication());
        // 1 (in progress) cannot be true at start: it becomes 3 (error)
        assertEquals(3, graph.preferences().getInt("backup_status"));
        assertEquals(3, graph.preferences().getInt("contacts_backup_status"));
        assertTrue(graph.preferences().getPreferences().contains("initial_sync_key"));
    }
}
