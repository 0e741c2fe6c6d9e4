/*
 * Walks GLControllerImpl through the order a host uses it: create it, show it in a parent, turn
 * stable mode off and feed a pose, start and then cancel the exit task, and hide it. After each
 * call it prints the parent's child count, isShow and whether the process was killed, so the
 * output traces the state step by step.
 */
package com.iqiyi.android.gl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Process;
import android.widget.FrameLayout;

import com.velreren.vr.helper.QiyiVrHelperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/** A host app's use of the splash: prints what came back at each step; asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class SplashExample {
    private FrameLayout parent;
    private IGLController controller;

    private void print(String step) {
        System.out.println(step + ": children=" + parent.getChildCount() + " isShow=" + controller.isShow()
                + " processEnded=" + ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        activity.setContentView(parent);
        QiyiVrHelperService helperService = Robolectric.setupService(QiyiVrHelperService.class);
        // bindService for this component returns the helper service's binder, which is what show
        // connects to.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.velreren.vr.helper", "com.velreren.vr.helper.QiyiVrHelperService"),
                helperService.onBind(null));

        controller = new GLControllerImpl(activity);
        print("created");
        controller.show(parent);
        // Idling 20 ms lets the work queued by show run before the state is printed.
        idle(20);
        print("shown");
        controller.setStableMode(false);
        helperService.sendHeadPose(0.5f, 0f, 0f, 0.866f);
        print("stable mode off, one head pose given");
        controller.startExitTask(1000);
        // 500 ms is half of the 1000 ms delay, so the exit has not fired yet. After the cancel,
        // another 1000 ms still ends nothing.
        idle(500);
        print("exit task started, 500 ms later");
        controller.cancelExitTask();
        idle(1000);
        print("exit task cancelled, 1000 ms later");
        controller.hide(parent);
        // Hide does its work on the main looper, so the looper is idled before printing.
        idle(0);
        print("hidden");
    }
}
