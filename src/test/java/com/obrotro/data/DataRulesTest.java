package com.obrotro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.obrotro.data.concurrency.TCParallelTask;
import com.obrotro.data.concurrency.TaskParams;
import com.obrotro.data.concurrency.TaskResult;
import com.obrotro.data.preferences.implementation.TCPreferencesEditor;
import com.obrotro.data.userdata.KeyValueStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataRulesTest {

    @Test
    public void noImageIdIsLeftAfterTheLastIsDeleted() {
        KeyValueStorage kvs = KeyValueStorage.getInstance();
        kvs.setup(new TCPreferencesEditor(RuntimeEnvironment.getApplication()));
        kvs.addImageUUID("a");
        kvs.addImageUUID("b");
        kvs.deleteImageUUID("a");
        assertEquals(1, kvs.getImageUUIDS().size());
        kvs.deleteImageUUID("b");
        assertTrue(kvs.getImageUUIDS().isEmpty());
    }

    @Test
    public void aTaskOverTheLimitFailsAndLeavesTheCountAlone() throws Exception {
        TCParallelTask.numberOfTasks = 5;
        final boolean[] ran = {false}, failed = {false};
        new TCParallelTask() {
            protected void before() { }
            protected void after(TaskResult in) { ran[0] = true; }
            protected void onError(TaskResult in) { failed[0] = true; }
            protected void task(TaskParams params) { ran[0] = true; }
        }.execute();
        for (int i = 0; i < 200 && !failed[0] && !ran[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(failed[0]);
        assertFalse(ran[0]);
        assertEquals(5, TCParallelTask.numberOfTasks);
        TCParallelTask.numberOfTasks = 0;
    }
}
