// The start command's launcher (Robolectric is the host here; no device or emulator): starts the backend
// stand-in, seeds the merchant values of example/merchant.properties, makes the reader stand-ins available,
// launches ShouYeActivity_, prints the texts that its screen shows and writes target/start.png.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.velletix.com.activity.ShouYeActivity_;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import stubs.xinnuo.XnReader;
import stubs.zhongci.ZhongCiReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer.start(BackendServer.DEFAULT_PORT);
		Context app = RuntimeEnvironment.getApplication();
		Properties values = new Properties();
		values.load(new InputStreamReader(new FileInputStream("example/merchant.properties"), "UTF-8"));
		for (String name : values.stringPropertyNames()) {
			int dot = name.indexOf('.');
			app.getSharedPreferences(name.substring(0, dot), Context.MODE_PRIVATE).edit()
					.putString(name.substring(dot + 1), values.getProperty(name)).commit();
		}
		XnReader.install(app);
		ZhongCiReader.install();
		ShouYeActivity_ home = Robolectric.buildActivity(ShouYeActivity_.class).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = home.getWindow().getDecorView();
		System.out.println("=== " + home.getClass().getSimpleName() + " ===");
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
