/*
 * Stand-in for the game's web page, which is a game's server and not rebuilt: the README's start.
 * It launches MainActivity under Robolectric on the device of Device.setUp, prints the URL that the
 * WebView loaded, passes each line of standard input (one JSON message) to messageCallback as the
 * page does, and prints each javascript: call that the app makes to the page, in order.
 */
package jp.co.belvivo.aqua;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingWebView.class)
public class Page {

	@Test
	public void play() throws Exception {
		GooglePlay googlePlay = Device.setUp(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Device.settle();
		List<String> loaded = Device.RecordingWebView.loaded;
		System.out.println(); // ends JUnit's progress dot
		int printed = print(loaded, 0);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.trim().isEmpty()) continue;
			Device.deliver(activity, googlePlay, line);
			printed = print(loaded, printed);
		}
		controller.pause().stop().destroy();
	}

	private static int print(List<String> loaded, int from) {
		for (int i = from; i < loaded.size(); i++) {
			System.out.println(loaded.get(i));
		}
		System.out.flush();
		return loaded.size();
	}
}
