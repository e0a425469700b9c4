package com.belrivia.atom.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrivia.atom.sdk.models.LogEntry;
import com.belrivia.atom.sdk.viewmodel.AtomLoggerViewModel;
import com.belrivia.atom.sdk.viewmodel.LogObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AtomLoggerTest {

    /**
     * Filled on the thread that delivers to the observer.
     */
    private final List<List<LogEntry>> received = new ArrayList<>();
    private final List<Boolean> onMain = new ArrayList<>();
    // Held here: the view model keeps observers only weakly.
    private final LogObserver observer = entries -> {
        received.add(entries);
        onMain.add(Looper.myLooper() == Looper.getMainLooper());
    };

    @After
    public void tearDown() {
        // Detaches the view model so logs from later tests do not reach this observer.
        AtomLogger.setViewModel(null);
        AtomLogger.clearLogs();
    }

    @Test
    public void observerReceivesErrorLogEntryOnMainLooper() throws Exception {
        // Starts empty, so the last delivery holds only the entry logged below.
        AtomLogger.clearLogs();
        AtomLoggerViewModel viewModel = new AtomLoggerViewModel();
        viewModel.addObserver(observer);
        AtomLogger.setViewModel(viewModel);

        // Logs off the main thread, so the hand-off to the main looper is what gets tested.
        Thread worker = new Thread(() -> AtomLogger.errorLog("Tag", "boom"));
        worker.start();
        worker.join();
        // Robolectric's main looper is paused, so idling runs the posted delivery.
        shadowOf(Looper.getMainLooper()).idle();

        List<LogEntry> last = received.get(received.size() - 1);
        assertEquals(1, last.size());
        assertEquals("Tag", last.get(0).className);
        assertEquals("boom", last.get(0).message);
        assertTrue(onMain.stream().allMatch(b -> b));
    }
}
