// The start command's launcher (Robolectric is the host here; no device or emulator): starts the backend
// stand-in, seeds the merchant values of example/merchant.properties, makes the reader stand-ins available,
// launches ShouYeActivity_, prints the texts that its screen shows and writes target/start.png.
// -D<file>.<key>=value overrides a seeded value (e.g. -DappInfo.terminal_type=2);
// -Dsteps=a,b,... tries a job from there: each step clicks the view of that id, or types into it (id=text),
// or swipes a card on the ZhongCi reader ("swipe"); a screen that a step opens becomes the current one.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.velletix.com.activity.ShouYeActivity_;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import stubs.huixing.HxReader;
import stubs.huixing.HxShadows;
import stubs.xinnuo.XnReader;
import stubs.zhongci.ZhongCiReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HxShadows.Track.class, HxShadows.Device.class})
public class StartApp {
	private ZhongCiReader zhongCi;

	@Test
	public void start() throws Exception {
		BackendServer.start(BackendServer.DEFAULT_PORT);
		Context app = RuntimeEnvironment.getApplication();
		Properties values = new Properties();
		values.load(new InputStreamReader(new FileInputStream("example/merchant.properties"), "UTF-8"));
		for (String name : values.stringPropertyNames()) {
			int dot = name.indexOf('.');
			app.getSharedPreferences(name.substring(0, dot), Context.MODE_PRIVATE).edit()
					.putString(name.substring(dot + 1), System.getProperty(name, values.getProperty(name))).commit();
		}
		XnReader.install(app);
		zhongCi = ZhongCiReader.install();
		HxReader.install(app);
		Activity screen = Robolectric.buildActivity(ShouYeActivity_.class).setup().get();
		settle();
		for (String step : System.getProperty("steps", "").split(",")) {
			if (step.equals("swipe")) {
				zhongCi.swipe(ZhongCiReader.DEFAULT_CARD);
			} else if (step.contains("=")) {
				String[] idText = step.split("=", 2);
				((TextView) screen.findViewById(id(app, idText[0]))).setText(idText[1]);
			} else if (!step.isEmpty()) {
				screen.findViewById(id(app, step)).performClick();
			}
			screen = follow(screen);
		}
		View root = screen.getWindow().getDecorView();
		System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
		print(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
		BackendServer.stop();
	}

	private static int id(Context app, String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/** The screen that the current one opens once its requests and reader exchanges are done, if any. */
	private static Activity follow(Activity screen) throws Exception {
		settle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next == null || next.getComponent() == null) {
			return screen;
		}
		return follow(Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
	}

	/** Lets the screen's requests and reader exchanges finish. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
