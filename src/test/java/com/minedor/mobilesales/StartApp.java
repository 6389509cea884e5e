package com.minedor.mobilesales;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import com.minedor.launcher.DragHolder;
import com.minedor.launcher.DragView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Starts the app as Android would (the launcher intent of MainFrame) under Robolectric and prints what its
 * screen shows: the texts of the visible text views and the tiles. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        CloseGuard.setEnabled(false); // warnings about unclosed database cursors would bury the output
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        launcher.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0)
                .activityInfo.getComponentName());
        MainFrame frame = Robolectric.buildActivity(MainFrame.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println("== " + launcher.getComponent().getClassName());
        print(frame.getWindow().getDecorView());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        DragHolder tiles = (DragHolder) ((ViewGroup) frame.findViewById(R.id.view_holder)).getChildAt(0);
        for (DragView tile : tiles.getDragViews())
            if (tile.getId() > 0 && !tile.isHidden())
                System.out.println("[tile " + tile.getId() + ", page " + tile.getPage() + "] " + tile.getDescription());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
