package com.drarivio.ebookconverter;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README: mvn test -Dtest=Launch), not a test: Robolectric, the host here, starts
 * ConverterApp and MainActivity as Android would and runs each service the app starts; its three
 * pages go to target/screen.png and the texts shown are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices(activity.getApplication());
        // the three pages side by side
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth() * 3, root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            canvas.save();
            canvas.translate(page * root.getWidth(), 0);
            canvas.clipRect(0, 0, root.getWidth(), root.getHeight());
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        print(root);
    }

    // the host's part for the services that the app starts: as an IntentService, one instance
    // runs the intents queued for it, one at a time
    static void runStartedServices(Application app) {
        ConvertIntentService service = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            if (service == null) {
                service = Robolectric.buildIntentService(ConvertIntentService.class, i).create().get();
            }
            service.onHandleIntent(i);
        }
    }

    private static void print(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v.isEnabled() ? "" : "(disabled) ") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
